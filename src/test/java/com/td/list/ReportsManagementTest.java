package com.td.list;

import static com.td.ispirit2015.TestSupport.openTile;
import static com.td.ispirit2015.TestSupport.rows;
import static com.td.ispirit2015.TestSupport.waitFor;
import static com.td.list.ReportsTest.next;
import static com.td.list.ReportsTest.get;
import static com.td.list.ReportsTest.open;
import static com.td.list.ReportsTest.pref;
import static com.td.list.ReportsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.ispirit2015.TestSupport;
import com.td.oaserver.OaServer;
import com.td.view.CustomView;
import com.td.view.managementCenterView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The management centre (groups, a group's charts, a chart's page, the chart search) and custom app tiles. */
@RunWith(RobolectricTestRunner.class)
public class ReportsManagementTest {
	private OaServer server;

	@Before
	public void up() throws Exception {
		server = TestSupport.start();
	}

	@After
	public void down() {
		TestSupport.stop();
	}

	@Test
	public void groupsChartsAChartsPageAndTheSearch() throws Exception {
		managementCenter centre = (managementCenter) openTile("wangwu", "ww123456", "management");
		ListView grid = centre.findViewById(R.id.lv);
		waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		View cells = grid.getAdapter().getView(0, null, grid);
		assertEquals("库存(0)", ((TextView) cells.findViewById(R.id.nameText3)).getText().toString());

		// an empty group leaves the grid as it is
		cells.findViewById(R.id.ll3).performClick();
		waitFor(() -> centre.findViewById(R.id.btnback).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(1, grid.getAdapter().getCount());
		centre.findViewById(R.id.btnback).performClick();

		ListView charts = centre.findViewById(R.id.filelist);
		cells.findViewById(R.id.ll1).performClick(); // 销售(2)
		waitFor(() -> charts.getVisibility() == View.VISIBLE && rows(charts) == 2);
		tap(charts, 0);
		Intent i = next(centre);
		assertEquals("月度销售额", i.getStringExtra("nameTitle"));
		managementCenterView chart = open(managementCenterView.class, i);
		String url = shadowOf((WebView) chart.findViewById(R.id.webView1)).getLastLoadedUrl();
		assertEquals(pref("OaUrl") + "/mobile/management/read.php?rid=1", url);
		assertTrue(get(url).contains("change_type"));
		// the chart types, and the screenshot mailed
		chart.showSheet(chart);
		android.widget.GridView types = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView().findViewById(R.id.gridview);
		types.performItemClick(null, 1, 1);
		assertEquals("javascript:change_type('柱状图')", shadowOf((WebView) chart.findViewById(R.id.webView1)).getLastLoadedUrl());
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		android.os.Environment.getExternalStorageDirectory().mkdirs();
		chart.showSheet(chart);
		types = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.gridview);
		types.performItemClick(null, 13, 13);
		Intent mail = next(chart);
		assertEquals(com.td.ispirit2015.newemail.class.getName(), mail.getComponent().getClassName());
		assertTrue(new java.io.File(mail.getStringExtra("filepath")).length() > 0);
		assertEquals("1", mail.getStringExtra("management_id"));

		centre.findViewById(R.id.imageButton1).performClick();
		managementSearch search = open(managementSearch.class, next(centre));
		((EditText) search.findViewById(R.id.editname)).setText("费用");
		search.findViewById(R.id.btnOK).performClick();
		waitFor(search::isFinishing);
		shadowOf(centre).receiveResult(new Intent(centre, managementSearch.class), Activity.RESULT_OK,
				shadowOf(search).getResultIntent());
		waitFor(() -> rows(charts) == 1);
		tap(charts, 0);
		assertEquals("3", next(centre).getStringExtra("q_id"));
	}

	@Test
	public void aCustomTileOpensItsUrlWithTheSession() throws Exception {
		server.store.add("modules", new org.json.JSONObject().put("module", "kq").put("APP_ID", "19").put("APP_NAME", "外勤签到")
				.put("APP_TYPE", "2").put("APP_URL", "/mobile/app/index.php").put("users", "wangwu"));
		CustomView view = (CustomView) openTile("wangwu", "ww123456", "kq");
		assertEquals(pref("OaUrl") + "/mobile/app/index.php?P=" + pref("Psession"),
				shadowOf((WebView) view.findViewById(R.id.webView1)).getLastLoadedUrl());
	}
}

package com.td.list;

import static com.td.ispirit2015.TestSupport.openTile;
import static com.td.ispirit2015.TestSupport.rows;
import static com.td.ispirit2015.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.td.ispirit2015.NewReport;
import com.td.ispirit2015.R;
import com.td.ispirit2015.TestSupport;
import com.td.lib.PullToRefreshListView;
import com.td.oaserver.OaServer;
import com.td.view.ReportPortalView;
import com.td.view.report_details_view;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The report jobs: the tree and its search, a report's records, a new record, a record's page. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	private OaServer server;

	@Before
	public void up() throws Exception {
		server = TestSupport.start();
	}

	@After
	public void down() {
		TestSupport.stop();
	}

	static String pref(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).getString(name, "");
	}

	/** A page as a web view with the app's session cookie fetches it (spaces and Chinese escaped). */
	static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(new java.net.URI(url.replace(" ", "%20")).toASCIIString()).openConnection();
		c.setRequestProperty("Cookie", "PHPSESSID=" + pref("Psession"));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Taps row i of the list (header rows counted in), built by its own adapter. */
	static void tap(ListView lv, int i) {
		View row = lv.getAdapter().getView(i, null, lv);
		lv.performItemClick(row, i, i);
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	@Test
	public void portalDrillsTwoFoldersDownToAReportAndItsSearchOpensOne() throws Exception {
		ReportPortalView portal = (ReportPortalView) openTile("wangwu", "ww123456", "report");
		Intent statements = drill(portal);
		assertEquals(report_shop_singleStatement.class.getName(), statements.getComponent().getClassName());
		assertEquals("3", statements.getStringExtra("q_id"));

		portal.findViewById(R.id.imageButton1).performClick();
		report_shop_Search search = open(report_shop_Search.class, next(portal));
		((EditText) search.findViewById(R.id.editname)).setText("周报");
		search.findViewById(R.id.btnOK).performClick();
		waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
		report_shop_singleStatement found = open(report_shop_singleStatement.class, next(search));
		ListView rows = found.findViewById(R.id.filelist);
		assertEquals(1, rows.getAdapter().getCount());
		tap(rows, 0);
		Intent data = next(found);
		assertEquals(report_shop_datalist.class.getName(), data.getComponent().getClassName());
		assertEquals("2", data.getStringExtra("q_id"));
	}

	@Test
	public void afterRootTheFirstFolderOpensItsNextLevelAgain() throws Exception {
		ReportPortalView portal = (ReportPortalView) openTile("wangwu", "ww123456", "report");
		ListView lv = portal.findViewById(R.id.filelist);
		drill(portal);
		portal.findViewById(R.id.btnroot).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 2);
		tap(lv, 0); // 销售报表 again: its next level, whose rows carry the rep_kid a deeper tap sends
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("华北区", ((TextView) row.findViewById(R.id.nameText)).getText().toString());
		assertEquals("2", ((TextView) row.findViewById(R.id.firstclick)).getText().toString());
	}

	@Test
	public void aFolderWithoutReportsSaysItIsEmpty() throws Exception {
		Intent i = drill(openTile("wangwu", "ww123456", "report"));
		for (JSONObject rep : server.store.where("reports", "kind_id", "3"))
			server.store.remove("reports", rep);
		report_shop_singleStatement list = open(report_shop_singleStatement.class, i);
		waitFor(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
		assertEquals(list.getString(R.string.folder_is_empty),
				((TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView().findViewById(R.id.toastinfo)).getText().toString());
	}

	private ActivityController<report_shop_datalist> dataC;

	/** Drills from the root two folders down to the leaf 北京; returns what that starts. */
	static Intent drill(Activity portal) {
		ListView lv = portal.findViewById(R.id.filelist);
		waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
		tap(lv, 0); // 销售报表
		tap(lv, 0); // 华北区
		assertEquals("华北区", ((TextView) portal.findViewById(R.id.textView1)).getText().toString());
		tap(lv, 0); // 北京, a leaf
		return next(portal);
	}

	private report_shop_datalist openDaily() throws Exception {
		Intent i = drill(openTile("wangwu", "ww123456", "report"));
		report_shop_singleStatement list = open(report_shop_singleStatement.class, i);
		ListView rows = list.findViewById(R.id.filelist);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		tap(rows, 0); // 北京门店日报
		Intent daily = next(list);
		assertEquals("3", daily.getStringExtra("parentid")); // the folder it lies in
		java.lang.reflect.Field shown = report_shop_datalist.class.getDeclaredField("mListItems");
		shown.setAccessible(true);
		shown.set(null, null); // no records list loaded yet in this process
		dataC = Robolectric.buildActivity(report_shop_datalist.class, daily).create().start().postCreate(null);
		report_shop_datalist data = dataC.get();
		PullToRefreshListView pull = data.findViewById(R.id.newslist);
		pull.setRefreshing(); // before the first rows came: the pull just ends
		dataC.resume().visible();
		ListView records = pull.getRefreshableView();
		waitFor(() -> rows(records) == 3 && !pull.isRefreshing());
		return data;
	}

	/** A list that could not load shows its rows once a later visit loads them. */
	@Test
	public void aListThatCouldNotLoadShowsItsRowsLater() throws Exception {
		Intent i = drill(openTile("wangwu", "ww123456", "report"));
		java.util.Map<String, String> sessions = new java.util.HashMap<>(server.sessions);
		server.sessions.clear();
		ActivityController<report_shop_singleStatement> c = Robolectric.buildActivity(report_shop_singleStatement.class, i).setup();
		View empty = c.get().findViewById(R.id.datanull);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		server.sessions.putAll(sessions);
		c.pause().resume();
		ListView rows = c.get().findViewById(R.id.filelist);
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, rows.getVisibility());
		assertEquals(View.GONE, empty.getVisibility());
	}

	/** A row ticked and let go with the back key is not deleted with a row ticked later. */
	@Test
	public void aDeleteTakesOnlyTheRowsTickedForIt() throws Exception {
		report_shop_datalist data = openDaily();
		PullToRefreshListView pull = data.findViewById(R.id.newslist);
		ListView records = pull.getRefreshableView();
		server.store.add("report_records", new JSONObject().put("repid", "1").put("tabid", "1").put("userid", "4")
				.put("organid", "1").put("writetime", "2026-12-13 09:00:00").put("title", "西单店12月13日"));
		pull.setRefreshing();
		waitFor(() -> rows(records) == 4);

		records.getOnItemLongClickListener().onItemLongClick(records, null, 3, 3);
		tap(records, 3); // 西单店12月11日
		data.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		records.getOnItemLongClickListener().onItemLongClick(records, null, 1, 1);
		tap(records, 1); // 西单店12月13日
		data.findViewById(R.id.btn_report_shop_data_delete).performClick();
		waitFor(() -> server.store.where("report_records", "title", "西单店12月13日").isEmpty());
		waitFor(() -> rows(records) == 3);
		assertEquals(1, server.store.where("report_records", "title", "西单店12月11日").size());
	}

	static String title(ListView records, int i) {
		return ((TextView) records.getAdapter().getView(i, null, records).findViewById(R.id.titletext)).getText().toString();
	}

	@Test
	public void recordsShowSearchAndDelete() throws Exception {
		report_shop_datalist data = openDaily();
		ListView records = ((PullToRefreshListView) data.findViewById(R.id.newslist)).getRefreshableView();
		assertEquals("王府井店12月12日", title(records, 1));
		server.store.add("report_records", new JSONObject().put("repid", "1").put("tabid", "1").put("userid", "2")
				.put("organid", "1").put("writetime", "2026-12-13 09:00:00").put("title", "王府井店12月13日"));
		((PullToRefreshListView) data.findViewById(R.id.newslist)).setRefreshing(); // pull down: the newer one on top
		waitFor(() -> rows(records) == 4);
		assertEquals("王府井店12月13日", title(records, 1));

		data.getSearchResult();
		report_data_search search = open(report_data_search.class, next(data));
		((EditText) search.findViewById(R.id.edit_report)).setText("西单");
		ListView found = search.findViewById(R.id.reportlist);
		waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 1);
		tap(found, 0);
		assertTrue(next(search).getStringExtra("url").contains("/mobile/reportshop/detail.php?"));

		// long press, tick my own record (the 11th's), delete
		records.getOnItemLongClickListener().onItemLongClick(records, null, 3, 3);
		tap(records, 3);
		data.findViewById(R.id.btn_report_shop_data_delete).performClick();
		waitFor(() -> server.store.where("report_records", "title", "西单店12月11日").isEmpty());
		waitFor(() -> rows(records) == 3);
		assertEquals("王府井店12月10日", title(records, 3));
	}

	/** A report gone from the server keeps the shown rows when the list comes back, and says there is nothing new. */
	@Test
	public void aReportGoneKeepsItsRows() throws Exception {
		report_shop_datalist data = openDaily();
		ListView records = ((PullToRefreshListView) data.findViewById(R.id.newslist)).getRefreshableView();
		server.store.remove("reports", server.store.find("reports", "id", "1"));
		dataC.pause().resume();
		waitFor(() -> org.robolectric.shadows.ShadowToast.getLatestToast() != null);
		assertEquals(data.getString(R.string.no_new_data),
				((TextView) org.robolectric.shadows.ShadowToast.getLatestToast().getView().findViewById(R.id.toastinfo)).getText().toString());
		assertEquals(3, rows(records));
	}

	@Test
	public void aNewRecordShowsFirstInTheList() throws Exception {
		report_shop_datalist data = openDaily();
		Button add = data.findViewById(R.id.imageButton1);
		assertEquals(View.VISIBLE, add.getVisibility());
		add.performClick();
		Intent i = next(data);
		assertEquals("1", i.getStringExtra("repid"));
		NewReport form = open(NewReport.class, i);
		((EditText) form.findViewById(R.id.edit_title)).setText("王府井店12月13日");
		((EditText) form.findViewById(R.id.edit_memo)).setText("销售额 18万元");
		form.findViewById(R.id.btnSave).performClick();
		waitFor(form::isFinishing);
		JSONObject rec = server.store.find("report_records", "title", "王府井店12月13日");
		assertEquals("4", rec.getString("userid"));

		dataC.pause().resume();
		ListView records = ((PullToRefreshListView) data.findViewById(R.id.newslist)).getRefreshableView();
		waitFor(() -> rows(records) == 4);
		assertEquals("王府井店12月13日", title(records, 1));
		assertEquals(1, records.getFooterViewsCount());
	}

	@Test
	public void aRecordsPageCarriesItsOperations() throws Exception {
		report_shop_datalist data = openDaily();
		ListView records = ((PullToRefreshListView) data.findViewById(R.id.newslist)).getRefreshableView();
		tap(records, 2); // 西单店12月11日, my own: the page offers to delete it
		Intent i = next(data);
		assertEquals(report_details_view.class.getName(), i.getComponent().getClassName());
		String url = i.getStringExtra("url");
		assertTrue(url, url.startsWith(pref("OaUrl") + "/mobile/reportshop/read.php?P="));
		String page = get(url);
		assertTrue(page, page.contains("西单店12月11日") && page.contains("{\"title\":\"删除\",\"event\":\"del()\"}"));

		report_details_view view = open(report_details_view.class, i);
		assertEquals(url, shadowOf((android.webkit.WebView) view.findViewById(R.id.webView1)).getLastLoadedUrl());
		view.buildHead("{\"r\":[{\"title\":\"删除\",\"event\":\"del()\"}]}");
		view.findViewById(R.id.btnOperation).performClick();
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		Button del = (Button) ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals("删除", del.getText().toString());
		del.performClick();
		android.webkit.WebView web = view.findViewById(R.id.webView1);
		assertEquals("javascript:del()", shadowOf(web).getLastLoadedUrl());

		// the page attaches a file: the file chooser's pick is uploaded and handed back to the page
		java.io.File f = new java.io.File(view.getFilesDir(), "清单.txt");
		java.nio.file.Files.write(f.toPath(), "A4纸".getBytes(StandardCharsets.UTF_8));
		view.selectfile("att", "1", "x");
		Intent chooser = next(view);
		assertEquals(com.td.view.MyFileManager.class.getName(), chooser.getComponent().getClassName());
		shadowOf(view).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("file", f.getAbsolutePath()));
		waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:addImgCallback("));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"name\":\"清单.txt\""));
		assertEquals(1, server.store.rows("report_uploads").size());
	}
}

package com.td.ispirit2015;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShellGridTest {
	@Before
	public void up() throws Exception {
		TestSupport.start();
	}

	@After
	public void down() {
		TestSupport.stop();
	}

	/** "module:badge" of every tile of the home grid, page by page. */
	private static List<String> tiles(siximage home) {
		List<String> out = new ArrayList<>();
		ViewGroup pages = (ViewGroup) home.findViewById(R.id.ScrollLayoutTest);
		for (int p = 0; p < pages.getChildCount(); p++) {
			GridView grid = (GridView) pages.getChildAt(p);
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				View cell = grid.getAdapter().getView(i, null, grid);
				TextView badge = (TextView) cell.findViewById(R.id.PushNum);
				String id = ((TextView) cell.findViewById(R.id.text0)).getText().toString();
				if (!id.isEmpty())
					out.add(id + ":" + (badge.getVisibility() == View.VISIBLE ? badge.getText() : ""));
			}
		}
		return out;
	}

	@Test
	public void eachUserSeesOwnTilesTitleAndUnreadCounts() throws Exception {
		siximage home = (siximage) TestSupport.tab(TestSupport.login("zhangsan", "zs123456"), "home");
		TestSupport.waitFor(() -> tiles(home).get(0).equals("email:1"));
		assertEquals("[email, notify, news, calendar, diary, workflow, file_folder]", tiles(home).toString().replaceAll(":\\d*", ""));
		assertEquals("行政部移动办公", ((TextView) home.findViewById(R.id.textView1)).getText());
		siximage other = (siximage) TestSupport.tab(TestSupport.login("wangwu", "ww123456"), "home");
		assertEquals("技术部移动办公", ((TextView) other.findViewById(R.id.textView1)).getText());
		assertEquals(18, tiles(other).size());
		assertEquals(2, ((ViewGroup) other.findViewById(R.id.ScrollLayoutTest)).getChildCount());
	}

	@Test
	public void everyTileOpensItsScreen() throws Exception {
		TestSupport.server.components = "attend_mobile,csscan";
		siximage home = (siximage) TestSupport.tab(TestSupport.login("admin", "admin123"), "home");
		String[] screens = { "com.td.ispirit2015.MainEmail", "com.td.list.notifylist", "com.td.list.newslist",
				"com.td.list.calendarlist", "com.td.list.diarylist", "com.td.list.work_flowlist", "com.td.list.NewFileList",
				"com.td.list.publicfilelist", "com.td.list.contactlist", "com.td.list.tel_nosearch", "com.td.list.hrlist",
				"com.td.view.weatherview", "com.td.list.noteslist", "com.td.list.managementCenter",
				"com.td.view.ReportPortalView", "com.td.community.CommunityActivity", "com.practice.MyRecord",
				"com.td.cs.CSActivity" };
		String[] modules = home.getResources().getStringArray(R.array.gridtexts);
		for (int i = 0; i < modules.length; i++) {
			TestSupport.clickTile(home, modules[i]);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(modules[i], screens[i], next.getComponent().getClassName());
		}
	}

	@Test
	public void paidTilesAnswerNoBuyWithoutComponents() throws Exception {
		Activity shell = TestSupport.login("wangwu", "ww123456");
		siximage home = (siximage) TestSupport.tab(shell, "home");
		for (String module : new String[] { "attendance", "csscan" }) {
			TestSupport.clickTile(home, module);
			assertEquals(home.getString(R.string.no_buy), ShadowToast.getTextOfLatestToast());
			assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		}
	}
}

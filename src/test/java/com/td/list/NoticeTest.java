package com.td.list;

import static com.td.list.NoticeScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.ispirit2015.TestSupport;
import com.td.lib.PullToRefreshListView;
import com.td.view.imageview;
import com.td.view.notifyview;

import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** The notice list (pinned first, more, pull to refresh) and a notice's page. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
	@Before
	public void start() throws Exception {
		TestSupport.start();
	}

	@After
	public void stop() {
		TestSupport.stop();
	}

	@Test
	public void noticesPageRefreshAndOpen() throws Exception {
		notifylist screen = open("zhangsan", "zs123456", "notify", notifylist.class);
		PullToRefreshListView pull = (PullToRefreshListView) screen.findViewById(R.id.notifylist);
		ListView list = pull.getRefreshableView();
		waitFor(() -> rows(list).size() == 10);
		// pinned notices first, then the newest; the other department's notice is not listed
		assertEquals(Arrays.asList("信息安全培训通知", "办公楼消防演练通知", "季度考核结果公布"), texts(list, R.id.subjectText).subList(0, 3));
		// coming back to the screen reloads without a second "more" footer
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
		settle(2); // the reload (cached list, then the server's) has ended: the list had 10 rows before it already
		assertEquals(10, rows(list).size());
		assertEquals(1, list.getFooterViewsCount());

		// "more" in the footer loads the next page
		View footer = ((HeaderViewListAdapter) list.getAdapter()).getView(10, null, list);
		footer.findViewById(R.id.relativeLayout2).performClick();
		waitFor(() -> rows(list).size() == 12);
		assertEquals("关于元旦放假安排的通知", texts(list, R.id.subjectText).get(11));
		assertTrue(!texts(list, R.id.subjectText).contains("技术部服务器迁移通知"));

		// a notice published after the first load comes in with pull to refresh
		TestSupport.server.store.add("notify", new JSONObject().put("q_id", "20").put("subject", "临时停水通知").put("content", "<p>周六停水</p>")
				.put("from_name", "系统管理员").put("time", System.currentTimeMillis() / 1000).put("to_dept", "ALL").put("top", "0").put("subject_color", ""));
		pull.setRefreshing();
		waitFor(() -> texts(list, R.id.subjectText).get(0).equals("临时停水通知"));
		assertEquals(13, rows(list).size());
		assertEquals("1条新公告", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastinfo)).getText().toString());

		// opening one shows its page, served with its text
		int at = texts(list, R.id.subjectText).indexOf("关于元旦放假安排的通知");
		clickRow(list, at);
		notifyview view = follow(screen, notifyview.class);
		String url = Shadows.shadowOf((WebView) view.findViewById(R.id.webView1)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("&NOTIFY_ID=1"));
		String page = get(url);
		assertTrue(page, page.contains("关于元旦放假安排的通知") && page.contains("ORG_ATTACHMENT_NAME="));
		// its picture, as the page's ShowPic hands it over, opens in imageview
		Matcher img = Pattern.compile("<img src=\"([^\"]+)\"").matcher(page);
		assertTrue(img.find());
		view.ShowPic("http://" + TestSupport.address() + img.group(1), "会场.png");
		imageview pic = follow(view, imageview.class);
		waitFor(() -> pic.findViewById(R.id.imageView1).getVisibility() == View.VISIBLE);
		assertNotNull(((ImageView) pic.findViewById(R.id.imageView1)).getDrawable());
	}

	/** A pull while pinned notices head the list asks only for what is newer than the newest notice, so none shown comes twice. */
	@Test
	public void pullWithPinnedNoticesFirstAddsNoDuplicate() throws Exception {
		TestSupport.server.store.add("notify", new JSONObject().put("q_id", "20").put("subject", "临时停水通知").put("content", "")
				.put("from_name", "系统管理员").put("time", System.currentTimeMillis() / 1000 + 3600).put("to_dept", "ALL").put("top", "0").put("subject_color", ""));
		notifylist screen = open("zhangsan", "zs123456", "notify", notifylist.class);
		PullToRefreshListView pull = (PullToRefreshListView) screen.findViewById(R.id.notifylist);
		ListView list = pull.getRefreshableView();
		waitFor(() -> rows(list).size() == 10);
		assertEquals("信息安全培训通知", texts(list, R.id.subjectText).get(0));
		pull.setRefreshing();
		waitFor(() -> !pull.isRefreshing());
		assertEquals(1, Collections.frequency(texts(list, R.id.subjectText), "临时停水通知"));
	}

	@Test
	public void pullOnEmptyListLoadsNewNotice() throws Exception {
		for (JSONObject row : TestSupport.server.store.rows("notify"))
			TestSupport.server.store.remove("notify", row);
		notifylist screen = open("zhangsan", "zs123456", "notify", notifylist.class);
		PullToRefreshListView pull = (PullToRefreshListView) screen.findViewById(R.id.notifylist);
		waitFor(() -> ((TextView) screen.findViewById(R.id.textnull)).getText().toString().equals("暂无公告通知"));
		TestSupport.server.store.add("notify", new JSONObject().put("q_id", "20").put("subject", "临时停水通知").put("content", "")
				.put("from_name", "系统管理员").put("time", System.currentTimeMillis() / 1000).put("to_dept", "ALL").put("top", "0").put("subject_color", ""));
		pull.setRefreshing();
		waitFor(() -> rows(pull.getRefreshableView()).size() == 1);
		assertEquals(View.VISIBLE, pull.getRefreshableView().getVisibility());
		assertTrue(!pull.isRefreshing());
	}
}

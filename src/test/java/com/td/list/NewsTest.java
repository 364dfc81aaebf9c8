package com.td.list;

import static com.td.list.NoticeScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;
import android.widget.ListView;

import com.td.ispirit2015.R;
import com.td.ispirit2015.TestSupport;
import com.td.lib.PullToRefreshListView;
import com.td.view.newsview;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** News in date order with click counts; opening one counts the click. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
	@Before
	public void start() throws Exception {
		TestSupport.start();
	}

	@After
	public void stop() {
		TestSupport.stop();
	}

	@Test
	public void newsInDateOrderAndOpen() throws Exception {
		newslist screen = open("zhangsan", "zs123456", "news", newslist.class);
		ListView list = ((PullToRefreshListView) screen.findViewById(R.id.newslist)).getRefreshableView();
		waitFor(() -> rows(list).size() == 5);
		assertEquals(Arrays.asList("年终慈善捐助活动启动", "公司与高校签署合作协议", "员工运动会精彩回顾", "新产品发布会圆满成功", "公司荣获年度优秀企业称号"),
				texts(list, R.id.subjectText));
		assertEquals("点击数：12", texts(list, R.id.click_countText).get(0));
		// seeded news are months old: shown by date, not as "n天前"
		assertTrue(texts(list, R.id.send_timeText).get(0).matches("\\d\\d-\\d\\d"));

		clickRow(list, 0);
		newsview view = follow(screen, newsview.class);
		String url = Shadows.shadowOf((WebView) view.findViewById(R.id.webView1)).getLastLoadedUrl();
		assertTrue(url, url.endsWith("&NEWS_ID=5"));
		assertTrue(get(url).contains("年终慈善捐助活动启动"));
		assertEquals(13, TestSupport.server.store.find("news", "q_id", "5").getInt("click_count"));
	}
}

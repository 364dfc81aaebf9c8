package com.td.community;

import static com.td.ispirit2015.TestSupport.rows;
import static com.td.ispirit2015.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.ispirit2015.TestSupport;
import com.td.lib.PullToRefreshListView;
import com.td.oaserver.OaServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A posts, B finds it in the global feed, upvotes and cancels, comments; A sees the comment and replies. */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
	private OaServer server;

	@Before
	public void up() throws Exception {
		server = TestSupport.start();
	}

	@After
	public void down() {
		TestSupport.stop();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Writes text in the composer the screen started and sends it; hands its result back to the screen. */
	static void compose(Activity from, int request, String text) throws Exception {
		Intent i = shadowOf(from).getNextStartedActivity();
		newCommunity form = Robolectric.buildActivity(newCommunity.class, i).setup().get();
		((EditText) form.findViewById(R.id.editText)).setText(text);
		form.OnSend(null);
		waitFor(form::isFinishing);
		if (request >= 0)
			shadowOf(from).receiveResult(i, Activity.RESULT_OK, shadowOf(form).getResultIntent());
	}

	/** Logs in through the login screen and opens the feed from the home grid's microblog tile. */
	private CommunityActivity feed(String user, String password) throws Exception {
		CommunityActivity feed = (CommunityActivity) TestSupport.openTile(user, password, "weibo");
		waitFor(() -> rows(list(feed)) > 0);
		return feed;
	}

	static ListView list(CommunityActivity feed) {
		return ((PullToRefreshListView) feed.findViewById(R.id.list)).getRefreshableView();
	}

	@Test
	public void postUpvoteCommentAndReply() throws Exception {
		CommunityActivity a = feed("admin", "admin123");
		a.function(null);
		compose(a, CommunityActivity.NEW_COMMUNITY_CODE, "你好");
		ListView lv = list(a);
		waitFor(() -> rows(lv) > 0 && text(lv.getAdapter().getView(1, null, lv), R.id.content).equals("你好"));

		CommunityActivity b = feed("lisi", "ls123456");
		ListView blv = list(b);
		assertTrue("not in 李四's home feed", rows(blv) == 1);
		b.chooseMethod();
		b.mPopupWindow.getContentView().findViewById(R.id.global).performClick();
		waitFor(() -> rows(blv) == 3);
		View row = blv.getAdapter().getView(1, null, blv);
		assertEquals("你好", text(row, R.id.content));
		row.findViewById(R.id.upvote).performClick();
		assertEquals("(1)", text(row, R.id.upvote_count));
		JSONObject post = server.store.find("sns_posts", "text", "你好");
		waitFor(() -> post.optJSONArray("upvoters").length() == 1);
		row.findViewById(R.id.upvote).performClick();
		assertEquals("(0)", text(row, R.id.upvote_count));
		waitFor(() -> post.optJSONArray("upvoters").length() == 0);

		row.findViewById(R.id.comment).performClick();
		compose(b, CommunityActivity.COMMENT_COMMUNITY_CODE, "你也好");
		assertEquals("(1)", text(blv.getAdapter().getView(1, null, blv), R.id.comment_count));

		a = feed("admin", "admin123");
		ListView alv = list(a);
		alv.performItemClick(alv.getAdapter().getView(1, null, alv), 1, 1);
		CommunityDetails details = Robolectric.buildActivity(CommunityDetails.class, shadowOf(a).getNextStartedActivity()).setup().get();
		ListView comments = details.findViewById(R.id.lv_details);
		waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 1);
		View comment = comments.getAdapter().getView(0, null, comments);
		assertEquals("你也好", text(comment, R.id.content));
		comments.performItemClick(comment, 0, 0);
		compose(details, -1, "谢谢");
		assertEquals("reply", server.store.find("sns_comments", "text", "谢谢").getString("type"));

		a = feed("admin", "admin123");
		ListView again = list(a);
		assertEquals("(2)", text(again.getAdapter().getView(1, null, again), R.id.comment_count));
	}

	@Test
	public void theMoreFooterIsNoPostAndTheEndLoadsTheNextPage() throws Exception {
		for (int i = 0; i < 12; i++)
			server.store.add("sns_posts", new JSONObject().put("uid", "1").put("text", "第" + i + "条").put("created", 1765000000 + i));
		CommunityActivity a = feed("admin", "admin123");
		ListView lv = list(a);
		assertEquals(1, lv.getFooterViewsCount());
		lv.performItemClick(lv.getAdapter().getView(11, null, lv), 11, 11);
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		// scrolled to the end: the next page comes
		a.onScroll(lv, 0, 12, 12);
		a.onScrollStateChanged(lv, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		waitFor(() -> rows(lv) == 13);
	}

	@Test
	public void theGlobalFeedsNextPageIsGlobal() throws Exception {
		for (int i = 0; i < 12; i++)
			server.store.add("sns_posts", new JSONObject().put("uid", "1").put("text", "第" + i + "条").put("created", 1765000000 + i));
		CommunityActivity b = feed("lisi", "ls123456"); // 李四's home feed: only his department's post
		ListView lv = list(b);
		b.chooseMethod();
		b.mPopupWindow.getContentView().findViewById(R.id.global).performClick();
		waitFor(() -> rows(lv) == 10);
		// scrolled to the end: page 2 of the global feed comes
		View loading = lv.getAdapter().getView(11, null, lv).findViewById(R.id.loadingText);
		b.onScroll(lv, 0, 12, 12);
		b.onScrollStateChanged(lv, android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		waitFor(() -> loading.getVisibility() == View.GONE);
		java.util.List<String> page2 = new java.util.ArrayList<>();
		for (int i = 11; i <= rows(lv); i++)
			page2.add(text(lv.getAdapter().getView(i, null, lv), R.id.content));
		assertEquals(java.util.Arrays.asList("第3条", "第2条", "第1条", "第0条"), page2);
	}
}

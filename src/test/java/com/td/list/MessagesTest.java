package com.td.list;

import static com.td.ispirit2015.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.ispirit2015.TestSupport;
import com.td.ispirit2015.sendmessage;
import com.td.lib.ChatEntity;
import com.td.lib.PullToRefreshListView;
import com.td.oaserver.OaServer;
import com.td.view.messageview;
import com.td.view.smsview;
import com.td.view.userview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The message jobs, through the app's own screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private OaServer server;

	@Before
	public void start() throws Exception {
		server = TestSupport.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The texts of view id in every row the list's adapter draws. */
	private static List<String> column(ListView lv, int id) {
		List<String> out = new ArrayList<>();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			View row = a.getView(i, null, lv);
			if (row.findViewById(id) != null)
				out.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return out;
	}

	private static void click(ListView lv, int id, String text) {
		int i = column(lv, id).indexOf(text);
		assertTrue(text, i >= 0);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
	}

	private static List<String> chat(messageview v) {
		List<String> out = new ArrayList<>();
		ListAdapter a = ((ListView) v.findViewById(R.id.chatlist)).getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++)
			out.add(((ChatEntity) a.getItem(i)).getContent());
		return out;
	}

	private messageview openChat(Intent intent) {
		return Robolectric.buildActivity(messageview.class, intent).setup().get();
	}

	private void say(messageview v, String text) throws Exception {
		((EditText) v.findViewById(R.id.editContent)).setText(text);
		v.findViewById(R.id.btnsend).performClick();
		waitFor(() -> {
			List<String> c = chat(v);
			ListAdapter a = ((ListView) v.findViewById(R.id.chatlist)).getAdapter();
			return c.contains(text) && !((ChatEntity) a.getItem(c.lastIndexOf(text))).isLoading();
		});
	}

	private ListView messageList(Activity shell) throws Exception {
		messagetab tab = (messagetab) TestSupport.tab(shell, "message");
		messagelist ml = (messagelist) tab.getLocalActivityManager().getActivity("TopicNews");
		return ((PullToRefreshListView) ml.findViewById(R.id.messagelist)).getRefreshableView();
	}

	private int count(String table, String key, Object value) {
		return server.store.where(table, key, value).size();
	}

	/** Two texts from A show in B's list as one conversation with 2 unread; opening it clears them. */
	@Test
	public void listShowsUnreadConversation() throws Exception {
		for (String t : new String[] { "第一条", "第二条" })
			server.store.add("messages", new JSONObject().put("from_uid", "1").put("to_uid", "2").put("content", t)
					.put("msg_cate", "text").put("send_timestamps", String.valueOf(System.currentTimeMillis() / 1000))
					.put("read", "0"));
		ListView lv = messageList(TestSupport.login(server, "zhangsan", "zs123456"));
		waitFor(() -> column(lv, R.id.q_nameText).contains("系统管理员"));
		assertEquals("[2]", column(lv, R.id.unread_numText).toString());
		assertEquals("[第二条]", column(lv, R.id.contentText).toString());
		click(lv, R.id.q_nameText, "系统管理员");
		Intent chat = nextStarted();
		assertEquals(messageview.class.getName(), chat.getComponent().getClassName());
		assertEquals("1", chat.getStringExtra("q_id"));
		assertEquals("[]", column(lv, R.id.unread_numText).toString());
		// a push for the message list reloads it
		server.store.add("messages", new JSONObject().put("from_uid", "3").put("to_uid", "2").put("content", "收到")
				.put("msg_cate", "text").put("send_timestamps", String.valueOf(System.currentTimeMillis() / 1000 + 1))
				.put("read", "0"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("pushmsg_list").putExtra("msgdata", "n^message"));
		waitFor(() -> column(lv, R.id.q_nameText).contains("李四"));
		assertEquals("[李四, 系统管理员]", column(lv, R.id.q_nameText).toString());
	}

	/** A sends B two texts in the chat; B opens the chat from the list, sees both in order and answers; A sees the answer. */
	@Test
	public void chatBothWays() throws Exception {
		TestSupport.login(server, "admin", "admin123");
		messageview a = openChat(new Intent().putExtra("user_uid", "2").putExtra("user_name", "张三")
				.putExtra("avatar", "0").putExtra("chooseintent", 2));
		say(a, "你好");
		say(a, "今天开会吗");
		assertEquals(2, count("messages", "to_uid", "2"));

		ListView lv = messageList(TestSupport.login(server, "zhangsan", "zs123456"));
		waitFor(() -> column(lv, R.id.q_nameText).contains("系统管理员"));
		click(lv, R.id.q_nameText, "系统管理员");
		messageview b = openChat(nextStarted());
		waitFor(() -> chat(b).size() == 2);
		assertEquals("[你好, 今天开会吗]", chat(b).toString());
		say(b, "开，三点");

		TestSupport.login(server, "admin", "admin123");
		messageview a2 = openChat(new Intent().putExtra("q_id", "2").putExtra("q_name", "张三")
				.putExtra("avatar", "0").putExtra("chooseintent", 1));
		waitFor(() -> chat(a2).size() == 3);
		assertEquals("开，三点", chat(a2).get(2));
	}

	/** A voice message and a text from the new-message screen reach B and C. */
	@Test
	public void sendToSeveral() throws Exception {
		messagetab tab = (messagetab) TestSupport.tab(TestSupport.login(server, "admin", "admin123"), "message");
		tab.OnNewMessage(null);
		sendmessage s = (sendmessage) TestSupport.startNext();
		s.findViewById(R.id.button2).performClick();
		Intent pick = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(humanchooselist.class.getName(), pick.getComponent().getClassName());
		ArrayList<Map<String, Object>> chosen = new ArrayList<>();
		for (String[] p : new String[][] { { "2", "张三" }, { "3", "李四" } }) {
			Map<String, Object> m = new HashMap<>();
			m.put("user_uid", p[0]);
			m.put("user_name", p[1]);
			chosen.add(m);
		}
		Intent back = new Intent();
		back.putExtra("mChoosedItems", (ArrayList) chosen);
		shadowOf(s).receiveResult(pick, 2, back);
		// a voice message: hold the button, let go, confirm
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		View voice = s.findViewById(R.id.btnsendvoice);
		voice.performLongClick();
		voice.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> count("messages", "msg_cate", "voice") == 2);
		assertTrue(server.store.find("messages", "to_uid", "3").getString("content").startsWith("[vm]"));
		waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
		assertEquals("发送成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

		((EditText) s.findViewById(R.id.editContent)).setText("下午三点开会");
		s.OnSend(null);
		waitFor(s::isFinishing);
		assertEquals(2, count("messages", "to_uid", "2"));
		assertEquals(2, count("messages", "to_uid", "3"));
		assertEquals("下午三点开会", server.store.where("messages", "to_uid", "3").get(1).getString("content"));
	}

	/** The tree shows the departments; one opens to its people; a person opens a chat. */
	@Test
	public void treeOpensDepartmentAndChat() throws Exception {
		messagetab tab = (messagetab) TestSupport.tab(TestSupport.login(server, "admin", "admin123"), "message");
		tab.findViewById(R.id.radio2).performClick();
		TreeView tree = (TreeView) tab.getLocalActivityManager().getActivity("InfoNews");
		ListView lv = (ListView) tree.findViewById(R.id.treeviewlist);
		waitFor(() -> column(lv, R.id.text).size() == 2);
		assertEquals("[行政部, 技术部]", column(lv, R.id.text).toString());
		click(lv, R.id.text, "技术部");
		waitFor(() -> column(lv, R.id.text).size() == 4);
		assertEquals("[行政部, 技术部, 李四, 王五]", column(lv, R.id.text).toString());
		click(lv, R.id.text, "李四");
		Intent chat = nextStarted();
		assertEquals(messageview.class.getName(), chat.getComponent().getClassName());
		assertEquals("3", chat.getStringExtra("user_uid"));
	}

	/** The reminder seeded for B is listed, opens its page and is marked read. */
	@Test
	public void reminderOpensAndIsRead() throws Exception {
		((com.td.ispirit2015.siximage) TestSupport.tab(TestSupport.login(server, "zhangsan", "zs123456"), "home"))
				.TurnToSms(null);
		smslist a = (smslist) TestSupport.startNext();
		ListView lv = ((PullToRefreshListView) a.findViewById(R.id.smslistview)).getRefreshableView();
		waitFor(() -> column(lv, R.id.content).contains("请于周五前提交本月工作总结"));
		click(lv, R.id.content, "请于周五前提交本月工作总结");
		Intent page = nextStarted();
		assertEquals(smsview.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("sms_url").contains("SMS_ID=1"));
		waitFor(() -> "1".equals(server.store.find("reminders", "id", "1").optString("read")));
		Robolectric.buildActivity(smsview.class, page).setup();
	}

	/** Refresh: the list lays itself out while a pull's worker runs; it stays in step, then shows the unread reminders once each. */
	@Test
	public void reminderRefreshWhileShown() throws Exception {
		((com.td.ispirit2015.siximage) TestSupport.tab(TestSupport.login(server, "zhangsan", "zs123456"), "home"))
				.TurnToSms(null);
		smslist a = (smslist) TestSupport.startNext();
		PullToRefreshListView pull = (PullToRefreshListView) a.findViewById(R.id.smslistview);
		ListView lv = pull.getRefreshableView();
		List<String> expected = new ArrayList<>(List.of("请于周五前提交本月工作总结"));
		waitFor(() -> column(lv, R.id.content).equals(expected));
		for (int i = 2; i <= 4; i++) {
			server.store.add("reminders", new JSONObject().put("id", String.valueOf(i)).put("to_uid", "2").put("from_uid", "1")
					.put("content", "提醒" + i).put("sms_type", "工作流").put("time", "2026-12-11 09:3" + i).put("read", "0"));
			expected.add(0, "提醒" + i);
			pull.setRefreshing();
			TestSupport.tasks.submit(() -> null).get(); // the worker is done; the UI thread has not heard of it yet
			lv.layout(lv.getLeft(), lv.getTop() + 1, lv.getRight(), lv.getBottom() + 1); // the list moves as the pull's header changes
			waitFor(() -> !pull.isRefreshing());
			assertEquals(expected, column(lv, R.id.content));
		}
	}

	/** "张" finds only matching staff, an empty box shows no one; a person opens the card. */
	@Test
	public void staffSearch() throws Exception {
		hrlist a = (hrlist) TestSupport.openTile("admin", "admin123", "hr");
		ListView lv = (ListView) a.findViewById(R.id.humanchooselist);
		EditText name = (EditText) a.findViewById(R.id.editname);
		name.setText("张");
		waitFor(() -> column(lv, R.id.textView1).size() > 0);
		assertEquals("[张三]", column(lv, R.id.textView1).toString());
		name.setText("");
		assertEquals("[]", column(lv, R.id.textView1).toString());
		name.setText("张");
		waitFor(() -> column(lv, R.id.textView1).size() > 0);
		click(lv, R.id.textView1, "张三");
		Intent card = nextStarted();
		assertEquals(userview.class.getName(), card.getComponent().getClassName());
		assertEquals("2", card.getStringExtra("user_uid"));
		// all online users: only the one logged in has a session
		a.OnAll(null);
		userlist all = (userlist) TestSupport.startNext();
		ListView ul = ((PullToRefreshListView) all.findViewById(R.id.userlist)).getRefreshableView();
		waitFor(() -> column(ul, R.id.textView1).size() > 0);
		assertEquals("[系统管理员]", column(ul, R.id.textView1).toString());
	}

	/** All online: newest online first; one who logs in later comes to the head on a pull to refresh, once. */
	@Test
	public void onlineListRefreshBringsNewLogin() throws Exception {
		server.newSession(server.store.find("users", "user_id", "zhangsan"));
		hrlist a = (hrlist) TestSupport.openTile(TestSupport.login(server, "admin", "admin123"), "hr");
		a.OnAll(null);
		userlist all = (userlist) TestSupport.startNext();
		PullToRefreshListView pull = (PullToRefreshListView) all.findViewById(R.id.userlist);
		waitFor(() -> column(pull.getRefreshableView(), R.id.textView1).size() == 2);
		assertEquals("[系统管理员, 张三]", column(pull.getRefreshableView(), R.id.textView1).toString());
		server.newSession(server.store.find("users", "user_id", "wangwu"));
		pull.setRefreshing();
		waitFor(() -> !pull.isRefreshing());
		assertEquals("[王五, 系统管理员, 张三]", column(pull.getRefreshableView(), R.id.textView1).toString());
		pull.setRefreshing();
		waitFor(() -> !pull.isRefreshing());
		assertEquals("[王五, 系统管理员, 张三]", column(pull.getRefreshableView(), R.id.textView1).toString());
	}

	/** A place picked in AddressActivity is sent as a location message; its icon opens the map point. */
	@Test
	public void placeSentAndShown() throws Exception {
		TestSupport.login(server, "admin", "admin123");
		messageview v = openChat(new Intent().putExtra("user_uid", "2").putExtra("user_name", "张三")
				.putExtra("chooseintent", 2));
		v.findViewById(R.id.btnlocation).performClick();
		Intent pick = shadowOf(v).getNextStartedActivityForResult().intent;
		assertEquals(com.td.view.AddressActivity.class.getName(), pick.getComponent().getClassName());
		shadowOf(v).receiveResult(pick, 1003, new Intent().putExtra("nowlatitude", "39.915")
				.putExtra("nowlontitude", "116.404").putExtra("nowaddress", "北京市东城区"));
		waitFor(() -> count("messages", "msg_cate", "location") == 1);
		ListView lv = (ListView) v.findViewById(R.id.chatlist);
		waitFor(() -> !((ChatEntity) lv.getAdapter().getItem(0)).isLoading());
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.icon_location).performClick();
		Intent map = shadowOf(v).peekNextStartedActivity();
		assertEquals("39.915", map.getStringExtra("latitude"));
		assertEquals("116.404", map.getStringExtra("lontitude"));
		TextView where = (TextView) TestSupport.startNext().findViewById(R.id.textView1);
		assertEquals("39.915, 116.404", where.getText().toString());
	}

	/** A voice message received is fetched from down.php (off the UI thread) into TongDa/MessageAttach when tapped. */
	@Test
	public void receivedVoiceIsFetched() throws Exception {
		server.store.add("im_files", new JSONObject().put("id", "7").put("uid", "1").put("name", "R_6_1.amr")
				.put("data", java.util.Base64.getEncoder().encodeToString("#!AMR\n1234".getBytes())));
		server.store.add("messages", new JSONObject().put("from_uid", "1").put("to_uid", "2")
				.put("content", "[vm]7|R_6_1.amr|3[/vm]").put("msg_cate", "voice")
				.put("send_timestamps", String.valueOf(System.currentTimeMillis() / 1000)).put("read", "0"));
		TestSupport.login(server, "zhangsan", "zs123456");
		messageview v = openChat(new Intent().putExtra("q_id", "1").putExtra("q_name", "系统管理员")
				.putExtra("chooseintent", 1));
		waitFor(() -> chat(v).size() == 1);
		ListView lv = (ListView) v.findViewById(R.id.chatlist);
		lv.getAdapter().getView(0, null, lv).findViewById(R.id.button1).performClick();
		java.io.File f = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "TongDa/MessageAttach/R_6_1.amr");
		waitFor(() -> f.length() == 10);
	}

	/** A text the server refuses shows the failure mark; once the receiver exists, resending it goes through. */
	@Test
	public void failedTextIsResent() throws Exception {
		TestSupport.login(server, "admin", "admin123");
		messageview v = openChat(new Intent().putExtra("user_uid", "9").putExtra("user_name", "新人")
				.putExtra("chooseintent", 2));
		say(v, "欢迎");
		ListView lv = (ListView) v.findViewById(R.id.chatlist);
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals(View.VISIBLE, row.findViewById(R.id.send_falut_view).getVisibility());
		assertEquals(0, count("messages", "to_uid", "9"));
		server.store.add("users", new JSONObject().put("uid", "9").put("user_id", "xinren").put("user_name", "新人")
				.put("dept_id", "2"));
		row.findViewById(R.id.send_falut_view).performClick();
		waitFor(() -> count("messages", "to_uid", "9") == 1);
		waitFor(() -> !((ChatEntity) lv.getAdapter().getItem(0)).isHas_send_fault()
				&& !((ChatEntity) lv.getAdapter().getItem(0)).isLoading());
	}
}

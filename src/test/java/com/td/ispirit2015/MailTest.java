package com.td.ispirit2015;

import static com.td.ispirit2015.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.td.lib.DataBaseHelper;
import com.td.lib.PullToRefreshListView;
import com.td.list.humanchooselist;
import com.td.oaserver.OaServer;
import com.td.view.downloadprogress;
import com.td.view.emailview;
import com.td.view.userview;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The mail jobs, through the app's own screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MailTest {
	private OaServer server;

	@Before
	public void start() throws Exception {
		server = TestSupport.start();
	}

	@After
	public void stop() {
		TestSupport.stop();
	}

	// ---- helpers ----

	/** Logs in through the real login screen and opens the mail screen from the home grid's tile. */
	private MainEmail openMail(String user, String password) throws Exception {
		return (MainEmail) TestSupport.openTile(user, password, "email");
	}

	private static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.emaillist)).getRefreshableView();
	}

	/** The data rows of a list with the rows' subjects, header and footer left out. */
	private static List<String> subjects(ListView lv) {
		return TestSupport.column(lv, "subject");
	}

	/** Position in the ListView (header counted) of the row with this subject; the row is laid out. */
	private static int position(ListView lv, String subject) {
		List<String> s = subjects(lv);
		assertTrue(subject + " in " + s, s.contains(subject));
		return s.indexOf(subject) + lv.getHeaderViewsCount();
	}

	private static View row(ListView lv, int position) {
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 4000);
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	private static void click(ListView lv, String subject) {
		int p = position(lv, subject);
		lv.performItemClick(row(lv, p), p, lv.getAdapter().getItemId(p));
	}

	/** Sends a mail through the server's own send endpoint, as another user's app would. */
	private void send(String fromUid, String to, String subject, String content) throws Exception {
		String p = server.newSession(server.store.find("users", "uid", fromUid));
		String body = "P=" + p + "&TO_ID=" + to + "&SUBJECT=" + java.net.URLEncoder.encode(subject, "UTF-8")
				+ "&CONTENT=" + java.net.URLEncoder.encode(content, "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port()
				+ "/mobile/email/send.php").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		assertEquals("+OK", read(c));
	}

	private static String read(HttpURLConnection c) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
			for (String l = r.readLine(); l != null; l = r.readLine())
				sb.append(l);
		}
		return sb.toString();
	}

	/** Subjects of one user's box on the server. */
	private List<String> box(String uid, String box) {
		List<String> out = new ArrayList<>();
		for (JSONObject b : server.store.where("mailbox", "uid", uid))
			if (box.equals(b.optString("box")))
				out.add(server.store.find("mail", "id", b.opt("mail_id")).optString("subject"));
		return out;
	}

	private JSONObject mailBySubject(String subject) {
		return server.store.find("mail", "subject", subject);
	}

	private static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static emailview open(Intent intent) throws Exception {
		emailview v = Robolectric.buildActivity(emailview.class, intent).setup().get();
		TestSupport.idle();
		return v;
	}

	private static String lastUrl(emailview v) {
		return shadowOf((WebView) v.findViewById(R.id.webView1)).getLastLoadedUrl();
	}

	private static Map<String, Object> person(String userId, String name, String uid) {
		Map<String, Object> m = new HashMap<>();
		m.put("user_id", userId);
		m.put("user_name", name);
		m.put("user_uid", uid);
		return m;
	}

	private static void choose(Activity compose, int viewId, int result, Map<String, Object> who) {
		compose.findViewById(viewId).performClick();
		Intent pick = nextStarted(compose);
		assertEquals(humanchooselist.class.getName(), pick.getComponent().getClassName());
		ArrayList<Map<String, Object>> chosen = new ArrayList<>();
		chosen.add(who);
		Intent data = new Intent();
		data.putExtra("mChoosedItems", (ArrayList) chosen);
		shadowOf(compose).receiveResult(pick, result, data);
	}

	// ---- jobs ----

	@Test
	public void inboxListsRefreshesLoadsMoreAndClearsUnread() throws Exception {
		MainEmail mail = openMail("lisi", "ls123456");
		ListView lv = list(mail);
		waitFor(() -> subjects(lv).size() == 2);
		for (int i = 1; i <= 10; i++)
			send("2", "lisi", "周报" + i, "第" + i + "周");
		// the first load (before these mails) showed the two seeded ones; a full reload brings page one
		mail.findViewById(R.id.btn_backtotop).performClick();
		waitFor(() -> subjects(lv).size() == 10);
		assertEquals("周报10", subjects(lv).get(0));
		View unread = row(lv, position(lv, "周报10")).findViewById(R.id.read_flag_imageview);
		assertEquals(View.VISIBLE, unread.getVisibility());

		// the footer loads the rest (the two seeded mails)
		row(lv, lv.getCount() - 1).findViewById(R.id.relativeLayout2).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> subjects(lv).size() == 12);
		assertTrue(subjects(lv).contains("欢迎使用移动OA"));

		// pull to refresh fetches what came since, at the head, and tells how many
		send("2", "lisi", "加急通知", "今天下午开会");
		int toasts = ShadowToast.shownToastCount();
		((PullToRefreshListView) mail.findViewById(R.id.emaillist)).setRefreshing();
		waitFor(() -> subjects(lv).size() == 13 && ShadowToast.shownToastCount() > toasts);
		assertEquals("加急通知", subjects(lv).get(0));
		assertEquals("1封新邮件", ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastinfo)).getText().toString());

		// opening a mail clears its unread mark on screen and in the cache
		click(lv, "周报10");
		assertEquals(emailview.class.getName(), nextStarted(mail).getComponent().getClassName());
		assertEquals(View.INVISIBLE, row(lv, position(lv, "周报10")).findViewById(R.id.read_flag_imageview).getVisibility());
		SQLiteDatabase db = new DataBaseHelper(RuntimeEnvironment.getApplication(), "3").getReadableDatabase();
		try (Cursor c = db.rawQuery("select read_flag from emaillist_table where subject=?", new String[] { "周报10" })) {
			assertTrue(c.moveToFirst());
			assertEquals("1", c.getString(0));
		}
	}

	@Test
	public void sentBoxListsWhatIWroteAndOpensTheSentPage() throws Exception {
		MainEmail mail = openMail("zhangsan", "zs123456");
		send("2", "lisi", "项目计划", "计划如下");
		send("2", "lisi,wangwu", "会议纪要", "纪要如下");
		mail.findViewById(R.id.radio2).performClick();
		TestSupport.idle();
		ListView lv = list(mail);
		waitFor(() -> subjects(lv).size() == 2);
		assertEquals("会议纪要", subjects(lv).get(0));
		assertEquals("群发", ((TextView) row(lv, 0).findViewById(R.id.from_nameText)).getText().toString());
		assertEquals("李四", ((TextView) row(lv, 1).findViewById(R.id.from_nameText)).getText().toString());

		click(lv, "项目计划");
		Intent read = nextStarted(mail);
		assertEquals("send", read.getStringExtra("etype"));
		emailview v = open(read);
		assertTrue(lastUrl(v), lastUrl(v).contains(v.getString(R.string.url_outbox_emailread) + "?P="));
	}

	@Test
	public void aSentBoxThatCannotLoadShowsItIsEmpty() throws Exception {
		java.lang.reflect.Field loaded = com.td.list.outBoxList.class.getDeclaredField("mListItems1");
		loaded.setAccessible(true);
		loaded.set(null, null); // no sent box loaded yet in this process
		MainEmail mail = openMail("zhangsan", "zs123456");
		server.sessions.clear();
		mail.findViewById(R.id.radio2).performClick();
		TestSupport.idle();
		waitFor(() -> mail.findViewById(R.id.datanull2) != null);
		View box = (View) mail.findViewById(R.id.datanull2).getParent();
		waitFor(() -> box.findViewById(R.id.linearLayout1).getVisibility() == View.GONE); // the load has ended
		assertEquals(View.VISIBLE, box.findViewById(R.id.datanull2).getVisibility());
		assertEquals(mail.getString(R.string.outboxnodata), ((TextView) box.findViewById(R.id.textnulls)).getText().toString());

		// a pull on the empty box ends
		PullToRefreshListView pull = (PullToRefreshListView) box.findViewById(R.id.emaillist);
		pull.setRefreshing();
		waitFor(() -> !pull.isRefreshing());
	}

	@Test
	public void readingShowsHeaderBodyCardAndAttachments() throws Exception {
		MainEmail mail = openMail("lisi", "ls123456");
		ListView lv = list(mail);
		waitFor(() -> subjects(lv).size() == 2);

		// mail from outside opens the webmail page, also when the row comes back from the cache
		click(lv, "合作伙伴年度报告");
		emailview web = open(nextStarted(mail));
		assertTrue(lastUrl(web), lastUrl(web).contains(web.getString(R.string.url_webemailread) + "?P="));

		click(lv, "欢迎使用移动OA");
		emailview v = open(nextStarted(mail));
		assertEquals("系统管理员", ((TextView) v.findViewById(R.id.senderText)).getText().toString());
		assertEquals("张三", ((TextView) v.findViewById(R.id.recipient_text1)).getText().toString());
		assertEquals("李四", ((TextView) v.findViewById(R.id.recipient_text2)).getText().toString());
		assertEquals("王五", ((TextView) v.findViewById(R.id.copy_text)).getText().toString());
		String page = read((HttpURLConnection) new URL(lastUrl(v)).openConnection());
		assertTrue(page, page.contains("移动OA已经上线"));

		// the sender's card
		v.findViewById(R.id.senderText).performClick();
		Intent card = nextStarted(v);
		assertEquals(userview.class.getName(), card.getComponent().getClassName());
		userview u = Robolectric.buildActivity(userview.class, card).setup().get();
		waitFor(() -> ((TextView) u.findViewById(R.id.user_dept)).getText().toString().contains("行政部"));

		// an attachment link of the page: download
		int at = page.indexOf("/mobile/email/attach.php");
		String link = "http://127.0.0.1:" + server.port() + page.substring(at, page.indexOf('"', at)).replace("&amp;", "&");
		shadowOf((WebView) v.findViewById(R.id.webView1)).getDownloadListener().onDownloadStart(link, "", "", "text/plain", 0);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		dialog.clickOnItem(1);
		Intent down = nextStarted(v);
		assertEquals(downloadprogress.class.getName(), down.getComponent().getClassName());
		assertEquals("使用说明.txt", down.getStringExtra("filename"));
		assertEquals("down", down.getStringExtra("location_folder"));
	}

	@Test
	public void oneRecipientWithATrailingCommaOpens() throws Exception {
		MainEmail mail = openMail("lisi", "ls123456");
		ListView lv = list(mail);
		waitFor(() -> subjects(lv).size() == 2);
		click(lv, "欢迎使用移动OA");
		Intent read = nextStarted(mail);
		emailview v = open(new Intent(read).putExtra("to_name", "张三,"));
		assertEquals("张三", ((TextView) v.findViewById(R.id.recipient_text1)).getText().toString());
		v = open(new Intent(read).putExtra("copy_to_name", "王五,"));
		assertEquals("王五", ((TextView) v.findViewById(R.id.copy_text1)).getText().toString());
	}

	@Test
	public void composeSendsToTheInboxAndTheSentBox() throws Exception {
		MainEmail mail = openMail("zhangsan", "zs123456");
		mail.OnNewEmail(null);
		newemail compose = Robolectric.buildActivity(newemail.class, nextStarted(mail)).setup().get();
		choose(compose, R.id.addreceiver, 2, person("lisi", "李四", "3"));
		choose(compose, R.id.addcopy, 3, person("wangwu", "王五", "4"));
		assertEquals("李四", ((TextView) ((LinearLayout) compose.findViewById(R.id.receiverlayout)).getChildAt(0)).getText());
		java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "行程.txt");
		java.nio.file.Files.write(file.toPath(), "上海三天".getBytes("UTF-8"));
		compose.findViewById(R.id.addattach).performClick();
		shadowOf(compose).receiveResult(nextStarted(compose), Activity.RESULT_OK, new Intent().putExtra("file", file.getPath()));
		((EditText) compose.findViewById(R.id.editSubject)).setText("出差申请");
		((EditText) compose.findViewById(R.id.editContent)).setText("下周去上海");
		compose.findViewById(R.id.sendbtn).performClick();
		waitFor(compose::isFinishing);
		assertTrue(box("3", "inbox").contains("出差申请"));
		assertTrue(box("4", "inbox").contains("出差申请"));
		assertTrue(box("2", "sent").contains("出差申请"));
		assertTrue(mailBySubject("出差申请").optString("content").contains("下周去上海"));
		Object att = mailBySubject("出差申请").getJSONArray("attachments").get(0);
		assertEquals("行程.txt", server.store.find("mail_attach", "id", att).optString("name"));
	}

	@Test
	public void replyCarriesSubjectAndSenderAndForwardGoesOn() throws Exception {
		MainEmail mail = openMail("lisi", "ls123456");
		ListView lv = list(mail);
		waitFor(() -> subjects(lv).size() == 2);
		send("2", "lisi", "请审阅", "请审阅附件中的方案");
		mail.findViewById(R.id.btn_backtotop).performClick();
		waitFor(() -> subjects(lv).contains("请审阅"));
		click(lv, "请审阅");
		emailview v = open(nextStarted(mail));

		// the last item of the menu only closes it
		v.OnReply(null);
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		CharSequence[] items = menu.getItems();
		assertEquals(v.getString(R.string.cancel), items[items.length - 1].toString());
		menu.clickOnItem(items.length - 1);
		assertNull(nextStarted(v));

		v.OnReply(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent reply = nextStarted(v);
		assertEquals(1, reply.getIntExtra("chooseintent", 0));
		newemail compose = Robolectric.buildActivity(newemail.class, reply).setup().get();
		assertEquals("Re:请审阅", ((EditText) compose.findViewById(R.id.editSubject)).getText().toString());
		assertEquals("张三", ((TextView) ((LinearLayout) compose.findViewById(R.id.receiverlayout)).getChildAt(0)).getText());
		((EditText) compose.findViewById(R.id.editContent)).setText("同意");
		compose.findViewById(R.id.sendbtn).performClick();
		waitFor(compose::isFinishing);
		assertTrue(box("2", "inbox").contains("Re:请审阅"));
		assertTrue(mailBySubject("Re:请审阅").optString("content").contains("请审阅附件中的方案"));

		// forward to a third person
		v.OnReply(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		newemail fw = Robolectric.buildActivity(newemail.class, nextStarted(v)).setup().get();
		assertEquals(0, ((LinearLayout) fw.findViewById(R.id.receiverlayout)).getChildCount());
		choose(fw, R.id.addreceiver, 2, person("wangwu", "王五", "4"));
		fw.findViewById(R.id.sendbtn).performClick();
		waitFor(fw::isFinishing);
		assertTrue(box("4", "inbox").contains("Fw:请审阅"));
	}

	@Test
	public void composeKeepsTheMailWhenItCannotBeSent() throws Exception {
		MainEmail mail = openMail("zhangsan", "zs123456");
		mail.OnNewEmail(null);
		newemail compose = Robolectric.buildActivity(newemail.class, nextStarted(mail)).setup().get();
		((EditText) compose.findViewById(R.id.editSubject)).setText("无人收");
		compose.findViewById(R.id.sendbtn).performClick();
		assertEquals(compose.getString(R.string.select_email_recipient), ShadowToast.getTextOfLatestToast());

		choose(compose, R.id.addreceiver, 2, person("nobody", "查无此人", "99"));
		compose.findViewById(R.id.sendbtn).performClick();
		waitFor(() -> compose.getString(R.string.email_send_failed).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(compose.isFinishing());
		assertNull(mailBySubject("无人收"));
	}

	@Test
	public void searchFindsOnlyTheMatchingMail() throws Exception {
		MainEmail mail = openMail("lisi", "ls123456");
		send("2", "lisi", "季度预算", "预算表");
		send("2", "lisi", "团建活动", "周六爬山");
		ListView lv = list(mail);
		waitFor(() -> subjects(lv).size() >= 2);
		mail.findViewById(R.id.edit_email).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent search = nextStarted(mail);
		assertEquals(SearchEmailList.class.getName(), search.getComponent().getClassName());

		SearchEmailList s = Robolectric.buildActivity(SearchEmailList.class, search).setup().get();
		((EditText) s.findViewById(R.id.edit_email)).setText("预算");
		s.findViewById(R.id.searchbtn).performClick();
		ListView found = (ListView) s.findViewById(R.id.searchlist);
		waitFor(() -> found.getAdapter() != null);
		assertEquals(1, found.getAdapter().getCount());
		found.performItemClick(null, 0, 0);
		Intent read = nextStarted(s);
		assertEquals("季度预算", read.getStringExtra("subject"));
		assertEquals("receive", read.getStringExtra("etype"));
		assertTrue(lastUrl(open(read)).contains(s.getString(R.string.url_emailread)));
	}

	@Test
	public void deleteRemovesOnlyTheCheckedMailEverywhere() throws Exception {
		MainEmail mail = openMail("lisi", "ls123456");
		ListView lv = list(mail);
		waitFor(() -> subjects(lv).size() == 2);

		// check one mail, then leave check mode: that choice must not be deleted later
		int p = position(lv, "欢迎使用移动OA");
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, p), p, p - 1);
		click(lv, "欢迎使用移动OA");
		mail.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
				android.view.KeyEvent.KEYCODE_BACK));

		p = position(lv, "合作伙伴年度报告");
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, p), p, p - 1);
		click(lv, "合作伙伴年度报告");
		mail.findViewById(R.id.btn_emaildelete).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !subjects(lv).contains("合作伙伴年度报告"));
		assertFalse(box("3", "inbox").contains("合作伙伴年度报告"));
		assertTrue(box("3", "inbox").contains("欢迎使用移动OA"));

		// a full reload from the server keeps it gone
		mail.findViewById(R.id.btn_backtotop).performClick();
		waitFor(() -> subjects(lv).contains("欢迎使用移动OA"));
		assertEquals(1, subjects(lv).size());
	}
}

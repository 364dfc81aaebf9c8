package com.td.list;

import static com.td.ispirit2015.TestSupport.click;
import static com.td.ispirit2015.TestSupport.column;
import static com.td.ispirit2015.TestSupport.openTile;
import static com.td.ispirit2015.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.ispirit2015.TestSupport;
import com.td.ispirit2015.new_workflow;
import com.td.lib.PullToRefreshListView;
import com.td.oaserver.OaServer;
import com.td.view.signatureview;
import com.td.view.work_flowview;
import com.td.view.write_signature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The workflow jobs, through the app's screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowTest {
	private OaServer server;

	@Before
	public void start() throws Exception {
		server = TestSupport.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	// ---- helpers ----

	private static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.notifylist)).getRefreshableView();
	}

	private static String http(String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.getBytes("UTF-8"));
			}
		}
		try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}

	private static String group(String regex, String text) {
		Matcher m = Pattern.compile(regex, Pattern.DOTALL).matcher(text);
		assertTrue(regex, m.find());
		return m.group(1);
	}

	/** The page's single-quoted JS argument back as the text the bridge receives. */
	private static String jsArg(String call, String page) {
		return group(Pattern.quote(call) + "\\('(.*?)'\\);", page).replace("\\'", "'").replace("\\\\", "\\");
	}

	/** Creates a run of 请假申请 from the one-flow list's "create" entry; returns the step screen that opens. */
	private work_flowview create(String name) throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), new_workflow.class).putExtra("isFromSiglgList", true)
				.putExtra("list_flow_id", "1");
		new_workflow nw = Robolectric.buildActivity(new_workflow.class, in).setup().get();
		((EditText) nw.findViewById(R.id.editName)).setText(name);
		nw.OnOK(null);
		waitFor(() -> shadowOf(nw).peekNextStartedActivity() != null);
		Intent next = shadowOf(nw).getNextStartedActivity();
		assertEquals(work_flowview.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(work_flowview.class, next).setup().get();
	}

	private static String runIdOf(String url) {
		return group("RUN_ID=(\\d+)", url);
	}

	// ---- jobs ----

	/** My work lists the runs at my steps with the unread mark; a row opens its step page. */
	@Test
	public void myWorkListOpensStep() throws Exception {
		work_flowlist a = (work_flowlist) openTile("admin", "admin123", "workflow");
		ListView lv = list(a);
		waitFor(() -> column(lv, "work_name").contains("领用打印纸"));
		shadowOf(lv).populateItems();
		assertEquals(View.VISIBLE, lv.getChildAt(0).findViewById(R.id.read_flag_imageview).getVisibility());
		click(lv, "work_name", "领用打印纸");
		Intent next = shadowOf(a).getNextStartedActivity();
		String url = next.getStringExtra("detail_url");
		assertTrue(url, url.contains("RUN_ID=1&") && url.contains("PRCS_KEY_ID=2&actionType=handle"));
		String page = http(url, null);
		assertTrue(page, page.contains("领用打印纸"));
	}

	/** Offline, my work offers a retry; back online, the retry shows the list. */
	@Test
	public void aRetryOnceOnlineShowsMyWork() throws Exception {
		com.td.lib.EventReceiver network = new com.td.lib.EventReceiver();
		Intent offline = new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION).putExtra(android.net.ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		Intent online = new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION);
		Activity shell = TestSupport.login(server, "admin", "admin123");
		network.onReceive(RuntimeEnvironment.getApplication(), offline);
		try {
			work_flowlist a = (work_flowlist) openTile(shell, "workflow");
			View retry = a.findViewById(R.id.refreshbtn);
			waitFor(() -> retry.getVisibility() == View.VISIBLE);
			network.onReceive(RuntimeEnvironment.getApplication(), online);
			retry.performClick();
			ListView lv = list(a);
			waitFor(() -> column(lv, "work_name").contains("领用打印纸"));
			assertEquals(View.VISIBLE, lv.getVisibility());
			assertEquals(View.GONE, a.findViewById(R.id.nodata).getVisibility());
		} finally {
			network.onReceive(RuntimeEnvironment.getApplication(), online);
		}
	}

	/** The flow picker goes through the folders to a flow; new_workflow creates the run and opens its step. */
	@Test
	public void newWorkFromPicker() throws Exception {
		TestSupport.login(server, "zhangsan", "zs123456");
		new_workflow_list picker = Robolectric.buildActivity(new_workflow_list.class).setup().get();
		ListView lv = (ListView) picker.findViewById(R.id.filelist);
		waitFor(() -> column(lv, "name").contains("人事类"));
		click(lv, "name", "人事类");
		waitFor(() -> column(lv, "name").contains("假期"));
		click(lv, "name", "假期");
		waitFor(() -> column(lv, "name").contains("请假申请"));
		click(lv, "name", "请假申请");
		waitFor(() -> shadowOf(picker).peekNextStartedActivity() != null);
		Intent in = shadowOf(picker).getNextStartedActivity();
		assertEquals("1", in.getStringExtra("auto_edit"));
		new_workflow nw = Robolectric.buildActivity(new_workflow.class, in).setup().get();
		assertEquals("请假申请", ((TextView) nw.findViewById(R.id.title)).getText().toString());
		((EditText) nw.findViewById(R.id.editName)).setText("张三年假申请");
		nw.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> shadowOf(nw).peekNextStartedActivity() != null);
		String url = shadowOf(nw).getNextStartedActivity().getStringExtra("detail_url");
		assertTrue(http(url, null).contains("张三年假申请"));

		work_flowlist mine = Robolectric.buildActivity(work_flowlist.class).setup().get();
		waitFor(() -> column(list(mine), "work_name").contains("张三年假申请"));

		// with the server gone a create says that it failed
		new_workflow again = Robolectric.buildActivity(new_workflow.class, in).setup().get();
		((EditText) again.findViewById(R.id.editName)).setText("张三调休申请");
		server.stop();
		again.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> again.getString(R.string.connection_failed).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	/** The step page sets title and menu through the bridge; its submit hands the run to the next user. */
	@Test
	public void handleStepHandsToNextUser() throws Exception {
		TestSupport.login(server, "zhangsan", "zs123456");
		work_flowview v = create("张三病假两天");
		WebView web = (WebView) v.findViewById(R.id.webView1);
		work_flowview bridge = (work_flowview) shadowOf(web).getJavascriptInterface("Android");
		String page = http(shadowOf(web).getLastLoadedUrl(), null);

		bridge.buildHead(jsArg("Android.buildHead", page));
		TestSupport.idle();
		assertEquals("张三病假两天", ((TextView) v.findViewById(R.id.textTitle)).getText().toString());
		TextView right = (TextView) v.findViewById(R.id.btnRight);
		assertEquals("操作", right.getText().toString());
		right.performClick();
		assertEquals("javascript:showFunc()", shadowOf(web).getLastLoadedUrl());
		bridge.buildFunc(jsArg("Android.buildFunc", page));
		TestSupport.idle();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		TextView first = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) ((android.view.ViewGroup) menu.getContentView()
				.findViewById(R.id.LinearLayout2)).getChildAt(0)).getChildAt(0)).getChildAt(0);
		assertEquals("转交下一步：部门审批", first.getText().toString());

		// turnNext(): the page posts its form to its action
		StringBuilder form = new StringBuilder();
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(page);
		while (m.find())
			form.append(m.group(1)).append('=').append(URLEncoder.encode(m.group(2), "UTF-8")).append('&');
		String action = group("<form id=\"turn\" method=\"post\" action=\"([^\"]+)\"", page);
		String reply = http("http://127.0.0.1:" + server.port() + action, form + "CONTENT=" + URLEncoder.encode("请批准", "UTF-8"));
		assertEquals("已转交：部门审批（李四）", reply);
		bridge.submitOk(reply);
		assertTrue(v.isFinishing());

		// the menu's 原始表单 entry: the original form shows the steps so far with the opinion given
		String[] a = group("Android\\.showOriginalForm\\(([^)]*)\\)", page).replace("\\'", "").split(",");
		bridge.showOriginalForm(a[0], a[1], a[2], a[3], a[4], a[5]);
		Intent of = shadowOf(v).getNextStartedActivity();
		assertEquals(com.td.view.work_flow_OriginalForm.class.getName(), of.getComponent().getClassName());
		String original = http(of.getStringExtra("url"), null);
		assertTrue(original, original.contains("请批准") && original.contains("李四"));

		work_flowlist mine = Robolectric.buildActivity(work_flowlist.class).setup().get();
		waitFor(() -> list(mine).getAdapter() != null || mine.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
		assertTrue(!column(list(mine), "work_name").contains("张三病假两天"));

		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
			; // screens started so far, so that the next login waits for its own
		TestSupport.login(server, "lisi", "ls123456");
		work_flowlist hers = Robolectric.buildActivity(work_flowlist.class).setup().get();
		ListView lv = list(hers);
		waitFor(() -> column(lv, "work_name").contains("张三病假两天"));
		int pos = column(lv, "work_name").indexOf("张三病假两天");
		assertEquals("0", ((Map<?, ?>) lv.getAdapter().getItem(pos)).get("read_flag"));
	}

	/** Search by part of the name and by run id; a name no run has gives no rows. */
	@Test
	public void searchByNameAndId() throws Exception {
		TestSupport.login(server, "zhangsan", "zs123456");
		String runId = runIdOf(shadowOf((WebView) create("张三婚假申请").findViewById(R.id.webView1)).getLastLoadedUrl());

		work_flow_search s = Robolectric.buildActivity(work_flow_search.class).setup().get();
		((EditText) s.findViewById(R.id.EditText01)).setText("婚假");
		s.findViewById(R.id.btn_ok).performClick();
		work_flow_searchresult r = Robolectric.buildActivity(work_flow_searchresult.class, shadowOf(s).getNextStartedActivity()).setup().get();
		waitFor(() -> column(list(r), "run_name").contains("张三婚假申请"));
		shadowOf(list(r)).populateItems();
		assertEquals("[" + runId + "]", ((TextView) list(r).getChildAt(0).findViewById(R.id.q_idText)).getText().toString());

		Intent byId = new Intent(RuntimeEnvironment.getApplication(), work_flow_searchresult.class).putExtra("run_id", runId).putExtra("run_name", "");
		work_flow_searchresult r2 = Robolectric.buildActivity(work_flow_searchresult.class, byId).setup().get();
		waitFor(() -> column(list(r2), "run_name").equals(List.of("张三婚假申请")));

		Intent none = new Intent(RuntimeEnvironment.getApplication(), work_flow_searchresult.class).putExtra("run_id", "").putExtra("run_name", "没有这个名字");
		work_flow_searchresult r3 = Robolectric.buildActivity(work_flow_searchresult.class, none).setup().get();
		waitFor(() -> r3.findViewById(R.id.nodata).getVisibility() == View.VISIBLE);
	}

	/** A signature drawn and saved is uploaded, the form reloads it, and the enlarged view shows it. */
	@Test
	public void signatureDrawnUploadedShown() throws Exception {
		TestSupport.login(server, "zhangsan", "zs123456");
		work_flowview v = create("张三签名测试");
		WebView web = (WebView) v.findViewById(R.id.webView1);
		String runId = runIdOf(shadowOf(web).getLastLoadedUrl());
		v.WriteSignature("1", runId, "SIGN1", "3");
		Intent in = shadowOf(v).getNextStartedActivityForResult().intent;
		write_signature w = Robolectric.buildActivity(write_signature.class, in).setup().get();
		View pad = ((android.view.ViewGroup) w.findViewById(R.id.sig_pad)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 20, 0));
		w.findViewById(R.id.sig_save).performClick();
		waitFor(w::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(w).getResultCode());
		JSONObject sign = server.store.find("wf_signs", "run_id", runId);
		assertNotNull(sign);
		assertEquals("SIGN1", sign.getString("item_id"));

		shadowOf(v).receiveResult(in, Activity.RESULT_OK, null);
		assertEquals("javascript:Forms.loadImage('1','" + runId + "','SIGN1')", shadowOf(web).getLastLoadedUrl());

		String page = http("http://127.0.0.1:" + server.port() + "/mobile/work_flow/handle.php?P="
				+ RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).getString("Psession", "") + "&RUN_ID=" + runId + "&PRCS_ID=1", null);
		String[] args = group("Android\\.ShowSignature\\(([^)]*)\\)", page).replace("'", "").split(",");
		v.ShowSignature(args[0], args[1]);
		signatureview sv = Robolectric.buildActivity(signatureview.class, shadowOf(v).getNextStartedActivity()).setup().get();
		waitFor(() -> ((ImageView) sv.findViewById(R.id.sig_image)).getDrawable() != null);
	}

	/** Attachments: two files chosen for the page's attachment control are shown, uploaded to the step, and reach the page under their names. */
	@Test
	public void attachmentUploadedToStep() throws Exception {
		TestSupport.login(server, "zhangsan", "zs123456");
		work_flowview v = create("张三附件测试");
		WebView web = (WebView) v.findViewById(R.id.webView1);
		String runId = runIdOf(shadowOf(web).getLastLoadedUrl());
		String[] names = { "请假条.txt", "医院证明.doc" };
		for (String name : names) {
			java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
			java.nio.file.Files.write(f.toPath(), name.getBytes("UTF-8"));
			v.uploadFiles("{\"id\":\"ATTACH1\"}");
			Intent pick = shadowOf(v).getNextStartedActivityForResult().intent;
			shadowOf(v).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("file", f.getPath()));
			assertEquals("javascript:uploadTempShow('{\"id\":\"ATTACH1\",\"file_name\":\"" + name + "\"}')", shadowOf(web).getLastLoadedUrl());
		}
		v.uploadStart(runId, "1", "1", "1", "3");
		waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:uploadEnd(["));
		String url = shadowOf(web).getLastLoadedUrl();
		org.json.JSONArray shown = new org.json.JSONArray(url.substring("javascript:uploadEnd(".length(), url.length() - 1));
		assertEquals(2, shown.length());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], shown.getJSONObject(i).getString("name"));
			assertEquals(names[i], server.store.find("wf_files", "id", shown.getJSONObject(i).getString("id")).getString("name"));
		}
	}
}

package com.td.list;

import static com.td.ispirit2015.TestSupport.click;
import static com.td.ispirit2015.TestSupport.column;
import static com.td.ispirit2015.TestSupport.openTile;
import static com.td.ispirit2015.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.td.ispirit2015.LocalFile;
import com.td.ispirit2015.R;
import com.td.ispirit2015.TestSupport;
import com.td.oaserver.OaServer;
import com.td.view.ShareFileChoicPeopleView;
import com.td.view.downloadprogress;
import com.td.view.fileview;
import com.td.view.publicfileview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The file cabinet jobs, through the app's screens against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	private OaServer server;

	@Before
	public void start() throws Exception {
		server = TestSupport.startServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	private static ListView files(Activity a) {
		return (ListView) a.findViewById(R.id.filelist);
	}

	/** Personal files: two folders down, back twice to the root, a file opens its page. */
	@Test
	public void personalFoldersDownAndBack() throws Exception {
		NewFileList a = (NewFileList) openTile("zhangsan", "zs123456", "file_folder");
		ListView lv = files(a);
		waitFor(() -> column(lv, "name").contains("工作资料"));
		click(lv, "name", "工作资料");
		waitFor(() -> column(lv, "name").contains("2026年"));
		click(lv, "name", "2026年");
		waitFor(() -> column(lv, "name").contains("十二月"));
		View back = a.findViewById(R.id.btnback);
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		waitFor(() -> column(lv, "name").contains("项目计划"));
		back.performClick();
		waitFor(() -> column(lv, "name").contains("空文件夹"));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnbacktomain).getVisibility());
		click(lv, "name", "工作资料");
		waitFor(() -> column(lv, "name").contains("项目计划"));
		click(lv, "name", "项目计划");
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(fileview.class.getName(), next.getComponent().getClassName());
		assertEquals("10", next.getStringExtra("q_id"));
	}

	/** A screen turned on either tab is built again: the tab stays, and both lists still load. */
	@Test
	public void aTurnedScreenKeepsItsTabAndLists() throws Exception {
		TestSupport.login(server, "zhangsan", "zs123456");
		ActivityController<NewFileList> c = Robolectric.buildActivity(NewFileList.class).setup();
		c.recreate();
		waitFor(() -> column(files(c.get()), "name").contains("工作资料"));
		c.get().findViewById(R.id.file_list_shared).performClick();
		c.recreate();
		NewFileList a = c.get();
		waitFor(() -> a.findViewById(R.id.datanull).getVisibility() == View.VISIBLE);
		assertTrue(((RadioButton) a.findViewById(R.id.file_list_shared)).isChecked());
		a.findViewById(R.id.file_list_persional).performClick();
		waitFor(() -> column(files(a), "name").contains("工作资料"));
	}

	/** The page that the file screen's WebView loads, fetched from the server. */
	private static String filePage(fileview v) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf((WebView) v.findViewById(R.id.webView1)).getLastLoadedUrl()).openConnection();
		try (InputStream is = c.getInputStream()) {
			return new String(is.readAllBytes(), "UTF-8");
		}
	}

	/** A shares a folder with B and C through the people chooser; each one's shared tab lists it, with its sub-folder and its file, and each opens. */
	@Test
	public void shareFolderShowsInTheirSharedList() throws Exception {
		TestSupport.login(server, "zhangsan", "zs123456");
		NewFileList a = Robolectric.buildActivity(NewFileList.class).setup().get();
		ListView lv = files(a);
		waitFor(() -> column(lv, "name").contains("工作资料"));
		shadowOf(lv).populateItems();
		int pos = column(lv, "name").indexOf("工作资料");
		lv.getChildAt(pos).performLongClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(ShareFileChoicPeopleView.class.getName(), chooser.getComponent().getClassName());

		ShareFileChoicPeopleView people = Robolectric.buildActivity(ShareFileChoicPeopleView.class, chooser).setup().get();
		ListView pl = (ListView) people.findViewById(R.id.humanchooselist);
		for (String name : new String[] { "李四", "王五" }) {
			((EditText) people.findViewById(R.id.editname)).setText(name);
			waitFor(() -> pl.getAdapter() != null && column(pl, "user_name").equals(List.of(name)));
			shadowOf(pl).populateItems();
			pl.performItemClick(pl.getChildAt(0), 0, 0);
		}
		people.OnOK(null);
		assertEquals(100, shadowOf(people).getResultCode());
		shadowOf(a).receiveResult(chooser, 100, shadowOf(people).getResultIntent());
		waitFor(() -> server.store.find("file_sorts", "id", 1).optString("shared_with").equals("lisi,wangwu"));

		for (String[] who : new String[][] { { "lisi", "ls123456" }, { "wangwu", "ww123456" } }) {
			while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null)
				; // screens started so far, so that the next login waits for its own
			TestSupport.login(server, who[0], who[1]);
			NewFileList b = Robolectric.buildActivity(NewFileList.class).setup().get();
			b.findViewById(R.id.file_list_shared).performClick();
			waitFor(() -> column(files(b), "name").contains("工作资料"));
			click(files(b), "name", "工作资料");
			waitFor(() -> column(files(b), "name").equals(List.of("2026年", "项目计划")));
			click(files(b), "name", "项目计划");
			Intent file = shadowOf(b).getNextStartedActivity();
			assertEquals(fileview.class.getName(), file.getComponent().getClassName());
			assertTrue(filePage(Robolectric.buildActivity(fileview.class, file).setup().get()).contains("计划.xlsx"));
			click(files(b), "name", "2026年");
			waitFor(() -> column(files(b), "name").equals(List.of("十二月")));
		}
	}

	/** Cancelling the people chooser shares nothing. */
	@Test
	public void cancelledChooserSharesNothing() throws Exception {
		TestSupport.login(server, "zhangsan", "zs123456");
		ShareFileChoicPeopleView people = Robolectric.buildActivity(ShareFileChoicPeopleView.class).setup().get();
		people.OnFinish(null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(people).getResultCode());
	}

	/** Public files show the seeded tree; a file opens its public page. */
	@Test
	public void publicFilesTree() throws Exception {
		publicfilelist a = (publicfilelist) openTile("lisi", "ls123456", "public_folder");
		ListView lv = files(a);
		waitFor(() -> column(lv, "name").equals(List.of("公司制度", "下载专区")));
		click(lv, "name", "公司制度");
		waitFor(() -> column(lv, "name").contains("人事制度"));
		click(lv, "name", "人事制度");
		waitFor(() -> column(lv, "name").contains("考勤制度"));
		click(lv, "name", "考勤制度");
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(publicfileview.class.getName(), next.getComponent().getClassName());
		assertEquals("12", next.getStringExtra("q_id"));
		assertEquals("7", next.getStringExtra("sort_id"));
		// back from the nested folder returns to its parent, not out of the screen
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnback).getVisibility());
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(a.isFinishing());
		waitFor(() -> column(lv, "name").equals(List.of("人事制度")));
	}

	/** Downloads the seeded file 周报.doc through its page's link and the download screen. */
	private File download() throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), fileview.class).putExtra("q_id", "9");
		fileview v = Robolectric.buildActivity(fileview.class, in).setup().get();
		WebView web = (WebView) v.findViewById(R.id.webView1);
		String page = filePage(v);
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
		assertTrue(page, m.find());
		String link = "http://127.0.0.1:" + server.port() + m.group(1).replace("&amp;", "&");
		shadowOf(web).getDownloadListener().onDownloadStart(link, "", "attachment", "application/msword", 0);
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(1);
		Intent down = shadowOf(v).getNextStartedActivity();
		assertEquals(downloadprogress.class.getName(), down.getComponent().getClassName());
		assertEquals("周报.doc", down.getStringExtra("filename"));
		downloadprogress d = Robolectric.buildActivity(downloadprogress.class, down).setup().get();
		File f = new File(Environment.getExternalStorageDirectory(), "TongDa/DownloadFiles/周报.doc");
		byte[] stored = Base64.getDecoder().decode(server.store.find("file_contents", "id", 9).getString("att_data"));
		waitFor(() -> f.length() == stored.length && d.isFinishing());
		assertArrayEquals(stored, Files.readAllBytes(f.toPath()));
		return f;
	}

	/** A file's attachment is downloaded; the saved bytes equal the stored file. */
	@Test
	public void downloadSavesStoredBytes() throws Exception {
		TestSupport.login(server, "zhangsan", "zs123456");
		download();
	}

	/** Chooses "open with WPS" for the url on the file page: the download screen it starts for its result, created. */
	private static ActivityController<downloadprogress> openWithWps(fileview v, String url) {
		shadowOf((WebView) v.findViewById(R.id.webView1)).getDownloadListener().onDownloadStart(url, "", "attachment", "application/msword", 0);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		return Robolectric.buildActivity(downloadprogress.class, shadowOf(v).getNextStartedActivity()).create();
	}

	/** Delivers the download screen's result to the file page. */
	private static void result(fileview v, downloadprogress d) {
		shadowOf(v).receiveResult(d.getIntent(), shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
	}

	/** Open with WPS: a download the server refuses ends its screen and the page says so; backing out keeps the page; a finished one opens the file. */
	@Test
	public void openWithWpsFailsBacksOutAndOpens() throws Exception {
		TestSupport.login(server, "zhangsan", "zs123456");
		android.content.pm.PackageInfo wps = new android.content.pm.PackageInfo();
		wps.packageName = "cn.wps.moffice_eng";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wps);
		fileview v = Robolectric.buildActivity(fileview.class, new Intent().putExtra("q_id", "9")).setup().get();
		Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(filePage(v));
		assertTrue(m.find());
		String link = "http://127.0.0.1:" + server.port() + m.group(1).replace("&amp;", "&");
		downloadprogress d = openWithWps(v, link.replace("CONTENT_ID=9&", "CONTENT_ID=99&")).setup().get(); // no such file: 404
		waitFor(d::isFinishing);
		result(v, d);
		assertEquals(v.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
		d = openWithWps(v, link).get();
		d.onBackPressed(); // the user backs out while it downloads
		result(v, d);
		assertFalse(v.isFinishing());
		assertNull(shadowOf(v).getNextStartedActivity());
		d = openWithWps(v, link).setup().get();
		waitFor(d::isFinishing);
		result(v, d);
		Intent open = shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertTrue(open.getData().getPath(), open.getData().getPath().endsWith("TongDaCaChe/周报.doc"));
	}

	/** Local files list the download, open it as a Word document and send it to a mail. */
	@Test
	public void localFileToMail() throws Exception {
		TestSupport.login(server, "zhangsan", "zs123456");
		File f = download();
		LocalFile local = Robolectric.buildActivity(LocalFile.class).setup().get();
		ListView lv = (ListView) local.findViewById(R.id.listv1);
		shadowOf(lv).populateItems();
		assertEquals("周报.doc", ((android.widget.TextView) lv.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
		// opening it offers viewers of Word documents
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		Intent open = shadowOf(local).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/msword", open.getType());
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(menu).clickOnItem(3);
		Intent mail = shadowOf(local).getNextStartedActivity();
		assertEquals("com.td.ispirit2015.newemail", mail.getComponent().getClassName());
		assertEquals(f.getPath(), mail.getStringExtra("filePath"));
		assertTrue(mail.getBooleanExtra("isFromLocalFile", false));

		// newemail opens with the file as its attachment
		com.td.ispirit2015.newemail ne = Robolectric.buildActivity(com.td.ispirit2015.newemail.class, mail).setup().get();
		assertTrue(((android.widget.TextView) ne.findViewById(R.id.attachText)).getText().toString().contains("周报.doc"));
		// the receiver comes back from the people chooser as 李四
		ne.AddReceiver(null);
		Intent pick = shadowOf(ne).getNextStartedActivityForResult().intent;
		java.util.HashMap<String, Object> lisi = new java.util.HashMap<>();
		lisi.put("user_id", "lisi");
		lisi.put("user_name", "李四");
		lisi.put("user_uid", "3");
		Intent result = new Intent().putParcelableArrayListExtra("mChoosedItems", (ArrayList) new ArrayList<Object>(List.of(lisi)));
		shadowOf(ne).receiveResult(pick, 2, result);
		((EditText) ne.findViewById(R.id.editSubject)).setText("本地文件周报");
		ne.OnSend(null);
		waitFor(ne::isFinishing);
		org.json.JSONObject sent = server.store.find("mail", "subject", "本地文件周报");
		org.json.JSONObject att = server.store.find("mail_attach", "id", sent.getJSONArray("attachments").get(0));
		assertEquals("周报.doc", att.getString("name"));
		boolean inInbox = false;
		for (org.json.JSONObject b : server.store.where("mailbox", "uid", "3"))
			inInbox |= b.optString("box").equals("inbox") && b.opt("mail_id").equals(sent.opt("id"));
		assertTrue(inInbox);
	}
}

package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.td.ispirit2015.DiaryComment;
import com.td.ispirit2015.R;
import com.td.ispirit2015.TestSupport;
import com.td.ispirit2015.editdiary;
import com.td.ispirit2015.newdiary;
import com.td.oaserver.OaServer;
import com.td.view.diaryview;
import com.td.view.sharediaryview;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Work diary: write one shared with a photo, read the shared tab and comment, edit one's own. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTest {
	private OaServer server;
	private android.app.Activity shell;

	@Before
	public void logIn() throws Exception {
		server = TestSupport.start();
		shell = TestSupport.login("zhangsan", "zs123456");
	}

	@After
	public void stop() {
		TestSupport.stop();
	}

	static ListView list(diarylist l) {
		return ((com.td.lib.PullToRefreshListView) l.findViewById(R.id.diarylist)).getRefreshableView();
	}

	/** The row of the list whose subject is given, or -1. */
	static int row(ListView lv, String subject) {
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (item instanceof Map && subject.equals(((Map<?, ?>) item).get("subject")))
				return i;
		}
		return -1;
	}

	static Intent tap(ListView lv, int i, Activity a) {
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		return shadowOf(a).getNextStartedActivity();
	}

	/** The diarylist the home grid's "diary" tile opens. */
	ActivityController<diarylist> open() {
		return TestSupport.tileController(shell, "diary", diarylist.class);
	}

	@Test
	public void aDiarySharedWithAPhotoReachesBothLists() throws Exception {
		ActivityController<diarylist> ctl = open();
		diarylist list = ctl.get();
		list.OnNewBlog(null);
		TestSupport.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		newdiary nd = Robolectric.buildActivity(newdiary.class, shadowOf(list).getNextStartedActivity()).setup().get();
		String subject = ((EditText) nd.findViewById(R.id.editSubject)).getText().toString();
		((EditText) nd.findViewById(R.id.editcontent)).setText("完成日志模块联调。");

		// sharers: the default one (李四) plus 王五 found by name
		nd.AddReceiver(null);
		ShadowActivity.IntentForResult pick = shadowOf(nd).getNextStartedActivityForResult();
		newdiary_humanchoose_list chooser = Robolectric.buildActivity(newdiary_humanchoose_list.class, pick.intent).setup().get();
		ListView people = chooser.findViewById(R.id.humanchooselist);
		assertEquals(1, people.getAdapter().getCount());
		((EditText) chooser.findViewById(R.id.editname)).setText("王五");
		TestSupport.waitFor(() -> people.getAdapter().getCount() == 1 && "王五".equals(((Map<?, ?>) people.getAdapter().getItem(0)).get("user_name")));
		people.performItemClick(people.getAdapter().getView(0, null, people), 0, 0);
		chooser.OnOK(null);
		shadowOf(nd).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		assertEquals(2, ((android.view.ViewGroup) nd.findViewById(R.id.ll_human1)).getChildCount());

		addPhoto(nd);
		nd.OnSend(null);
		TestSupport.waitFor(nd::isFinishing);
		JSONObject d = server.store.find("diary", "subject", subject.trim());
		assertEquals("lisi,wangwu", d.getString("to_id"));
		assertEquals(1, server.store.where("diary_attach", "diary_id", d.getInt("id")).size());

		ctl.pause().resume();
		TestSupport.waitFor(() -> row(list(list), subject.trim()) >= 0);

		shell = TestSupport.login("lisi", "ls123456");
		diarylist other = open().get();
		TestSupport.waitFor(() -> other.findViewById(R.id.linearLayout1).getVisibility() == View.GONE); // first load done
		other.sharediarylist(null);
		TestSupport.waitFor(() -> row(list(other), subject.trim()) >= 0);
	}

	/** One large square photo from the gallery; its thumbnail is decoded scaled down. */
	static void addPhoto(newdiary nd) throws Exception {
		File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "site.jpg");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			Bitmap.createBitmap(960, 960, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		nd.addimage(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult gallery = shadowOf(nd).getNextStartedActivityForResult();
		shadowOf(nd).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
		android.view.ViewGroup photos = nd.findViewById(R.id.linearLayout11);
		assertEquals(1, photos.getChildCount());
		assertEquals(480, ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) photos.getChildAt(0)).getDrawable()).getBitmap().getWidth());
	}

	static android.app.AlertDialog failure(newdiary nd) {
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& nd.getString(R.string.savefailed).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		return (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aDiaryThatIsNotSavedSaysWhyAndAPhotoDeletedAfterwardsIsGone() throws Exception {
		diarylist list = open().get();
		list.OnNewBlog(null);
		TestSupport.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
		newdiary nd = Robolectric.buildActivity(newdiary.class, shadowOf(list).getNextStartedActivity()).setup().get();
		addPhoto(nd);
		server.sessions.clear();
		nd.OnSend(null);
		failure(nd).dismiss();

		// the photo is deleted: none is left to count or to send
		((android.view.ViewGroup) nd.findViewById(R.id.linearLayout11)).getChildAt(0).performClick();
		((android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertEquals("0" + nd.getString(R.string.afile), ((TextView) nd.findViewById(R.id.attachTxt)).getText().toString());

		// with the server gone the send fails with the reason in the title
		CharSequence title = nd.getTitle();
		server.stop();
		nd.OnSend(null);
		failure(nd);
		TestSupport.waitFor(() -> !title.equals(nd.getTitle()));
	}

	/** A pull on an empty diary list loads the diary written since. */
	@Test
	public void aPullOnAnEmptyListLoadsANewDiary() throws Exception {
		shell = TestSupport.login("wangwu", "ww123456");
		diarylist list = open().get();
		TestSupport.waitFor(() -> list.findViewById(R.id.linearLayout1).getVisibility() == View.GONE); // first load done
		server.store.add("diary", new JSONObject().put("uid", "4").put("dia_date", "2026-12-12").put("dia_type", "1").put("subject", "王五2026-12-12 工作日志")
				.put("content", "走访客户。").put("time", System.currentTimeMillis() / 1000).put("to_id", ""));
		((com.td.lib.PullToRefreshListView) list.findViewById(R.id.diarylist)).setRefreshing();
		TestSupport.waitFor(() -> row(list(list), "王五2026-12-12 工作日志") >= 0);
	}

	/** A full first page keeps one "more" footer when the screen comes back and loads again. */
	@Test
	public void aFullPageKeepsOneFooterWhenTheScreenComesBack() throws Exception {
		for (int d = 1; d <= 10; d++)
			writeDiary("张三日志" + d, 0);
		ActivityController<diarylist> ctl = open();
		ListView lv = list(ctl.get());
		TestSupport.waitFor(() -> lv.getFooterViewsCount() == 1);
		writeDiary("张三日志11", 60);
		ctl.pause().resume();
		TestSupport.waitFor(() -> row(lv, "张三日志11") >= 0);
		assertEquals(1, lv.getFooterViewsCount());
	}

	private void writeDiary(String subject, int later) throws Exception {
		server.store.add("diary", new JSONObject().put("uid", "2").put("dia_date", "2026-12-12").put("dia_type", "1").put("subject", subject)
				.put("content", "走访客户。").put("time", System.currentTimeMillis() / 1000 + later).put("to_id", ""));
	}

	@Test
	public void theSharedTabOpensADiaryThatTakesAComment() throws Exception {
		diarylist list = open().get();
		TestSupport.waitFor(() -> list.findViewById(R.id.linearLayout1).getVisibility() == View.GONE); // first load done
		list.sharediarylist(null);
		ListView lv = list(list);
		TestSupport.waitFor(() -> row(lv, "李四2026-12-10 工作日志") >= 0);
		Intent open = tap(lv, row(lv, "李四2026-12-10 工作日志"), list);
		assertEquals(sharediaryview.class.getName(), open.getComponent().getClassName());
		sharediaryview view = Robolectric.buildActivity(sharediaryview.class, open).setup().get();
		view.OnComment(null);
		Intent comment = shadowOf(view).getNextStartedActivity();
		assertEquals("1", comment.getStringExtra("q_id"));

		DiaryComment dc = Robolectric.buildActivity(DiaryComment.class, comment).setup().get();
		dc.OnChooseFriend(null);
		ShadowActivity.IntentForResult pick = shadowOf(dc).getNextStartedActivityForResult();
		shadowOf(dc).receiveResult(pick.intent, 1, new Intent().putExtra("friendName", "李四"));
		((EditText) dc.findViewById(R.id.editText)).setText("进度很快，辛苦！");
		dc.OnSend(null);
		TestSupport.waitFor(dc::isFinishing);
		List<JSONObject> comments = server.store.where("diary_comment", "diary_id", 1);
		assertEquals(1, comments.size());
		assertEquals("李四", comments.get(0).getString("to_name"));
		assertEquals("2", comments.get(0).getString("uid"));
	}

	@Test
	public void theAuthorEditsADiaryKeepingItsAttachment() throws Exception {
		diarylist list = open().get();
		ListView lv = list(list);
		TestSupport.waitFor(() -> row(lv, "张三2026-12-11 个人日志") >= 0);
		diaryview view = Robolectric.buildActivity(diaryview.class, tap(lv, row(lv, "张三2026-12-11 个人日志"), list)).setup().get();
		View edit = view.findViewById(R.id.editButton);
		TestSupport.waitFor(() -> edit.getVisibility() == View.VISIBLE);
		view.OnEdit(null);
		TestSupport.waitFor(() -> shadowOf(view).peekNextStartedActivity() != null);
		Intent i = shadowOf(view).getNextStartedActivity();
		ArrayList<?> attach = i.getParcelableArrayListExtra("existattachlist");
		assertEquals("笔记.txt", ((Map<?, ?>) attach.get(0)).get("fileName"));

		editdiary ed = Robolectric.buildActivity(editdiary.class, i).setup().get();
		EditText content = ed.findViewById(R.id.editcontent);
		assertEquals("学习新系统的使用。", content.getText().toString());
		assertTrue(((android.widget.RadioButton) ed.findViewById(R.id.radio2)).isChecked());
		content.setText("学习新系统的使用，并整理了笔记。");
		ed.OnSend(null);
		TestSupport.waitFor(ed::isFinishing);
		JSONObject d = server.store.find("diary", "id", 2);
		assertEquals("学习新系统的使用，并整理了笔记。", d.getString("content"));
		assertEquals("2", d.getString("dia_type"));
		assertEquals(1, server.store.where("diary_attach", "diary_id", 2).size());
	}
}

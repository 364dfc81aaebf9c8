package com.td.list;

import static com.td.list.NoticeScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import com.td.ispirit2015.R;
import com.td.ispirit2015.TestSupport;
import com.td.ispirit2015.newnotes;

import java.util.Arrays;
import java.util.Collections;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Notes are added, edited and deleted for real, and are the user's own. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
	@Before
	public void start() throws Exception {
		TestSupport.start();
	}

	@After
	public void stop() {
		TestSupport.stop();
	}

	/** Runs the note editor the list has just started, types text, leaves with its back button and hands the result back. */
	private static void edit(noteslist list, String text) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		shadowOf(list).getNextStartedActivity(); // the same start
		newnotes editor = Robolectric.buildActivity(newnotes.class, started.intent).setup().get();
		EditText notes = (EditText) editor.findViewById(R.id.notes);
		if (started.intent.hasExtra("note_id"))
			waitFor(() -> notes.getText().length() > 0);
		notes.setText(text);
		editor.findViewById(R.id.btn_notes_back).performClick();
		waitFor(editor::isFinishing);
		shadowOf(list).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
	}

	@Test
	public void addEditDeleteOwnNotes() throws Exception {
		noteslist screen = open("wangwu", "ww123456", "notes", noteslist.class);
		ListView list = (ListView) screen.findViewById(R.id.noteslist);
		waitFor(() -> screen.findViewById(R.id.datanull).getVisibility() == android.view.View.VISIBLE);

		screen.findViewById(R.id.btn_add).performClick();
		edit(screen, "第一条便签");
		waitFor(() -> rows(list).size() == 1);
		// an empty note is not saved
		screen.findViewById(R.id.btn_add).performClick();
		edit(screen, "");
		assertEquals(1, TestSupport.server.store.where("notes", "UID", "4").size());
		screen.findViewById(R.id.btn_add).performClick();
		edit(screen, "第二条便签");
		waitFor(() -> rows(list).size() == 2);

		clickRow(list, texts(list, R.id.content).indexOf("第一条便签"));
		edit(screen, "第一条便签（改）");
		waitFor(() -> texts(list, R.id.content).contains("第一条便签（改）"));

		// a note checked before leaving check mode is not deleted with the next choice
		int first = texts(list, R.id.content).indexOf("第一条便签（改）");
		list.getOnItemLongClickListener().onItemLongClick(list, rows(list).get(first), first, first);
		clickRow(list, first);
		screen.findViewById(R.id.btn_back).performClick();
		int second = texts(list, R.id.content).indexOf("第二条便签");
		list.getOnItemLongClickListener().onItemLongClick(list, rows(list).get(second), second, second);
		// a row checked and tapped again, drawn anew in between, is unchecked
		clickRow(list, first);
		clickRow(list, first);
		clickRow(list, second);
		screen.findViewById(R.id.btn_delete).performClick();
		waitFor(() -> rows(list).size() == 1);
		assertEquals(Collections.singletonList("第一条便签（改）"), texts(list, R.id.content));

		// leaving and coming back shows the same
		screen.finish();
		noteslist again = open("wangwu", "ww123456", "notes", noteslist.class);
		ListView list2 = (ListView) again.findViewById(R.id.noteslist);
		waitFor(() -> rows(list2).size() == 1);
		assertEquals(Collections.singletonList("第一条便签（改）"), texts(list2, R.id.content));

		// another user sees only his own note
		noteslist other = open("lisi", "ls123456", "notes", noteslist.class);
		ListView list3 = (ListView) other.findViewById(R.id.noteslist);
		waitFor(() -> rows(list3).size() > 0);
		assertEquals(Arrays.asList("李四的便签"), texts(list3, R.id.content));
	}

	/** A save the server refuses keeps the editor open; pressing back again once the server works saves the edit. */
	@Test
	public void failedSaveIsRetried() throws Exception {
		noteslist screen = open("lisi", "ls123456", "notes", noteslist.class);
		ListView list = (ListView) screen.findViewById(R.id.noteslist);
		waitFor(() -> rows(list).size() == 1);
		clickRow(list, 0);
		newnotes editor = Robolectric.buildActivity(newnotes.class, shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
		EditText notes = (EditText) editor.findViewById(R.id.notes);
		waitFor(() -> notes.getText().length() > 0);
		notes.setText("李四的便签（改）");
		JSONObject note = TestSupport.server.store.find("notes", "NOTE_ID", "1");
		TestSupport.server.store.remove("notes", note); // the update is refused
		editor.findViewById(R.id.btn_notes_back).performClick();
		settle(1);
		assertFalse(editor.isFinishing());
		TestSupport.server.store.add("notes", note);
		editor.findViewById(R.id.btn_notes_back).performClick();
		waitFor(editor::isFinishing);
		assertEquals("李四的便签（改）", TestSupport.server.store.find("notes", "NOTE_ID", "1").getString("CONTENT"));
	}
}

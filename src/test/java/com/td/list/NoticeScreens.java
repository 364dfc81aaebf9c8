package com.td.list;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import com.td.ispirit2015.TestSupport;

/** Small steps the notice-area tests share: opening a tile, list rows, following a started screen. */
public class NoticeScreens {
	/** Logs in through the login screen, clicks the home grid's tile of the module and returns the screen it opens. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(String user, String password, String module, Class<T> cls) throws Exception {
		Activity screen = TestSupport.openTile(user, password, module);
		if (!cls.isInstance(screen))
			throw new AssertionError("tile " + module + " opened " + screen);
		return (T) screen;
	}

	public static void waitFor(BooleanSupplier done) {
		TestSupport.waitFor(done);
	}

	/** Waits until the AsyncTasks queued so far, and those their results queue in turn (rounds deep), have run to their end. */
	public static void settle(int rounds) {
		for (int i = 0; i < rounds; i++) {
			AtomicBoolean done = new AtomicBoolean();
			TestSupport.tasks.execute(() -> done.set(true));
			waitFor(done::get);
			TestSupport.idle(); // the results posted before the mark
		}
	}

	/** The data rows of a list (footers left out), each as its view from the list's adapter. */
	public static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<>();
		if (list.getAdapter() == null)
			return rows;
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			rows.add(list.getAdapter().getView(i, null, list));
		return rows;
	}

	/** The text of one TextView of each data row. */
	public static List<String> texts(ListView list, int id) {
		List<String> out = new ArrayList<>();
		for (View row : rows(list))
			out.add(((TextView) row.findViewById(id)).getText().toString());
		return out;
	}

	public static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Builds the screen the activity has just started (with startActivity or for a result). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(cls.getName()))
			throw new AssertionError("did not start " + cls.getSimpleName() + ": " + intent);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	public static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

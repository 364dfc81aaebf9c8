package com.td.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.ispirit2015.TestSupport;
import com.td.ispirit2015.newcalendar;
import org.robolectric.RuntimeEnvironment;
import com.td.oaserver.OaServer;
import com.td.view.calendarview;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Calendar: new events land under their days, an edit shows, an event without content is refused. */
@RunWith(RobolectricTestRunner.class)
public class DiaryCalendarTest {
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

	static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Fills the editor the list opened and saves it; waits until it closes. */
	void save(Intent opened, String date, String start, String end, String content) throws Exception {
		newcalendar ed = Robolectric.buildActivity(newcalendar.class, opened).setup().get();
		((Button) ed.findViewById(R.id.editDate)).setText(date);
		((Button) ed.findViewById(R.id.editStart)).setText(start);
		((Button) ed.findViewById(R.id.editEnd)).setText(end);
		((EditText) ed.findViewById(R.id.editContent)).setText(content);
		ed.OnSave(null);
		TestSupport.waitFor(ed::isFinishing);
	}

	/** The content of the first event row after the header of the day, or null. */
	static String firstEventOf(ListView lv, String date) {
		for (int i = 0; i < lv.getAdapter().getCount() - 1; i++) {
			Map<?, ?> m = (Map<?, ?>) lv.getAdapter().getItem(i);
			if (m.size() == 1 && date.equals(m.get("cal_date")))
				return (String) ((Map<?, ?>) lv.getAdapter().getItem(i + 1)).get("content");
		}
		return null;
	}

	/** The calendarlist the home grid's "calendar" tile opens. */
	ActivityController<calendarlist> open() {
		return TestSupport.tileController(shell, "calendar", calendarlist.class);
	}

	@Test
	public void eventsGoUnderTheirDaysAndAnEditShows() throws Exception {
		ActivityController<calendarlist> ctl = open();
		calendarlist list = ctl.get();
		ListView lv = list.findViewById(R.id.calendarlist);
		TestSupport.waitFor(() -> lv.getAdapter() != null);
		assertEquals("nodata", firstEventOf(lv, day(1)));

		menu(list, R.id.createcalendar); // "new event": the editor for today
		Intent create = shadowOf(list).getNextStartedActivity();
		assertEquals(day(0), create.getStringExtra("cal_date"));
		save(create, day(1), "09:00", "10:00", "评审会");
		list.OnNewCalendar();
		save(shadowOf(list).getNextStartedActivity(), day(0), "23:00", "23:30", "整理周报");

		ctl.pause().resume();
		TestSupport.waitFor(() -> "评审会".equals(firstEventOf(lv, day(1))));
		assertEquals("整理周报", firstEventOf(lv, day(0)));

		// open tomorrow's event, edit its text
		int row = 0;
		while (!"评审会".equals(((Map<?, ?>) lv.getAdapter().getItem(row)).get("content")))
			row++;
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		calendarview view = Robolectric.buildActivity(calendarview.class, shadowOf(list).getNextStartedActivity()).setup().get();
		assertEquals("09:00", ((TextView) view.findViewById(R.id.cal_timeText)).getText().toString());
		view.OnEdit(null);
		Intent edit = shadowOf(view).getNextStartedActivity();
		newcalendar ed = Robolectric.buildActivity(newcalendar.class, edit).setup().get();
		assertEquals(list.getString(R.string.editcalendar), ((TextView) ed.findViewById(R.id.textView1)).getText().toString());
		((Button) ed.findViewById(R.id.editEnd)).setText("08:00");
		((Button) ed.findViewById(R.id.editStart)).setText("08:30"); // past the end: the end moves an hour after it
		assertEquals("09:30", ((Button) ed.findViewById(R.id.editEnd)).getText().toString());
		ed.finish();
		save(edit, day(1), "09:00", "10:00", "评审会（改到三楼）");
		ctl.pause().resume();
		TestSupport.waitFor(() -> "评审会（改到三楼）".equals(firstEventOf(lv, day(1))));
		assertEquals(3, server.store.where("calendar", "uid", "2").size());
	}

	@Test
	public void anEventWithoutContentIsRefused() throws Exception {
		calendarlist list = open().get();
		list.OnNewCalendar();
		newcalendar ed = Robolectric.buildActivity(newcalendar.class, shadowOf(list).getNextStartedActivity()).setup().get();
		ed.OnSave(null);
		assertEquals(list.getString(R.string.inputcontent), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!ed.isFinishing());
		assertEquals(1, server.store.where("calendar", "uid", "2").size());
		assertNull(shadowOf(ed).getNextStartedActivity());
		JSONObject seeded = server.store.find("calendar", "id", 1);
		assertEquals("部门月度例会", seeded.getString("content"));

		// with the server gone the save fails, says so, and the editor keeps what was typed
		((EditText) ed.findViewById(R.id.editContent)).setText("评审会");
		server.stop();
		ed.OnSave(null);
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(list.getString(R.string.savefailed), ShadowToast.getTextOfLatestToast());
		assertTrue(!ed.isFinishing());
	}

	/** The device's calendar: one calendar, events kept in memory. */
	public static class DeviceCalendar extends android.content.ContentProvider {
		static final java.util.List<android.content.ContentValues> events = new java.util.ArrayList<>();

		public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(p);
			if (u.getPath().startsWith("/calendars"))
				c.addRow(new Object[] { 1L });
			else
				for (int i = 0; i < events.size(); i++)
					c.addRow(new Object[] { (long) i + 1, events.get(i).getAsString("title"), events.get(i).getAsLong("dtstart"),
							events.get(i).getAsLong("dtend") });
			return c;
		}

		public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) {
			events.add(v);
			return android.net.Uri.withAppendedPath(u, String.valueOf(events.size()));
		}

		public boolean onCreate() {
			return true;
		}

		public String getType(android.net.Uri u) {
			return null;
		}

		public int delete(android.net.Uri u, String s, String[] a) {
			return 0;
		}

		public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Opens the list's menu and taps an entry of it. */
	static void menu(calendarlist list, int entry) {
		list.function(null);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
		TestSupport.idle();
	}

	@Test
	public void syncBringsDeviceEventsInAndOaEventsOut() throws Exception {
		Robolectric.setupContentProvider(DeviceCalendar.class, android.provider.CalendarContract.AUTHORITY);
		DeviceCalendar.events.clear();
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, 1);
		start.set(Calendar.HOUR_OF_DAY, 14);
		start.set(Calendar.MINUTE, 0);
		android.content.ContentValues v = new android.content.ContentValues();
		v.put("title", "客户拜访");
		v.put("dtstart", start.getTimeInMillis());
		v.put("dtend", start.getTimeInMillis() + 3600_000L);
		DeviceCalendar.events.add(v);

		ActivityController<calendarlist> ctl = open();
		calendarlist list = ctl.get();
		ListView lv = list.findViewById(R.id.calendarlist);
		TestSupport.waitFor(() -> lv.getAdapter() != null);
		menu(list, R.id.synchroniza);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // from the device
		TestSupport.waitFor(() -> "客户拜访".equals(firstEventOf(lv, day(1))));
		JSONObject e = server.store.find("calendar", "content", "客户拜访");
		assertEquals("14:00", e.getString("cal_time"));
		assertEquals("15:00", e.getString("end_time"));

		list.OnNewCalendar();
		save(shadowOf(list).getNextStartedActivity(), day(2), "08:30", "09:00", "提交月报");
		ctl.pause().resume();
		TestSupport.waitFor(() -> "提交月报".equals(firstEventOf(lv, day(2))));
		menu(list, R.id.synchroniza);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // to the device
		TestSupport.waitFor(() -> DeviceCalendar.events.size() == 2);
		assertEquals("提交月报", DeviceCalendar.events.get(1).getAsString("title"));
	}
}

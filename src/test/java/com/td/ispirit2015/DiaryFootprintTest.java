package com.td.ispirit2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.td.oaserver.OaServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.ShadowToast;

/** Footprints: switched on for a span they report the stand-in's fix to the server; off stops them. */
@RunWith(RobolectricTestRunner.class)
public class DiaryFootprintTest {
	private OaServer server;
	private android.app.Activity shell;
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void logIn() throws Exception {
		server = TestSupport.start();
		server.components = "attend_mobile";
		shell = TestSupport.login("wangwu", "ww123456");
		System.setProperty("baidu.location", "39.983,116.307,北京市海淀区中关村大街1号");
	}

	@After
	public void stop() {
		System.clearProperty("baidu.location");
		TestSupport.stop();
	}

	/** The footprint screen the settings tab's button opens. */
	Footprint open() throws Exception {
		((moreinfo) TestSupport.tab(shell, "settings")).myFoot(null);
		return (Footprint) TestSupport.startNext();
	}

	/** The next start of LocationService among the services started since the last look, or null. */
	Intent locationService() {
		for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService())
			if (LocationService.class.getName().equals(i.getComponent().getClassName()))
				return i;
		return null;
	}

	@Test
	public void aSpanReportsTheFixAndSwitchingOffStopsIt() throws Exception {
		Footprint fp = open();
		((ToggleButton) fp.findViewById(R.id.foot_btn)).setChecked(true);
		assertEquals(View.VISIBLE, fp.findViewById(R.id.timeslot).getVisibility());
		((View) fp.findViewById(R.id.thirty_m).getParent()).performClick(); // the first preset: 3 hours
		fp.FootOK(null);
		assertTrue(fp.isFinishing());
		Intent started = locationService();
		assertEquals(10800, started.getIntExtra("time", 0));

		// the tracking service schedules the end (in 3 hours) and the periodic fixes
		LocationService ls = Robolectric.buildService(LocationService.class, started).create().get();
		long before = System.currentTimeMillis();
		ls.onStartCommand(started, 0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		PendingIntent fix = null;
		boolean endIn3h = false;
		for (ShadowAlarmManager.ScheduledAlarm a : scheduled) {
			if (a.getType() == AlarmManager.ELAPSED_REALTIME)
				fix = a.operation;
			else
				endIn3h |= Math.abs(a.getTriggerAtMs() - before - 10800_000L) < 60_000L;
		}
		assertTrue(endIn3h);

		// the periodic alarm starts GetLocationService, which posts the stand-in's fix
		Intent fixIntent = shadowOf(fix).getSavedIntent();
		GetLocationService gls = Robolectric.buildService(GetLocationService.class, fixIntent).create().get();
		gls.onStartCommand(fixIntent, 0, 1);
		TestSupport.waitFor(() -> !server.store.where("footprints", "uid", "4").isEmpty());
		JSONObject p = server.store.where("footprints", "uid", "4").get(0);
		assertEquals("39.983", p.getString("lat"));
		assertEquals("北京市海淀区中关村大街1号", p.getString("location"));

		// reopened, the screen shows tracking on; switching off stops the services
		Footprint again = open();
		ToggleButton on = again.findViewById(R.id.foot_btn);
		assertTrue(on.isChecked());
		assertEquals(View.VISIBLE, again.findViewById(R.id.end_time).getVisibility());
		on.setChecked(false);
		boolean stopped = false;
		for (Intent i = shadowOf(app).getNextStoppedService(); i != null; i = shadowOf(app).getNextStoppedService())
			stopped |= LocationService.class.getName().equals(i.getComponent().getClassName());
		assertTrue(stopped);
		assertFalse(app.getSharedPreferences("state", 0).getBoolean("state_flag", true));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			assertTrue(a.operation != fix);
	}

	@Test
	public void anEndTimeBeforeNowStartsNothing() throws Exception {
		java.util.Calendar now = java.util.Calendar.getInstance();
		org.junit.Assume.assumeTrue(now.get(java.util.Calendar.HOUR_OF_DAY) > 0);
		Footprint fp = open();
		((ToggleButton) fp.findViewById(R.id.foot_btn)).setChecked(true);
		((ToggleButton) fp.findViewById(R.id.custom_time)).setChecked(true);
		Button end = fp.findViewById(R.id.editEnd);
		end.performClick();
		android.app.TimePickerDialog d = (android.app.TimePickerDialog) ShadowTimePickerDialog.getLatestDialog();
		d.updateTime(now.get(java.util.Calendar.HOUR_OF_DAY) - 1, 0);
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(fp.getString(R.string.error_time), ShadowToast.getTextOfLatestToast());
		assertEquals("", end.getText().toString());
		fp.FootOK(null);
		assertNull(locationService());
	}

	@Test
	public void thePlacePickerReturnsTheFixAndItsAddress() throws Exception {
		com.td.view.AddressActivity a = Robolectric.buildActivity(com.td.view.AddressActivity.class).setup().get();
		android.widget.ListView near = a.findViewById(R.id.main_lv);
		TestSupport.waitFor(() -> near.getAdapter() != null && near.getAdapter().getCount() == 1);
		a.findViewById(R.id.btndefinelocation).performClick();
		assertEquals(1003, shadowOf(a).getResultCode());
		Intent r = shadowOf(a).getResultIntent();
		assertEquals("39.983", r.getStringExtra("nowlatitude"));
		assertEquals("116.307", r.getStringExtra("nowlontitude"));
		assertEquals("北京市海淀区中关村大街1号", r.getStringExtra("nowaddress"));
	}
}

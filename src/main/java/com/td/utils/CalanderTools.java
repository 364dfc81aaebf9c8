package com.td.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.td.lib.CalenderModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Reads and writes events of the device calendar through the Android calendar provider.
 */
public class CalanderTools {
	private static final String ACCOUNT_NAME = "TongDaOA";

	/** All device events, dates as "yyyy-MM-dd" and times as "HH:mm"; empty when there is no provider. */
	public static List<CalenderModel> getAllEvents(Context context) {
		List<CalenderModel> list = new ArrayList<CalenderModel>();
		Cursor c = null;
		try {
			c = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
					new String[] { CalendarContract.Events._ID, CalendarContract.Events.TITLE,
							CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND },
					CalendarContract.Events.DELETED + "=0", null, null);
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat time = new SimpleDateFormat("HH:mm");
			while (c != null && c.moveToNext()) {
				long start = c.getLong(2);
				long end = c.isNull(3) ? start : c.getLong(3);
				CalenderModel m = new CalenderModel();
				m.setQ_id(String.valueOf(c.getLong(0)));
				m.setContent(c.getString(1) == null ? "" : c.getString(1));
				m.setCal_date(day.format(new Date(start)));
				m.setCal_time(time.format(new Date(start)));
				m.setEnd_time(time.format(new Date(end)));
				list.add(m);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null)
				c.close();
		}
		return list;
	}

	/** Adds one event to the first device calendar (a local one is made when there is none). */
	public static Uri addEvent(Context context, String title, long startMillis, long endMillis, String description) {
		try {
			long calId = getCalendarId(context);
			if (calId < 0)
				return null;
			ContentValues v = new ContentValues();
			v.put(CalendarContract.Events.CALENDAR_ID, calId);
			v.put(CalendarContract.Events.TITLE, title);
			if (description != null)
				v.put(CalendarContract.Events.DESCRIPTION, description);
			v.put(CalendarContract.Events.DTSTART, startMillis);
			v.put(CalendarContract.Events.DTEND, endMillis);
			v.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
			return context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, v);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static long getCalendarId(Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(CalendarContract.Calendars.CONTENT_URI,
				new String[] { CalendarContract.Calendars._ID }, null, null, null);
		try {
			if (c != null && c.moveToFirst())
				return c.getLong(0);
		} finally {
			if (c != null)
				c.close();
		}
		ContentValues v = new ContentValues();
		v.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME);
		v.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
		v.put(CalendarContract.Calendars.NAME, ACCOUNT_NAME);
		v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT_NAME);
		v.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
		v.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME);
		v.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
		v.put(CalendarContract.Calendars.VISIBLE, 1);
		Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
				.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
		Uri made = cr.insert(uri, v);
		return made == null ? -1 : Long.parseLong(made.getLastPathSegment());
	}
}

package com.td.ispirit2015;

import com.practice.CalendarGridViewAdapter;
import com.practice.MyRecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.td.oaserver.OaServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Attendance records: the seeded clock-in days are marked, a day's clock-ins list, other months too. */
@RunWith(RobolectricTestRunner.class)
public class DiaryAttendanceTest {
	private OaServer server;
	private android.app.Activity shell;

	@Before
	public void logIn() throws Exception {
		server = TestSupport.start();
		server.components = "attend_mobile";
		shell = TestSupport.login("wangwu", "ww123456");
	}

	@After
	public void stop() {
		TestSupport.stop();
	}

	static GridView grid(MyRecord r) {
		return (GridView) ((ViewGroup) ((ViewGroup) r.findViewById(R.id.calendar_main)).getChildAt(0)).getChildAt(0);
	}

	/** The dates ("yyyy-MM-dd") whose cells carry the clock-in mark. */
	static List<String> marked(GridView g) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			View cell = g.getAdapter().getView(i, null, g);
			TextView day = ((CalendarGridViewAdapter.ViewHolder) cell.getTag()).dayTxt;
			if (day.getText().toString().contains("●"))
				out.add((String) day.getTag());
		}
		return out;
	}

	static void click(GridView g, String date) {
		int i = 0;
		while (!date.equals(((CalendarGridViewAdapter.ViewHolder) g.getAdapter().getView(i, null, g).getTag()).dayTxt.getTag()))
			i++;
		g.performItemClick(g.getAdapter().getView(i, null, g), i, i);
	}

	@Test
	public void theMonthMarksClockInDaysAndADayListsThem() throws Exception {
		MyRecord r = (MyRecord) TestSupport.openTile(shell, "attendance");
		Calendar now = Calendar.getInstance();
		int months = (now.get(Calendar.YEAR) - 2026) * 12 + now.get(Calendar.MONTH) - Calendar.DECEMBER;
		for (; months > 0; months--)
			r.onPreMonth(null);
		for (; months < 0; months++)
			r.onNextMonth(null);
		TestSupport.waitFor(() -> marked(grid(r)).size() == 2);
		assertEquals(List.of("2026-12-01", "2026-12-03"), marked(grid(r)));

		GridView g = grid(r);
		click(g, "2026-12-03");
		ListView history = r.findViewById(R.id.lv_history);
		TestSupport.waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == 2);
		assertEquals("迟到", ((Map<?, ?>) history.getAdapter().getItem(0)).get("attend_result"));
		View row = history.getAdapter().getView(1, null, history);
		assertEquals("下班", ((TextView) row.findViewById(R.id.sign_time_job)).getText().toString());
		assertEquals("客户现场", ((TextView) row.findViewById(R.id.name)).getText().toString());

		// a day without clock-ins empties the list the screen shows
		click(g, "2026-12-02");
		TestSupport.waitFor(() -> history.getCount() == 0);

		r.onPreMonth(null);
		TestSupport.waitFor(() -> marked(grid(r)).size() == 1);
		assertEquals("2026-11-20", marked(grid(r)).get(0));

		// the month's first day, where its grid starts, lists its clock-ins as any other day does
		server.store.add("attend", new JSONObject().put("id", 7).put("uid", "4").put("time", "2026-11-01 09:40:00").put("register_type", "1")
				.put("register_time", "09:00").put("duty_type", "1").put("attend_location", "北京市海淀区中关村大街1号|公司总部").put("attend_result", "迟到"));
		click(grid(r), "2026-11-20");
		TestSupport.waitFor(() -> history.getCount() == 1 && "正常".equals(((Map<?, ?>) history.getAdapter().getItem(0)).get("attend_result")));
		click(grid(r), "2026-11-01");
		TestSupport.waitFor(() -> "迟到".equals(((Map<?, ?>) history.getAdapter().getItem(0)).get("attend_result")));
	}

	@Test
	public void withoutTheModuleTheTileOnlySaysSo() throws Exception {
		server.components = "";
		shell = TestSupport.login("wangwu", "ww123456");
		TestSupport.clickTile((siximage) TestSupport.tab(shell, "home"), "attendance");
		assertEquals(shell.getString(R.string.no_buy), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}

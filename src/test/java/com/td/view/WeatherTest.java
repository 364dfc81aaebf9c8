package com.td.view;

import static com.td.list.NoticeScreens.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.ispirit2015.TestSupport;
import com.td.list.citylist;
import com.td.list.weathersearch;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A city's forecast; another city from weathersearch and through citylist. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	@Before
	public void start() throws Exception {
		TestSupport.start();
	}

	@After
	public void stop() {
		TestSupport.stop();
	}

	private static void waitLoaded(Activity screen) throws Exception {
		waitFor(() -> screen.findViewById(R.id.linearLayout1).getVisibility() == View.GONE);
	}

	@Test
	public void forecastOfChosenCities() throws Exception {
		// from the home grid: no extras, the default city
		weatherview screen = open("wangwu", "ww123456", "weather", weatherview.class);
		ListView days = (ListView) screen.findViewById(R.id.weatherlist);
		waitLoaded(screen);
		assertEquals("北京", ((TextView) screen.findViewById(R.id.cityText)).getText().toString());
		assertEquals(Arrays.asList("晴", "多云", "晴"), texts(days, R.id.weatherText));

		// province → city → county in citylist
		screen.findViewById(R.id.btnChooseCity).performClick();
		ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
		shadowOf(screen).getNextStartedActivity(); // the same start
		citylist picker = Robolectric.buildActivity(citylist.class, started.intent).setup().get();
		ListView places = (ListView) picker.findViewById(R.id.mainLv);
		for (String name : new String[] { "北京市", "北京市", "海淀区" }) {
			waitFor(() -> texts(places, R.id.cityname).contains(name));
			waitLoaded(picker);
			clickRow(places, texts(places, R.id.cityname).indexOf(name));
		}
		waitFor(picker::isFinishing);
		shadowOf(screen).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		waitLoaded(screen);
		assertEquals("海淀区", ((TextView) screen.findViewById(R.id.cityText)).getText().toString());
		assertEquals(Arrays.asList("-8℃~2℃", "-7℃~3℃", "-6℃~3℃"), texts(days, R.id.tempText));

		// one of weathersearch's fixed cities
		screen.findViewById(R.id.btnSearch).performClick();
		weathersearch search = follow(screen, weathersearch.class);
		clickRow((ListView) search.findViewById(R.id.listView1), 1);
		weatherview shanghai = follow(search, weatherview.class);
		waitLoaded(shanghai);
		assertEquals("上海", ((TextView) shanghai.findViewById(R.id.cityText)).getText().toString());
		assertEquals(Arrays.asList("小雨", "阴", "多云"), texts((ListView) shanghai.findViewById(R.id.weatherlist), R.id.weatherText));
	}
}

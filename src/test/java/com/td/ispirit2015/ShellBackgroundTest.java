package com.td.ispirit2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellBackgroundTest {
	@Before
	public void up() throws Exception {
		TestSupport.start();
		TestSupport.login("zhangsan", "zs123456");
	}

	@After
	public void down() {
		TestSupport.stop();
	}

	private static List<String> pushes() {
		List<String> out = new ArrayList<>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (i.getAction().startsWith("push"))
				out.add(i.getAction() + " " + i.getStringExtra(i.getAction().equals("pushoa") ? "oadata" : "msgdata"));
		return out;
	}

	@Test
	public void pushServerTellsOfNewItemsOnce() throws Exception {
		PushServer push = Robolectric.buildService(PushServer.class).create().get();
		push.poll();
		List<String> first = pushes();
		assertTrue(first.toString(), first.get(0).startsWith("pushoa n^email,notify,news"));
		push.poll();
		assertEquals(first, pushes());
		TestSupport.server.store.add("messages", new JSONObject().put("from_uid", "1").put("to_uid", "2")
				.put("content", "你好").put("read", "0"));
		push.poll();
		assertEquals("[pushmsg_list n^message]", pushes().subList(first.size(), pushes().size()).toString());
		push.onDestroy();
	}

	@Test
	public void bootStartsThePushServiceWhenConfigured() {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("login", 0).edit().putInt("imserverconfig", 1).commit();
		new BootBroadcastReceiver().onReceive(app, new Intent(BootBroadcastReceiver.ACTION));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PushServer.class.getName(),
				app.getPackageManager().resolveService(started, 0).serviceInfo.name);
	}

	@Test
	public void onlineTaskKeepsTheSessionOnline() throws Exception {
		Robolectric.buildService(useronlientask.class).create();
		TestSupport.waitFor(() -> TestSupport.server.store.find("online", "uid", "2") != null);
	}
}

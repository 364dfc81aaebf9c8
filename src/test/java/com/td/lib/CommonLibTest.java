package com.td.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.net.ConnectivityManager;

import com.td.oaserver.OaServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonLibTest {
	private OaServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		server = OaServer.start(0);
		server.route("/common/echo.php", r -> new JSONObject(r.params).put("cookie", r.cookie("PHPSESSID")));
		url = "http://127.0.0.1:" + server.port() + "/common/echo.php";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void listRequestsCarryThePagingOfTheirKind() throws Exception {
		HttpRequest http = new HttpRequest();
		JSONObject first = new JSONObject(http.getDataList(url, "s1", "news", null));
		assertEquals("loadList", first.getString("A"));
		assertEquals("news", first.getString("FTYPE"));
		assertFalse("no SEND_TIME before a first answer", first.has("SEND_TIME"));
		assertEquals("s1", first.getString("cookie"));

		JSONObject more = new JSONObject(http.getDataMore(url, "s1", "news", "20"));
		assertEquals("getMore", more.getString("A"));
		assertEquals("20", more.getString("CURRITERMS"));

		JSONObject fresh = new JSONObject(http.getDataRefresh(url, "s1", "notify", "7", "1700000000"));
		assertEquals("getNew", fresh.getString("A"));
		assertEquals("7", fresh.getString("LATEST_ID"));
		assertEquals("1700000000", fresh.getString("SEND_TIME"));

		assertEquals("", http.getDataList("http://127.0.0.1:" + server.port() + "/none", "s1", "news", null));
		assertEquals("http://127.0.0.1:" + server.port(), http.getDetailAddress(url));
	}

	@Test
	public void aFailedDownloadLeavesNoFileThatLaterPassesAsDownloaded() throws Exception {
		java.util.concurrent.atomic.AtomicBoolean failing = new java.util.concurrent.atomic.AtomicBoolean(true);
		server.route("/t/ispirit/im/down.php", r -> failing.get() ? new com.td.oaserver.Reply(404, "text/plain", new byte[0])
				: (r.param("THUMB", "0") + r.param("ATTACHMENT_NAME", "")).getBytes());
		String base = "http://127.0.0.1:" + server.port() + "/t";
		for (boolean thumb : new boolean[] { false, true }) {
			failing.set(true);
			try {
				String path = thumb ? DownloadFile.getImageThumb(base, "s1", "7", "a.jpg") : DownloadFile.getmessagefile(base, "s1", "7", "a.jpg");
				assertFalse(new java.io.File(path).exists());
			} catch (Exception refused) {
			}
			failing.set(false);
			String path = thumb ? DownloadFile.getImageThumb(base, "s1", "7", "a.jpg") : DownloadFile.getmessagefile(base, "s1", "7", "a.jpg");
			assertEquals((thumb ? "1" : "0") + "a.jpg", new String(java.nio.file.Files.readAllBytes(new java.io.File(path).toPath())));
		}
	}

	@Test
	public void networkIsUnavailableOnlyAfterABroadcastSaidSo() {
		EventReceiver receiver = new EventReceiver(RuntimeEnvironment.getApplication());
		Intent up = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		receiver.onReceive(RuntimeEnvironment.getApplication(), up);
		assertFalse(EventReceiver.isNetworkUnavailable());
		Intent down = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		receiver.onReceive(RuntimeEnvironment.getApplication(), down);
		assertTrue(EventReceiver.isNetworkUnavailable());
		receiver.onReceive(RuntimeEnvironment.getApplication(), up);
		assertFalse(EventReceiver.isNetworkUnavailable());
	}

	@Test
	public void aFullPullRefreshesAndTheHeaderIsNoRowOfTheList() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		PullToRefreshListView ptr = new PullToRefreshListView(a, null);
		a.setContentView(ptr);
		ListView list = ptr.getRefreshableView();
		list.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
		final int[] refreshes = { 0 };
		ptr.setOnRefreshListener(() -> refreshes[0]++);
		ShadowLooper.idleMainLooper();
		assertEquals(3, list.getCount());
		assertEquals("a", list.getItemAtPosition(0));

		pull(ptr, 40);
		assertEquals("a short pull springs back", 0, refreshes[0]);
		pull(ptr, 600);
		assertEquals(1, refreshes[0]);
		assertTrue(ptr.isRefreshing());
		pull(ptr, 600);
		assertEquals("no second refresh while one runs", 1, refreshes[0]);
		ptr.onRefreshComplete();
		assertFalse(ptr.isRefreshing());
		assertEquals(3, list.getCount());
	}

	private static void pull(PullToRefreshListView ptr, int distance) {
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 20; y <= 10 + distance; y += 20) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 10 + distance, 0));
	}
}

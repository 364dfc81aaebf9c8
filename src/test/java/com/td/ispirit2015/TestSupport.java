package com.td.ispirit2015;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.td.oaserver.OaServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shared helper of the Robolectric tests: the in-process server and the way in through the real login screen.
 *
 * <pre>
 * &#64;RunWith(RobolectricTestRunner.class) public class XxxTest {
 *   &#64;Before public void up() throws Exception { TestSupport.start(); }   // a fresh server (store from data.txt) per test (or startServer())
 *   &#64;After public void down() { TestSupport.stop(); }
 *   &#64;Test public void job() throws Exception {
 *     Activity shell = TestSupport.login("zhangsan", "zs123456"); // address saved, user/password typed, login clicked → ispirittab
 *                                                                 // (or login(server, user, password))
 *     siximage home = (siximage) TestSupport.tab(shell, "home");  // tabs: "home" (siximage), "message" (messagetab), "settings" (moreinfo)
 *     TestSupport.clickTile(home, "email");                        // clicks the tile of that module id on the home grid
 *     // or: Activity mail = TestSupport.openTile("zhangsan", "zs123456", "email");  (login, tile, startNext)
 *     Activity mail = TestSupport.startNext();                     // builds the activity started last (create..visible)
 *     TestSupport.waitFor(() -&gt; list.getCount() &gt; 0);            // idles the main looper until true (AsyncTasks, plain threads; 15 s)
 *     TestSupport.idle();                                          // runs what the main looper has now
 *   }
 * }
 * </pre>
 * TestSupport.server is the running OaServer (server.store to read or add rows; server.components = "attend_mobile,csscan" before
 * login() to unlock the paid tiles); TestSupport.address() is "127.0.0.1:PORT". Users: admin/admin123, zhangsan/zs123456,
 * lisi/ls123456, wangwu/ww123456 (stubs/oaserver/data.txt).
 */
public class TestSupport {
	public static OaServer server;
	/** The executor of this test's AsyncTasks. */
	public static ExecutorService tasks;

	public static OaServer start() throws Exception {
		stop();
		// AsyncTasks of each test run serially on their own thread, so a task that an earlier test left waiting can't hold up this one
		tasks = Executors.newSingleThreadExecutor();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		server = OaServer.start(0);
		return server;
	}

	/** Same as start(). */
	public static OaServer startServer() throws Exception {
		return start();
	}

	public static void stop() {
		if (server != null)
			server.stop();
		server = null;
	}

	public static String address() {
		return "127.0.0.1:" + server.port();
	}

	/** The login screen with the server's address saved as the first address (prefs "login" p_name1/p_address1). */
	public static login loginScreen() throws Exception {
		if (server == null)
			start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(permission.READ_PHONE_STATE);
		while (shadowOf(app).getNextStartedActivity() != null)
			; // what earlier screens started is not the login's
		app.getSharedPreferences("login", 0).edit().putString("p_name1", "test").putString("p_address1", address())
				.putString("last_time", String.valueOf(System.currentTimeMillis())).commit();
		login a = Robolectric.buildActivity(login.class).setup().get();
		idle();
		return a;
	}

	/** Types user/password into the login screen, clicks login and waits for the next screen or an alert. */
	public static void submit(login a, String user, String password) {
		((EditText) a.findViewById(R.id.Username)).setText(user);
		((EditText) a.findViewById(R.id.Password)).setText(password);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(R.id.imageButton1).performClick();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null
				|| ShadowAlertDialog.getLatestAlertDialog() != before
						&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
	}

	/** Logs in through the real login screen and returns the shell (ispirittab) with its home grid loaded. */
	public static Activity login(String user, String password) throws Exception {
		login a = loginScreen();
		submit(a, user, password);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		if (next == null || !ispirittab.class.getName().equals(next.getComponent().getClassName()))
			throw new AssertionError("login as " + user + " did not open ispirittab: "
					+ (ShadowAlertDialog.getLatestAlertDialog() == null ? next
							: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		Activity shell = startNext();
		siximage home = (siximage) tab(shell, "home");
		waitFor(() -> ((android.view.ViewGroup) home.findViewById(R.id.ScrollLayoutTest)).getChildCount() > 0);
		idle();
		return shell;
	}

	/** login(user, password) against that server. */
	public static Activity login(OaServer s, String user, String password) throws Exception {
		server = s;
		return login(user, password);
	}

	/** Shows the tab ("home", "message", "settings") of the shell and returns its activity. */
	public static Activity tab(Activity shell, String tag) {
		shell.findViewById(tag.equals("home") ? R.id.tab_home : tag.equals("message") ? R.id.tab_message : R.id.tab_settings)
				.performClick();
		idle();
		return ((ActivityGroup) shell).getLocalActivityManager().getActivity(tag);
	}

	/** Clicks the home grid's tile of a module id (the hidden text0 of imgitem). */
	public static void clickTile(siximage home, String module) {
		android.view.ViewGroup pages = (android.view.ViewGroup) home.findViewById(R.id.ScrollLayoutTest);
		for (int p = 0; p < pages.getChildCount(); p++) {
			android.widget.GridView grid = (android.widget.GridView) pages.getChildAt(p);
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				android.view.View cell = grid.getAdapter().getView(i, null, grid);
				if (module.equals(((android.widget.TextView) cell.findViewById(R.id.text0)).getText().toString())) {
					grid.getOnItemClickListener().onItemClick(grid, cell, i, i);
					idle();
					return;
				}
			}
		}
		throw new AssertionError("no tile " + module);
	}

	/** Logs in through the login screen and opens the screen of the home grid's tile of a module. */
	public static Activity openTile(String user, String password, String module) throws Exception {
		return openTile(login(user, password), module);
	}

	/** Clicks the tile of a module on the shell's home grid and builds the screen it starts. */
	public static Activity openTile(Activity shell, String module) throws Exception {
		clickTile((siximage) tab(shell, "home"), module);
		return startNext();
	}

	/** Clicks the tile of a module on the shell's home grid and sets up (create..visible) the screen it starts as c. */
	public static <T extends Activity> ActivityController<T> tileController(Activity shell, String module, Class<T> c) {
		clickTile((siximage) tab(shell, "home"), module);
		return Robolectric.buildActivity(c, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
	}

	/** The data rows of a list, without its header and footer rows (-1 without an adapter). */
	public static int rows(ListView lv) {
		return lv.getAdapter() == null ? -1 : lv.getAdapter().getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** The value of key of each Map item of the list's adapter (header and footer rows left out). */
	public static List<String> column(ListView lv, String key) {
		List<String> out = new ArrayList<>();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++)
			if (a.getItem(i) instanceof Map)
				out.add((String) ((Map<?, ?>) a.getItem(i)).get(key));
		return out;
	}

	/** Clicks the laid-out row whose item's key has this value (the list without header rows). */
	public static void click(ListView lv, String key, String value) {
		List<String> values = column(lv, key);
		int pos = values.indexOf(value);
		org.junit.Assert.assertTrue(value + " in " + values, pos >= 0);
		shadowOf(lv).populateItems();
		lv.performItemClick(lv.getChildAt(pos), pos, pos);
	}

	/** Builds (create, start, resume, visible) the activity started last; null if none. */
	@SuppressWarnings("unchecked")
	public static Activity startNext() throws Exception {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next == null)
			return null;
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(c, next).setup().get();
		idle();
		return a;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background AsyncTasks and threads go on meanwhile); fails after 15 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}

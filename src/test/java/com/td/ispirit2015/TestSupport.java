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

import com.td.oaserver.OaServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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

	public static OaServer start() throws Exception {
		stop();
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

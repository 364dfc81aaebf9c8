package com.td.ispirit2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShellLoginTest {
	@Before
	public void up() throws Exception {
		TestSupport.start();
	}

	@After
	public void down() {
		TestSupport.stop();
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void loginSavesTheSessionAndOpensTheShell() throws Exception {
		Activity shell = TestSupport.login("lisi", "ls123456");
		siximage home = (siximage) TestSupport.tab(shell, "home");
		assertEquals("技术部移动办公", ((TextView) home.findViewById(R.id.textView1)).getText().toString());
		String session = RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).getString("Psession", "");
		assertEquals("3", TestSupport.server.sessions.get(session));
	}

	@Test
	public void wrongPasswordShowsTheAlertAndStays() throws Exception {
		login a = TestSupport.loginScreen();
		TestSupport.submit(a, "zhangsan", "wrong");
		assertEquals(a.getString(R.string.login_again), alert());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void emptyUsernameAsksForIt() throws Exception {
		login a = TestSupport.loginScreen();
		TestSupport.submit(a, "  ", "x");
		assertEquals(a.getString(R.string.inputusername), alert());
	}

	@Test
	public void serverDownTellsConnectionTimedOut() throws Exception {
		login a = TestSupport.loginScreen();
		TestSupport.server.stop();
		TestSupport.submit(a, "zhangsan", "zs123456");
		assertEquals(a.getString(R.string.connection_timed_out), alert());
		TestSupport.server = null;
	}
}

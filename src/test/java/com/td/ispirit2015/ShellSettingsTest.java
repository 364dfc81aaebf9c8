package com.td.ispirit2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.td.lib.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShellSettingsTest {
	private Activity shell;
	private moreinfo settings;

	@Before
	public void up() throws Exception {
		TestSupport.start();
		shell = TestSupport.login("zhangsan", "zs123456");
		settings = (moreinfo) TestSupport.tab(shell, "settings");
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	@After
	public void down() {
		TestSupport.stop();
	}

	private void click(String label) {
		for (android.view.View v : settings.getWindow().getDecorView().getTouchables())
			if (v instanceof android.widget.Button && ((android.widget.Button) v).getText().toString().equals(label)) {
				v.performClick();
				TestSupport.idle();
				return;
			}
		throw new AssertionError("no button " + label);
	}

	@Test
	public void chosenThemeRestartsTheShellInIt() throws Exception {
		click(settings.getString(R.string.set_function));
		Activity picker = TestSupport.startNext();
		picker.findViewById(R.id.color_red).performClick();
		assertEquals(R.style.AppTheme_Red, PreferenceHelper.getTheme(picker));
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		TestSupport.tab(shell, "home"); // the shell comes back: its tab resumes in the old theme
		assertTrue(shell.isFinishing());
		Activity again = TestSupport.startNext();
		assertEquals(ispirittab.class, again.getClass());
		assertEquals(R.style.AppTheme_Red, ((siximage) TestSupport.tab(again, "home")).mTheme);
	}

	@Test
	public void themeRestartKeepsTheStoredPasswordWithoutTheDynamicKey() throws Exception {
		login a = TestSupport.loginScreen();
		TestSupport.submit(a, "zhangsan", "zs123456");
		// a reply with secure_key "1": the login screen has saved it and the typed password + the 6-character key
		a.getSharedPreferences("login", 0).edit().putString("secure_key", "1").putString("password", "zs123456" + "802113")
				.commit();
		shell = TestSupport.startNext();
		settings = (moreinfo) TestSupport.tab(shell, "settings");
		assertEquals("zs123456", settings.getSharedPreferences("login", 0).getString("password", ""));
		click(settings.getString(R.string.set_function));
		TestSupport.startNext().findViewById(R.id.color_red).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		TestSupport.tab(shell, "home");
		TestSupport.tab(TestSupport.startNext(), "home"); // the shell created again within the same login
		assertEquals("zs123456", settings.getSharedPreferences("login", 0).getString("password", ""));
	}

	@Test
	public void logoutReturnsToLoginAndEndsTheSession() throws Exception {
		String session = settings.getSharedPreferences("login", 0).getString("Psession", "");
		click(settings.getString(R.string.set_logout));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(login.class.getName(), next.getComponent().getClassName());
		assertEquals("TRUE", next.getStringExtra("RELOGIN"));
		assertTrue(settings.isFinishing());
		TestSupport.waitFor(() -> !TestSupport.server.sessions.containsKey(session));
	}

	@Test
	public void exitConfirmedClosesTheSettingsTab() throws Exception {
		click(settings.getString(R.string.set_exit));
		Activity dialog = TestSupport.startNext();
		dialog.findViewById(R.id.exitdialog_ok).performClick();
		assertFalse(settings.isFinishing());
		settings.onActivityResult(1, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		assertTrue(settings.isFinishing());
	}
}

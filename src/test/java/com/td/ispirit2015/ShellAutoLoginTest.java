package com.td.ispirit2015;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellAutoLoginTest {
	@Before
	public void up() throws Exception {
		TestSupport.start();
	}

	@After
	public void down() {
		TestSupport.stop();
	}

	private Activity autoLogin(String password) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit().putBoolean("autologin", true)
				.putBoolean("savepwd", true).putString("username", "wangwu").putString("password", password).commit();
		TestSupport.loginScreen();
		Intent progress = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(loginprogress.class.getName(), progress.getComponent().getClassName());
		assertEquals("http://" + TestSupport.address(), progress.getStringExtra("address"));
		Activity p = Robolectric.buildActivity(loginprogress.class, progress).setup().get();
		TestSupport.waitFor(() -> p.isFinishing());
		return TestSupport.startNext();
	}

	@Test
	public void savedLoginGoesThroughTheProgressScreenToTheShell() throws Exception {
		Activity shell = autoLogin("ww123456");
		assertEquals(ispirittab.class, shell.getClass());
		String session = shell.getSharedPreferences("login", 0).getString("Psession", "");
		assertEquals("4", TestSupport.server.sessions.get(session));
	}

	@Test
	public void refusedAutoLoginReturnsToLoginWithoutRetrying() throws Exception {
		Activity back = autoLogin("old-password");
		assertEquals(login.class, back.getClass());
		assertEquals(1, back.getIntent().getIntExtra("error", 0));
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}

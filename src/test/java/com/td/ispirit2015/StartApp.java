package com.td.ispirit2015;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app under Robolectric as a person would: the launcher activity of the manifest, the address typed into
 * the address editor, user and password typed into the login screen, the login button clicked; prints the texts of
 * the screen reached. System properties: address (default: an in-process OaServer), user (admin), password (admin123).
 * mvn -q test -Dtest=StartApp -Daddress=127.0.0.1:8080 -Duser=zhangsan -Dpassword=zs123456
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		String address = System.getProperty("address");
		if (address == null || address.isEmpty()) {
			TestSupport.start();
			address = TestSupport.address();
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		login a = (login) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		TestSupport.idle();
		a.findViewById(R.id.editaddress).performClick();
		Activity editor = TestSupport.startNext();
		((EditText) editor.findViewById(R.id.name1)).setText("OA");
		((EditText) editor.findViewById(R.id.address1)).setText(address);
		editor.findViewById(R.id.save).performClick();
		shadowOf(a).receiveResult(new Intent(a, addressedit.class), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		TestSupport.idle();
		TestSupport.submit(a, System.getProperty("user", "admin"), System.getProperty("password", "admin123"));
		Activity next = TestSupport.startNext();
		if (next == null) {
			System.out.println("== " + a.getClass().getSimpleName() + ": " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
			return;
		}
		if (next instanceof ispirittab)
			TestSupport.waitFor(() -> ((ViewGroup) TestSupport.tab(next, "home").findViewById(R.id.ScrollLayoutTest)).getChildCount() > 0);
		StringBuilder out = new StringBuilder();
		texts(next.getWindow().getDecorView(), out);
		System.out.println("== " + next.getClass().getSimpleName() + ":" + out);
	}

	private static void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.append("\n  ").append(((TextView) v).getText());
		if (v instanceof AdapterView) {
			Adapter ad = ((AdapterView<?>) v).getAdapter();
			for (int i = 0; ad != null && i < ad.getCount(); i++)
				texts(ad.getView(i, null, (ViewGroup) v), out);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		}
	}
}

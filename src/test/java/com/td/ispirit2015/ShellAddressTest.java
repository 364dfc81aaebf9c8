package com.td.ispirit2015;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellAddressTest {
	@Test
	public void addedAddressShowsInTheSpinner() throws Exception {
		// a device-stats ping was sent just now, so the login screen sends none to the code's fixed host
		RuntimeEnvironment.getApplication().getSharedPreferences("login", 0).edit()
				.putString("last_time", String.valueOf(System.currentTimeMillis())).commit();
		login a = Robolectric.buildActivity(login.class).setup().get();
		a.findViewById(R.id.editaddress).performClick();
		Activity editor = TestSupport.startNext();
		((EditText) editor.findViewById(R.id.name1)).setText("总部");
		((EditText) editor.findViewById(R.id.address1)).setText("oa.example.com:8080");
		editor.findViewById(R.id.save).performClick();
		assertEquals(1, shadowOf(editor).getResultCode());
		shadowOf(a).receiveResult(new Intent(a, addressedit.class), 1, null);
		Spinner address = (Spinner) a.findViewById(R.id.address);
		assertEquals("总部", address.getAdapter().getItem(0));
		assertEquals("oa.example.com:8080", a.getSharedPreferences("login", 0).getString("p_address1", null));
	}
}

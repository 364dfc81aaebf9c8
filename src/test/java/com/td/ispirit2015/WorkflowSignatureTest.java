package com.td.ispirit2015;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The settings tab's signature row opens the pad; a drawn signature is kept on the device. */
@RunWith(RobolectricTestRunner.class)
public class WorkflowSignatureTest {
	@Before
	public void start() throws Exception {
		TestSupport.start();
	}

	@After
	public void stop() {
		TestSupport.stop();
	}

	@Test
	public void settingsSignatureSaved() throws Exception {
		Activity shell = TestSupport.login("zhangsan", "zs123456");
		((moreinfo) TestSupport.tab(shell, "settings")).Signature(null);
		signature s = (signature) TestSupport.startNext();
		s.findViewById(R.id.sig_save).performClick();
		assertEquals("请先签名", ShadowToast.getTextOfLatestToast());
		View pad = ((ViewGroup) s.findViewById(R.id.sig_pad)).getChildAt(0);
		long t = SystemClock.uptimeMillis();
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 80, 30, 0));
		s.findViewById(R.id.sig_save).performClick();
		assertTrue(s.isFinishing());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "TongDa/Signature/img.png").length() > 0);
	}
}

package com.td.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.td.ispirit2015.LocalFile;
import com.td.ispirit2015.R;
import com.td.ispirit2015.TestSupport;
import com.td.oaserver.OaServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Document scan: a photo goes to the CamScanner app, its result is shown; without the app, its download. */
@RunWith(RobolectricTestRunner.class)
public class DiaryScanTest {
	private OaServer server;
	private android.app.Activity shell;

	@Before
	public void logIn() throws Exception {
		server = TestSupport.start();
		server.components = "csscan";
		shell = TestSupport.login("wangwu", "ww123456");
	}

	@After
	public void stop() {
		TestSupport.stop();
	}

	/** The device's media scanner, which the camera intent asks to register the photo file. */
	public static class MediaScanner extends android.content.ContentProvider {
		@Override
		public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
			android.os.Bundle out = new android.os.Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		public boolean onCreate() {
			return true;
		}

		public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, android.content.ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, android.content.ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Test
	public void aPhotoIsScannedAndTheResultShown() throws Exception {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		PackageInfo cs = new PackageInfo();
		cs.packageName = "com.intsig.camscanner";
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(cs);
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		ActivityController<CSActivity> ctl = TestSupport.tileController(shell, "csscan", CSActivity.class);
		CSActivity a = ctl.get();
		a.findViewById(R.id.pick_and_send).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // take a photo
		shadowOf(Looper.getMainLooper()).idle();

		// the camera app writes the photo where it was asked to
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);

		// handed to CamScanner, which answers OK
		ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.intsig.camscanner", scan.intent.getPackage());
		assertEquals(photo.getPath(), scan.intent.getStringExtra("source_image"));
		shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, new Intent());
		assertTrue(new File(scan.intent.getStringExtra("scanned_image")).length() > 0);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.turn_to_localfile), shadowOf(offer).getMessage().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LocalFile.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		ctl.pause().resume();
		assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(R.id.image)).getDrawable()).getBitmap());
	}

	@Test
	public void withoutCamScannerItsDownloadIsOffered() throws Exception {
		CSActivity a = (CSActivity) TestSupport.openTile(shell, "csscan");
		a.findViewById(R.id.pick_and_send).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.installcs), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Uri.parse("market://details?id=com.intsig.camscanner"), shadowOf(a).getNextStartedActivity().getData());
	}
}

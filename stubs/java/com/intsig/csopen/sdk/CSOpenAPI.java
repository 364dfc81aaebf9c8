// Stand-in for the CamScanner open API (a call into another app, CamScanner). The app counts as
// installed only when the package manager knows the package com.intsig.camscanner. A scan starts
// that app's scan action for a result; when it answers RESULT_OK the stand-in, playing the other
// app's part, hands back the input image as the scanned image (copied to the output path). An
// answer of RESULT_CANCELED is a cancel; any other one an error with that code.
package com.intsig.csopen.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CSOpenAPI {
	static final String PACKAGE = "com.intsig.camscanner";
	static final String ACTION_SCAN = "com.intsig.camscanner.ACTION_SCAN";

	private final Context context;
	private final String appKey;
	private CSOpenAPIParam lastParam;

	CSOpenAPI(Context context, String appKey) {
		this.context = context;
		this.appKey = appKey;
	}

	public boolean isCamScannerInstalled() {
		try {
			context.getPackageManager().getPackageInfo(PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public boolean isCamScannerAvailable() {
		return isCamScannerInstalled();
	}

	public String getDownloadLink() {
		return "market://details?id=" + PACKAGE;
	}

	public boolean scanImage(Activity activity, int requestCode, CSOpenAPIParam param) {
		if (!isCamScannerInstalled() || param == null || param.srcImagePath == null) {
			return false;
		}
		Intent intent = new Intent(ACTION_SCAN);
		intent.setPackage(PACKAGE);
		intent.putExtra("app_key", appKey);
		intent.putExtra("scanned_image", param.outputImagePath);
		intent.putExtra("pdf_path", param.outputPdfPath);
		intent.putExtra("org_image", param.outputOrgPath);
		intent.putExtra("scanned_quality", param.scale);
		intent.putExtra("source_image", param.srcImagePath);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (RuntimeException e) {
			return false;
		}
		lastParam = param;
		return true;
	}

	public void handleResult(int requestCode, int resultCode, Intent data, CSOpenApiHandler handler) {
		if (resultCode == Activity.RESULT_OK) {
			if (lastParam != null && copy(lastParam.srcImagePath, lastParam.outputImagePath)) {
				handler.onSuccess();
			} else {
				handler.onError(5003);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			handler.onCancel();
		} else {
			handler.onError(data != null ? data.getIntExtra("RESPONSE_CODE", resultCode) : resultCode);
		}
	}

	private static boolean copy(String from, String to) {
		if (from == null || to == null) {
			return false;
		}
		try {
			InputStream in = new FileInputStream(new File(from));
			OutputStream out = new FileOutputStream(new File(to));
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}

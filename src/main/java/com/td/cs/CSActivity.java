/*
 * Lets the user take a photo or pick one from the gallery, then hands it to an external scanner
 * app through CSOpenAPI. The scanner writes a scanned JPEG, a PDF and an original JPEG to fixed
 * folders on external storage. The flow is: onCreate checks that the scanner exists, and a click
 * opens either the source chooser or a download prompt. doTakePhoto or go2Gallery then returns
 * through onActivityResult, which sets mSourceImagePath and FileName. go2CamScanner then builds
 * the output paths and starts the scan. The scan result returns through onActivityResult again and
 * is dispatched by mApi.handleResult. FileName and the output paths are kept in instance state so
 * they survive the activity being recreated while another app is in front.
 */
package com.td.cs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.intsig.csopen.sdk.CSOpenAPI;
import com.intsig.csopen.sdk.CSOpenAPIParam;
import com.intsig.csopen.sdk.CSOpenApiFactory;
import com.intsig.csopen.sdk.CSOpenApiHandler;
import com.intsig.csopen.util.Log;
import com.td.ispirit2015.LocalFile;
import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.Compare_Time;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CSActivity extends BaseActivity implements View.OnClickListener {
	private static final String Tag = "CSActivity";
	public static String FirstFolder = "TongDa";
	public static String SecondFolder = "DownloadFiles";
	public static String ThirdFolder = "OrgFiles";
	/**
	 * The root folder on external storage; Second_PATH receives the scanned JPEG and PDF,
	 * Third_PATH the original image.
	 */
	private static final String ALBUM_PATH = Environment.getExternalStorageDirectory() + File.separator + FirstFolder + File.separator;
	private static final String DIR_IMAGE = ALBUM_PATH;
	private static final String Second_PATH = ALBUM_PATH + SecondFolder + File.separator;
	private static final String Third_PATH = ALBUM_PATH + ThirdFolder
			+ File.separator;
	private String[] itemstring;
	private ImageButton clickBtn;
	private ImageView mImageView;
	private Bitmap mBitmap;
	private CSOpenAPI mApi;
	/**
	 * Set once in onCreate; true only when the scanner is both installed and available.
	 */
	private boolean isCSExist = false;

	private static final String APP_KEY = "YOUR_CAMSCANNER_APP_KEY";
	private String mSourceImagePath;
	private String mOutputImagePath;
	private String mOutputPdfPath;
	private String mOutputOrgPath;
	private static final String SCANNED_IMAGE = "scanned_img";
	private static final String SCANNED_PDF = "scanned_pdf";
	private static final String ORIGINAL_IMG = "ori_img";
	private static final String FILE_NAME = "file_name";
	/**
	 * Request codes 1, 2 and 4 must stay distinct because onActivityResult tells the three flows
	 * apart by them alone.
	 */
	private final int REQ_CODE_CALL_CAMSCANNER = 2;
	private static final int DIALOG_OFFICE_DOWNLOAD = 0;
	private static final int DIALOG_TURNTO_LOCALFILE = 3;
	private static final int CAMERA_WITH_DATA = 1;
	private static final int REQ_CODE_PICK_IMAGE = 4;
	/**
	 * The camera writes its photo here, under the name held in FileName.
	 */
	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "/ASoohue/CameraCache");
	private File mCurrentPhotoFile;
	/**
	 * Base name without extension, shared by the capture or pick step and go2CamScanner.
	 */
	private String FileName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cstest);
		Util.checkDir(DIR_IMAGE);
		mImageView = (ImageView) findViewById(R.id.image);
		clickBtn = (ImageButton) findViewById(R.id.pick_and_send);
		clickBtn.setOnClickListener(this);
		Log.setLevel(1);
		// mApi must exist before any click, since onClick, downloadCS and go2CamScanner all use
		// it.
		mApi = CSOpenApiFactory.createCSOpenApi(this, APP_KEY, null);
		if (mApi.isCamScannerInstalled() && mApi.isCamScannerAvailable()) {
			isCSExist = true;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mBitmap stays null until a scan succeeds. onActivityResult runs before onResume, so a
		// freshly loaded scan appears here.
		mImageView.setImageBitmap(mBitmap);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pick_and_send:
			if (isCSExist) {
				addimage();
			} else {
				showDialog(DIALOG_OFFICE_DOWNLOAD);
			}
			break;
		}
	}

	public void downloadCS() {
		Uri uri = Uri.parse(mApi.getDownloadLink());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = null;
		String td_oa = getString(R.string.td_oa);
		switch (id) {
		case DIALOG_OFFICE_DOWNLOAD:
			String msg = getString(R.string.installcs);
			String yes = getString(R.string.downloadnow);
			String no = getString(R.string.notdownload);
			builder = new AlertDialog.Builder(this);
			builder.setMessage(msg).setTitle(td_oa)
					.setPositiveButton(yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							downloadCS();
						}
					}).setNegativeButton(no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_TURNTO_LOCALFILE:
			String msg1 = getString(R.string.turn_to_localfile);
			builder = new AlertDialog.Builder(this);
			builder.setMessage(msg1).setTitle(td_oa)
					.setPositiveButton(getString(R.string.yes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent in = new Intent(CSActivity.this,
											LocalFile.class);
									startActivity(in);
								}
							})
					.setNegativeButton(getString(R.string.no),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
			dialog = builder.create();
			break;
		}

		return dialog;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the paths the scanner result handler and camera branch depend on after
		// recreation.
		mOutputImagePath = savedInstanceState.getString(SCANNED_IMAGE);
		mOutputPdfPath = savedInstanceState.getString(SCANNED_PDF);
		mOutputOrgPath = savedInstanceState.getString(ORIGINAL_IMG);
		FileName = savedInstanceState.getString(FILE_NAME);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString(SCANNED_IMAGE, mOutputImagePath);
		outState.putString(SCANNED_PDF, mOutputPdfPath);
		outState.putString(ORIGINAL_IMG, mOutputOrgPath);
		outState.putString(FILE_NAME, FileName);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(Tag, "requestCode:" + requestCode + " resultCode:" + resultCode);
		// The scanner outcome is delegated to handleResult, which calls exactly one of the three
		// callbacks below.
		if (requestCode == REQ_CODE_CALL_CAMSCANNER) {
			mApi.handleResult(requestCode, resultCode, data, new CSOpenApiHandler() {
				@Override
				public void onSuccess() {
					// The pick button is hidden once a scan has succeeded, and the result is
					// loaded from the JPEG output path.
					clickBtn.setVisibility(View.GONE);
					mBitmap = Util.loadBitmap(mOutputImagePath);
					showDialog(DIALOG_TURNTO_LOCALFILE);
				}

				@Override
				public void onError(int errorCode) {
					String msg = handleResponse(errorCode);
					new AlertDialog.Builder(CSActivity.this)
							.setTitle(R.string.a_title_reject).setMessage(msg)
							.setPositiveButton(android.R.string.ok, null).create().show();

				}

				@Override
				public void onCancel() {
					new AlertDialog.Builder(CSActivity.this)
							.setMessage(R.string.a_msg_cancel)
							.setPositiveButton(android.R.string.ok, null).create().show();
				}
			});
		} else if (requestCode == CAMERA_WITH_DATA && resultCode == Activity.RESULT_OK) {
			// The camera has already written the photo to PHOTO_DIR/FileName through EXTRA_OUTPUT.
			// A cancelled capture falls through and does nothing.
			mSourceImagePath = PHOTO_DIR + "/" + FileName;
			go2CamScanner(FileName);
		} else if (requestCode == REQ_CODE_PICK_IMAGE) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Uri u = data.getData();
					// The picked content Uri is resolved to a file path through its DATA column. A
					// null cursor or an empty result leaves everything unchanged.
					Cursor c = getContentResolver().query(u,
							new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
					if (c != null) {
						if (c.moveToFirst()) {
							FileName = getString(R.string.mobile_scanner)+ Compare_Time.formatDate1(System.currentTimeMillis() + ""); 
							mSourceImagePath = c.getString(0);
							c.close();
							go2CamScanner(FileName);
						}
					}
				}
			}
		}
	}

	private void go2Gallery() {
		// If no picker app exists, the error is only logged.
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");
		try {
			startActivityForResult(i, REQ_CODE_PICK_IMAGE);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	protected void doTakePhoto() {
		try {
			// The name is a string resource plus the formatted current time, with no extension.
			FileName = getString(R.string.mobile_scanner)+ Compare_Time.formatDate1(System.currentTimeMillis() + ""); 
			PHOTO_DIR.mkdirs();
			mCurrentPhotoFile = new File(PHOTO_DIR, FileName);
			Intent intent = getTakePickIntent(mCurrentPhotoFile);
			startActivityForResult(intent, CAMERA_WITH_DATA);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "photoPickerNotFoundText", Toast.LENGTH_LONG).show();
		}
	}

	public static Intent getTakePickIntent(File f) {
		// EXTRA_OUTPUT makes the camera save the full image to the given file rather than return a
		// thumbnail.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null); // android.media.action.IMAGE_CAPTURE
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
		return intent;
	}

	private void go2CamScanner(String filename) {
		// mkdir creates a single level, so the root must be made before its two subfolders.
		File tongdaroot = new File(ALBUM_PATH);
		if (!tongdaroot.exists()) {
			tongdaroot.mkdir();
		}
		File downloadfilePath = new File(Second_PATH);
		if (!downloadfilePath.exists()) {
			downloadfilePath.mkdir();
		}
		File orgfilePath = new File(Third_PATH);
		if (!orgfilePath.exists()) {
			orgfilePath.mkdir();
		}

		// For filename "X", this gives Second_PATH/X.jpg, Second_PATH/X.pdf and Third_PATH/X.jpg.
		// A File's string form has no trailing separator, hence the added "/".
		mOutputImagePath = downloadfilePath + "/" + filename + ".jpg";
		mOutputPdfPath = downloadfilePath + "/" + filename + ".pdf";
		mOutputOrgPath = orgfilePath + "/" + filename + ".jpg";

		// Pre-create the original-image output file
		try {
			FileOutputStream fos = new FileOutputStream(mOutputOrgPath);
			fos.write(3);
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		CSOpenAPIParam param = new CSOpenAPIParam(mSourceImagePath, mOutputImagePath,
				mOutputPdfPath, mOutputOrgPath, 1.0f);
		// The boolean only says whether the request was sent; the scan result arrives later in
		// onActivityResult.
		boolean res = mApi.scanImage(CSActivity.this, REQ_CODE_CALL_CAMSCANNER, param);
		android.util.Log.d(Tag, "send to CamScanner result: " + res);
	}

	/**
	 * Maps each listed scanner error code to a localized message; any other code becomes "Return
	 * code = " followed by the code.
	 */
	private String handleResponse(int errCode) {
		String result = null;
		switch (errCode) {
		case 6000:
			result = getString(R.string.a_msg_api_success);
			break;
		case 5010:
			result = getString(R.string.a_msg_not_login);
			break;
		case 4002:
			result = getString(R.string.a_msg_app_unregistered);
			break;
		case 4004:
			result = getString(R.string.a_msg_invalid_app);
			break;
		case 5007:
			result = getString(R.string.a_msg_num_limit);
			break;
		case 4006:
			result = getString(R.string.a_msg_invalid_source);
			break;
		case 5008:
			result = getString(R.string.a_msg_device_limited);
			break;
		case 7001:
			result = getString(R.string.a_msg_store_jpg_error);
			break;
		case 7002:
			result = getString(R.string.a_msg_store_pdf_error);
			break;
		case 7003:
			result = getString(R.string.a_msg_store_org_error);
			break;
		case 5006:
			result = getString(R.string.a_msg_mode_unavailable);
			break;
		case 5003:
			result = getString(R.string.a_msg_auth_expired);
			break;
		case 5009:
			result = getString(R.string.a_msg_api_version_illegal);
			break;
		default:
			result = "Return code = " + errCode;
			break;
		}
		return result;
	}

	/**
	 * Ends the activity; the View parameter gives it the shape of a click handler.
	 */
	public void OnBackToMain(View v) {
		this.finish();
	}

	/**
	 * Item 0 captures with the camera, but only when external storage is mounted; item 1 picks
	 * from the gallery.
	 */
	public void addimage() {
		String[] photosStyle = { getString(R.string.str_takephoto1),
				getString(R.string.str_choosephoto) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.choose_method));
		builder.setItems(photosStyle, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						doTakePhoto();
					} else {
						Toast.makeText(CSActivity.this,
								getString(R.string.no_sdcard), Toast.LENGTH_LONG).show();
					}
					break;
				case 1:
					go2Gallery();
					break;
				default:
					dialog.dismiss();
					break;
				}
			}
		});
		builder.show();
	}

}

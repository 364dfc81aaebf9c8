/*
 * Hosts a signing screen built around a DJContentView. The view is created on the first layout
 * pass over a PDF. Buttons switch the view's action, undo, open a settings dialog or save. Saving
 * writes the view's document back to filePath, then an AsyncTask snapshots the view to an image
 * and uploads it with the session and workflow ids; an "OK" reply sets result code 2 and finishes.
 * The settings dialog edits pen color and width through four seek bars backed by static fields,
 * verifies a registration code and toggles finger writing. onActivityResult handles a save-as path
 * (request 1) and handwriting data for a note (request 2).
 */
package com.td.dj;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dianju.showpdf.DJContentView;
import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.UploadBitmap;
import com.td.view.work_flowview;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OpenFileActivity extends BaseActivity implements
		SeekBar.OnSeekBarChangeListener {

	private DJContentView contentView;
	private LinearLayout contentLayout;

	private static final String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/dianju/";
	String filePath = "";
	String sealPath = SDPATH + "djtest.sel";
	String pfxPath = SDPATH + "djseal.pfx";
	String pfxPwd = "YOUR_PFX_PASSWORD";
	private boolean isListener = true;

	private static SeekBar seekBar1, seekBar2, seekBar3, seekBar4;
	private static View colorview;
	private static int penRed = 255, penGreen = 0, penBlue = 0, penSize = 5;

	private Context context;
	private Resources resource;
	// 当前签名数目
	private int count = 0;
	
	 private String weburl;
     private SharedPreferences Shared;
     private String Psession;
     private String OaUrl;
     private String flow_id;
     private String run_id;
     private String item_id;
     private String bind_data;
     private int penColor , penWidth;
     
     private float density;
	/**
	 * On message 1 it reads the view's current action and colors the matching button red and the
	 * others black: 3 marks b_xiangpi, 4 b_shouxie and 5 b_gaizhang; any other action leaves the
	 * colors unchanged.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int iAction = contentView.getCurrAction();
				if (iAction == 3) {
					b_gaizhang.setTextColor(Color.BLACK);
					b_shouxie.setTextColor(Color.BLACK);
					b_xiangpi.setTextColor(Color.RED);
				} else if (iAction == 4) {
					b_gaizhang.setTextColor(Color.BLACK);
					b_shouxie.setTextColor(Color.RED);
					b_xiangpi.setTextColor(Color.BLACK);
				} else if (iAction == 5) {
					b_gaizhang.setTextColor(Color.RED);
					b_shouxie.setTextColor(Color.BLACK);
					b_xiangpi.setTextColor(Color.BLACK);
				}
				break;

			}
			super.handleMessage(msg);
		}
	};

	/**
	 * onActivityResult looks entries up by contentView.currPopArea and passes the first four
	 * numbers as the rectangle arguments of insertNote.
	 */
	List<int[]> popAreas = new ArrayList<int[]>();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// contentView must already exist here; it is created in the first pre-draw callback of
		// onCreate.
		contentView.setScreeanChange(true);
	}

	private Button b_shouxie, b_xiangpi, b_baocun, b_chexiao, b_shezhi ,b_gaizhang;

	/**
	 * Creates the signature folder if needed and returns it with a trailing slash; throws if the
	 * folder still does not exist after mkdirs.
	 */
	private String preparePath() {
	 	File path = new File("/mnt/sdcard/TongDa/Signature/");
		  if (!path.exists()) {
		   path.mkdirs();
		  }
		  if (!path.exists()) {
		   throw new RuntimeException("SDcard is not exist.");
		  }
		  return "/mnt/sdcard/TongDa/Signature/";
	 }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getIntent().getExtras();
		setContentView(R.layout.openfile);
		// The document path is fixed here; the save button and the upload task reuse filePath.
		filePath = "/mnt/sdcard/test.pdf";
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// density is sent along with the uploaded image in uploadsignature.
		density = getResources().getDisplayMetrics().density;
	 
		weburl = getString(R.string.url_upload_signature);
        // Session and server address come from the "login" preferences, with an empty string when
        // absent; the upload URL is OaUrl followed by weburl.
        Shared = getSharedPreferences("login", 0);     
        Psession = Shared.getString("Psession", "");
        OaUrl = Shared.getString("OaUrl", "");
		
        Intent intent = getIntent();
		// Workflow identifiers from the caller, forwarded unchanged to the upload.
		flow_id = intent.getStringExtra("flow_id");
		run_id = intent.getStringExtra("run_id");
		item_id = intent.getStringExtra("item_id");
		bind_data = intent.getStringExtra("bind_data");
 
		System.out.println("filePath:" + filePath);
		context = OpenFileActivity.this;
		resource = getResources();

		// Registers pop area 0, the only entry in popAreas.
		popAreas.add(new int[] { 16700, 29600, 26400, 51300, 0 });

		contentLayout = (LinearLayout) findViewById(R.id.contentLayout1);
		contentLayout.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						// onPreDraw runs before every draw, so isListener limits setup to the
						// first pass, when the layout exists. The file is opened as a temp file,
						// saved as filePath + ".pdf" and reopened from there: with filePath
						// /mnt/sdcard/test.pdf, the view works on /mnt/sdcard/test.pdf.pdf.
						if (isListener) {
							contentView = new DJContentView(context);
							contentView.openTempFile(filePath);
							contentView.saveFile(filePath + ".pdf");
							contentView.openFile(filePath + ".pdf");

							// The settings dialog treats a result of 1 as a valid licence; here
							// the result is only logged.
							int lic = contentView.verifyLic("YOUR_LICENSE_KEY");
							Log.d("lic=", lic + "");
							contentLayout.addView(contentView);
							isListener = false;

							// Sets pen width 5 with a color built from the static pen fields. It
							// then inserts a type-2 note named "test" on the current page with all
							// four coordinates at 10000.
							contentView.setPenProp(5, Color.rgb(penBlue,
									penGreen, penRed));
							contentView.insertNote("test", 2,
									contentView.getCurrPage(), 10000, 10000,
									10000, 10000);
							// 设置手写窗口的属性
							contentView.setValue("test",
									":PROP:HWCHARFORMAT:1000,300,300");
						}

						// Returning true lets the pending draw go ahead.
						return true;
					}
				});
		b_shouxie = (Button) findViewById(R.id.shouxie);
		b_xiangpi = (Button) findViewById(R.id.xiangpi);
		b_baocun = (Button) findViewById(R.id.baocun);
		b_chexiao = (Button) findViewById(R.id.chexiao);
		b_shezhi = (Button) findViewById(R.id.shezhi);
		SharedPreferences myPrefs = getSharedPreferences("djsignDemo", 0);
		// Stored pen settings, written by the confirm button of the settings dialog.
		penColor = myPrefs.getInt("penColor", 0xFF);
		penWidth = myPrefs.getInt("penWidth", 5);
		
		b_shouxie.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Action 4 is the one the handler highlights on b_shouxie; action 3 highlights
				// b_xiangpi.
				contentView.setCurrAction(4);
			}
		});

		b_xiangpi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				contentView.setCurrAction(3);
			}
		});

		// Upload starts only if the save reports "true"; the activity finishes when the upload
		// returns OK.
		b_baocun.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Writes the view's current document bytes over filePath. The success toast
				// appears at once, before the background upload ends.
				String flag = DocOperate.saveDoc(filePath,
						contentView.getFile());
				if ("true".equals(flag)) {
					new uploadsignature().execute();
					Toast.makeText(OpenFileActivity.this, R.string.opeSuccess, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(OpenFileActivity.this, R.string.opeFailed, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		b_chexiao.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				b_xiangpi.setTextColor(Color.BLACK);
				contentView.undoAll(true);
			}
		});
		b_shezhi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog();
			}
		});

	}

	/**
	 * Builds the settings dialog. The "VERIFY" preferences hold the registration code under
	 * STRING_KEY and the finger-writing flag RADIOHANDWRITE; "djsignDemo" holds the pen settings.
	 * The seek bars are looked up after show() and bound to this activity as their listener.
	 */
	public void showDialog() {
		LayoutInflater layoutInflater = (LayoutInflater) OpenFileActivity.this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = layoutInflater.inflate(R.layout.setting,
				(ViewGroup) findViewById(R.id.customDialog));

		final SharedPreferences sp = getSharedPreferences("VERIFY", 0);

		AlertDialog alertDialog = new AlertDialog.Builder(
				OpenFileActivity.this)
				.setView(view)
				.setPositiveButton(
						resource.getString(R.string.button_confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Applies the slider values kept in the static pen fields and
								// persists width and color. Cancel leaves the view's pen
								// unchanged, but the static fields keep the slider values for the
								// next dialog.
								contentView.setPenProp(penSize, Color.rgb(
										penBlue, penGreen, penRed));
								SharedPreferences myPrefs = getSharedPreferences("djsignDemo", 0);
								SharedPreferences.Editor editor = myPrefs.edit();
								editor.putInt("penWidth", penSize);
								editor.putInt("penColor",Color.rgb(penBlue, penGreen, penRed)
								);
								editor.commit();
							}
						})
				.setNegativeButton(
						resource.getString(R.string.button_cancel), null)
				.create();

		Button zhuce = (Button) view.findViewById(R.id.zhuce);
		zhuce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView view1 = (TextView) view.findViewById(R.id.serialno);
				EditText edit = (EditText) view.findViewById(R.id.regis_code);
				System.out.println(edit.getText().toString());
				// A return of 1 is the only accepted result; only then is the code saved under
				// STRING_KEY so later dialogs can prefill it.
				int i=contentView.verifyLic(edit.getText().toString());
				System.out.println("lic:"+i);
				if (i == 1) {// 正式版授权
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("STRING_KEY", edit.getText().toString());
					editor.commit();
					Toast.makeText(OpenFileActivity.this,
							resource.getString(R.string.opeSuccess), Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(OpenFileActivity.this,
							resource.getString(R.string.opeFailed), Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		RadioGroup group = (RadioGroup) view.findViewById(R.id.radioGroup);
		// Defaults to enabled when the flag was never stored.
		boolean flag = sp.getBoolean("RADIOHANDWRITE", true);
		Log.d("SP", flag + "");
		if (flag) {
			group.check(R.id.radioEnable);
		} else {
			group.check(R.id.radioDisable);
		}

		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton rb;
				rb = (RadioButton) view.findViewById(checkedId);

				SharedPreferences sp = getSharedPreferences("VERIFY", 0);
				SharedPreferences.Editor editor = sp.edit();
				// The checked button is identified by comparing its label with the finger_enable
				// string, so that label must match the resource exactly; any other button disables
				// finger writing.
				if (resource.getString(R.string.finger_enable).equals(
						rb.getText().toString())) {
					editor.putBoolean("RADIOHANDWRITE", true);
					editor.commit();
					contentView.setUseFingerWrite(true);
				} else {
					editor.putBoolean("RADIOHANDWRITE", false);
					editor.commit();
					contentView.setUseFingerWrite(false);
				}
			}
		});

		// Shows the serial number next to the code field. A stored code is prefilled only if it
		// still verifies as 1; when nothing is stored, "none" is checked instead.
		String serialno = contentView.getserialno();
		System.out.println("serialno:" + serialno);
		TextView serialno_text = (TextView) view.findViewById(R.id.serialno);
		serialno_text.setText(serialno);
		if (contentView.verifyLic(sp.getString("STRING_KEY", "none")) == 1) {
			EditText edittext = (EditText) view.findViewById(R.id.regis_code);
			edittext.setText(sp.getString("STRING_KEY", "none"));
		}
		alertDialog.show();
		// The bars are static so onProgressChanged can reach them, and each new dialog rebinds
		// them. Progress is seeded from the static pen values, which are red 255, green 0, blue 0
		// and width 5 on first open.
		seekBar1 = (SeekBar) view.findViewById(R.id.seek1);
		seekBar2 = (SeekBar) view.findViewById(R.id.seek2);
		seekBar3 = (SeekBar) view.findViewById(R.id.seek3);
		seekBar4 = (SeekBar) view.findViewById(R.id.seek4);
		colorview = view.findViewById(R.id.view1);
		colorview.setBackgroundColor(Color.rgb(penRed, penGreen, penBlue));
		seekBar1.setProgress(penRed);
		seekBar2.setProgress(penGreen);
		seekBar3.setProgress(penBlue);
		seekBar4.setProgress(penSize);

		seekBar1.setOnSeekBarChangeListener(this);
		seekBar2.setOnSeekBarChangeListener(this);
		seekBar3.setOnSeekBarChangeListener(this);
		seekBar4.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Reads all four bars whichever one moved, so the fields always hold a consistent set. The
		// preview swatch shows rgb(red, green, blue).
		penRed = seekBar1.getProgress();
		penGreen = seekBar2.getProgress();
		penBlue = seekBar3.getProgress();
		penSize = seekBar4.getProgress();
		colorview.setBackgroundColor(Color.rgb(penRed, penGreen, penBlue));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		System.out.println(" pdf  keydown");
		// Every key goes to the content view first and then to the default handling; the content
		// view's return value is ignored.
		contentView.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Marks that a pop-up write has started; count returns to 0 when request 2 comes back.
		// Returning true consumes every touch that reaches the activity.
		if (contentView.ispopWrite && count == 0) {
			count = 1;
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 1 is save-as with the path in the "savePath" extra. ".pdf" is appended when
		// missing, so "sign" becomes "sign.pdf", and the activity finishes on success; data must
		// be non-null here.
		if (requestCode == 1) {
			Bundle b = data.getExtras();
			filePath = b.getString("savePath");
			if (!filePath.endsWith(".pdf")) {
				filePath += ".pdf";
			}
			String flag = DocOperate.saveDoc(filePath, contentView.getFile());
			if ("true".equals(flag)) {
				Toast.makeText(OpenFileActivity.this, R.string.opeSuccess, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(OpenFileActivity.this, R.string.opeFailed, Toast.LENGTH_SHORT)
						.show();
			}
		} else if (requestCode == 2) {
			// Request 2 always clears the pop-write state, even when resultCode is not 1.
			contentView.ispopWrite = false;
			count = 0;
			if (resultCode == 1) {
				Bundle bundle = data.getExtras();
				java.util.ArrayList<String> handdatas = bundle
						.getStringArrayList("writeDataList");
				String nodename = "test";
				// With an active pop area, a new note named "pop" plus the index (pop0 for area 0)
				// is created over that area's rectangle. Otherwise strokes go into the note "test"
				// created in onPreDraw.
				if (handdatas.size() > 0) {
					if (contentView.currPopArea != -1) {
						nodename = "pop" + contentView.currPopArea;
						int[] itemActive = popAreas.get(contentView.currPopArea);
						contentView.insertNote(nodename, 2,
								contentView.getCurrPage(), itemActive[0],
								itemActive[1], itemActive[2], itemActive[3]);
						contentView.setValue(nodename,
								":PROP:HWCHARFORMAT:1000,300,300");
					}
					for (String nodevalue : handdatas) {
						// Entries "-1" and "-2" insert notes of types 7 and 8 under the same name.
						// Every other entry is pasted into it as data, in list order.
						if (nodevalue.equals("-1")) {
							contentView.insertNote(nodename, 7, 0, 0, 0, 0, 0);
						} else if (nodevalue.equals("-2")) {
							contentView.insertNote(nodename, 8, 0, 0, 0, 0, 0);
						} else {
							contentView.pasteNodesToArea(nodename, nodevalue);
						}
					}
					// Refreshes the view once, after all entries are applied.
					contentView.freshPDF();
				}

			}
		}

	}
	/**
	 * Snapshots the content view on the UI thread, then writes the image to img.png in the
	 * signature folder and uploads it in the background. The server's reply string decides whether
	 * the activity closes.
	 */
	private class uploadsignature extends AsyncTask<Void, Void, String> {

		 private Bitmap signBitmap;

		 @Override
		 protected void onPreExecute() {
		  // The view is drawn in onPreExecute, which runs on the UI thread. The bitmap matches the
		  // view's current size, so a 1080 by 1500 view gives 1080x1500 ARGB_8888 pixels.
		  signBitmap = Bitmap.createBitmap(
		    contentView.getWidth(), contentView.getHeight(),
		    Bitmap.Config.ARGB_8888);

		  Canvas bitCanvas = new Canvas(signBitmap);
		  contentView.draw(bitCanvas);
		 }

		 @Override
		 protected String doInBackground(Void... arg0) {
		  // preparePath throws a RuntimeException when the folder cannot be created, which ends
		  // the task.
		  File file = new File(preparePath(), "img.png");
		  try {
		   FileOutputStream out = new FileOutputStream(file);
		   signBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		   out.close();
		  } catch (FileNotFoundException e) {
		   e.printStackTrace();
		  } catch (IOException e) {
		   e.printStackTrace();
		  }

		  String s = "";
		  try {
		   // Opening this stream truncates the file, so the PNG written next replaces the JPEG
		   // above; the input stream then sends that PNG.
		   FileOutputStream fout = new FileOutputStream(file);
		   signBitmap.compress(Bitmap.CompressFormat.PNG, 90, fout);
		   FileInputStream fin = new FileInputStream(file);
		   // The upload receives the full URL, screen density, session and workflow ids; s stays
		   // empty if a file stream cannot be opened.
		   s = UploadBitmap.uploadBitmap(OaUrl
		     + weburl,density
		    , Psession, fin, flow_id, run_id,item_id,bind_data);
		  } catch (FileNotFoundException e) {
		   e.printStackTrace();
		  }

		  return s;
		 }

		 @Override
		 protected void onPostExecute(String result) {
		  // Only the exact reply "OK" closes the screen with result code 2. Any other reply,
		  // including the empty string left by a failed file open, is shown as a toast.
		  if (result.equals("OK")) {
		   Intent intent = new Intent(OpenFileActivity.this,
		     work_flowview.class);
		   OpenFileActivity.this.setResult(2, intent);
		   finish();
		   super.onPostExecute(result);
		  } else {
		   Toast.makeText(OpenFileActivity.this.getApplicationContext(),
		     result, Toast.LENGTH_SHORT).show();
		  }
		 }
		}
}

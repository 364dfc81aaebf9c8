package com.td.ispirit2015;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.lib.BaseActivity;
import com.td.lib.FixGridLayout;
import com.td.list.newdiary_humanchoose_list;
import com.td.utils.PictureUtils;
import com.td.view.MyFileManager;
import com.td.view.showimageview;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Edits an existing diary (opened from diaryview): the newdiary form filled with the diary's date,
 * subject, content, type, sharers and attachments. Saved as a multipart POST to url_newdiary with
 * DIA_ID set, the kept attachments in ATTACHMENT_ID_OLD / ATTACHMENT_NAME_OLD and new files as
 * uploadedfile_i; the reply "OK" closes the screen.
 */
public class editdiary extends BaseActivity {
	private static final int FILE_RESULT_CODE = 1;
	private static final int CHOOSE_HUMAN_CODE = 2;
	private static final int CAMERA_WITH_DATA = 1001;
	private static final int PHOTO_PICKED_WITH_DATA = 1002;
	private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/ASoohue/CameraCache");
	private EditText editdate, editsubject, editcontent;
	private RadioButton radio1, radio2;
	private LinearLayout receivelayout1, receivelayout2, receivelayout3;
	private RelativeLayout attachLayout;
	private TextView attachTxt;
	private ListView attachListview;
	private FixGridLayout photoAttachll;
	private Button btnattachhide, btnattachshow;
	private String OaUrl, Psession, q_id, FileName;
	private String dia_type = "1";
	private ProgressDialog mpDialog;
	private float density;
	/** Existing attachments (fileId, fileName) and new ones (fileName, filePath). */
	private ArrayList<Map<String, Object>> attachList = new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, Object>> choosedhuman = new ArrayList<Map<String, Object>>();
	private AttachAdapter attachAdapter;

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newblog);
		SharedPreferences Shared = getSharedPreferences("login", MODE_PRIVATE);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		density = getResources().getDisplayMetrics().density;
		Intent intent = getIntent();
		q_id = intent.getStringExtra("q_id");
		editdate = (EditText) findViewById(R.id.editDate);
		editsubject = (EditText) findViewById(R.id.editSubject);
		editcontent = (EditText) findViewById(R.id.editcontent);
		radio1 = (RadioButton) findViewById(R.id.radio1);
		radio2 = (RadioButton) findViewById(R.id.radio2);
		receivelayout1 = (LinearLayout) findViewById(R.id.ll_human1);
		receivelayout2 = (LinearLayout) findViewById(R.id.ll_human4);
		receivelayout3 = (LinearLayout) findViewById(R.id.ll_human7);
		attachLayout = (RelativeLayout) findViewById(R.id.attachLayout);
		attachTxt = (TextView) findViewById(R.id.attachTxt);
		attachListview = (ListView) findViewById(R.id.listView1);
		photoAttachll = (FixGridLayout) findViewById(R.id.linearLayout11);
		btnattachhide = (Button) findViewById(R.id.btnattachhide);
		btnattachshow = (Button) findViewById(R.id.btnattachshow);
		TextView title = (TextView) findViewById(R.id.textView1);
		if (title != null)
			title.setText(R.string.edit_diary);
		editdate.setText(intent.getStringExtra("dia_date"));
		editsubject.setText(intent.getStringExtra("subject"));
		editcontent.setText(intent.getStringExtra("content"));
		if (getString(R.string.personaldiary).equals(intent.getStringExtra("dia_type_desc"))) {
			dia_type = "2";
			radio2.setChecked(true);
		} else {
			radio1.setChecked(true);
		}
		radio1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dia_type = "1";
			}
		});
		radio2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dia_type = "2";
			}
		});
		ArrayList<? extends Parcelable> share = intent.getParcelableArrayListExtra("mListDefaultshare");
		if (share != null)
			choosedhuman = (ArrayList<Map<String, Object>>) share.clone();
		ArrayList<? extends Parcelable> exist = intent.getParcelableArrayListExtra("existattachlist");
		if (exist != null)
			attachList.addAll((ArrayList<Map<String, Object>>) exist.clone());
		attachAdapter = new AttachAdapter();
		attachListview.setAdapter(attachAdapter);
		mpDialog = new ProgressDialog(this);
		mpDialog.setMessage(getString(R.string.saving_please_wait));
		initreceiver();
		refreshAttach();
	}

	private void refreshAttach() {
		attachAdapter.notifyDataSetChanged();
		attachLayout.setVisibility(attachList.isEmpty() ? View.GONE : View.VISIBLE);
		attachListview.setVisibility(attachList.isEmpty() ? View.GONE : View.VISIBLE);
		attachTxt.setText(attachList.size() + getString(R.string.afile));
	}

	private void initreceiver() {
		receivelayout1.removeAllViews();
		receivelayout2.removeAllViews();
		receivelayout3.removeAllViews();
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		lp.leftMargin = 5;
		lp.rightMargin = 5;
		lp.topMargin = 5;
		for (int i = 0; i < choosedhuman.size(); i++) {
			if (i > 5) {
				TextView more = new TextView(this);
				more.setText("······");
				receivelayout3.addView(more, lp);
				break;
			}
			final int index = i;
			Button button = new Button(this);
			button.setText(String.valueOf(choosedhuman.get(i).get("user_name")));
			button.setBackgroundResource(R.drawable.sendmessagepress_blue);
			button.setTextColor(Color.BLACK);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(editdiary.this).setTitle(R.string.prompt)
							.setMessage(R.string.delete_the_shareperson)
							.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									choosedhuman.remove(index);
									initreceiver();
								}
							}).setNegativeButton(R.string.cancel, null).show();
				}
			});
			(i < 3 ? receivelayout1 : receivelayout2).addView(button, lp);
		}
	}

	public void OnBackToList(View view) {
		finish();
	}

	public void AddReceiver(View view) {
		Intent intent = new Intent(this, newdiary_humanchoose_list.class);
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("choosed", (ArrayList) choosedhuman);
		intent.putExtras(bundle);
		intent.putExtra("request", CHOOSE_HUMAN_CODE);
		intent.putExtra("isFromEditDiary", true);
		startActivityForResult(intent, CHOOSE_HUMAN_CODE);
	}

	public void addattach(View view) {
		startActivityForResult(new Intent(this, MyFileManager.class), FILE_RESULT_CODE);
	}

	public void addimage(View view) {
		new AlertDialog.Builder(this).setItems(
				new String[] { getString(R.string.str_takephoto), getString(R.string.str_choosephoto) },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							if (which == 0) {
								PHOTO_DIR.mkdirs();
								FileName = System.currentTimeMillis() + ".jpg";
								Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(PHOTO_DIR, FileName)));
								startActivityForResult(intent, CAMERA_WITH_DATA);
							} else {
								Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
								intent.setType("image/*");
								startActivityForResult(Intent.createChooser(intent, getString(R.string.str_choosephoto)),
										PHOTO_PICKED_WITH_DATA);
							}
						} catch (ActivityNotFoundException e) {
							Toast.makeText(editdiary.this, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				}).show();
	}

	public void attachDelAll(View view) {
		new AlertDialog.Builder(this).setTitle(R.string.prompt).setMessage(R.string.delete_all_attachments)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						attachList.clear();
						photoAttachll.removeAllViews();
						refreshAttach();
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	public void attachHide(View view) {
		attachListview.setVisibility(View.GONE);
		photoAttachll.setVisibility(View.GONE);
		btnattachhide.setVisibility(View.GONE);
		btnattachshow.setVisibility(View.VISIBLE);
	}

	public void attachShow(View view) {
		attachListview.setVisibility(View.VISIBLE);
		photoAttachll.setVisibility(photoAttachll.getChildCount() > 0 ? View.VISIBLE : View.GONE);
		btnattachhide.setVisibility(View.VISIBLE);
		btnattachshow.setVisibility(View.GONE);
	}

	private void addFile(String path) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("fileName", path.substring(path.lastIndexOf("/") + 1));
		map.put("filePath", path);
		attachList.add(map);
		refreshAttach();
	}

	private void addPhoto(String path) {
		addFile(path);
		ImageView image = new ImageView(this);
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inSampleSize = 8;
		image.setImageBitmap(BitmapFactory.decodeFile(path, o));
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		photoAttachll.setmCellWidth((int) (60 * density));
		photoAttachll.setmCellHeight((int) (60 * density));
		photoAttachll.addView(image);
		photoAttachll.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		FileName = savedInstanceState.getString("FileName");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("FileName", FileName);
		super.onSaveInstanceState(outState);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FILE_RESULT_CODE) {
			if (data != null && data.getExtras() != null && data.getStringExtra("file") != null)
				addFile(data.getStringExtra("file"));
		} else if (resultCode == RESULT_OK) {
			if (requestCode == CHOOSE_HUMAN_CODE) {
				ArrayList<? extends Parcelable> choosed = data.getParcelableArrayListExtra("mChoosedItems");
				choosedhuman = (ArrayList<Map<String, Object>>) choosed.clone();
				initreceiver();
			} else if (requestCode == CAMERA_WITH_DATA) {
				File f = new File(PHOTO_DIR, FileName);
				if (f.exists())
					addPhoto(f.getPath());
				else
					Toast.makeText(this, getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
			} else if (requestCode == PHOTO_PICKED_WITH_DATA && data != null && data.getData() != null) {
				addPhoto(PictureUtils.getPath(this, data.getData()));
			}
		}
	}

	public void OnSend(View view) {
		if (editsubject.getText().length() == 0) {
			new AlertDialog.Builder(this).setTitle(R.string.savefailed).setMessage(R.string.fill_in_the_diarytitle)
					.setPositiveButton(R.string.confirm, null).show();
			return;
		}
		mpDialog.show();
		new SaveDiaryAsync().execute();
	}

	private String uploadFile(String uploadUrl) {
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		String boundary = "---------------------------" + "11538186919912";
		StringBuilder receiver = new StringBuilder();
		for (int i = 0; i < choosedhuman.size(); i++)
			receiver.append(i > 0 ? "," : "").append(choosedhuman.get(i).get("user_id"));
		StringBuilder oldIds = new StringBuilder(), oldNames = new StringBuilder();
		for (Map<String, Object> m : attachList)
			if (m.containsKey("fileId")) {
				oldIds.append(m.get("fileId")).append(",");
				oldNames.append(m.get("fileName")).append("*");
			}
		String[][] fields = { { "P", Psession }, { "DIA_ID", q_id }, { "dia_date", editdate.getText().toString() },
				{ "TO_ID", receiver.toString() }, { "subject", editsubject.getText().toString() },
				{ "content", editcontent.getText().toString() }, { "dia_type", dia_type },
				{ "ATTACHMENT_ID_OLD", oldIds.toString() }, { "ATTACHMENT_NAME_OLD", oldNames.toString() } };
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			for (String[] f : fields) {
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"" + f[0] + "\"" + lineEnd);
				dos.write((lineEnd + f[1] + lineEnd).getBytes("UTF-8"));
			}
			int n = 0;
			for (Map<String, Object> m : attachList) {
				if (!m.containsKey("filePath"))
					continue;
				String path = (String) m.get("filePath");
				String name = (String) m.get("fileName");
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile_" + (n++) + "\";filename=\""
						+ URLEncoder.encode(name, "UTF-8") + "\"" + lineEnd + lineEnd);
				String ext = showimageview.getExtensionName(name).toLowerCase();
				InputStream in = ext.equals("jpg") || ext.equals("jpeg") ? showimageview.smallPicByPath(path)
						: new FileInputStream(path);
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					dos.write(buffer, 0, count);
				in.close();
				dos.writeBytes(lineEnd);
			}
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			dos.flush();
			dos.close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "GBK"));
			StringBuilder builder = new StringBuilder();
			for (String line = reader.readLine(); line != null; line = reader.readLine())
				builder.append(line);
			reader.close();
			return builder.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return String.valueOf(e.getMessage());
		}
	}

	private class SaveDiaryAsync extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... arg0) {
			return uploadFile(OaUrl + getString(R.string.url_newdiary));
		}

		@Override
		protected void onPostExecute(String result) {
			mpDialog.cancel();
			if (result.equals("OK")) {
				finish();
			} else {
				new AlertDialog.Builder(editdiary.this).setTitle(R.string.savefailed).setMessage(result)
						.setPositiveButton(R.string.confirm, null).show();
			}
		}
	}

	private class AttachAdapter extends BaseAdapter {
		public int getCount() {
			return attachList.size();
		}

		public Object getItem(int position) {
			return attachList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(editdiary.this).inflate(R.layout.attachitem, null);
			((TextView) convertView.findViewById(R.id.attachName)).setText(String.valueOf(attachList.get(position).get("fileName")));
			((ImageView) convertView.findViewById(R.id.attachPhoto)).setBackgroundResource(R.drawable.file_64);
			convertView.findViewById(R.id.attachDelete).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					attachList.remove(position);
					refreshAttach();
				}
			});
			return convertView;
		}
	}
}

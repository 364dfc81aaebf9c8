/*
 * Lists the files in a fixed download folder on external storage and lets the user open, rename,
 * delete, email or send one of them to a single chosen person. showFileDir fills three parallel
 * lists (names, paths and sizes in KB). Both the adapter and onItemClick read these lists by row
 * index, so each refresh replaces all three together. Tapping a file opens an action menu. Sending
 * stores the file in WX_filename and WX_filepath, gets a recipient from a picker activity,
 * confirms in a dialog and then uploads on a background task, while renames and deletes reload the
 * affected folder afterwards.
 */
package com.td.ispirit2015;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.td.lib.BaseActivity;
import com.td.lib.UploadFile;
import com.td.list.humanchooselist;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalFile extends BaseActivity implements AdapterView.OnItemClickListener {
	
	private ListView mListView;
	private LinearLayout datanull;
	/**
	 * All browsing starts here, and showFileDir compares against this exact string to decide
	 * whether to add the navigation rows.
	 */
	private static final String ROOT_PATH = android.os.Environment.getExternalStorageDirectory() + "/TongDa/DownloadFiles";
	private View view;
	private SharedPreferences Shared;
    private String OaUrl;
    private String Psession;
    /**
     * Recipients returned by the picker. It is also handed back to the picker as the current
     * selection, and UploadAttach reads the user_uid of its first entry.
     */
    ArrayList<Map<String, Object>> choosedhuman = new ArrayList<Map<String, Object>>();
    /**
     * Set when the send action is chosen and read later by the result handler, the confirm dialog
     * and the upload task, so they describe the last file the menu was opened for.
     */
    private String WX_filepath, WX_filename;//微讯
	private List<Map<String, Object>> lists=new ArrayList<Map<String,Object>>();//附件列表
	private static final int ADD_RECEIVER_CODE=2;
	private static final int DIALOG_SEND_FILE = 1006;
	private EditText editText;
	/**
	 * Parallel to paths and lenghs: index i of each list describes the same row. All three are
	 * replaced, not cleared, on each refresh.
	 */
	private ArrayList<String> names = null;
	private ArrayList<String> paths = null;
	private ArrayList<Float> lenghs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_file);
		mListView = (ListView) findViewById(R.id.listv1);
		datanull = (LinearLayout) findViewById(R.id.datanull);
		mListView.setOnItemClickListener(this);
		Shared = getSharedPreferences("login", 0);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		showFileDir(ROOT_PATH);
	}
	
	public void OnBack(View view) {
		finish();
	}
	
	private void showFileDir(String path) {
		names = new ArrayList<String>();
		paths = new ArrayList<String>();
		lenghs = new ArrayList<Float>();
		File f = new File(path);
		File[] files = f.listFiles();
		if (!ROOT_PATH.equals(path)) {
			names.add("@1");
			paths.add(ROOT_PATH);
			names.add("@2");
			paths.add(f.getParent());
		}
		// listFiles returns null when the path is not a readable folder; in that case the
		// empty-state view is shown instead of a new adapter.
		if (null != files) {
			for (File file : files) {
				if (!file.isDirectory()) {
					names.add(file.getName());
					paths.add(file.getPath());
					float leng = 0f;
					try {
						FileInputStream fis = new FileInputStream(file);
						// available() is read as the byte length, divided by 1024 to get KB; for
						// example, 2048 bytes gives 2.0. If opening the file throws, the size is
						// left at 0 so lenghs stays in step with names and paths.
						leng = fis.available() / 1024.0f;
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					lenghs.add(leng);
				}
			}
			// All three lists are reversed together so their indexes stay aligned.
			Collections.reverse(names);
			Collections.reverse(paths);
			Collections.reverse(lenghs);
			mListView.setAdapter(new MyAdapter(this, names, paths, lenghs));
		} else {
			datanull.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Binds the three row lists to R.layout.file rows. It keeps references to the lists it was
	 * given, so each showFileDir call sets a new adapter built from the new lists.
	 */
	public class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private class ViewHolder {
			private ImageView image;
			private TextView tv_name;
			private TextView tv_size;
		}
		private ArrayList<String> names = null;
		private ArrayList<String> paths = null;
		private ArrayList<Float> lengh = null;

		public MyAdapter(Context context, ArrayList<String> na, ArrayList<String> pa, ArrayList<Float> lg) {
			names = na;
			paths = pa;
			lengh = lg;
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return names.size();
		}

		public Object getItem(int position) {
			return names.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows carry their ViewHolder as a tag, so findViewById runs only when a row is
		 * first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.file, null);
				holder = new ViewHolder();
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_size = (TextView) convertView.findViewById(R.id.tv_size);
				holder.image = (ImageView) convertView.findViewById(R.id.imgfile);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			File file = new File(paths.get(position).toString());
			String filename = file.getName();
			// Takes the text after the last dot. With no dot, lastIndexOf gives -1 and the whole
			// name is used, which normally falls through to the default icon.
			String prefix = filename.substring(file.getName().lastIndexOf(".") + 1, file.getName().length());
			prefix = prefix.toLowerCase();
			holder.tv_name.setText(filename);
			// Sizes are stored in KB: 512.0 shows as 512.0KB, while 1536.0 is divided by 1024 and
			// shows as 1.5M.
			if (lengh.get(position) < 1024) {
				DecimalFormat df = new DecimalFormat("0.0");
				String filesize = df.format(lengh.get(position));
				holder.tv_size.setText(filesize + "KB");
			} else {
				DecimalFormat df = new DecimalFormat("0.0");
				String filesize = df.format(lengh.get(position) / 1024);
				holder.tv_size.setText(filesize + "M");
			}
			if (prefix.equals("doc") || prefix.equals("docx")) {
				holder.image.setBackgroundResource(R.drawable.file_word_64);
			} else if (prefix.equals("xls") || prefix.equals("xlsx")) {
				holder.image.setBackgroundResource(R.drawable.file_excel_64);
			} else if (prefix.equals("ppt") || prefix.equals("pptx")) {
				holder.image.setBackgroundResource(R.drawable.file_powerpoint_64);
			} else if (prefix.equals("pdf")) {
				holder.image.setBackgroundResource(R.drawable.file_pdf_64);
			} else if (prefix.equals("jpg") || prefix.equals("gif") || prefix.equals("jpeg") || prefix.equals("png")) {
				holder.image.setBackgroundResource(R.drawable.file_image_64);
			} else if(prefix.equals("zip") || prefix.equals("rar") || prefix.equals("7z") ) {
				holder.image.setBackgroundResource(R.drawable.file_zip);
			} else {
				holder.image.setBackgroundResource(R.drawable.file_default);
			}
			return convertView;
		}
	}

	/**
	 * Shows the five-item action menu for a file. The index passed to the listener follows the
	 * menu array: 0 opens, 1 renames, 2 sends as a message, 3 emails, and any other index deletes.
	 */
	private void fileHandle(final File file, final String path) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					openFile(file);
				} else if (which == 1) {
					LayoutInflater factory = LayoutInflater.from(LocalFile.this);
					view = factory.inflate(R.layout.rename_dialog, null);
					editText = (EditText) view.findViewById(R.id.editText);
					editText.setText(file.getName());
					DialogInterface.OnClickListener listener2 = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The new name is resolved in the same folder as the old file.
							String modifyName = editText.getText().toString();
							final String fpath = file.getParentFile().getPath();
							final File newFile = new File(fpath + "/" + modifyName);
							if (newFile.exists()) {
								// If the entered name equals the current one, nothing happens; a
								// different name that already exists asks before overwriting.
								if (!modifyName.equals(file.getName())) {
									new AlertDialog.Builder(LocalFile.this).setTitle("注意!")
											.setMessage("文件名已存在，是否覆盖？")
											.setPositiveButton("确定", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													if (file.renameTo(newFile)) {
														// The folder is reloaded only after a successful
														// rename, so a failure leaves the list as it was.
														showFileDir(fpath);
														displayToast("重命名成功！");
													} else {
														displayToast("重命名失败！");
													}
												}
											}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
												}
											}).show();
								}
							} else {
								if (file.renameTo(newFile)) {
									showFileDir(fpath);
									displayToast("重命名成功！");
								} else {
									displayToast("重命名失败！");
								}
							}
						}
					};
					AlertDialog renameDialog = new AlertDialog.Builder(LocalFile.this).create();
					renameDialog.setView(view);
					renameDialog.setButton("确定", listener2);
					renameDialog.setButton2("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					renameDialog.show();
				} else if(which == 2){
					// The selection is kept in fields because the picker result arrives later in
					// onActivityResult.
					WX_filename = file.getName();
					WX_filepath = path;
					AddReceiver(); 
				} else if(which == 3){
					 // The email screen gets the name, the full path and a flag marking the file
					 // as coming from this screen.
					 Intent email = new Intent(LocalFile.this, newemail.class);
					 email.putExtra("fileName", file.getName());
					 email.putExtra("filePath", path);
					 email.putExtra("isFromLocalFile", true);
					 startActivity(email);
				} else{
					new AlertDialog.Builder(LocalFile.this).setTitle("注意!")
							.setMessage("确定要删除此文件吗？")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									if (file.delete()) {
										// Reloads the deleted file's folder so its row disappears.
										showFileDir(file.getParent());
										displayToast("删除成功！");
									} else {
										displayToast("删除失败！");
									}
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}
			}

		};
		String menu[] = {"打开文件", "重命名", "发微讯", "发邮件", "删除文件"};
		new AlertDialog.Builder(this).setTitle("请选择要进行的操作!").setItems(menu, listener)
				.setPositiveButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the current paths list, which matches the adapter's rows because both
		// come from the same showFileDir call.
		String path = paths.get(position);
		File file = new File(path);
		// A missing or unreadable path shows a no-permission message instead of opening anything.
		if (file.exists() && file.canRead()) {
			if (file.isDirectory()) {
				showFileDir(path);
			} else {
				fileHandle(file, path);
			}
		} else {
			getResources();
			new AlertDialog.Builder(this).setTitle("Message").setMessage("没有权限")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
		}

	}

	/**
	 * Asks the system for an app that can view the file, using a type guessed from its extension.
	 */
	private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setAction(android.content.Intent.ACTION_VIEW);
		String type = getMIMEType(f);
		intent.setDataAndType(Uri.fromFile(f), type);
		startActivity(intent);
	}

	private String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
		if (end.equals("m4a") || end.equals("mp3") || end.equals("wav")) {
			type = "audio/*";
		} else if (end.equals("mp4") || end.equals("3gp")) {
			type = "video/*";
		} else if (end.equals("jpg") || end.equals("png") || end.equals("jpeg") || end.equals("bmp") || end.equals("gif")) {
			type = "image/*";
		} else if (end.equals("doc")) {
			type = "application/msword";
		} else if (end.equals("pdf")) {
			type = "application/pdf";
		} else if (end.equals("xlsx") || end.equals("xls")) {
			type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		} else if (end.equals("rar") || end.equals("zip") || end.equals("7z")) {
			type = "application/zip";
		} else {
			type = "*/*";
		}
		return type;
	}

	private void displayToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Uploads WX_filepath for the first chosen recipient off the main thread. mpDialog is shown
	 * before execute and cancelled in onPostExecute on both outcomes.
	 */
	private class UploadAttach extends AsyncTask<Void, Void, String>{
		  
		  @Override
		  protected String doInBackground(Void... params) {
				String res = UploadFile.uploadattach(OaUrl+getString(R.string.url_uploadvoice), Psession,choosedhuman.get(0).get("user_uid").toString(), WX_filepath);
				return res;
		  }
		  
		  @Override
		  protected void onPostExecute(String result) {
			  // A reply beginning with +OK counts as sent; any other reply is reported as a
			  // failure.
			  if(result.startsWith("+OK")){
				  mpDialog.cancel();
				  Toast.makeText(LocalFile.this, getString(R.string.sendsuccessfully), 5000).show();
			  }else{
				  mpDialog.cancel();
				  Toast.makeText(LocalFile.this, getString(R.string.sendfailed), 5000).show();
			  }
			super.onPostExecute(result);
		  }
}
	/**
	 * Opens the recipient picker with the current selection and this screen's request flags. Its
	 * answer comes back to onActivityResult under ADD_RECEIVER_CODE.
	 */
	public void AddReceiver() {
		Intent intent = new Intent();
		Bundle mbundle = new Bundle();
		mbundle.putParcelableArrayList("choosed", (ArrayList) choosedhuman);
		intent.putExtras(mbundle);
		intent.putExtra("request", 6);
		intent.putExtra("isWeixun", true);
		intent.setClass(LocalFile.this, humanchooselist.class);
		startActivityForResult(intent, ADD_RECEIVER_CODE);
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case ADD_RECEIVER_CODE:
			// A null result leaves the previous selection unchanged.
			if (data != null) {
				ArrayList a = new ArrayList<Map<String, Object>>();
				a = data.getParcelableArrayListExtra("mChoosedItems");
				// A shallow copy of the returned list becomes the new selection.
				choosedhuman = (ArrayList<Map<String, Object>>) a.clone();
				if (choosedhuman.size() != 0) {
					// Files go to exactly one person: two or more picks only show a warning, and
					// no confirm dialog opens.
					if(choosedhuman.size() > 1){
						Toast.makeText(LocalFile.this, "只能选择一个人发送文件", Toast.LENGTH_LONG).show();
					}else{
						Map<String, Object> attachMap=new HashMap<String, Object>();
						attachMap.put("fileName", WX_filename);
						attachMap.put("filePath", WX_filepath);
						lists.add(attachMap);
						// onCreateDialog is called directly here, and it shows the dialog itself
						// before returning.
						onCreateDialog(DIALOG_SEND_FILE);
					}
				}
			}
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch (id) {
		case DIALOG_SEND_FILE:
			String td_oa=getString(R.string.td_oa);
			String downloadnow=getString(R.string.ok);
			String notdownload=getString(R.string.cancel);
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.sure_to_send)+WX_filename+"?");
			builder.setTitle(td_oa);
			builder.setPositiveButton(downloadnow, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The confirm dialog closes before the progress dialog appears and the upload
					// starts.
					dialog.dismiss();
					mpDialog.show();
					new UploadAttach().execute();
				}
			});
			builder.setNegativeButton(notdownload, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			dialog=builder.create();
			dialog.show();
			break;

		default:
			break;
		}
		return dialog;
	}

}

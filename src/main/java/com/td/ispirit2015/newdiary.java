/*
 * Builds and sends a new diary entry with a date, subject, content, a type, receivers, document
 * attachments and photo attachments, then posts all of it as one multipart request. onCreate reads
 * the session values saved under the "login" preferences and the default share list from the
 * launching Intent. The file manager, receiver chooser, camera and gallery each report back
 * through onActivityResult, which fills attachList, choosedhuman1 and attachPhotoList. OnSend
 * starts SaveDiaryAsync, whose background uploadFile reads those lists and the edit fields. The
 * server's reply text decides whether the screen closes or an error dialog shows.
 */
package com.td.ispirit2015;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.lib.BaseActivity;
import com.td.lib.CornerListView;
import com.td.lib.FixGridLayout;
import com.td.lib.PreferenceHelper;
import com.td.list.newdiary_humanchoose_list;
import com.td.utils.PictureUtils;
import com.td.view.MyFileManager;
import com.td.view.showimageview;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class newdiary extends BaseActivity {
	private static final int CAMERA_WITH_DATA = 1001; // 照相
    private static final int PHOTO_PICKED_WITH_DATA = 1002; // 选择
	private EditText editdate;
	private EditText editsubject;
	private EditText editcontent;
	private float density;
	private ViewHolder holder = null;
	private RelativeLayout attachLayout;
	private Button btnattachhide;
	private Button btnattachshow;
	private TextView attachTxt;
	private CornerListView attachListview;
	/**
	 * Document attachments picked in the file manager, one map per file with "fileName" and
	 * "filePath"; this list alone backs MyAttachAdapter and the attachment ListView.
	 */
	private ArrayList<Map<String, Object>> attachList = new ArrayList<Map<String, Object>>();
	private static ArrayList<? extends Parcelable> mListDefaultshare = new ArrayList<Parcelable>();
	/**
	 * Working copy of the default share receivers from the Intent. AddReceiver merges it into
	 * choosedhuman1 once, on the first press only.
	 */
	private static ArrayList<Map<String, Object>> mListDefaultshareTrue;
	/**
	 * Current receivers, as maps read by key "user_id" for the upload and "user_name" for the
	 * buttons; replaced wholesale by the chooser's result.
	 */
	ArrayList<Map<String, Object>> choosedhuman1 = new ArrayList<Map<String, Object>>();

	private LinearLayout receivelayout1;
	private LinearLayout receivelayout2;
	private LinearLayout receivelayout3;
	private String weburl;
	/**
	 * Flag string returned by the receiver chooser and sent as the isChecked form field; "0" until
	 * a chooser result arrives.
	 */
	private String isChecked = "0";
	private MyAttachAdapter attachAdapter;

	private String Psession;
	private String OaUrl;

	private String username;
	private final static int CHOOSE_HUMAN_CODE = 2; // 选择接收人页面请求码
	private ProgressDialog mpDialog;
	private SharedPreferences Shared;
	private InputStream bmInputStream;
	private Bitmap bitMap;
	/**
	 * Name of the photo file the camera was told to write; saved and restored with the instance
	 * state so the camera result can still find the file.
	 */
	private String FileName;
	private static final int FILE_RESULT_CODE = 1;
	private RadioButton radio1;
	private RadioButton radio2;
	/**
	 * Diary type sent as the dia_type form field; radio1 sets "1" and radio2 sets "2".
	 */
	private String dia_type="1";
	private int theme;
	/**
	 * Photo attachments from the camera or the gallery, with the same map keys as attachList;
	 * shown as thumbnails in photoAttachll rather than in the list view.
	 */
	private ArrayList<Map<String, Object>> attachPhotoList = new ArrayList<Map<String, Object>>();
	private FixGridLayout photoAttachll;
	private File mCurrentPhotoFile;
	/**
	 * Camera output folder on external storage; doTakePhoto creates it when missing, and the
	 * camera result rebuilds the file path from it plus FileName.
	 */
	private static final File PHOTO_DIR = new File(Environment.getExternalStorageDirectory() + "/ASoohue/CameraCache");
	private LinearLayout linearLayout4;
    private static final int DIALOG_CONFIRM_ID = 0;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newblog);
	    DisplayMetrics metric = new DisplayMetrics(); // 获取分辨率
		linearLayout4= (LinearLayout)findViewById(R.id.linearLayout4);
		Shared = this.getSharedPreferences("login", MODE_PRIVATE);
		weburl = this.getString(R.string.url_newdiary);
		OaUrl = Shared.getString("OaUrl", "");
		Psession = Shared.getString("Psession", "");
		username = Shared.getString("User_name", "");
		metric = getResources().getDisplayMetrics();
		density = metric.density;
		InitProgress();

		// The received list is cloned so later edits to choosedhuman1 do not touch the list the
		// Intent delivered.
		mListDefaultshare = getIntent().getParcelableArrayListExtra("mListDefaultshare");
		mListDefaultshareTrue = (ArrayList<Map<String, Object>>) mListDefaultshare.clone();
		
		//获取系统的日期
		String diary=getString(R.string.diary);
		// The pattern ends with a space, so the default subject built below reads user name, date,
		// space, then the diary word.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd ");
		String currDate = sDateFormat.format(new Date());
		editdate = (EditText) findViewById(R.id.editDate);
		editsubject = (EditText) findViewById(R.id.editSubject);
		editcontent = (EditText) findViewById(R.id.editcontent);
		receivelayout1 = (LinearLayout) findViewById(R.id.ll_human1);
		receivelayout2 = (LinearLayout) findViewById(R.id.ll_human4);
		receivelayout3 = (LinearLayout) findViewById(R.id.ll_human7);
		radio1 = (RadioButton) findViewById(R.id.radio1);
		radio2 = (RadioButton) findViewById(R.id.radio2);
		editdate.setText(currDate);
		editsubject.setText(username+currDate+diary);
		// 添加附件LayOut
		attachLayout = (RelativeLayout) findViewById(R.id.attachLayout);
		// Grid that holds one thumbnail ImageView per entry of attachPhotoList, in the same order
		// they were added.
		photoAttachll = (FixGridLayout) findViewById(R.id.linearLayout11); 
		attachTxt = (TextView) findViewById(R.id.attachTxt);
		attachListview = (CornerListView) findViewById(R.id.listView1);
		attachAdapter = new MyAttachAdapter(this);
		btnattachhide = (Button) findViewById(R.id.btnattachhide);
		btnattachshow = (Button) findViewById(R.id.btnattachshow);
		
		// The date field opens a picker instead of taking typed input; the picker also rewrites
		// the subject.
		editdate.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) {
				showDialog();
			}
		
		});
		
		// Tapping the surrounding layout only hides the soft keyboard, using the tapped view's
		// window token.
		linearLayout4.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				//隐藏软键盘	
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
			}
			
		});
		// The two radio buttons act as a toggle: each sets dia_type and swaps white and black text
		// so the chosen one stands out.
		radio1.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				dia_type="1";
				radio1.setTextColor(Color.WHITE);
				radio2.setTextColor(Color.BLACK);
				
			}
			
		});
		radio2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dia_type="2";
				radio2.setTextColor(Color.WHITE);
				radio1.setTextColor(Color.BLACK);

			}
			
		});
	}
    /**
     * Opens a DatePickerDialog preset to today; the local variables named hour and minute actually
     * carry the month and the day of month.
     */
    private void showDialog() {
        // 构造DatePickerDialog对话框，并启动
       
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int hour = calendar.get(Calendar.MONTH);
        int minute = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog date=new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener(){

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				String diary=getString(R.string.diary);
				// monthOfYear is zero-based, hence the +1; values are not zero-padded, so month
				// index 2 and day 5 give "-3-5". The new subject is the date plus the diary word,
				// without the user name that onCreate put in front.
				editdate.setText(year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
				editsubject.setText(editdate.getText().toString()+diary);
			}
        	
        }, year, hour, minute);
         
        date.show();
        
    }
	private List<String> getType() {// 得到数据
		String diary=getString(R.string.diary);
		String personaldiary=getString(R.string.personaldiary);
		List<String> data = new ArrayList<String>();
		data.add(diary);
		data.add(personaldiary);
		return data;
	}
	/**
	 * Returns a whole-number downscale factor for fitting an old size into a new size. Width
	 * decides whenever the old width is larger than the new one; height decides only when the
	 * height alone is larger. For example, 1000x500 into 200x200 gives 1000/200 = 5. If neither
	 * side is larger, or the quotient is below 2, the result is 1.
	 */
	public static int reckonThumbnail(int oldWidth, int oldHeight,
			int newWidth, int newHeight) {
		int be = 1;
		if ((oldHeight > newHeight && oldWidth > newWidth)
				|| (oldHeight <= newHeight && oldWidth > newWidth)) {
			be = (int) ((float) oldWidth / (float) newWidth);
			be = be <= 1 ? 1 : be;
		} else if (oldHeight > newHeight && oldWidth <= newWidth) {
			be = (int) ((float) oldHeight / (float) newHeight);
			be = be <= 1 ? 1 : be;
		}
		return be;
	}
	/**
	 * Two-item chooser: item 0 starts the camera and item 1 the gallery. Unlike addimage, it does
	 * not check for mounted external storage first.
	 */
	public void picchoose() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.str_imageupload).toString());
		builder.setItems(new String[] {
				getString(R.string.str_takephoto).toString(),
				getString(R.string.str_choosephoto).toString() },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case 0:
							doTakePhoto();
							break;
						case 1:
							doSelectImageFromLoacal();
							break;
						}
					}
				});
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
	}
    /**
     * Builds a fresh output file for each shot and starts the camera for CAMERA_WITH_DATA. If no
     * camera activity can handle the Intent, the ActivityNotFoundException becomes a toast.
     */
    protected void doTakePhoto() {
        try {
            // Launch camera to take photo for selected contact
            if (!PHOTO_DIR.exists()) {
                boolean iscreat = PHOTO_DIR.mkdirs();
                Log.e("newdiary", "" + iscreat);
            }
            // The name is the current time in milliseconds plus ".jpg", so each shot gets a new
            // file and earlier photos in PHOTO_DIR are not overwritten.
            FileName=System.currentTimeMillis()+ ".jpg";
            mCurrentPhotoFile = new File(PHOTO_DIR, FileName);
            final Intent intent = getTakePickIntent(mCurrentPhotoFile);
            startActivityForResult(intent, CAMERA_WITH_DATA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "photoPickerNotFoundText",
                    Toast.LENGTH_LONG).show();
        }
    }
    public static Intent getTakePickIntent(File f) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
        // EXTRA_OUTPUT makes the camera write the full image into this file. onActivityResult
        // therefore reads the file from disk and ignores the returned Intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
        return intent;
    }
	// 从sd卡中获取照片
	private void doSelectImageFromLoacal() {
        Intent intent = new Intent();
        intent.setType("image/*");
        // ACTION_GET_CONTENT with an image MIME type, wrapped in a chooser. The picked item comes
        // back as a content URI in the result's data.
        intent.setAction(Intent.ACTION_GET_CONTENT);
        Intent chooserIntent = Intent.createChooser(intent, "选择图片");
        startActivityForResult(chooserIntent, PHOTO_PICKED_WITH_DATA);
		
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restores the pending camera file name; without it, a recreated activity would look for a
		// null file name when the camera returns.
		FileName = savedInstanceState.getString("FileName");
		super.onRestoreInstanceState(savedInstanceState);
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("FileName", FileName);
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The file manager result is handled before the resultCode test, so any returned Intent
		// whose extras hold a "file" path is added, whatever the result code. The file name is the
		// text after the last '/', so "/sdcard/a/b.pdf" becomes "b.pdf".
		if (FILE_RESULT_CODE == requestCode) {
			if(data != null){
			Bundle bundle = data.getExtras();
			if (bundle != null) {
				Map<String, Object> attachMap = new HashMap<String, Object>();
				String filePath = bundle.getString("file");
				String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
				attachMap.put("fileName", (Object) fileName);
				attachMap.put("filePath", (Object) filePath);
				attachList.add(attachMap);
				attachListview.setAdapter(attachAdapter);
				setListViewHeightBasedOnChildren(attachListview);
				if ((attachList.size() > 0)) {
					attachLayout.setVisibility(View.VISIBLE);
					attachListview.setVisibility(View.VISIBLE);
				}
				String afile=getString(R.string.afile);
				// The counter shows documents plus photos; the int sum is formed before the
				// resource text is appended, so 2 photos and 1 document read as "3" followed by
				// that text.
				attachTxt.setText(String.valueOf(attachPhotoList.size()+attachList.size() + afile));
			}

		}
		}
		// Only RESULT_OK results reach the switch; FILE_RESULT_CODE has no case there and falls to
		// default, having been handled above.
		if (resultCode == RESULT_OK)
			switch (requestCode) {
			case CHOOSE_HUMAN_CODE:
				// The chooser returns the full selection, which replaces choosedhuman1 rather than
				// being appended; the receiver buttons are then rebuilt from it.
				ArrayList<? extends Parcelable> choosed = data.getParcelableArrayListExtra("mChoosedItems");
				isChecked = data.getStringExtra("isChecked");
				choosedhuman1 = (ArrayList<Map<String, Object>>) choosed.clone();
                initreceiver(choosedhuman1);	
				break;
			case CAMERA_WITH_DATA: {
			      try {
			            // Looks for the file under the saved FileName. If the camera did not write
			            // it, a toast reports it and nothing is added.
			            File f = new File(PHOTO_DIR,FileName);
			            if (f.exists()) {
			                String oldPath = PHOTO_DIR + "/" + FileName;
			                getimage(oldPath);
							Map<String, Object> attachMap = new HashMap<String, Object>();
							attachMap.put("fileName", (Object) FileName);
							attachMap.put("filePath", (Object) oldPath);
							attachPhotoList.add(attachMap);
							photoAttachll.setVisibility(View.VISIBLE);
							//设置FixGridLayout容器内布局的宽度
							photoAttachll.setmCellHeight((int)(60*density));
							photoAttachll.setmCellWidth((int)(60*density));
							final ImageView imageview = new ImageView(this);
							Bitmap mBitmap1 = getimage(oldPath);
							imageview.setImageBitmap(mBitmap1);
							imageview.setScaleType(ImageView.ScaleType.FIT_XY);
							imageview.setPadding(10, 10, 10, 10);
							// 记住这张照片的文件名，之后拍照会改变FileName
							final String photoName = FileName;
							imageview.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									int j=0;
									for (j = 0; j< attachPhotoList.size(); j++) {
										// Finds the photo's current index by name, because earlier
										// deletions shift positions. When no entry matches, j ends
										// equal to the list size.
										if (attachPhotoList.get(j).get("fileName").equals(photoName)) {
											break;//跳出信息,计算得到索引
										}
									}
									// 点击删除
									deletePhotodialog(imageview,j);
								}
							});
							photoAttachll.addView(imageview);
							// Shows the attachment area as soon as at least one photo exists; the
							// counter again adds both lists.
							if (attachPhotoList.size() > 0) {
								attachLayout.setVisibility(View.VISIBLE);
							}
							String afile=getString(R.string.afile);
							attachTxt.setText(String.valueOf(attachPhotoList.size()+attachList.size())+ afile);
			                
			            }
			            else{
			            	Toast.makeText(this,getString(R.string.file_not_exist), Toast.LENGTH_SHORT).show();
			           } 
			        } catch (Exception e) {
			         Toast.makeText(getApplicationContext(),
								"您的手机暂不支持，请拍照后上传。。。",
								Toast.LENGTH_SHORT).show();
			        }

			} break;
			case PHOTO_PICKED_WITH_DATA:
				// Releases any bitmap held in the bitMap field before a new gallery image is
				// loaded.
				if(bitMap!=null&& !bitMap.isRecycled())
				{
					bitMap.recycle();
				}
				Uri selectedImageUri=data.getData();
                if (selectedImageUri!=null) {
                	// Turns the returned content URI into a file path, which is stored as filePath
                	// and later opened by getimage and by uploadFile.
                	String uripath = PictureUtils.getPath(this, selectedImageUri);
		            Map<String, Object>attachMap=new HashMap<String, Object>();
		            final String fileName=uripath.substring(uripath.lastIndexOf("/") + 1);
		            attachMap.put("fileName",fileName);
		            attachMap.put("filePath",uripath);
		            attachPhotoList.add(attachMap);
		            photoAttachll.setVisibility(View.VISIBLE);
					//设置FixGridLayout容器内布局的宽度
		            photoAttachll.setmCellHeight((int)(60*density));
		            photoAttachll.setmCellWidth((int)(60*density));
					final ImageView imageview = new ImageView(this);
					Bitmap mBitmap = getimage(uripath);
					imageview.setImageBitmap(mBitmap);
					imageview.setScaleType(ImageView.ScaleType.FIT_XY);
					imageview.setPadding(10, 10, 10, 10);
					imageview.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int j=0;
							for (j = 0; j < attachPhotoList.size(); j++) {
								// Same lookup as for camera photos: the index is found by file
								// name at click time, so removing one thumbnail does not leave the
								// others pointing at the wrong list entries.
								if (attachPhotoList.get(j).get("fileName").equals(fileName)) {
									break;//跳出信息,计算得到索引
								}
							}
							deletePhotodialog(imageview,j);
						}
					});	
					photoAttachll.addView(imageview);
					if (attachPhotoList.size() > 0) {
						attachLayout.setVisibility(View.VISIBLE);
					}
					String afile=getString(R.string.afile);
					attachTxt.setText(String.valueOf(attachPhotoList.size()+attachList.size() + afile));
                }
				break;
			default:
				break;
			}
	}

	/**
	 * Decodes a file in two passes: the first, with inJustDecodeBounds, only fills outWidth and
	 * outHeight, and the flag must be false again before the second pass or no pixels would be
	 * decoded. The sampled bitmap is then re-encoded by compressImage.
	 */
	private Bitmap getimage(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, newOpts);// 此时返回bm为空
		newOpts.inJustDecodeBounds = false;
		// outWidth and outHeight come from the bounds-only decode; they drive the choice of width
		// or height limit below.
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;
		float hh = 800f;// 这里设置高度为800f
		float ww = 480f;// 这里设置宽度为480f
		// 缩放比。由于是固定比例缩放，只用高或者宽其中一个数据进行计算即可
		int be = 1;// be=1表示不缩放
		// Only one side sets the sample size, and inSampleSize is applied as a whole factor. A
		// 1920x1080 image gives 1920/480 = 4, so it decodes at 480x270. A square image is scaled
		// by its width.
		if (w >= h && w > ww) {// 如果宽度大的话根据宽度固定大小缩放
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {// 如果高度高的话根据高度固定大小缩放
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;// 设置缩放比例
		// 重新读入图片，注意此时已经把options.inJustDecodeBounds 设回false了
		Bitmap bitmap= BitmapFactory.decodeFile(srcPath, newOpts);
		return compressImage(bitmap);
	}

	// 质量压缩法
	private Bitmap compressImage(Bitmap mBitmap) {
		// Re-encodes as JPEG, lowering quality until the encoded size is at most 100 KB, then
		// decodes those bytes back into the Bitmap that is shown.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
		int options = 100;
		// The size is compared in whole kilobytes using integer division, so 102,399 bytes counts
		// as 99 and stops the loop. The first pass inside the loop re-encodes at quality 100;
		// later passes step down by 10, giving 100, 90, 80 and so on.
		while (baos.toByteArray().length / 1024 > 100) {
			baos.reset();
			mBitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
			options -= 10;// 每次都减少10
		}
		// The final bytes are kept in bmInputStream and decoded, so the returned image carries the
		// JPEG loss but keeps the sampled dimensions.
		bmInputStream = new ByteArrayInputStream(baos.toByteArray());
		Bitmap bitmap = BitmapFactory.decodeStream(bmInputStream, null, null);
		System.out.println(bitmap.getHeight());
		System.out.println(bitmap.getWidth());
		return bitmap;
	}

	// 返回日志列表
	public void OnBackToList(View view) {
		this.finish();
	}

	/**
	 * Opens the managed dialog with id DIALOG_CONFIRM_ID, which onCreateDialog builds as the
	 * delete-all confirmation.
	 */
	public void attachDelAll(View view) {
		 showDialog(DIALOG_CONFIRM_ID);
	}

	public void attachHide(View view) {
		attachListview.setVisibility(View.GONE);
		btnattachhide.setVisibility(View.GONE);
		photoAttachll.setVisibility(View.GONE);
		btnattachshow.setVisibility(View.VISIBLE);
	}

	/**
	 * The document list is always made visible again, while the photo grid returns only when
	 * photos exist, so an empty grid stays hidden.
	 */
	public void attachShow(View view) {
		attachListview.setVisibility(View.VISIBLE);
		if(attachPhotoList!=null&&attachPhotoList.size()!=0){
			photoAttachll.setVisibility(View.VISIBLE);
		}
		btnattachhide.setVisibility(View.VISIBLE);
		btnattachshow.setVisibility(View.GONE);
	}

	// 添加附件
	public void addattach(View view) {
		// The file manager reports the chosen path back under FILE_RESULT_CODE in the result's
		// "file" extra.
		Intent intent = new Intent(this, MyFileManager.class);
		startActivityForResult(intent, FILE_RESULT_CODE);
		
	}
	// 添加图片
	public void addimage(View view) {
		final CharSequence[] photosStyle = { getString(R.string.str_takephoto), getString(R.string.str_choosephoto)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("上传图片");
		builder.setItems(photosStyle, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					  // PHOTO_DIR lies on external storage, so the camera is offered only when
					  // that storage is mounted; otherwise a no-card toast shows.
					  if(Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){//判断是否有内存卡
			                doTakePhoto();
			            }
			            else{
			             Toast.makeText(newdiary.this, getString(R.string.no_sdcard), Toast.LENGTH_LONG).show();
			            }
			            break;
				case 1:
				doSelectImageFromLoacal();
				break;
				default:
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}

	/**
	 * Builds managed dialogs by id; only id 0 (DIALOG_CONFIRM_ID) is handled, and any other id
	 * returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0: {
			String delete_all_attachments=getString(R.string.delete_all_attachments);
			String prompt=getString(R.string.prompt);
			// 构造确认提示框
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(delete_all_attachments);
			builder.setTitle(prompt);

			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Confirming empties both attachment lists and removes every
							// thumbnail, which resets the counter state that the add and delete
							// paths keep.
							attachList.clear();
							attachPhotoList.clear();
							photoAttachll.removeAllViews();
							attachLayout.setVisibility(View.GONE);
							photoAttachll.setVisibility(View.GONE);
							// Re-measures the list after clearing so its fixed height shrinks to
							// match the now-empty adapter.
							setListViewHeightBasedOnChildren(attachListview);
							attachListview.setVisibility(View.GONE);
						}
					});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
		}
			break;
		default:
			break;
		}
		return dialog;
	}

	// 重新计算listview高度
	public void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		// The list sits inside other scrolling content, so its height is fixed to the sum of its
		// rows. With no adapter it keeps its current height.
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Adds one divider between each pair of rows plus 5 px. Three rows of 50 px with a 2 px
		// divider give 150 + 2×2 + 5 = 159. With no rows the result is 5 minus one divider height.
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		params.height += 5;
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	// 新建日志发送
	public void OnSend(View view) {
		try {
			// An empty subject stops the send with a prompt. Otherwise the upload task starts and
			// the spinner shows until onPostExecute cancels it.
			if (editsubject.getText().length() == 0) {
				blankalert();
			} else {
				SaveDiaryAsync SendDiary = new SaveDiaryAsync();
				SendDiary.execute();
				mpDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the spinner once per activity, and it is reused for every send. A touch outside does
	 * not dismiss it, so it stays until the task ends.
	 */
	private void InitProgress() {// 进度条初始化
		String saving_please_wait=getString(R.string.saving_please_wait);
		mpDialog = new ProgressDialog(this);
		mpDialog.setCanceledOnTouchOutside(false);//是否能通过touch外面取消
		mpDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mpDialog.setMessage(saving_please_wait);
		mpDialog.setIndeterminate(false);
	}

	// 上传附件
	private String uploadFile(String uploadUrl) {
		// Runs on the AsyncTask thread and returns the server's reply body as one string, with
		// line breaks removed. It returns an empty string on any exception.
		String msgresult = "";
		String lineEnd = "\r\n";
		String receiver = "";
		String dia_date = editdate.getText().toString();
		String subject = editsubject.getText().toString();
		String content = editcontent.getText().toString();
		// Joins receiver ids with commas and no trailing comma: ids 3, 7 and 9 give "3,7,9". No
		// receivers give an empty TO_ID field.
		for (int i = 0; i < choosedhuman1.size(); i++) {
			receiver += choosedhuman1.get(i).get("user_id");
			if (i < (choosedhuman1.size() - 1)) {
				receiver += ",";
			}
		}
		// Documents and photos are uploaded by one loop over a copy, so attachList, which the
		// file list shows, keeps only the documents.
		ArrayList<Map<String, Object>> uploadList = new ArrayList<Map<String, Object>>(attachList);
		uploadList.addAll(attachPhotoList);
		try {
			String twoHyphens = "--";
			// Fixed boundary text; each part begins with "--" plus this boundary, and the body
			// ends with "--" boundary "--".
			String boundary = "---------------------------" + "11538186919912";
			URL url = new URL(uploadUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setReadTimeout(100000);
			conn.setConnectTimeout(100000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=" + boundary);
			// Each text field is a separate part: a boundary line, a Content-Disposition header, a
			// blank line, then the value. The session value goes first under field name "P".
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"P\""
					+ lineEnd);
			dos.writeBytes(lineEnd + Psession + lineEnd);
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"dia_date\""
					+ lineEnd);
			dos.writeBytes(lineEnd + dia_date + lineEnd);
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"isChecked\""
					+ lineEnd);
			dos.writeBytes(lineEnd + isChecked + lineEnd);
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"TO_ID\""
					+ lineEnd);
			dos.writeBytes(lineEnd + receiver + lineEnd);
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"subject\""
					+ lineEnd);
			// writeBytes keeps only the low byte of each char, so subject and content are written
			// via getBytes() to keep multi-byte characters intact in the platform's default
			// charset.
			dos.write((lineEnd + subject + lineEnd).getBytes());
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"content\""
					+ lineEnd);
			dos.write((lineEnd + content + lineEnd).getBytes());
			dos.writeBytes(twoHyphens + boundary + lineEnd);
			dos.writeBytes("Content-Disposition: form-data; name=\"dia_type\""
					+ lineEnd);
			dos.writeBytes(lineEnd + dia_type + lineEnd);
			// Documents come first, then photos, because uploadList was built from attachList
			// before attachPhotoList was appended.
			for (int i = 0; i < uploadList.size(); i++) {
				String path = (String) uploadList.get(i).get("filePath");
				String name = (String) uploadList.get(i).get("fileName");
				dos.writeBytes(twoHyphens + boundary + lineEnd);
				// Each file gets a distinct field name, uploadedfile_0, uploadedfile_1 and so on,
				// numbered by its position in uploadList. The file name is URL-encoded as UTF-8 so
				// non-ASCII names fit in the header.
				dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile_"
						+ i + "\";filename=\""
						+ URLEncoder.encode("" + path.substring(path.lastIndexOf("/") + 1),"UTF-8")
						+ "\"" + lineEnd);

				// The blank line ends the part headers; the file bytes follow in 8 KB chunks. For
				// a .jpg or .jpeg name the bytes come from the stream showimageview.smallPicByPath
				// returns for the path; any other file is copied as it is on disk.
				dos.writeBytes(lineEnd);
				// 发送文件数据
				if (showimageview.getExtensionName(name).toLowerCase().equals("jpg")
						|| showimageview.getExtensionName(name).toLowerCase().equals("jpeg")) {
					InputStream picStream = showimageview.smallPicByPath(path);
					byte[] buffer = new byte[8192];
					int count = 0;
					while ((count = picStream.read(buffer)) != -1) {
						dos.write(buffer, 0, count);
					}
					picStream.close();
				} else {
					FileInputStream fis = new FileInputStream(path);
					byte[] buffer = new byte[8192]; // 8k
					int count = 0;
					while ((count = fis.read(buffer)) != -1) {
						dos.write(buffer, 0, count);
					}
					fis.close();
				}
				dos.writeBytes(lineEnd);
			}
			// The closing boundary has trailing hyphens; the server sees the body as complete only
			// after this line and the flush.
			dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
			dos.flush();
			dos.close();
			InputStream inputStream = conn.getInputStream();
			// The reply is decoded as GBK and read line by line; onPostExecute treats exactly "OK"
			// as success.
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream, "GBK");
			BufferedReader reader = new BufferedReader(inputStreamReader);
			StringBuilder builder = new StringBuilder();
			String line = reader.readLine();
			while (line != null) {
				builder.append(line);
				line = reader.readLine();
			}
			msgresult = builder.toString();
			dos.close();
			inputStream.close();

		} catch (Exception e) {
			e.printStackTrace();
			// This runs on the AsyncTask's background thread, so the title is set on the UI
			// thread. An empty string is returned, and onPostExecute then shows the save-failed
			// dialog with an empty message.
			final String message = e.getMessage();
			runOnUiThread(new Runnable() {
				public void run() {
					setTitle(message);
				}
			});
		}
		return msgresult;
	}

	// 上传异常 错误
	public void erralert(String result) {
		// Shows the server's reply, or the empty string from a failed upload, under the
		// save-failed title.
		String savefailed=getString(R.string.savefailed);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(savefailed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(result);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}
    //标题空提示框
	public void blankalert() {
		String savefailed=getString(R.string.savefailed);
		String fill_in_the_diarytitle=getString(R.string.fill_in_the_diarytitle);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(savefailed);
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage(fill_in_the_diarytitle);
		builder.setPositiveButton(R.string.confirm, null);
		builder.create().show();
	}
	
	/**
	 * 添加日志接收人
	 */
	public void AddReceiver(View view) {
		// Opens the receiver chooser with the current selection in the "choosed" extra, so it can
		// show who is already picked. On the first press only, the default share receivers are
		// appended first.
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// 第一次点击时把默认分享人加入已选接收人
        if( mListDefaultshareTrue!=null&&firstClick<1){ 
        	firstClick=firstClick+1;
        	choosedhuman1.addAll(mListDefaultshareTrue);
        }
        bundle.putParcelableArrayList("choosed", (ArrayList) choosedhuman1);
		intent.putExtras(bundle);
		intent.putExtra("request", CHOOSE_HUMAN_CODE);
		intent.setClass(this, newdiary_humanchoose_list.class);
		startActivityForResult(intent, CHOOSE_HUMAN_CODE);
	}

	/**
	 * Rebuilds the receiver area from scratch: indexes 0–2 go into the first row and 3–5 into the
	 * second. At index 6 a single "······" marker is added to the third row and the loop stops, so
	 * eight receivers show six buttons and one marker.
	 */
	public void initreceiver(final ArrayList<Map<String, Object>> choosedhuman) {

		receivelayout1.removeAllViews();
		receivelayout2.removeAllViews();
		receivelayout3.removeAllViews();

		// 设置控制接受人布局属性
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		lp.leftMargin = 5;
		lp.rightMargin = 5;
		lp.topMargin = 5;
		// Each button's tag is its index in choosedhuman; removereceiver uses that tag to remove
		// the matching list entry.
		for (int i = 0; i < choosedhuman.size(); i++) {
			final int index = i;
			if (index < 3) {// 每行最多显示3个接收人
				String receivename = (String) choosedhuman.get(i).get(
						"user_name");
				final Button button = new Button(this);
				button.setTag(index);
				button.setText(receivename);
				//获取应用主题样式
				theme=PreferenceHelper.getTheme(getApplicationContext());
				if (theme==R.style.AppTheme_Blue) {
					button.setBackgroundResource(R.drawable.sendmessagepress_blue);
					button.setTextColor(Color.BLACK);
				}else if (theme==R.style.AppTheme_Red) {
					button.setBackgroundResource(R.drawable.sendmessagepress_red);
					button.setTextColor(Color.WHITE);
				}else if (theme==R.style.AppTheme_Black) {
					button.setBackgroundResource(R.drawable.sendmessagepress_black);
					button.setTextColor(Color.WHITE);
				}else{
					//默认主题
					button.setBackgroundResource(R.drawable.sendmessagepress_blue);
					button.setTextColor(Color.BLACK);
				}
				button.setPadding(4, 5, 4, 5);
		
				receivelayout1.addView(button, lp);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						removereceiver(view,choosedhuman);

					}
				});
			} 
			// Second-row buttons repeat the first-row styling and delete handling; only the target
			// layout differs.
			if (index > 2&&index < 6) {
				String receivename = (String) choosedhuman.get(i).get(
						"user_name");
				final Button button = new Button(this);
				button.setTag(index);
				button.setText(receivename);
				//获取应用主题样式
				theme=PreferenceHelper.getTheme(getApplicationContext());
				if (theme==R.style.AppTheme_Blue) {
					button.setBackgroundResource(R.drawable.sendmessagepress_blue);
					button.setTextColor(Color.BLACK);
				}else if (theme==R.style.AppTheme_Red) {
					button.setBackgroundResource(R.drawable.sendmessagepress_red);
					button.setTextColor(Color.WHITE);
				}else if (theme==R.style.AppTheme_Black) {
					button.setBackgroundResource(R.drawable.sendmessagepress_black);
					button.setTextColor(Color.WHITE);
				}else{
					//默认主题
					button.setBackgroundResource(R.drawable.sendmessagepress_blue);
					button.setTextColor(Color.BLACK);
				}
				button.setPadding(4, 5, 4, 5);
			
				receivelayout2.addView(button, lp);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						removereceiver(view,choosedhuman);

					}
				});
			} 
			//如果接收人数大于6人,就折叠显示
			if(index>5){
				// Receivers after the sixth are not drawn; the marker only signals that more
				// exist, and they remain in the list and in the upload.
				TextView text = new TextView(this);
				text.setTextSize(14);
				text.setTextColor(Color.rgb(38, 38, 38));
				// 设置字符串
				text.setText("······");
				receivelayout3.addView(text, lp);
				break;
			}
			
		}
	}

	/**
	 * 删除日志接收人
	 */
	int firstClick=0;
	/**
	 * Asks for confirmation, then removes the entry at the tapped button's tag index and rebuilds
	 * every row. Rebuilding renumbers the tags, so later taps still match list positions.
	 */
	public void removereceiver(final View view,final ArrayList<Map<String, Object>> choosedhuman) {
		
		String delete_the_shareperson=getString(R.string.delete_the_shareperson);
		String prompt=getString(R.string.prompt);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(delete_the_shareperson);
		builder.setTitle(prompt);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						// The tag is the index that initreceiver set when it last drew the
						// buttons.
						int f = (Integer) view.getTag();
						choosedhuman.remove(f);
						receivelayout1.removeView(view);
						initreceiver(choosedhuman);
						dialog.dismiss();
					}
				});

		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}
	/** 删除照片提醒*/
	public void deletePhotodialog(final ImageView imageview,final int position) {
		// Deletes one photo after confirmation: the list entry at position and its thumbnail are
		// removed and the counter recomputed. The attachment area is hidden only when both photos
		// and documents are gone.
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.delete_pic)).setTitle(getString(R.string.prompt))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {// 为dialog定制ok按钮
					public void onClick(DialogInterface dialog, int which) {
						// 使用removeView删除这一行
				      attachPhotoList.remove(position);
                      photoAttachll.removeView(imageview);   
                      attachTxt.setText(String.valueOf(attachList.size()+attachPhotoList.size())+getString(R.string.afile));
                      // With no photos left the grid is hidden; the whole attachment area also
                      // goes only if no documents remain.
                      if(attachPhotoList.size()==0){
                    	  photoAttachll.setVisibility(View.GONE);
                    	  if(attachList.size()==0){
                    		  attachLayout.setVisibility(View.GONE);
                    	  }
                      }
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {// 取消
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}
	
	/**
	 * 删除附件按钮监听
	 */
	private class DelButtonListener implements View.OnClickListener {

		/**
		 * Row index captured when getView bound the button; deletion removes attachList at this
		 * index.
		 */
		private int position;

		DelButtonListener(int pos) {
			position = pos;
		}

		@Override
		public void onClick(View view) {
			// Every row inflates the same layout, so each delete button carries R.id.attachDelete
			// and this id check passes for any of them.
			int vid = view.getId();
			if (vid == holder.attachDelete.getId()) {
				attachList.remove(position);
				attachAdapter.notifyDataSetChanged();
				attachTxt.setText(String.valueOf(attachList.size()+attachPhotoList.size() + getString(R.string.afile)));
				// Hides the attachment area only when neither documents nor photos remain, then
				// resizes the list to its new row count.
				if ((attachList.size()+attachPhotoList.size()) == 0) {
					attachLayout.setVisibility(View.GONE);
				}
				setListViewHeightBasedOnChildren(attachListview);
			}
		}
	}

	/**
	 * 附件适配器
	 */
	public class MyAttachAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		/**
		 * Adapter over attachList only; photos are drawn separately in the grid.
		 */
		public MyAttachAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return attachList.size();
		}

		public Object getItem(int arg0) {
			return attachList.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.attachitem, null);
				holder.attachName = (TextView) convertView.findViewById(R.id.attachName);
				holder.attachDelete = (Button) convertView.findViewById(R.id.attachDelete);
				holder.attachPhoto=(ImageView)convertView.findViewById(R.id.attachPhoto);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Chooses the row icon from the text after the last dot, compared case-sensitively:
			// "report.xlsx" gets the Excel icon, while "A.PDF" or a name with no dot gets the
			// generic one.
			String fileName = (String) attachList.get(position).get("fileName");
			String fileType=fileName.substring(fileName.lastIndexOf(".")+1);
			if (fileType.equals("doc")||fileType.equals("docx")) {
				holder.attachPhoto.setBackgroundResource(R.drawable.file_word_64);
			}else if (fileType.equals("xls")||fileType.equals("xlsx")) {
				holder.attachPhoto.setBackgroundResource(R.drawable.file_excel_64);
			}else if (fileType.equals("ppt")||fileType.equals("pptx")) {
				holder.attachPhoto.setBackgroundResource(R.drawable.file_powerpoint_64);
			}else if(fileType.equals("pdf")){
				holder.attachPhoto.setBackgroundResource(R.drawable.file_pdf_64);
			}else {
				holder.attachPhoto.setBackgroundResource(R.drawable.file_64);
			}
			holder.attachName.setText(fileName);
			holder.attachDelete.setOnClickListener(new DelButtonListener(position));
			return convertView;
		}

	}

	/**
	 * 附件视图
	 */
	public final class ViewHolder {
		/**
		 * Row views cached in each converted view's tag, so recycled rows skip findViewById.
		 */
		public TextView attachName;
		public ImageView avatar;
		public Button attachDelete;
		public ImageView attachPhoto; 
	}

	/**
	 * 异步任务类
	 */
	private class SaveDiaryAsync extends AsyncTask<Void, Void, String> {

		/**
		 * Uploads to the saved server address followed by the diary path from string resources,
		 * off the UI thread.
		 */
		@Override
		protected String doInBackground(Void... arg0) {
			String upload = uploadFile(OaUrl + weburl);
			return upload;
		}

		@Override
		protected void onPostExecute(String result) {
			mpDialog.cancel();
			// Only the exact reply "OK" closes the screen; any other reply, including an empty one
			// after an exception, is shown in the save-failed dialog.
			if (result.equals("OK")) {
				newdiary.this.finish();		
			} else {
				erralert(result);
			}
			super.onPostExecute(result);
		}
	}
}

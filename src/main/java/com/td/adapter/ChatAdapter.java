/*
 * Turns a list of chat entries into list rows for a chat screen, one freshly inflated layout per
 * row. Each entry's category picks the row's widgets: image thumbnail, file attachment, voice
 * clip, map location, or text with inline emoticons, copy support, a timestamp line and an avatar.
 * Taps open other activities through the host messageview, or start downloads and voice playback.
 * Row builds share mutable fields: one MediaPlayer with its play flag and animation, and the last
 * tapped attachment's URL and name, which attachshow and its dialog read afterwards.
 */
package com.td.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.td.ispirit2015.R;
import com.td.lib.AsyncImageLoader;
import com.td.lib.ChatEntity;
import com.td.lib.Compare_Time;
import com.td.lib.DownloadFile;
import com.td.lib.Expressions;
import com.td.utils.ImageAsyncLoader;
import com.td.view.downloadprogress;
import com.td.view.imageview;
import com.td.view.messageview;
import com.td.view.nowpositionview;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Adapter over a LinkedList of ChatEntity owned by the caller; every row is rebuilt on each
 * getView call, so the list can change between calls as long as the host refreshes the view.
 */
public class ChatAdapter extends BaseAdapter{

	/**
	 * Shared by every voice row, so a tap on any voice button while something plays pauses the
	 * current player instead of starting another one.
	 */
	private boolean isplaying = false;
    private MediaPlayer mp;
    private AnimationDrawable anim;   //voice_play_button  GIF    
    private AnimationDrawable anim_text;   //loading_progress 
    private ArrayList<String> emo_name = new ArrayList<String>();
    private ArrayList<Integer> emo_image = new ArrayList<Integer>();

    private String file_url,filename;
    
	    /**
	     * Combined below into the external-storage folder where voice files are looked for before
	     * downloading.
	     */
	    String FirstFolder = "TongDa";
		String SecondFolder = "MessageAttach";
		/**
		 * ALBUM_PATH ends with a separator, so Second_PATH becomes storage root, TongDa,
		 * MessageAttach, then a trailing separator.
		 */
		String ALBUM_PATH = Environment.getExternalStorageDirectory() + File.separator +FirstFolder +File.separator;
		String Second_PATH = ALBUM_PATH + SecondFolder +File.separator;
		private messageview messageview;
		private float density;
		private LinkedList<ChatEntity> list;
		private int screenWidth;
		private AsyncImageLoader asyncImageLoader;
		private String OaUrl;
		private String Psession;
		private String messageurl;

		PackageInfo packageInfo;
		String emoType;

		/**
		 * Request code for the reader download, so the host activity's onActivityResult can tell
		 * that result apart.
		 */
		private static final int FILE_DOWNLOAD_CODE = 1007;
		
		
		

/**consstructor   **/
		public ChatAdapter(messageview messageview ,LinkedList<ChatEntity> list,String Psession,String messageurl,float density,int screenWidth){
			this.messageview = messageview;
			// clipBoard is final, so it has to be assigned here; it uses the older text
			// ClipboardManager API.
			clipBoard = (ClipboardManager) messageview.getSystemService(Context.CLIPBOARD_SERVICE);
			SharedPreferences sp = messageview.getSharedPreferences("login", Context.MODE_PRIVATE);
			// The server base URL comes from the "login" preferences and is an empty string if it
			// was never saved; download addresses are built on it.
			OaUrl = sp.getString("OaUrl", "");
			this.screenWidth = screenWidth;
			this.list = list;
			this.Psession = Psession;
			this.messageurl = messageurl;
			this.density = density;
			asyncImageLoader = new AsyncImageLoader();
			
		}
		public String getEmoType() {
			return emoType;
		}
		public void setEmoType(String emoType) {
			this.emoType = emoType;
		}
		
	/**所有的item都不可点击   **/
		@Override
		public boolean areAllItemsEnabled() {
			// Rows are neither selectable nor clickable as list items; all interaction goes
			// through listeners on the child views set in getView.
			return false;
		}
		@Override
		public boolean isEnabled(int position) {
			return false;
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		
		  
		/**Get the type of View that will be created by {@link #getView} for the specified
	     * item.
		 * 返回数据代表一个view的类型，我们可根据它来判断在getview中应该做什么
	     *
	     * @param position The position of the item within the adapter's data set whose type
	     *        is to be returned.
	     *
	     * @return An integer representing the type of View. */
		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		 
		
		TextView content_Text;
		TextView durationText;
		/**getView 能获取一个view或视图容器用来描述ListView里单个子Item的样子   **/
		@SuppressLint("HandlerLeak")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent){
			// convertView is not reused: each call inflates the entry's own layout into a new
			// LinearLayout, so rows can use different layouts without view-type bookkeeping.
			final ChatEntity entity = list.get(position);
			final int itemLayout = entity.getLayoutID();//getitemlayout
			final LinearLayout layout = new LinearLayout(messageview);
			LayoutInflater vi = (LayoutInflater) messageview.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vi.inflate(itemLayout, layout, true); 
			
			RelativeLayout attach_layout = (RelativeLayout) layout.findViewById(R.id.attach_layout);
			durationText = (TextView) layout.findViewById(R.id.textduration);
			final TextView attach_size = (TextView) layout.findViewById(R.id.file_size);                 //附件大小
			final ImageView attach_view = (ImageView) layout.findViewById(R.id.imageViewattach);         //附件显示
			content_Text = (TextView) layout.findViewById(R.id.txvInfo);
			TextView send_timeText = (TextView) layout.findViewById(R.id.send_timeText);
			final TextView file_name = (TextView) layout.findViewById(R.id.file_name);       //附件名称
			ImageView avatar = (ImageView) layout.findViewById(R.id.avatar);
			final Button voicebutton = (Button) layout.findViewById(R.id.button1);
			final ImageView playimage = (ImageView) layout.findViewById(R.id.imageView2);
			final ImageView icon_image = (ImageView) layout.findViewById(R.id.icon_image);
			final ImageView icon_location = (ImageView) layout.findViewById(R.id.icon_location);
			final ImageView load_view = (ImageView) layout.findViewById(R.id.load_view);
			final ImageView send_falut_view = (ImageView) layout.findViewById(R.id.send_falut_view);
			final Button btncopy = (Button) layout.findViewById(R.id.btncopy);       //复制按钮
			// Replaced below by the row's loading animation when the entry is still sending.
			anim_text = new AnimationDrawable();
			
			// Send-state indicators are handled only for the chatb layout; other layouts skip this
			// block.
			if(itemLayout == R.layout.chatb){
			if(entity.isLoading()){
				load_view.setVisibility(View.VISIBLE);
				Drawable ob = (AnimationDrawable)load_view.getBackground();
				anim_text = (AnimationDrawable) ob;
				send_falut_view.setVisibility(View.GONE);
				// Stopping before starting makes the loading animation restart from its first
				// frame each time the row is rebuilt.
				anim_text.stop();
				anim_text.start();
				
			}
			
			if (entity.isHas_send_fault()){
				send_falut_view.setVisibility(View.VISIBLE);
				load_view.setVisibility(View.GONE);
				send_falut_view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Retries with the content currently at this position in the list, read
						// when the click happens, not when the row was built.
						messageview.reSend(list.get(position).getContent(),position);
						
					}
				});
			}

			}
			
			String avatarurl = entity.getAvatar();
			String msg_type_name = entity.getMsg_type_name();
			String msg_cate = entity.getMsg_cate();
			@SuppressLint("HandlerLeak") 
			final Handler handlercopy = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if(msg.what>0){
						btncopy.setVisibility(View.INVISIBLE);
					}
				}				
			};
			anim = new AnimationDrawable();
			
			// A tap anywhere else on the row hides the copy button right away.
			layout.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {
					btncopy.setVisibility(View.INVISIBLE);						
				}
			});

			/**display the image	     **/	
			if(msg_cate.equals("image")){
				icon_image.setVisibility(View.VISIBLE); 
				String imgcontent = entity.getContent();
				// Strips four leading and five trailing characters, leaving "id|name|...". For
				// example, an inner part "12|a.png|x" gives id "12" and name "a.png", taken from
				// around the first and last bars.
				imgcontent = imgcontent.substring(4, imgcontent.length()-5);
				int index1 = imgcontent.indexOf("|");
				int index2 = imgcontent.lastIndexOf("|");
				final String str_imgid = imgcontent.substring(0, index1);
				final String str_imgname = imgcontent.substring(index1+1, index2);
				content_Text.setVisibility(View.GONE);
				voicebutton.setVisibility(View.GONE);
				playimage.setVisibility(View.GONE);
				// The tag lets the load callback find this view again; the lookup only succeeds if
				// the string passed back equals this image id.
				icon_image.setTag(str_imgid);
				Drawable cachedImage = asyncImageLoader.loadDrawableThumb(OaUrl,Psession,str_imgid,str_imgname,new AsyncImageLoader.ImageCallback() {                                                                                                                                                
					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {                                                 
						
						ImageView imageViewByTag = (ImageView) layout.findViewWithTag(imageUrl);
						
						if (imageViewByTag != null) { 
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
				
				// With no cached thumbnail, a placeholder is shown until the callback fills in the
				// real image.
				if (cachedImage == null) {
					icon_image.setImageResource(R.drawable.icon_picture);
				}else{
				icon_image.setImageDrawable(cachedImage);
				}
				icon_image.setOnClickListener(new OnClickListener() {					
					@Override
					public void onClick(View v) {
						 try {                      
				                Intent intent = new Intent(messageview, imageview.class);                                                    
				                intent.putExtra("picurl",messageurl);
				                intent.putExtra("str_imgid",str_imgid);
				                intent.putExtra("str_imgname",str_imgname);
				                intent.putExtra("type","message");
				                intent.putExtra("Psession",Psession);
				                messageview.startActivity(intent);
				        } catch (Exception e) {
				                e.printStackTrace();
				        }
					}
				});
			}
			else if (msg_cate.equals("file")){
				
				content_Text.setVisibility(View.GONE);
				voicebutton.setVisibility(View.GONE);
				playimage.setVisibility(View.GONE);
				attach_layout.setVisibility(View.VISIBLE);
				String filecontent = entity.getContent();
				// Same wrapping as images, but the last field is the size in bytes, and the name
				// is URL-decoded with the platform default charset.
				filecontent = filecontent.substring(4, filecontent.length()-5);
				int index1 = filecontent.indexOf("|");
				int index2 = filecontent.lastIndexOf("|");
				final String str_fileid = filecontent.substring(0,index1);
				final String str_filename = URLDecoder.decode(filecontent.substring(index1+1,index2));
				
				// Size picks the unit. 500 prints "500.0B". 2048 gives 2048/1024 = 2.0, printed
				// "2.0K" to two decimals. 1572864 gives 1.5, printed "1.5M" to one decimal.
				double size = Double.parseDouble(filecontent.substring(index2+1));
				if(size < 1024){
					attach_size.setText(size+"B");
				}else if(size >= 1024 && size < 1048576){
					double a = size/1024   ;
		            BigDecimal b = new BigDecimal(a);
		            double f1 = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();//4表示四舍五入，可以选择其他舍值方式，例如去尾，等等.
					attach_size.setText(f1+"K");
				}else{
					double a = (size/1024)/1024  ;
		            BigDecimal b = new BigDecimal(a);
		            double f1 = b.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();//4表示四舍五入，可以选择其他舍值方式，例如去尾，等等.
					attach_size.setText(f1+"M");
				}
				file_name.setText(str_filename);
				
				// Takes the text after the last dot; a name without a dot yields the whole name.
				// The checks are case-sensitive, so "JPG" gets the generic icon.
				String attach_ext = str_filename.substring(str_filename.lastIndexOf(".")+1);
				String attach_cate = "file";
				if(attach_ext.equals("jpg")| attach_ext.equals("jpeg")| 
						attach_ext.equals("png")| attach_ext.equals("gif")|
						attach_ext.equals("bitmap")){
					attach_view.setBackgroundResource(R.drawable.file_image_64);
					// Image attachments open in the image viewer on tap; every other type goes
					// through the download chooser.
					attach_cate = "image";
				}else if(attach_ext.equals("doc")|attach_ext.equals("docx")){
					attach_view.setBackgroundResource(R.drawable.file_word_64);
				}else if(attach_ext.equals("xls")|attach_ext.equals("xlsx")){
					attach_view.setBackgroundResource(R.drawable.file_excel_64);
				}else if(attach_ext.equals("ppt")|attach_ext.equals("pptx")){
					attach_view.setBackgroundResource(R.drawable.file_powerpoint_64);
				}else if(attach_ext.equals("pdf")){
					attach_view.setBackgroundResource(R.drawable.file_pdf_64);
				}else{
					attach_view.setBackgroundResource(R.drawable.file_64);
				}
				
				final String attach_cate_final = attach_cate;
				attach_layout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(attach_cate_final.equals("image")){
							Intent intent = new Intent(messageview, imageview.class);                                                    
			                intent.putExtra("picurl",messageurl);
			                intent.putExtra("str_imgid",str_fileid);
			                intent.putExtra("str_imgname",str_filename);
			                intent.putExtra("type","message");
			                intent.putExtra("Psession",Psession);
			                messageview.startActivity(intent);
						}else{
							try {                                                          
				               // Stored in fields rather than passed on, because attachshow and
				               // its dialog callbacks read file_url and filename later; a later
				               // tap on another attachment overwrites them. If encoding fails,
				               // file_url keeps its previous value.
				               file_url = OaUrl + "/ispirit/im/down.php" + "?P="+Psession + "&ATTACHMENT_ID="+str_fileid+
				                                   "&ATTACHMENT_NAME="+URLEncoder.encode(str_filename,"UTF-8");                                                                      
				        } catch (UnsupportedEncodingException e) {
				                e.printStackTrace();
				        } 
							filename = str_filename;
							attachshow();
						}
						
					}
				});
				
			}
			else if(msg_cate.equals("voice")){
				
				final String voice_content = entity.getContent();
				// Empty voice content leaves the row without a button listener or duration text.
				if(!TextUtils.isEmpty(voice_content)){
				final String str_voicecontent = voice_content.substring(4, voice_content.length()-5);
				int index1 = str_voicecontent.indexOf("|");
				int index2 = str_voicecontent.lastIndexOf("|");
				final String str_voiceid = str_voicecontent.substring(0, index1);
				final String str_voicename = str_voicecontent.substring(index1+1, index2);
				final String str_voiceduration = str_voicecontent.substring(index2+1);
				// Button width grows with length. With density 2: 3 s gives 75*2 = 150 px, 6 s
				// gives 6*15*2 = 180 px, and 12 s or more is capped at 150*2 = 300 px. A 5 s clip
				// is 75*5 = 375 before density, the same as the first branch. A non-numeric
				// duration throws here.
				int duration = Integer.parseInt(str_voiceduration);
					if(duration < 5){
						voicebutton.setWidth((int) (75*density));
					}
					else if(duration>4 && duration<10){
						voicebutton.setWidth((int)(duration*15*density));
					}
					else{
						voicebutton.setWidth((int) (150*density));
					}
					content_Text.setVisibility(View.GONE);
					durationText.setVisibility(View.VISIBLE);
					durationText.setText(str_voiceduration+""+"\"");
					voicebutton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0)  {
							if(isplaying){
								mp.pause();
								isplaying = false;
								anim.stop();
							}else{
								// A new player is built on every start, so a paused clip is never
								// resumed; the next tap plays from the beginning in a new player.
								mp=new MediaPlayer();  
								mp.setOnCompletionListener(new OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										// Releases the player that finished and restores the
										// static play icon that matches the row's side: chata or
										// chatb.
										mp.release(); 
										anim.stop();
										isplaying =false;
										if(itemLayout == R.layout.chata){
											playimage.setBackgroundResource(R.drawable.voiceplaya);
										}else playimage.setBackgroundResource(R.drawable.voiceplayb);
									}});
							// The play icon background is expected to be an AnimationDrawable; it
							// becomes the shared animation stopped by pause and completion.
							Drawable ob = (AnimationDrawable)playimage.getBackground();
							anim = (AnimationDrawable) ob;
							// the download must not run on the UI thread
							new Thread(){ public void run(){ String voicefile;
							try {
								// use the locally cached voice file if present, otherwise download it
								File file = new File(Second_PATH+"/"+str_voicename);
								// Resolves both paths canonically and refuses any name that lands
								// outside the attachment folder, such as one containing "..". The
								// IOException is caught below, so nothing plays.
								if(!isInsideFolder(new File(Second_PATH), file)){
									throw new IOException("Invalid voice file name: " + str_voicename);
								}
								if(file.exists()){
									voicefile = file.getPath();
								}else{
								// Without a local copy, the file is fetched on this background
								// thread, and its returned path is opened.
								voicefile = DownloadFile.getmessagefile(messageurl,Psession,str_voiceid,str_voicename);}
								
								FileInputStream fis = new FileInputStream(voicefile);  										
								mp.setDataSource(fis.getFD());   								
								// Preparing also happens off the UI thread; only start and the
								// animation go back to it, because they touch views.
								mp.prepare();
								messageview.runOnUiThread(new Runnable(){ public void run(){
								mp.start();
								isplaying =true;
								anim.stop();
								anim.start();
								}});

							}catch(Exception ex){
								ex.printStackTrace();
							}
							}}.start();
							
							}
					    }
					});
				}			
			}
			else if(msg_cate.equals("location")){
				String str_loccontent = entity.getContent();
				// Location content uses the same wrapping: latitude before the first bar,
				// longitude between the first and last bars.
				str_loccontent = str_loccontent.substring(4,str_loccontent.length()-5);
				final String latitude = str_loccontent.substring(0,str_loccontent.indexOf("|"));
				final String lontitude = str_loccontent.substring(str_loccontent.indexOf("|")+1,str_loccontent.lastIndexOf("|"));
				icon_location.setVisibility(View.VISIBLE);
				voicebutton.setVisibility(View.GONE);
				playimage.setVisibility(View.GONE);
				icon_location.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(messageview,nowpositionview.class);
						intent.putExtra("latitude", latitude);
						intent.putExtra("lontitude", lontitude);
						messageview.startActivity(intent);
						
					}
				});
			}else{
				/**display the text(you send and receive    **/
			    String content = entity.getContent();
			   
			    // Plain content ending in ".amr" shows the voice button and hides the text, but
			    // gets no play listener in this branch.
			    if(entity.getContent() != null 
			    		&& entity.getContent().endsWith(".amr")){
			    	voicebutton.setVisibility(View.VISIBLE);
			    	content_Text.setVisibility(View.GONE);
	
			    }else{
			    	voicebutton.setVisibility(View.GONE);
			    }
				    
			    playimage.setVisibility(View.GONE);
			    // Leaves room for the avatar and margins. For example, 720 px wide at density 2
			    // gives 720 - 200 = 520 px.
			    content_Text.setMaxWidth((int) (screenWidth-100*density));
			    // Emoticon codes are handled only when both brackets appear and "[]" does not.
			    // Each known name is replaced by an img tag whose src is its drawable resource id,
			    // which imageGetter turns back into a Drawable.
			    if(content.contains("[") && content.contains("]")&& !content.contains("[]")){
					emo_name = Expressions.getEmo_Name();
					emo_image = Expressions.getEmo_Image();
					for(int i=0; i<emo_name.size();i++){					
				        if(content.contains(emo_name.get(i))){
				         content = content.replace(emo_name.get(i),"<img src='"+emo_image.get(i)+"'/>");
				        }
				 	}
					// The second emoticon set is checked only when "[sina" appears, after the
					// first set has been replaced.
					if(content.contains("[sina") && content.contains("]")){
				        emo_name = Expressions.getSinaEmo_Name();
						emo_image = Expressions.getSinaEmo_Image();
					for(int i=0; i<emo_name.size();i++){					
				        if(content.contains(emo_name.get(i))){
				         content = content.replace(emo_name.get(i),"<img src='"+emo_image.get(i)+"'/>");
				        }
				 	}
					}
					
						content_Text.setText(Html.fromHtml(content, imageGetter, null));
						
			}else{
				// Without emoticons, the content is still parsed as HTML, so tags in messages are
				// rendered, not shown as raw text.
				content_Text.setText(Html.fromHtml(content));
			}	
			    content_Text.setOnLongClickListener(new OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							// Shows the copy button and schedules a message with what = 1 after
							// 3000 ms, which hides it. Returning false leaves the long press
							// unconsumed.
							Timer timer = new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									Message message = new Message();
									message.what = 1;
									handlercopy.sendMessage(message);
								}
							}, 3000);
									btncopy.setVisibility(View.VISIBLE);
									return false;
								}
						});
			    btncopy.setOnClickListener(new OnClickListener() {					
					@SuppressWarnings("deprecation")
					@Override
					public void onClick(View v) {
						// Copies the entry's content with HTML tags stripped by Html.fromHtml,
						// read from the list at click time.
						clipBoard.setText(Html.fromHtml(list.get(position).getContent()));
						btncopy.setVisibility(View.INVISIBLE);						
					}
				});
				}
			
			
			String send_time = entity.getSend_timestamps();
			String update_time = entity.getUpdate_time();
			String current_time = entity.getCurrent_time();
			// current_time, when set, replaces the computed line. Otherwise both send and update
			// times are needed to build "relative time, two spaces, type name". If either is
			// missing, the line is hidden.
			if(!TextUtils.isEmpty(current_time)){
				send_timeText.setText(current_time);
			}else if(!TextUtils.isEmpty(send_time) && !TextUtils.isEmpty(update_time)){				
				String str_send_time = Compare_Time.send_time_view(update_time,send_time);
				send_timeText.setText(str_send_time+"  "+msg_type_name);
			}else{
				send_timeText.setVisibility(View.GONE);
			}
	       
			
			// "0" and "1" select built-in avatars. Any other value is loaded as an image address,
			// falling back to avatar0 when the loader returns null. A null avatar string throws
			// here.
			if (avatarurl.equals("0")) {
				avatar.setImageResource(R.drawable.avatar0);
				}else if(avatarurl.equals("1")){
				avatar.setImageResource(R.drawable.avatar1);
				}else{						
					Drawable image = ImageAsyncLoader.loadImageFromUrl(messageview, avatarurl);
					if(image!=null){								
					avatar.setImageDrawable(image);
					}else{
					avatar.setImageResource(R.drawable.avatar0);}
				}
				return layout;
			}


		@Override
		public int getViewTypeCount() {
			// A single view type matches getItemViewType, which always returns 0.
			return 1;
		}
		
		@Override
		public boolean hasStableIds() {
			return false;
		}
		
		@Override
		public boolean isEmpty() {	
			return false;
		}
		
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {				
		}
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
		
		/**
		 * Resolves img sources written by the emoticon replacement. A source that is not an
		 * integer yields null, and Html renders no picture for it. The bounds are set to the
		 * drawable's own size, because Html shows nothing for zero bounds.
		 */
		Html.ImageGetter imageGetter = new Html.ImageGetter() {   

	        @Override  
	        public Drawable getDrawable(String source) {  
	        	int id;
	        	try {
	        		id = Integer.parseInt(source);// 根据id从资源文件中获取图片对象  
	        	} catch (NumberFormatException e) {
	        		return null;
	        	}
	            Drawable d = messageview.getResources().getDrawable(id);  
	            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());  
	            return d;  
	        }           
	    }; 

		final ClipboardManager clipBoard;
		
		/**
		 * Decides how a non-image attachment is handled. It first records whether either of two
		 * named packages is installed, trying the second only if the first is missing; packageInfo
		 * stays null if neither is found. It then offers the choices from R.array.itemstring.
		 */
		public void attachshow() {
			try {                 
				packageInfo = messageview.getPackageManager().getPackageInfo("cn.wps.moffice_eng",0);           
				}catch (PackageManager.NameNotFoundException e) {           
					try {   
						packageInfo = messageview.getPackageManager().getPackageInfo("com.olivephone.edit",0);         
						}catch (PackageManager.NameNotFoundException ex) {
							packageInfo = null;
							ex.printStackTrace();
						}
					e.printStackTrace();
				}
			
			String[] itemstring = messageview.getResources().getStringArray(R.array.itemstring);
			
			String attachweb_tosee = messageview.getString(R.string.attachweb_tosee);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(messageview);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(attachweb_tosee);           
			builder.setItems(itemstring, new DialogInterface.OnClickListener(){			
				@Override
				public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case 0:   
					// The first choice downloads into the "reader" folder only when one of those
					// packages was found. Otherwise it asks to install, and the positive button
					// opens the address from the url_olivephone string with ACTION_VIEW.
					if(packageInfo != null){
						downloadfile(file_url,filename);
			                	}else{
					                AlertDialog.Builder builder = new AlertDialog.Builder(messageview);
					                String install = messageview.getString(R.string.install);
									String td_oa = messageview.getString(R.string.td_oa);
									String downloadnow = messageview.getString(R.string.downloadnow);
									String notdownload = messageview.getString(R.string.notdownload);
									final String url_olivephone = messageview.getString(R.string.url_olivephone);
					                
					                builder.setTitle(td_oa);                                                                                                          
					                builder.setMessage(install);
					                builder.setPositiveButton(downloadnow, new DialogInterface.OnClickListener() {                                              
					                        @Override
					                        public void onClick(DialogInterface dialog, int which) {
					                                dialog.dismiss();                                                                                                
					                                Uri uri=Uri.parse(url_olivephone);
					                                Intent intent = new Intent(Intent.ACTION_VIEW,uri);
					                                messageview.startActivity(intent);
					                                
					                        }
					                });
					                builder.setNegativeButton(notdownload, new DialogInterface.OnClickListener() {                                              
					                        @Override
					                        public void onClick(DialogInterface dialog, int which) {
					                                dialog.dismiss();

					                        }
					                });
					                builder.create().show();                                        
					        }    									                                
				
					break;
				case 1:
			        // The second choice always downloads into the "down" folder, without waiting
			        // for a result.
			        Intent intent = new Intent(messageview, downloadprogress.class);
					intent.putExtra("url", file_url);
					intent.putExtra("filename", filename);
					intent.putExtra("location_folder", "down");
					messageview.startActivity(intent);
					break;
				}
				
			}			
		});   
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.create().show();
		}
		/**
		 * Canonical paths resolve ".." and duplicate separators. Requiring the base plus a
		 * separator as prefix rejects the base itself and sibling folders whose names only start
		 * the same way. For example, MessageAttach2 does not match MessageAttach.
		 */
		private static boolean isInsideFolder(File base, File file) throws IOException {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath + File.separator);
		}
		/**
		 * Starts the download screen for the result, so the host receives FILE_DOWNLOAD_CODE when
		 * downloadprogress finishes.
		 */
		public void downloadfile(String url,String  filename) {
			 Intent intent = new Intent(messageview, downloadprogress.class);
				intent.putExtra("url", url);
				intent.putExtra("filename", filename);
				intent.putExtra("location_folder", "reader");
				messageview.startActivityForResult(intent, FILE_DOWNLOAD_CODE);
		}
}

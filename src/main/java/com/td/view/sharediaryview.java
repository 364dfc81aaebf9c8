/*
 * Shows one shared diary entry from the OA server and handles its attachments. The page URL is
 * built from the stored OaUrl, a path from string resources and the q_id extra, and the session is
 * set directly as a PHPSESSID cookie before loading. Links on the OA host stay in the WebView and
 * links to other hosts go to outside apps. A download whose MIME type matches mp3, exe or swf goes
 * to an outside viewer; any other download gets a file name and a two-item dialog. That dialog
 * either downloads into "reader" and opens the file when downloadprogress returns, or downloads
 * into "down". The comment button opens DiaryComment for the same q_id.
 */
package com.td.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.td.ispirit2015.DiaryComment;
import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.utils.DialogUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class sharediaryview extends BaseActivity
{
	/**
	 * Labels for the attachment dialog; index 0 opens the file and index 1 downloads it.
	 */
	private String[] itemstring;
	/**
	 * Set by attachshow; non-null means one of the two checked viewer packages is installed.
	 */
	PackageInfo packageInfo;
	private WebView webview;
	/**
	 * Used as the request code for downloadprogress, and onActivityResult compares the result code
	 * against it.
	 */
	private final static int FILE_DOWNLOAD_CODE=0;
	private final static int DIALOG_OFFICE_DOWNLOAD = 1;
	private SharedPreferences Shared;
	private String Psession;
	private AnimationDrawable  anim;		
	private LinearLayout       layout;
	private RelativeLayout     layout2;
	private ImageView          loadinggif;
	/**
	 * Written by the download listener just before attachshow, then read by that dialog's click
	 * handler.
	 */
	private String filename,filemimetype;
	private String attachment_url;
	private String OaUrl;
	private String weburl;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sharediaryview);		
		Shared = getSharedPreferences("login", 0);
		weburl = getString(R.string.url_diaryread);
		OaUrl=Shared.getString("OaUrl", "");
		Psession=Shared.getString("Psession", "");		

		layout  =(LinearLayout)findViewById(R.id.linearLayout1);
		layout2 =(RelativeLayout)findViewById(R.id.relativeLayout2);
		loadinggif =(ImageView)findViewById(R.id.imageView2);
		anim = new AnimationDrawable();
		layout.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);
	
		Intent intentCheck = getIntent();
		String q_id=intentCheck.getStringExtra("q_id");
		String dia_url = OaUrl + weburl + "?dia_id=" + q_id + "&state=fromClient";
		
		webview = (WebView)findViewById(R.id.webView1);
		// SINGLE_COLUMN narrows content to the screen width.
		webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.addJavascriptInterface(this,"Android");	
		// The cookie is set before loadUrl so the first request is sent with the session.
		synCookies(this,dia_url,Psession);
		webview.loadUrl(dia_url);
		webview.setWebViewClient(new MyWebViewClient());		
		webview.setDownloadListener(new MyWebViewDownLoadListener());		
	}
	
	/**
	 * CookieSyncManager.createInstance must run before getInstance, or getInstance throws. The
	 * session is stored as a PHPSESSID cookie for url, then sync() flushes it.
	 */
	public void synCookies(Context context,String url,String cookie) {  
        CookieSyncManager.createInstance(context);  
        CookieManager  cookieManager =  CookieManager.getInstance();  
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, "PHPSESSID="+cookie);
        CookieSyncManager.getInstance().sync();  
    }  			
		
	public void OnBackToMain(View v) {
		finish();
	}
		
		
	
	
	
	
    private class MyWebViewDownLoadListener implements DownloadListener 
    { 
	    @Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// This is a substring test on the MIME type: "audio/mp3" contains "mp3" and goes to an
			// outside viewer.
			if (mimetype.contains("mp3") || mimetype.contains("exe") || mimetype.contains("swf"))
			{
				Uri uri = Uri.parse(url);   
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);   
				startActivity(intent);			
		    }
			else
		    {		        			
			    // Kept in a field because the dialog's click handler uses it later.
			    attachment_url=url;
			    try {
			    	// The file name is the GBK-decoded text after ORG_ATTACHMENT_NAME=. If the
			    	// marker is missing, the name is guessed from the download details.
			    	String[] nameparts = attachment_url.split("ORG_ATTACHMENT_NAME=");
			    	filename = nameparts.length > 1 ? URLDecoder.decode(nameparts[1], "GBK") : URLUtil.guessFileName(url, contentDisposition, mimetype);
			    } 
			    catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}
			    filemimetype=mimetype;
			    attachshow();			    		
		    }
		}
    } 
    
	/**
	 * Downloads into the "reader" folder and waits for a result, which onActivityResult uses to
	 * open the file.
	 */
	public void downloadfile(String url,String filename)
	{		
		Intent fileintent = new Intent(this,downloadprogress.class);
		fileintent.putExtra("url", url);
		fileintent.putExtra("filename", filename);
		fileintent.putExtra("location_folder", "reader");
		this.startActivityForResult(fileintent, FILE_DOWNLOAD_CODE);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == FILE_DOWNLOAD_CODE && data != null) {
			String filepath = data.getStringExtra("filepath");
			filemimetype= data.getStringExtra("mimetype");
			// An empty filepath from downloadprogress is reported as a failed download.
			if(filepath.equals("")){
				Toast.makeText(sharediaryview.this, R.string.download_failed, Toast.LENGTH_LONG).show();
			}else {				
				try {
					// Opens the downloaded file with any app that handles its MIME type; if
					// starting it throws, the alert dialog is shown instead.
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.addCategory("android.intent.category.DEFAULT");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setDataAndType(Uri.fromFile(new File(filepath)), filemimetype);
					startActivity(intent);				
			    } catch (Exception e){
				    if (e != null) {
						DialogUtils.showDialog(sharediaryview.this, getString(R.string.tongdaoa), getString(R.string.open_file_alert));
					} 
			    }
			}
		}
	}
	
    public void attachshow() { //附件内容显示	
    	try {  		
    		// The second package is tried only when the first is missing; if neither is installed,
    		// packageInfo is null.
    		packageInfo = getPackageManager().getPackageInfo("cn.wps.moffice_eng", 0);
	    } catch (PackageManager.NameNotFoundException e) {
	    	try
	    	{
	    	    packageInfo = getPackageManager().getPackageInfo("com.olivephone.edit", 0);
	    	}
	    	catch (PackageManager.NameNotFoundException x)
	    	{
	    		packageInfo=null;
	            x.printStackTrace();
	    	}
	    	e.printStackTrace();		
	    }		
	    
		itemstring = getResources().getStringArray(R.array.itemstring);
		String attachweb_tosee=getString(R.string.attachweb_tosee);
		AlertDialog.Builder oBuilder = new AlertDialog.Builder(this);
		oBuilder.setIcon(android.R.drawable.ic_dialog_info);
		oBuilder.setTitle(attachweb_tosee);
		oBuilder.setItems(itemstring, new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:	 //打开
					// Opening needs one of the viewers; without one, the user is offered the
					// install dialog instead.
					if(packageInfo != null)
					{
						downloadfile(attachment_url,filename);					  
					}
					else
					{
						// showDialog builds this dialog through onCreateDialog on first use and
						// reuses the managed instance afterwards.
						showDialog(DIALOG_OFFICE_DOWNLOAD);						
					}
				  break;	
				case 1:	 //下载
					// Download-only path: starts downloadprogress without waiting for a result and
					// saves into "down".
					Intent intent= new Intent(sharediaryview.this,downloadprogress.class);
					intent.putExtra("url", attachment_url);
					intent.putExtra("filename", filename);
					intent.putExtra("location_folder", "down");
					startActivity(intent);	
				  break;					  	  
			    }
		    }
	    });
		oBuilder.setIcon(android.R.drawable.ic_dialog_info);
		oBuilder.create().show();		
	}
    
    @Override
	protected Dialog onCreateDialog(int id) {
		 Dialog dialog = null;
		 switch(id) {
		   case DIALOG_OFFICE_DOWNLOAD:
			String notinstall=getString(R.string.install);
		    String tongdaoa=getString(R.string.td_oa);
			String downloadnow=getString(R.string.downloadnow);
			String notdownload=getString(R.string.notdownload);
			final String url_olivephone=getString(R.string.url_olivephone);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(notinstall);
			builder.setTitle(tongdaoa);
			builder.setPositiveButton(downloadnow,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Opens the download address from string resources in an outside app.
						Uri uri = Uri.parse(url_olivephone);
						Intent intentDown = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intentDown);
					}
			});
			
			builder.setNegativeButton(notdownload,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						   dialog.dismiss();
					}
			});
			
			dialog = builder.create();
		    break;
		 default:
		    dialog = null;
		    break;
		 }
		
		 return dialog;
	}
    
    public class MyWebViewClient  extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {      
        	// Links to the OA host stay in this WebView, others open outside; unlike the report
        	// screens, no cookie is re-synced per navigation.
        	String host = Uri.parse(url).getHost();
        	// If OaUrl has no host, equalsIgnoreCase(null) returns false, so the link opens
        	// outside.
        	if (host != null && host.equalsIgnoreCase(Uri.parse(OaUrl).getHost())) {
        		view.loadUrl(url);
        	} else {
        		try {
        			// Exceptions from starting the outside app, such as when no app handles the
        			// URL, are caught, and the WebView stays on its current page.
        			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        	Log.v("url",url);
            return true;
        }
        @Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {		
			// Any certificate error aborts the load.
			handler.cancel();
		}
        @Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		 super.onPageStarted(view, url, favicon);
    	     webview.setVisibility(View.GONE);             
             loadinggif.setVisibility(View.VISIBLE);
             layout.setVisibility(View.VISIBLE);            
             layout2.setVisibility(View.VISIBLE);            
             Drawable ob = loadinggif.getBackground();
             // The loading image's background must be an AnimationDrawable. stop() then start()
             // restarts it even while it is still running.
             anim= (AnimationDrawable)ob;
             anim.stop();
             anim.start();
    	}
        @Override
    	public void onPageFinished(WebView view,String url) {		
    		super.onPageFinished(view, url);
    		anim.stop();
    	    // layout2 is left visible after loading.
    	    layout.setVisibility(View.GONE);    	   
    	    webview.setVisibility(View.VISIBLE);
        }   
        
        @Override
        public void onLoadResource(WebView view, String url) {
    		super.onLoadResource(view, url);
    	}
    }

    public void ShowPic(String picurl,String filename)
	{
		Intent intent = new Intent(this,imageview.class);
		intent.putExtra("picurl", picurl);
		intent.putExtra("filename", filename);
		intent.putExtra("type", "view");
		startActivity(intent);
	}
    
    
    public void OnComment(View v)
    {
    	Intent intent = new Intent(this,DiaryComment.class);
    	// Passes on the same q_id this screen received, so the comments belong to the diary entry
    	// shown.
    	intent.putExtra("q_id", getIntent().getStringExtra("q_id"));
    	startActivity(intent);
    }
}

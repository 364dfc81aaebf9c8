/*
 * Shows a data page in a WebView with the title text and the operation button hidden, and does all
 * WebView setup inline in onCreate. The URL comes from the launching Intent, and the session id
 * and OA server address come from the "login" preferences. The session is handed to
 * HttpRequest.synCookies before the first load, and before each followed link or loaded resource,
 * but only when the target host equals the OA server's host. A WebViewClient shows a loading
 * animation while a page loads, and a WebChromeClient shows JavaScript alerts as native dialogs
 * that the user may dismiss. Back steps through WebView history before the activity closes.
 */
package com.td.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;

public class reportshop_dataview extends BaseActivity
{
	private WebView  webview;
	private String url;
	/**
	 * Session id from preferences; it is an empty string if none was saved.
	 */
	private String Psession;
	/**
	 * Only its host is used, as the reference for isServerUrl.
	 */
	private String OaUrl;
	private SharedPreferences Shared;
	private HttpRequest httprequest;
	/**
	 * Stand-by drawable so onPageFinished can call stop() safely; onPageStarted swaps in the
	 * loading image's background.
	 */
	private AnimationDrawable  anim;
	private LinearLayout       layout;
	private RelativeLayout     layout2;
	private ImageView          loadinggif;
	private Button             btnOK;
	private TextView           titleName;

	String attachment_id;
	String attachment_name;
	String has_attachment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_file_view);
		
		layout  =(LinearLayout)findViewById(R.id.linearLayout1);
		layout2 =(RelativeLayout)findViewById(R.id.relativeLayout2);
		titleName =(TextView)findViewById(R.id.textView1);
		btnOK =(Button)findViewById(R.id.btnOperation);
		// The button is hidden here and nothing in this class shows it again.
		btnOK.setVisibility(View.GONE);	
		Shared = getSharedPreferences("login", 0);
		Psession=Shared.getString("Psession", "");
		OaUrl=Shared.getString("OaUrl", "");
		// The title text is hidden, so no title extra is read.
		titleName.setVisibility(View.GONE);
		loadinggif =(ImageView)findViewById(R.id.imageView2);
		anim = new AnimationDrawable();
		layout.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);
		webview = (WebView)findViewById(R.id.webView1);
		
		Intent intentCheck = getIntent();
		// A missing extra leaves url null; isServerUrl then returns false and nothing is synced
		// for it.
		url=intentCheck.getStringExtra("url");
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach this activity as "Android"; on API 17 and later only
		// @JavascriptInterface methods such as submitOk are exposed.
		webview.addJavascriptInterface(this,"Android");
		httprequest = new HttpRequest();
		// Syncs before loadUrl so the first request carries the session.
		if (isServerUrl(url)) {
			httprequest.synCookies(this,url,Psession);
		}
		webview.loadUrl(url);
	    webview.setWebViewClient(new MyWebViewClient());
	    webview.setWebChromeClient(new MyWebChromeClient());
	}
	
	public void OnBackToMain(View v) {
		finish();
	}

	private boolean isServerUrl(String target) {
		if (target == null || OaUrl == null) {
			return false;
		}
		String host = Uri.parse(target).getHost();
		String serverHost = Uri.parse(OaUrl).getHost();
		return host != null && serverHost != null && host.equalsIgnoreCase(serverHost);
	}
	
	public class MyWebChromeClient extends WebChromeClient
    {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) 
		{
           String dialog = getString(R.string.dialog);
           AlertDialog.Builder alert = new AlertDialog.Builder(reportshop_dataview.this);
           alert.setTitle(dialog);  
           alert.setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int which) {
                       result.confirm();
	               }});
           // This dialog stays cancelable, so dismissing it with back calls result.cancel();
           // either path answers the JsResult, which the page's script waits on.
           alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                   public void onCancel(DialogInterface dialog) {
                       result.cancel();
                   }});
               alert.create().show();
               // true means the alert was handled here and the default dialog is suppressed.
               return true;
	   }
		
        @Override
        public boolean onJsConfirm(WebView view, String url, String message,JsResult result) {
        	return super.onJsConfirm(view, url, message, result);
        }
        @Override
        public boolean onJsPrompt(WebView view, String url, String message,String defaultValue, JsPromptResult result) {
        	return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
          	// Maps 0–100 onto the 0–10000 scale of FEATURE_PROGRESS, so 75 becomes 7500.
          	getWindow().setFeatureInt(Window.FEATURE_PROGRESS,newProgress*100);
			super.onProgressChanged(view, newProgress);
        }
    }
	    
    public class MyWebViewClient  extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {      
        	// The cookie is synced only for OA-host links; other hosts load without it.
        	if (isServerUrl(url)) {
        		httprequest.synCookies(reportshop_dataview.this,url,Psession);
        	}
        	// All links load in this WebView; returning true stops the WebView's own handling.
        	view.loadUrl(url);
        	Log.v("url",url);
            return true;
        }
        @Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {		
			// Cancels the load on any certificate error.
			handler.cancel();
		}
        @Override
    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
    		 super.onPageStarted(view, url, favicon);
    	     webview.setVisibility(View.GONE);
             
             loadinggif.setVisibility(View.VISIBLE);
             layout.setVisibility(View.VISIBLE);
            
             layout2.setVisibility(View.VISIBLE);
            
             // The image background must be an AnimationDrawable or the cast throws. stop() before
             // start() restarts an animation that is still running, since start() alone would do
             // nothing.
             Drawable ob = loadinggif.getBackground();
             anim= (AnimationDrawable)ob;
             anim.stop();
             anim.start();
    	}
        @Override
    	public void onPageFinished(WebView view,String url) {		
    		super.onPageFinished(view, url);
    		anim.stop();
    	    // layout2 is not hidden again, so it stays visible once any page has started.
    	    layout.setVisibility(View.GONE);
    	   
    	    webview.setVisibility(View.VISIBLE);
        }   
        
        @Override
        public void onLoadResource(WebView view, String url) {
        	// Runs for each subresource, syncing again whenever the resource is on the OA host.
        	if (isServerUrl(url)) {
        		httprequest.synCookies(reportshop_dataview.this,url,Psession);
        	}
    		super.onLoadResource(view, url);
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back is consumed when history exists; otherwise the key falls through to the default
            // handling, which closes the screen on back.
            boolean nRet = false;
            if ( keyCode == KeyEvent.KEYCODE_BACK ) {
                    if ( webview.canGoBack() ) {
                            webview.goBack( );
                            nRet = true;
                    }
            }
            if ( nRet == false ) {
                    nRet = super.onKeyDown(keyCode, event);
            }
            return nRet;
    }
    
    public void OnBack(View v) {
        // Unlike the key handler, this on-screen button closes the activity directly when no
        // history remains.
        if ( webview.canGoBack() ) {
                webview.goBack( );
        } else {
                finish( );
        }
    }
    
    
    @JavascriptInterface
    public void submitOk(String retStr){
    	Toast.makeText(getApplicationContext(), retStr,Toast.LENGTH_SHORT).show();
    }

}

/*
 * Shows one report page in a WebView. The page URL and its title come from the launching Intent,
 * and the session id and OA server address come from the "login" shared preferences. Before the
 * first load, and again before each followed link or fetched resource whose host matches the OA
 * server's host, the session is passed to HttpRequest.synCookies. A WebViewClient swaps the page
 * for a loading animation while it loads, and a WebChromeClient turns JavaScript alerts into
 * native dialogs. The back key and the back button first step through WebView history and close
 * the activity only when there is none.
 */
package com.td.view;

import android.annotation.SuppressLint;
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

public class report_detail_operation extends BaseActivity
{
	private WebView  webview;
	private String url;
	/**
	 * Session id read from preferences; it is an empty string when nothing was stored at login.
	 */
	private String Psession;
	/**
	 * Server base address; isServerUrl compares only its host against each target URL.
	 */
	private String OaUrl;
	private SharedPreferences Shared;
	private HttpRequest httprequest;
	/**
	 * Placeholder so onPageFinished has something to stop; onPageStarted replaces it with the
	 * loading image's own background.
	 */
	private AnimationDrawable  anim;
	private LinearLayout       layout;
	private RelativeLayout     layout2;
	private ImageView          loadinggif;
	private String             title;
	private TextView           titleName;
	private Button             btnOperation;
	

	String attachment_id;
	String attachment_name;
	String has_attachment;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_file_view);
		
		titleName = (TextView) findViewById(R.id.textView1);
		btnOperation = (Button) findViewById(R.id.btnOperation);
		// Hidden at start; OnBack makes it visible again after stepping back in history.
		btnOperation.setVisibility(View.GONE);
		
		// Mode 0 is MODE_PRIVATE.
		Shared = getSharedPreferences("login", 0);
		Psession=Shared.getString("Psession", "");		
		OaUrl=Shared.getString("OaUrl", "");

		layout  =(LinearLayout)findViewById(R.id.linearLayout1);
		layout2 =(RelativeLayout)findViewById(R.id.relativeLayout2);
		loadinggif =(ImageView)findViewById(R.id.imageView2);
		anim = new AnimationDrawable();
		layout.setVisibility(View.GONE);
		layout2.setVisibility(View.GONE);
		webview = (WebView)findViewById(R.id.webView1);
		
		Intent intentCheck = getIntent();
		// May be null when the extra is absent; isServerUrl then returns false, so no cookie is
		// synced for it.
		url=intentCheck.getStringExtra("url");
		title= intentCheck.getStringExtra("title");
		titleName.setText(title);
	       
		// Must run after url and Psession are set, because it syncs the cookie and starts loading
		// at once.
		InitWebView();
	}
	
	public void OnBackToMain(View v) {
		finish();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void InitWebView()
	{
		httprequest = new HttpRequest();
		webview = (WebView)findViewById(R.id.webView1);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setJavaScriptEnabled(true);
		// Exposes this activity to page scripts as "Android"; on API 17 and later only
		// @JavascriptInterface methods such as submitOk are reachable.
		webview.addJavascriptInterface(this,"Android");	
		// The cookie is synced before loadUrl so the first request already carries the session.
		if (isServerUrl(url)) {
			httprequest.synCookies(this,url,Psession);
		}
		webview.loadUrl(url);
	    webview.setWebViewClient(new MyWebViewClient());
	    webview.setWebChromeClient(new MyWebChromeClient());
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
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
           String dialog = getString(R.string.dialog);
           AlertDialog.Builder alert = new AlertDialog.Builder(report_detail_operation.this);
                alert.setTitle(dialog);  
                // Not cancelable, so the only way out is OK, which calls result.confirm(); a
                // JsResult that is never answered would leave the page's script waiting.
                alert.setCancelable(false);
                alert.setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    		public void onClick(DialogInterface dialog, int which) {
                    			result.confirm();
                    		}});
                alert.create().show();
                // Returning true tells the WebView the alert was handled here, so its default
                // dialog is not shown.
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
          	// Scales 0–100 progress to the 0–10000 range of FEATURE_PROGRESS, so 50 becomes 5000.
          	getWindow().setFeatureInt(Window.FEATURE_PROGRESS,newProgress*100);
			super.onProgressChanged(view, newProgress);
        }
    }
	    
    public class MyWebViewClient  extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {      
        	// The session goes along only to the OA host; links to other hosts load without a
        	// sync.
        	if (isServerUrl(url)) {
        		httprequest.synCookies(report_detail_operation.this,url,Psession);
        	}
        	// Every link, whatever its host, is loaded in this same WebView; returning true stops
        	// the WebView from handling it itself.
        	view.loadUrl(url);
        	Log.v("url",url);
            return true;
        }
        @Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {		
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
            
             // The cast requires the image's background to be an AnimationDrawable. stop() comes
             // first because start() does nothing while the animation runs, so together they
             // restart it from the first frame.
             Drawable ob = loadinggif.getBackground();
             anim= (AnimationDrawable)ob;
             anim.stop();
             anim.start();
    	}
        @Override
    	public void onPageFinished(WebView view,String url) {		
    		super.onPageFinished(view, url);
    		anim.stop();
    	    // Only the inner overlay is hidden; layout2 stays visible after the first page.
    	    layout.setVisibility(View.GONE);
    	    webview.setVisibility(View.VISIBLE);
        }   
        
        @Override
        public void onLoadResource(WebView view, String url) {
        	// Called for every subresource, so each one from the OA host triggers a fresh cookie
        	// sync.
        	if (isServerUrl(url)) {
        		httprequest.synCookies(report_detail_operation.this,url,Psession);
        	}
    		super.onLoadResource(view, url);
    	}
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back is consumed when history exists; otherwise, and for every other key, the
            // default handling applies, which for back closes the activity.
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
        if ( webview.canGoBack() ) {
        	webview.goBack( );
        	// After stepping back, the Intent's title is restored and the operation button is
        	// shown.
        	titleName.setText(title);
        	btnOperation.setVisibility(View.VISIBLE);
        } else {
    		finish();
        }
    }
    
    public void back() {
		finish();
    }
    
    @JavascriptInterface
    public void submitOk(String retStr)
    {
    	Toast.makeText(getApplicationContext(), retStr,Toast.LENGTH_SHORT).show();
    }
}

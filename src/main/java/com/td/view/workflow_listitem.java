package com.td.view;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;
import com.td.lib.HttpRequest;

/** 列表控件: shows a form's list control page (extra "url") in a WebView. */
public class workflow_listitem extends BaseActivity {

	private WebView webview;
	private LinearLayout layout;
	private HttpRequest httprequest;
	private String Psession;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.workflow_listitem);
		SharedPreferences shared = getSharedPreferences("login", MODE_PRIVATE);
		Psession = shared.getString("Psession", "");
		layout = (LinearLayout) findViewById(R.id.linearLayout1);
		webview = (WebView) findViewById(R.id.webView1);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				httprequest.synCookies(workflow_listitem.this, url, Psession);
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				layout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				layout.setVisibility(View.GONE);
			}
		});
		httprequest = new HttpRequest();
		String url = getIntent().getStringExtra("url");
		httprequest.synCookies(this, url, Psession);
		webview.loadUrl(url);
	}

	public void OnBackToMain(View view) {
		finish();
	}
}

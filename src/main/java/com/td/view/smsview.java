package com.td.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;

/**
 * Shows the page of one reminder: OaUrl + the reminder's sms_url, with the session.
 */
public class smsview extends BaseActivity {
	private WebView webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.smsview);
		SharedPreferences Shared = getSharedPreferences("login", MODE_PRIVATE);
		String OaUrl = Shared.getString("OaUrl", "");
		String Psession = Shared.getString("Psession", "");
		String sms_url = getIntent().getStringExtra("sms_url");
		webview = (WebView) findViewById(R.id.webView1);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(OaUrl + sms_url + (sms_url.contains("?") ? "&" : "?") + "P=" + Psession);
	}

	public void OnBackToMain(View view) {
		finish();
	}
}

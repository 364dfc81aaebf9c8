package com.td.lib;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The list requests every list screen sends (first page, next page, newer items), the session
 * cookie for web views and the server's host address. A failed request returns "".
 */
public class HttpRequest {

	/** First page; with updateTime only what changed since then. */
	public String getDataList(String url, String P, String type, String updateTime) {
		List<NameValuePair> params = baseParams(P, type, "loadList");
		if (!TextUtils.isEmpty(updateTime)) {
			params.add(new BasicNameValuePair("SEND_TIME", updateTime));
		}
		return post(url, P, params);
	}

	/** The page after the currItems rows the caller holds already. */
	public String getDataMore(String url, String P, String type, String currItems) {
		List<NameValuePair> params = baseParams(P, type, "getMore");
		params.add(new BasicNameValuePair("CURRITERMS", currItems));
		return post(url, P, params);
	}

	/** The items newer than latestId. */
	public String getDataRefresh(String url, String P, String type, String latestId, String updateTime) {
		List<NameValuePair> params = baseParams(P, type, "getNew");
		params.add(new BasicNameValuePair("LATEST_ID", latestId));
		if (!TextUtils.isEmpty(updateTime)) {
			params.add(new BasicNameValuePair("SEND_TIME", updateTime));
		}
		return post(url, P, params);
	}

	/** Hands the session to the web views loading url. */
	public void synCookies(Context context, String url, String P) {
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setCookie(url, "PHPSESSID=" + P);
		CookieSyncManager.getInstance().sync();
	}

	/** "http://host:port" of the server address OaUrl, without any path. */
	public String getDetailAddress(String OaUrl) {
		try {
			URL u = new URL(OaUrl);
			return u.getProtocol() + "://" + u.getHost() + (u.getPort() == -1 ? "" : ":" + u.getPort());
		} catch (Exception e) {
			int start = OaUrl.indexOf("://");
			int slash = OaUrl.indexOf('/', start < 0 ? 0 : start + 3);
			return slash < 0 ? OaUrl : OaUrl.substring(0, slash);
		}
	}

	private List<NameValuePair> baseParams(String P, String type, String action) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("P", P));
		params.add(new BasicNameValuePair("ATYPE", "refreshList"));
		params.add(new BasicNameValuePair("A", action));
		if (!TextUtils.isEmpty(type)) {
			params.add(new BasicNameValuePair("FTYPE", type));
		}
		return params;
	}

	private String post(String url, String P, List<NameValuePair> params) {
		try {
			HttpPost request = new HttpPost(url);
			request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			if (!TextUtils.isEmpty(P)) {
				request.setHeader("Cookie", "PHPSESSID=" + P);
			}
			HttpClient httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), 20000);
			HttpResponse response = httpClient.execute(request);
			if (response.getStatusLine().getStatusCode() == 200) {
				return EntityUtils.toString(response.getEntity(), "UTF-8").trim();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}

/*
 * Two static network helpers: one reads the status code from an HttpResponse's status line, and
 * the other reports whether Wi-Fi, mobile or Ethernet is connected.
 */
package com.td.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/**
 * 用于 网络请求得到 状态码
 */
public class NetworkUtils {

	/**
	 * 禁止外部构造 该类
	 */
	private NetworkUtils() {

	}

	/**
	 * 获得 状态码
	 */
	public static int getStatusCode(HttpResponse response) {
		StatusLine status = response.getStatusLine();
		int statusCode = status.getStatusCode();
		return statusCode;
	}

	/**
	 * 判断网络的连接状态
	 */
	public static boolean isNetworkConnected(Context context) {
	  ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	  NetworkInfo mNetworkInfo;
	  boolean wifiConnected = false, mobileConnected = false,ethernetConnected = false;
	  // 检查Wifi网络状态
	  mNetworkInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	  // getNetworkInfo returns null for a network type the device lacks, so null counts as not
	  // connected; any one of the three being connected is enough.
	  wifiConnected = (mNetworkInfo != null) ? mNetworkInfo.isConnected() : false;
	  // 检查移动网络状态
	  mNetworkInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	  mobileConnected = (mNetworkInfo != null) ? mNetworkInfo.isConnected() : false;
	  // 检查以太网网络状态
	  mNetworkInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
	  ethernetConnected = (mNetworkInfo != null) ? mNetworkInfo.isConnected() : false;
	  return wifiConnected || mobileConnected || ethernetConnected;
	}
}

// Stand-in for the Baidu geocoder (an address search service): a reverse lookup answers, on the
// main thread, with the address of the system property "baidu.location" ("lat,lng,address") and
// that address as the one nearby place; without the property the address is "" and no place is
// listed.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class GeoCoder {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetGeoCoderResultListener listener;

	private GeoCoder() {
	}

	public static GeoCoder newInstance() {
		return new GeoCoder();
	}

	public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
		this.listener = listener;
	}

	public boolean reverseGeoCode(ReverseGeoCodeOption option) {
		if (listener == null || option == null || option.location == null) {
			return false;
		}
		String value = System.getProperty("baidu.location", "");
		String[] parts = value.split(",", 3);
		String address = parts.length > 2 ? parts[2].trim() : "";
		List<PoiInfo> pois = new ArrayList<PoiInfo>();
		if (address.length() > 0) {
			PoiInfo poi = new PoiInfo();
			poi.name = address;
			poi.address = address;
			poi.location = option.location;
			pois.add(poi);
		}
		final ReverseGeoCodeResult result = new ReverseGeoCodeResult(address, pois);
		final OnGetGeoCoderResultListener l = listener;
		handler.post(new Runnable() {
			public void run() {
				l.onGetReverseGeoCodeResult(result);
			}
		});
		return true;
	}
}

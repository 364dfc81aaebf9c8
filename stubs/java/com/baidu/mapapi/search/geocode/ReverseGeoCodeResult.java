// Stand-in for the Baidu geocoder's ReverseGeoCodeResult (the address and places at a position).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

public class ReverseGeoCodeResult {
	private final String address;
	private final List<PoiInfo> poiList;

	ReverseGeoCodeResult(String address, List<PoiInfo> poiList) {
		this.address = address;
		this.poiList = poiList != null ? poiList : new ArrayList<PoiInfo>();
	}

	public String getAddress() {
		return address;
	}

	public List<PoiInfo> getPoiList() {
		return poiList;
	}
}

// Stand-in for the Baidu location SDK's BDLocation (a position fix from the device).
package com.baidu.location;

public class BDLocation {
	public static final int TypeGpsLocation = 61;
	public static final int TypeServerError = 167;
	public static final int TypeNetWorkLocation = 161;

	private final int locType;
	private final double latitude;
	private final double longitude;
	private final String addrStr;
	private final float radius;

	public BDLocation(int locType, double latitude, double longitude, String addrStr, float radius) {
		this.locType = locType;
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
		this.radius = radius;
	}

	public int getLocType() {
		return locType;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public float getRadius() {
		return radius;
	}

	/** The address up to its first "省" or "市" ("北京市东城区…" gives "北京市"); "" if none. */
	public String getProvince() {
		if (addrStr == null) {
			return "";
		}
		int sheng = addrStr.indexOf('省');
		int shi = addrStr.indexOf('市');
		int end = sheng >= 0 ? sheng : shi;
		return end >= 0 ? addrStr.substring(0, end + 1) : "";
	}
}

// Stand-in for the Baidu location SDK's device fix: reads the position from the system property
// "baidu.location" ("lat,lng,address"); no property means the device has no fix yet.
package com.baidu.location;

class StandInLocation {
	static final String PROPERTY = "baidu.location";

	/** The current fix, or null while there is none. */
	static BDLocation current() {
		String value = System.getProperty(PROPERTY);
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		String[] parts = value.split(",", 3);
		try {
			double lat = Double.parseDouble(parts[0].trim());
			double lng = Double.parseDouble(parts[1].trim());
			String address = parts.length > 2 ? parts[2].trim() : "";
			if (address.length() == 0) {
				// the callers ask again for a fix without an address; none is given
				return null;
			}
			return new BDLocation(BDLocation.TypeNetWorkLocation, lat, lng, address, 30f);
		} catch (RuntimeException e) {
			return null;
		}
	}
}

// Stand-in for the Baidu geocoder's GeoCodeResult (address to position; never produced here).
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
}

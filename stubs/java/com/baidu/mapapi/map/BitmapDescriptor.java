// Stand-in for the Baidu map SDK's BitmapDescriptor (a marker image of the map renderer).
package com.baidu.mapapi.map;

public class BitmapDescriptor {
}

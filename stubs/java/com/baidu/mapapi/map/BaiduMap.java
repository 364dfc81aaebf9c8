// Stand-in for the Baidu map SDK's BaiduMap (the map renderer's state): keeps what is set.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class BaiduMap {
	private final MapView view;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private float zoom = 12;
	private LatLng target;

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
		view.invalidate();
	}

	public MyLocationData getLocationData() {
		return myLocationData;
	}

	public void setMapStatus(MapStatusUpdate update) {
		apply(update);
	}

	public void animateMapStatus(MapStatusUpdate update) {
		apply(update);
	}

	public MapStatus getMapStatus() {
		return new MapStatus(zoom, target);
	}

	private void apply(MapStatusUpdate update) {
		if (update.status != null) {
			zoom = update.status.zoom;
			if (update.status.target != null) {
				target = update.status.target;
			}
		}
		if (update.target != null) {
			target = update.target;
		}
		view.invalidate();
	}
}

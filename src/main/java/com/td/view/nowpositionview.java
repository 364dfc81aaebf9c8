package com.td.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;

/**
 * Shows the place of a location message (extras latitude, lontitude) as a point on the map.
 */
public class nowpositionview extends BaseActivity {
	private MapView mMapView;
	private BaiduMap mBaiduMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map SDK must be initialized before setContentView inflates the MapView.
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.nowpositionview);
		Intent intent = getIntent();
		String latitude = intent.getStringExtra("latitude");
		String lontitude = intent.getStringExtra("lontitude");
		((TextView) findViewById(R.id.textView1)).setText(latitude + ", " + lontitude);
		mMapView = (MapView) findViewById(R.id.main_mapview);
		mBaiduMap = mMapView.getMap();
		try {
			double lat = Double.parseDouble(latitude);
			double lon = Double.parseDouble(lontitude);
			LatLng ll = new LatLng(lat, lon);
			mBaiduMap.setMyLocationEnabled(true);
			mBaiduMap.setMyLocationData(new MyLocationData.Builder().latitude(lat)
					.longitude(lon).build());
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLng(ll));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		super.onDestroy();
	}

	public void OnBackToMain(View v) {
		finish();
	}
}

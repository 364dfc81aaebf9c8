/*
 * Lets the user pick a location. onCreate starts the Baidu location client and a once-a-second
 * 正在定位 animation in tvAddress. A fix that carries an address stops the animation, centers the map,
 * stores the address and coordinates, and starts a reverse geocode. The geocode result fills the
 * list with nearby POIs, and tapping a POI highlights it and shows its address. Confirm returns
 * the stored values with LOCATION_CODE, and back returns an empty intent with the same code.
 */
package com.td.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 地址选择器
 */
public class AddressActivity extends BaseActivity implements
		OnGetGeoCoderResultListener, AdapterView.OnItemClickListener, View.OnClickListener {
	MapView mMapView;
	BaiduMap mBaiduMap;

	/**
	 * Sent as the result code on every exit path, confirm or back, so the caller tells the cases
	 * apart by the extras, not by the code.
	 */
	private static final int LOCATION_CODE = 1003;

	// UI相关
	RadioGroup.OnCheckedChangeListener radioButtonListener;
	private Button requestLocButton;

	// 记录用户当前的位置
	private MyLocationConfiguration.LocationMode mCurrentMode;
	BitmapDescriptor mCurrentMarker;

	// 定位相关
	LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();

	GeoCoder mSearch = null; // 地理编码

	private TextView tvAddress;
	private List<PoiInfo> poiList;

	private ListView lvNearAddress; // 附近地理位置

	private AddressAdapter mAdapter;

	/**
	 * Set only by a location fix with an address, so they stay null if the user confirms before
	 * the first such fix.
	 */
	private String nowlatitude = null;
	private String nowlontitude = null;
	private String nowaddress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SDKInitializer.initialize(getApplicationContext());
		setContentView(R.layout.activity_address_info);
		requestLocButton = (Button) findViewById(R.id.btndefinelocation);
		tvAddress = (TextView) findViewById(R.id.textView1);

		lvNearAddress = (ListView) findViewById(R.id.main_lv);
		lvNearAddress.setOnItemClickListener(this);
		requestLocButton.setOnClickListener(this);

		mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;

		// 地图初始化
		mMapView = (MapView) findViewById(R.id.main_mapview);

		mBaiduMap = mMapView.getMap();
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// 定位初始化
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(100);
		option.setIsNeedAddress(true); // 返回的定位结果包含地址信息
		mLocClient.setLocOption(option);
		mLocClient.start();

		// Starts the text animation right away; it runs until a fix with an address or a reverse
		// geocode result cancels the timer.
		load();

		// 初始化搜索模块，注册事件监听
		mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(this);

		// Zoom level 15 is applied once here; later fixes only move the center with newLatLng.
		MapStatusUpdate u = MapStatusUpdateFactory
				.newMapStatus(new MapStatus.Builder().zoom(15).build());
		mBaiduMap.setMapStatus(u);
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
		// 退出时销毁定位
		mLocClient.stop();
		// The timer may still be running if no address ever arrived; cancelling it stops its task
		// from updating tvAddress after the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
		// 关闭定位图层
		mBaiduMap.setMyLocationEnabled(false);
		mMapView.onDestroy();
		// Setting the view to null makes the listener ignore fixes that arrive after destruction.
		mMapView = null;
		super.onDestroy();
	}

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// map view 销毁后不在处理新接收的位置
			if (location == null || mMapView == null)
				return;
			// 定位失败时重新开始定位
			if (location.getLocType() == 63) {
				// Type 63 takes the same path as a fix without an address: the animation restarts,
				// and start() is called again to retry.
				load();
				mLocClient.start();
			} else if (location.getAddrStr() != null
					&& location.getAddrStr().length() > 0) {
				// 将定位的那行字清除；
				if (timer != null) {
					timer.cancel();
				}

				// The shortened address is shown here, while the full string is kept in nowaddress
				// for the result.
				tvAddress.setText(substring(location.getAddrStr()));
				MyLocationData locData = new MyLocationData.Builder()
						.accuracy(location.getRadius())
						// 方向信息，顺时针0-360
						.direction(100).latitude(location.getLatitude())
						.longitude(location.getLongitude()).build();
				mBaiduMap.setMyLocationData(locData);
				LatLng ll = new LatLng(location.getLatitude(),
						location.getLongitude());

				// 保存定位的地址和经纬度
				nowaddress = location.getAddrStr();
				nowlontitude = location.getLongitude() + "";
				nowlatitude = location.getLatitude() + "";
				MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(ll);
				mBaiduMap.animateMapStatus(u);

				// 用于 主动反地理编码
				mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(ll));
			} else {
				load();
				mLocClient.start();
			}
		}

	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult result) {
	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {

		if (timer != null) {
			timer.cancel();
		}
		tvAddress.setText(result.getAddress());
		poiList = result.getPoiList();
		// A new adapter is created for each result, which resets the highlighted row to the first
		// entry.
		mAdapter = new AddressAdapter();
		lvNearAddress.setAdapter(mAdapter);
	}

	/**
	 * 按钮回调事件
	 */
	@Override
	public void onClick(View v) {
		// Returns the values from the last fix, not from the row picked in the list, because
		// onItemClick leaves these fields unchanged.
		Intent mIntent = new Intent();
		mIntent.putExtra("nowlatitude", nowlatitude);
		mIntent.putExtra("nowlontitude", nowlontitude);
		mIntent.putExtra("nowaddress", nowaddress);
		setResult(LOCATION_CODE, mIntent);
		mLocClient.stop();
		finish();
	}
	
	public void OnBack(View v) {
		Intent mIntent = new Intent();
		setResult(LOCATION_CODE, mIntent);
		finish();
	}
	
	/**
	 * 按键回调事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press closes the screen like OnBack. Every other key, and repeated back
		// presses, are also reported as handled, so none of them reach the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			Intent mIntent = new Intent();
			setResult(LOCATION_CODE, mIntent);
			finish();
			return true;
		}
		return true;
	}

	/**
	 * 列表项的点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		// Marks the tapped row and redraws the list; the shown address is shortened the same way
		// as a fix's address.
		mAdapter.setPosition(position);
		tvAddress.setText(substring(poiList.get(position).address));
	}

	/**
	 * 地址选择listView的适配器
	 */
	class AddressAdapter extends BaseAdapter {

		/**
		 * Index of the highlighted row. It starts at 0, so the first POI is marked until the user
		 * taps another.
		 */
		private int position = 0;

		public void setPosition(int position) {
			this.position = position;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// The list is empty if the geocode result had no POI list.
			return poiList == null ? 0 : poiList.size();
		}

		@Override
		public Object getItem(int position) {
			return poiList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(AddressActivity.this)
						.inflate(R.layout.address_info_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvAddressItem.setText(poiList.get(position).name);
			holder.tvAddress.setText(poiList.get(position).address);
			// Rows are recycled, so the check image must be set both ways; only the highlighted
			// row shows it.
			if (position == this.position) {
				holder.image.setVisibility(View.VISIBLE);
			} else {
				holder.image.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
	
	/**
	 * 列表项的控件缓存
	 */
	class ViewHolder {
		private final TextView tvAddressItem;
		private final TextView tvAddress;
		private final ImageView image;

		public ViewHolder(View view) {
			tvAddressItem = (TextView) view
					.findViewById(R.id.address_info_item_tv);
			tvAddress = (TextView) view
					.findViewById(R.id.address_info_item_address);
			image = (ImageView) view.findViewById(R.id.address_info_item_img);
		}
	}

	/**
	 * Shared by load(), the location listener, the geocode callback and onDestroy; whichever of
	 * them cancels it stops the animation.
	 */
	private Timer timer;

	// 定位的旋转点；
	private String s = "";

	/**
	 * 定位的操作
	 */
	public void load() {
		// Each call replaces the running timer, so repeated retries never stack animations.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// With ticks one second apart, the text runs 正在定位。, 正在定位。。, 正在定位。。。, then plain
				// 正在定位 with s reset, a four-tick cycle.
				if (s.equals("。。。")) {
					// The TimerTask runs on the Timer's thread, so view changes are posted to the
					// UI thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							tvAddress.setText("正在定位");
							s = "";
						}

					});
				} else {
					s += "。";
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tvAddress.setText("正在定位" + s);
						}
					});
				}
			}
		}, 1000, 1000);
	}

	/**
	 * 用于 显示数据的截取
	 */
	public String substring(String str) {
		// Strings over 16 characters become their first 7 characters, "...", and their last 7, so
		// a 20-character address keeps characters 0–6 and 13–19. Shorter strings and null come
		// back unchanged.
		if (str != null && str.length() > 16) {
			String strend = str.substring(0, 7);
			String strbegin = str
					.substring(str.length() - 7, str
							.length());
			return strend + "..." + strbegin;
		} else {
			return str;
		}
	}
}

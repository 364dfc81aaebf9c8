// Stand-in for the Baidu location SDK's listener interface (receives device position fixes).
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}

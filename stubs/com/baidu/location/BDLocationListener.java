package com.baidu.location;

/**
 * 百度定位SDK的替身（stand-in）：定位结果的监听接口
 */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);

	void onReceivePoi(BDLocation location);
}

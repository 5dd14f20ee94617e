package com.baidu.location;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * 百度定位SDK的替身（stand-in）：用Android自带的LocationManager定位，
 * 每个定位结果以BDLocation交给所有注册的监听；无定位结果或无定位权限时类型为62
 */
public class LocationClient {

	private final LocationManager manager;
	private final List<BDLocationListener> listeners = new ArrayList<>();
	private final LocationListener updates = fix -> report(new BDLocation(fix));
	private LocationClientOption option = new LocationClientOption();
	private String ak; // 只保存，不校验

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setAK(String ak) {
		this.ak = ak;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * 按扫描间隔订阅设备的位置更新；无权限时由requestLocation报告62
	 */
	public void start() {
		try {
			manager.requestLocationUpdates(provider(), option.scanSpan, 0, updates, Looper.getMainLooper());
		} catch (SecurityException e) {
		}
	}

	public void stop() {
		manager.removeUpdates(updates);
	}

	/**
	 * 立即报告最近一次定位结果
	 */
	public int requestLocation() {
		try {
			report(new BDLocation(manager.getLastKnownLocation(provider())));
		} catch (SecurityException e) {
			report(new BDLocation(null));
		}
		// Always 0 in this stub, even before start; the Baidu SDK's requestLocation returns
		// nonzero codes, such as when the client is not started.
		return 0;
	}

	private String provider() {
		return option.openGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
	}

	private void report(BDLocation location) {
		for (BDLocationListener listener : new ArrayList<>(listeners)) {
			listener.onReceiveLocation(location);
		}
	}
}

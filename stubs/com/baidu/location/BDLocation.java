package com.baidu.location;

import android.location.Location;
import android.location.LocationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 百度定位SDK的替身（stand-in）：一次定位结果，由Android的Location转来，不做坐标转换
 */
public class BDLocation {

	private int locType = 62; // 无定位结果
	private double longitude;
	private double latitude;
	private String time;

	/**
	 * Copies raw Android coordinates; Baidu's SDK converts them to its coordinate type.
	 */
	BDLocation(Location fix) {
		if (fix != null) {
			locType = LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? 61 : 161; // GPS或网络定位
			longitude = fix.getLongitude();
			latitude = fix.getLatitude();
			time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
		}
	}

	public int getLocType() {
		return locType;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public String getTime() {
		return time;
	}
}

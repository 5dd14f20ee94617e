package com.baidu.location;

/**
 * 百度定位SDK的替身（stand-in）：定位参数，替身只用到GPS开关和扫描间隔
 */
public class LocationClientOption {

	boolean openGps;
	int scanSpan;

	public void setProdName(String prodName) {
	}

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setPoiNumber(int poiNumber) {
	}

	public void setAddrType(String addrType) {
	}

	/**
	 * Ignored; Baidu's SDK returns coordinates in this type.
	 */
	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void disableCache(boolean disable) {
	}

	public void setPriority(int priority) {
	}
}

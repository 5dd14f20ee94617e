/*
 * Cordova plugin that starts periodic location updates through the Baidu LocationClient and
 * streams each fix back to JavaScript. Each execute call tears down any running client, builds a
 * new one with GCJ-02 coordinates, GPS on and the requested scan interval, then starts it. The
 * shared LocationListener answers on the callbackContext stored last and keeps that callback open,
 * so repeated results reach the same JavaScript handler. onDestroy stops the client.
 */
package com.evtelor;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 位置插件
 */
public class LocationService extends CordovaPlugin {

	private CallbackContext callbackContext;
	private LocationClient mLocClient = null;
	/**
	 * One listener instance is reused across clients, so it must be unregistered from the old
	 * client before a new client is created.
	 */
	private LocationListener mListener = new LocationListener();

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		// Stored for the listener, so a new call redirects all later updates to this callback.
		this.callbackContext = callbackContext;
		boolean flag = true;
		try {
			// 参数一 时间间隔
			int span = args.getInt(0);

			// 停掉上一次的定位
			if (mLocClient != null) {
				// Stopping the previous client keeps two clients from delivering to the same
				// listener.
				mLocClient.unRegisterLocationListener(mListener);
				mLocClient.stop();
			}
			mLocClient = new LocationClient(this.cordova.getActivity());
			mLocClient.setAK("YOUR_BAIDU_AK");
			LocationClientOption option = new LocationClientOption();
			option.setProdName("evtelor");
			option.setOpenGps(true);
			option.setPoiNumber(0);
			option.setAddrType("none");
			option.setCoorType("gcj02");
			// span is the interval passed as the first argument; if it cannot be read, the method
			// returns false before the running client is touched.
			option.setScanSpan(span);
			option.disableCache(true);
			option.setPriority(1);
			mLocClient.setLocOption(option);
			mLocClient.registerLocationListener(mListener);
			mLocClient.start();
			// The request result is only logged; fixes arrive asynchronously through the listener.
			int result = mLocClient.requestLocation();
			Log.i("LocationService", "request result:" + result);
		} catch (Exception e) {
			Log.e("PhoneGapLog", "LocationService Error: " + e.getMessage(), e);
			// No callback is sent on failure; only the false return reports it.
			flag = false;
		}		
		return flag;
	}
	
	/**
	 * 类实现百度的位置监听
	 */
	public class LocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				int ltype = location.getLocType();
				Log.i("LocationService", "location type:" + ltype);
				// Only these four type codes count as a fix; any other code is sent as an error,
				// locerror followed by the code, for example locerror62.
				if (ltype == 61 || ltype == 65 || ltype == 68 || ltype == 161) { // 定位成功
					JSONObject lngLat = new JSONObject();
					try {
						lngLat.put("longitude", location.getLongitude());
						lngLat.put("latitude", location.getLatitude());
						lngLat.put("timestamp", location.getTime());
						PluginResult rst = new PluginResult(PluginResult.Status.OK, lngLat);
						// Keep-callback leaves the JavaScript callback registered, so every later
						// fix and error reuses it.
						rst.setKeepCallback(true);
						callbackContext.sendPluginResult(rst);
					} catch (Exception e) {
						PluginResult rst = new PluginResult(PluginResult.Status.ERROR, "locerror:");
						rst.setKeepCallback(true);
						callbackContext.sendPluginResult(rst);
					}
				} else { // 错误码
					PluginResult rst = new PluginResult(PluginResult.Status.ERROR, "locerror" + ltype);
					rst.setKeepCallback(true);
					callbackContext.sendPluginResult(rst);
				}
			} else { // 返回为空
				PluginResult rst = new PluginResult(PluginResult.Status.ERROR, "locerror");
				rst.setKeepCallback(true);
				callbackContext.sendPluginResult(rst);
			}
		}

		@Override
		public void onReceivePoi(BDLocation location) { // 我这里用不上
		}
	}

	
	@Override
	public void onDestroy() {
		// This is the same teardown as in execute, and nulling the field means a later call sees
		// no client to stop.
		if (mLocClient != null) {
			mLocClient.unRegisterLocationListener(mListener);
			mLocClient.stop();
			mLocClient = null;
		}
		super.onDestroy();
	}
}

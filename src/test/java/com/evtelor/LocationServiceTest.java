/*
 * Tests the LocationService start action with a 1000 ms interval, feeding GPS fixes through
 * Robolectric's LocationManager shadow. No fix exists when start runs, so results[0] is
 * locerror62, and each later fix must arrive as a JSON object on the same kept callback.
 */
package com.evtelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class LocationServiceTest extends AppTest {

	private LocationService service;

	@Before
	public void setUp() throws Exception {
		// Granted before start so the location requests do not throw SecurityException.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		service = (LocationService) plugin("LocationService");
		service.execute("start", new JSONArray("[1000]"), callback);
	}

	/** 过了扫描间隔后给一次GPS定位 */
	private void fix(double longitude, double latitude, long time) {
		// Moves the main looper clock on by the 1000 ms scan span before each fix, and the fix
		// takes the advanced elapsed time.
		ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(longitude);
		location.setLatitude(latitude);
		location.setTime(time);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Updates are delivered on the main looper, so it must run before results are read.
		ShadowLooper.idleMainLooper();
	}

	private void assertFix(PluginResult result, double longitude, double latitude, long time) throws Exception {
		JSONObject fix = new JSONObject(result.getMessage());
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		assertTrue(result.getKeepCallback());
		assertEquals(longitude, fix.getDouble("longitude"), 0);
		assertEquals(latitude, fix.getDouble("latitude"), 0);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time)), fix.getString("timestamp"));
	}

	@Test
	public void twoFixesOnOneCallback() throws Exception {
		fix(116.39, 39.91, 1700000000000L);
		fix(121.47, 31.23, 1700000060000L);
		// One locerror62 answer from start plus one result per fix.
		assertEquals(3, results.size());
		assertFix(results.get(1), 116.39, 39.91, 1700000000000L);
		assertFix(results.get(2), 121.47, 31.23, 1700000060000L);
	}

	@Test
	public void noFixAnswersLocerror62() {
		assertEquals(1, results.size());
		assertEquals("locerror62", results.get(0).getStrMessage());
		assertTrue(results.get(0).getKeepCallback());
	}

	@Test
	public void noReportAfterDestroy() {
		service.onDestroy();
		// After onDestroy the fix must add nothing to the single start answer.
		fix(116.39, 39.91, 1700000000000L);
		assertEquals(1, results.size());
	}
}

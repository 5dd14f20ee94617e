/*
 * Base for Robolectric tests that builds a fresh MainActivity before each test and gets plugins
 * from its Cordova plugin manager by service name. The shared callback only appends each result to
 * the list, so subclasses clear that list and read their answers from it.
 */
package com.evtelor;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * 启动MainActivity，插件由Cordova按config.xml创建；回调记下每个结果
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected MainActivity activity;
	protected final List<PluginResult> results = new ArrayList<>();
	protected final CallbackContext callback = new CallbackContext("1", null) {
		@Override
		public void sendPluginResult(PluginResult result) {
			results.add(result);
		}
	};

	@Before
	public void launch() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	protected CordovaPlugin plugin(String service) {
		// Relies on the web view carrying view id 100.
		return ((SystemWebView) activity.findViewById(100)).getCordovaWebView().getPluginManager().getPlugin(service);
	}
}

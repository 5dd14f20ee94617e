/*
 * Calls super.onCreate first because that reads the config and sets launchUrl before it is loaded.
 */
package com.evtelor;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * 应用入口，加载config.xml里的启动页
 */
public class MainActivity extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
	}
}

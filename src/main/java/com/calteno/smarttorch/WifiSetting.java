package com.calteno.smarttorch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Finds the door phone ("mac", "model") on the Wi-Fi and opens its own Wi-Fi page.
 */
public class WifiSetting extends Activity {
	private final String TAG = this.getClass().getSimpleName();
	private WebView myBrowser;
	private String mac, model;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record);
		myBrowser = (WebView) findViewById(R.id.webView1);
		mac = getIntent().getStringExtra("mac");
		model = getIntent().getStringExtra("model");

		// The receiver is registered before the service starts, so a fast scan result is not
		// missed.
		registerReceiver(mBroadcastReceiver, new IntentFilter(ScanServer.WiFi_Scan_Done));
		AppDelegate.wifi_setting = true;
		startService(new Intent(this, ScanServer.class));
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopService(new Intent(WifiSetting.this, ScanServer.class));
			ArrayList<HashMap<String, String>> dps = new ArrayList<HashMap<String, String>>();
			((ShareClass) getApplication()).getDoorPhones(dps);
			for (HashMap<String, String> map : dps) {
				// mac comes from the intent and must be non-null. The MAC of each found entry may
				// be in either case.
				if (mac.equalsIgnoreCase(map.get("MAC"))) {
					String myURL = "http://" + map.get("IP") + "/" + model + "/Wifi.ncgi";
					Log.v(TAG + "url= ", myURL);
					Record.load(myBrowser, myURL);
					// Only the first matching door phone is loaded.
					return;
				}
			}
			new AlertDialog.Builder(WifiSetting.this)
					.setTitle(getString(R.string.INFO))
					.setMessage(getString(R.string.cannotgetinfo))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					})
					.show();
		}
	};
}

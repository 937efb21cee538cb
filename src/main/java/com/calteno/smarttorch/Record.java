/*
 * Activity that shows the Record.ncgi page of the device whose IP and model are saved in
 * CusPreference, inside a WebView with JavaScript and zoom enabled. The live activity is kept in a
 * static field so other code can check for it and reach it while it exists; onDestroy clears it.
 */
package com.calteno.smarttorch;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Record extends Activity {

	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Set in onCreate and cleared in onDestroy, so it is non-null only while an activity is alive.
	 */
	private static Record instance;

	private WebView myBrowser;
	private CusPreference cp;

	public static final boolean isInstanciated() {
		return instance != null;
	}

	/**
	 * Throws rather than returning null, so callers that are unsure should check isInstanciated
	 * first.
	 */
	public static final Record instance() {
		if (instance != null)
			return instance;
		else
			throw new RuntimeException("Record not instantiated yet");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record);
		instance = this;

		findviews();
		cp = new CusPreference(Record.this);
		String myURL = "http://"+cp.getIp()+"/"+cp.getmodel()+"/Record.ncgi";
		Log.v(TAG+"url= ",myURL);

		load(myBrowser, myURL);
	}

	/** Opens a door phone's own page (WifiSetting opens its Wi-Fi page the same way). */
	static void load(WebView myBrowser, String myURL) {
		WebSettings websettings = myBrowser.getSettings();
		websettings.setSupportZoom(true);
		websettings.setBuiltInZoomControls(true);
		websettings.setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// an external browser.
		myBrowser.setWebViewClient(new WebViewClient());
		myBrowser.setWebChromeClient(new WebChromeClient());

		myBrowser.loadUrl(myURL);

	}

	private void findviews() {
		myBrowser = (WebView) findViewById(R.id.webView1);
	}

	@Override
	protected void onDestroy() {
		// Cleared before the superclass call, so instance() throws from here on.
		instance = null;
		super.onDestroy();
	}
}

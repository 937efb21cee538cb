/*
 * Creates the LinphoneManager singleton when the service starts and destroys it when the service
 * stops; binding returns null.
 */
package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the SIP layer (LinphoneManager) running.
 */
public class LinphoneService extends Service {
	private static volatile LinphoneService instance;

	public static boolean isReady() {
		return instance != null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LinphoneManager.createAndStart(this);
		// instance is set only after the manager exists, so once isReady is true the manager has
		// been created.
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		LinphoneManager.destroy();
		super.onDestroy();
	}
}

/*
 * Handles the push service's intents in two ways: a registration intent stores its id in private
 * preferences, which getRegistrationId reads back, and every other intent is dispatched on its
 * type extra. A call push writes the push's mac and a push-call flag into AppDelegate's static
 * fields, then starts HomeList from this receiver; an alarm push goes to the live HomeList
 * instance.
 */
package org.linphone.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calteno.smarttorch.AppDelegate;
import com.calteno.smarttorch.HomeList;

/**
 * Receives the push service's intents: the registration id, and the pushes of a door phone's call
 * ("type" call) or motion alarm ("type" alarm), each naming the door phone's "mac".
 */
public class GCMessaging extends BroadcastReceiver {
	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String PREFS = "GCM";
	private static final String REG_ID = "REG_ID";

	public static String getRegistrationId(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(REG_ID, "");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (REGISTRATION.equals(intent.getAction())) {
			String id = intent.getStringExtra("registration_id");
			// A registration intent without an id leaves the stored id as it was.
			if (id != null) {
				context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(REG_ID, id).commit();
			}
			return;
		}
		String mac = intent.getStringExtra("mac");
		if ("call".equals(intent.getStringExtra("type"))) {
			// A call push is dropped while a call is in progress or ringing.
			if (!AppDelegate.InCalling && !AppDelegate.Ring) {
				AppDelegate.PushCall = true;
				AppDelegate.Push_MAC = mac;
				Intent i = new Intent(context, HomeList.class);
				// NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP
				// reuses a HomeList already on top instead of stacking another.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(i);
			}
		} else if ("alarm".equals(intent.getStringExtra("type")) && HomeList.isInstanciated()) {
			HomeList.instance().noti(mac);
		}
	}
}

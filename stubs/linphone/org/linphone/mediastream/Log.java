// Plain stand-in for liblinphone's Java API (no real SIP or media), written for this app.
package org.linphone.mediastream;

public final class Log {
	private static final String TAG = "Linphone";

	private Log() {
	}

	public static void v(Object... objects) {
		android.util.Log.v(TAG, join(objects));
	}

	public static void d(Object... objects) {
		android.util.Log.d(TAG, join(objects));
	}

	private static String join(Object... objects) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < objects.length; i++) {
			if (i > 0) {
				sb.append(' ');
			}
			sb.append(String.valueOf(objects[i]));
		}
		return sb.toString();
	}
}

/*
 * Decides whether the active network is good enough for high-bandwidth use, from the connectivity
 * manager's active network and its type and subtype.
 */
package org.linphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class LinphoneUtils {

	/** True on Wi-Fi or a fast mobile network. */
	public static boolean isHightBandwidthConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// False when there is no active network or it is not connected; otherwise the type and
		// subtype decide.
		return info != null && info.isConnected() && isConnectionFast(info.getType(), info.getSubtype());
	}

	private static boolean isConnectionFast(int type, int subType) {
		// Only the mobile type is judged by subtype: EDGE, GPRS, CDMA, 1xRTT and iDEN count as
		// slow, and every other mobile subtype or network type counts as fast.
		if (type == ConnectivityManager.TYPE_MOBILE) {
			switch (subType) {
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return false;
			}
		}
		return true;
	}
}

/*
 * A singleton around one LinphoneCore. createAndStart builds it and registers the SIP account
 * stored in CusPreference, destroy drops it, and getInstance throws until it exists. The manager
 * is the core's listener and passes each call, message and registration event to every registered
 * listener that implements the matching interface. The listener list is static, so listeners stay
 * registered across destroy and a later createAndStart.
 */
package org.linphone;

import android.content.Context;

import com.calteno.smarttorch.CusPreference;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.mediastream.Log;

/**
 * Holds the LinphoneCore with the SIP account that login stored, and hands its call, message and
 * registration events to the listeners of each kind.
 */
public class LinphoneManager implements LinphoneCoreListener {
	private static LinphoneManager instance;
	/**
	 * Copy-on-write, so a listener can add or remove itself while an event is being delivered
	 * without disturbing the loop.
	 */
	private static final List<LinphoneSimpleListener> listeners = new CopyOnWriteArrayList<LinphoneSimpleListener>();
	private final LinphoneCore mLc;
	/**
	 * Number of messages received so far; it supplies the id passed along with each message.
	 */
	private int messageCount;

	private LinphoneManager(Context context) {
		mLc = new LinphoneCore(this);
		registerStoredAccount(context);
	}

	public static synchronized LinphoneManager createAndStart(Context context) {
		// Replaces any existing instance without calling destroy on it.
		instance = new LinphoneManager(context);
		return instance;
	}

	public static synchronized void destroy() {
		// Only drops the reference; nothing is called on the core here.
		instance = null;
	}

	public static synchronized boolean isInstanciated() {
		return instance != null;
	}

	public static synchronized LinphoneManager getInstance() {
		if (instance != null) {
			return instance;
		}
		throw new RuntimeException("Linphone Manager should be created before accessed");
	}

	public static LinphoneCore getLc() {
		return getInstance().mLc;
	}

	/**
	 * A variant of getLc that returns null instead of throwing when no manager exists.
	 */
	public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return instance == null ? null : instance.mLc;
	}

	public static void addListener(LinphoneSimpleListener listener) {
		// Adding the same listener twice is ignored, so each event reaches it once.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removeListener(LinphoneSimpleListener listener) {
		listeners.remove(listener);
	}

	/** Registers the SIP account that login stored (sipId, sipPwd, sipServer). */
	public void registerStoredAccount(Context context) {
		CusPreference cp = new CusPreference(context);
		mLc.setAccount(cp.getSip_account(), cp.getSip_pwd(), cp.getSip_server());
	}

	/** Calls to: a "sip:" address as given, a bare SIP id at the SIP server. */
	public void newOutgoingCall(String to, String displayName) {
		Log.v("LinphoneManager", "call", displayName, "at", to);
		mLc.invite(to);
	}

	public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
		return mLc.acceptCallWithParams(call, params);
	}

	@Override
	public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
		for (LinphoneSimpleListener listener : listeners) {
			// A listener that implements several of the interfaces receives each matching kind of
			// event; one that implements none receives nothing.
			if (listener instanceof LinphoneSimpleListener.LinphoneOnCallStateChangedListener) {
				((LinphoneSimpleListener.LinphoneOnCallStateChangedListener) listener).onCallStateChanged(call, state, message);
			}
		}
	}

	@Override
	public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {
		// The first message gets id 1 and the next gets 2, and every listener sees the same id for
		// one message.
		int id = ++messageCount;
		for (LinphoneSimpleListener listener : listeners) {
			if (listener instanceof LinphoneSimpleListener.LinphoneOnMessageReceivedListener) {
				((LinphoneSimpleListener.LinphoneOnMessageReceivedListener) listener).onMessageReceived(cr.getPeerAddress(), message, id);
			}
		}
	}

	@Override
	public void registrationState(LinphoneCore lc, LinphoneCore.RegistrationState state, String message) {
		for (LinphoneSimpleListener listener : listeners) {
			if (listener instanceof LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener) {
				((LinphoneSimpleListener.LinphoneOnRegistrationStateChangedListener) listener).onRegistrationStateChanged(state);
			}
		}
	}
}

/*
 * Groups three callback interfaces under one parent type: one for a call's change of state with
 * its message, one for a received chat message with its sender and an int id, and one for a change
 * of registration state.
 */
package org.linphone;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneCore;

/**
 * The kinds of listener that LinphoneManager hands the core's events to.
 */
public interface LinphoneSimpleListener {

	/**
	 * Each nested interface extends the outer one, so a listener of any of the three kinds can be
	 * held as a LinphoneSimpleListener.
	 */
	interface LinphoneOnCallStateChangedListener extends LinphoneSimpleListener {
		void onCallStateChanged(LinphoneCall call, LinphoneCall.State state, String message);
	}

	interface LinphoneOnMessageReceivedListener extends LinphoneSimpleListener {
		void onMessageReceived(LinphoneAddress from, LinphoneChatMessage message, int id);
	}

	interface LinphoneOnRegistrationStateChangedListener extends LinphoneSimpleListener {
		void onRegistrationStateChanged(LinphoneCore.RegistrationState state);
	}
}

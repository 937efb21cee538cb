// Plain stand-in for liblinphone's Java API (no real SIP or media), written for this app.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class LinphoneChatRoom {
	private final LinphoneAddress peerAddress;
	private final List<LinphoneChatMessage> history = new ArrayList<LinphoneChatMessage>();

	LinphoneChatRoom(LinphoneAddress peerAddress) {
		this.peerAddress = peerAddress;
	}

	public LinphoneAddress getPeerAddress() {
		return peerAddress;
	}

	public LinphoneChatMessage createLinphoneChatMessage(String text) {
		return new LinphoneChatMessage(text);
	}

	/**
	 * Delivers at once and synchronously here, whereas liblinphone sends over SIP and reports
	 * delivery later.
	 */
	public void sendMessage(LinphoneChatMessage msg, LinphoneChatMessage.StateListener listener) {
		history.add(msg);
		msg.state = LinphoneChatMessage.State.Delivered;
		if (listener != null) {
			listener.onLinphoneChatMessageStateChanged(msg, LinphoneChatMessage.State.Delivered);
		}
	}

	public LinphoneChatMessage[] getHistory() {
		return history.toArray(new LinphoneChatMessage[0]);
	}

	void addToHistory(LinphoneChatMessage msg) {
		history.add(msg);
	}
}

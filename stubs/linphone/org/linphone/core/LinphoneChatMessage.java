// Plain stand-in for liblinphone's Java API (no real SIP or media), written for this app.
package org.linphone.core;

public class LinphoneChatMessage {
	public enum State { Idle, InProgress, Delivered, NotDelivered }

	public interface StateListener {
		void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg, LinphoneChatMessage.State state);
	}

	State state = State.Idle;
	private final String text;

	LinphoneChatMessage(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}

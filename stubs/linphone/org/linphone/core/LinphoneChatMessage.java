// Plain stand-in for liblinphone's Java API (no real SIP or media), written for this app.
package org.linphone.core;

public class LinphoneChatMessage {
	public enum State { Idle, InProgress, Delivered, NotDelivered }

	public interface StateListener {
		void onLinphoneChatMessageStateChanged(LinphoneChatMessage msg, LinphoneChatMessage.State state);
	}

	State state = State.Idle;
	private final String text;
	private final LinphoneAddress from;
	private final boolean outgoing;

	LinphoneChatMessage(String text, LinphoneAddress from, boolean outgoing) {
		this.text = text;
		this.from = from;
		this.outgoing = outgoing;
	}

	public String getText() {
		return text;
	}

	public LinphoneAddress getFrom() {
		return from;
	}

	public State getState() {
		return state;
	}

	public boolean isOutgoing() {
		return outgoing;
	}
}

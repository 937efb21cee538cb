// Plain stand-in for liblinphone's Java API (no real SIP or media), written for this app.
package org.linphone.core;

public class LinphoneCall {
	public enum State { Idle, IncomingReceived, OutgoingInit, OutgoingProgress, Connected, StreamsRunning, Error, CallEnd, CallReleased }

	State state = State.Idle;
	LinphoneCallParams currentParams;
	private final LinphoneAddress remoteAddress;
	private final LinphoneCallParams remoteParams;

	LinphoneCall(LinphoneAddress remoteAddress, LinphoneCallParams params) {
		this.remoteAddress = remoteAddress;
		this.currentParams = params;
		this.remoteParams = new LinphoneCallParams();
		this.remoteParams.setVideoEnabled(true);
	}

	public State getState() {
		return state;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * Always true in this stub; liblinphone reports whether the call's camera is actually on.
	 */
	public boolean cameraEnabled() {
		return true;
	}

	public LinphoneCallParams getCurrentParamsCopy() {
		return currentParams.copy();
	}

	public LinphoneCallParams getRemoteParams() {
		return remoteParams;
	}
}

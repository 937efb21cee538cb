// Plain stand-in for liblinphone's Java API (no real SIP or media), written for this app.
package org.linphone.core;

import java.util.HashMap;
import java.util.Map;

public class LinphoneCore {
	public enum RegistrationState { RegistrationNone, RegistrationProgress, RegistrationOk, RegistrationCleared, RegistrationFailed }

	private final LinphoneCoreListener listener;
	private final Map<String, LinphoneChatRoom> chatRooms = new HashMap<String, LinphoneChatRoom>();
	private final PayloadType[] videoCodecs = { new PayloadType("VP8"), new PayloadType("H264") };
	private final PayloadType[] audioCodecs = {
		new PayloadType("opus"), new PayloadType("speex"), new PayloadType("PCMU"), new PayloadType("PCMA") };
	private String username;
	private String password;
	private String domain;
	private LinphoneCall currentCall;
	private int deviceRotation;
	private boolean speakerEnabled;

	public LinphoneCore(LinphoneCoreListener listener) {
		this.listener = listener;
	}

	public void setAccount(String username, String password, String domain) {
		this.username = username;
		this.password = password;
		this.domain = domain;
		if (username != null && !username.isEmpty()) {
			listener.registrationState(this, RegistrationState.RegistrationProgress, "Registration in progress");
			listener.registrationState(this, RegistrationState.RegistrationOk, "Registration successful");
		} else {
			listener.registrationState(this, RegistrationState.RegistrationCleared, "Registration cleared");
		}
	}

	public LinphoneAddress interpretUrl(String url) {
		if (url.startsWith("sip:")) {
			return new LinphoneAddress(url);
		}
		return new LinphoneAddress("sip:" + url + "@" + domain);
	}

	/**
	 * Reaches StreamsRunning synchronously with no remote party in this stub, whereas in
	 * liblinphone an outgoing call moves through its states asynchronously as the callee answers.
	 */
	public LinphoneCall invite(String to) {
		LinphoneCall call = new LinphoneCall(interpretUrl(to), createDefaultCallParameters());
		currentCall = call;
		setState(call, LinphoneCall.State.OutgoingInit, "Starting outgoing call");
		setState(call, LinphoneCall.State.Connected, "Connected");
		setState(call, LinphoneCall.State.StreamsRunning, "Streams running");
		return call;
	}

	public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
		if (call == null || call.getState() != LinphoneCall.State.IncomingReceived) {
			return false;
		}
		if (params != null) {
			call.currentParams = params.copy();
		}
		currentCall = call;
		setState(call, LinphoneCall.State.Connected, "Connected");
		setState(call, LinphoneCall.State.StreamsRunning, "Streams running");
		return true;
	}

	/**
	 * Ends and releases the call synchronously here, whereas liblinphone reports CallEnd and
	 * CallReleased later.
	 */
	public void terminateCall(LinphoneCall call) {
		if (call == null || call.getState() == LinphoneCall.State.CallEnd
				|| call.getState() == LinphoneCall.State.CallReleased) {
			return;
		}
		setState(call, LinphoneCall.State.CallEnd, "Call terminated");
		setState(call, LinphoneCall.State.CallReleased, "Call released");
		if (currentCall == call) {
			currentCall = null;
		}
	}

	public LinphoneCall getCurrentCall() {
		return currentCall;
	}

	public void updateCall(LinphoneCall call, LinphoneCallParams params) {
		if (call != null && params != null) {
			call.currentParams = params.copy();
		}
	}

	public LinphoneCallParams createDefaultCallParameters() {
		LinphoneCallParams params = new LinphoneCallParams();
		params.setVideoEnabled(true);
		return params;
	}

	public void setDeviceRotation(int rotation) {
		deviceRotation = rotation;
	}

	public void enableSpeaker(boolean on) {
		speakerEnabled = on;
	}

	public boolean isSpeakerEnabled() {
		return speakerEnabled;
	}

	public PayloadType[] getVideoCodecs() {
		return videoCodecs;
	}

	public PayloadType[] getAudioCodecs() {
		return audioCodecs;
	}

	public void enablePayloadType(PayloadType pt, boolean enable) {
		pt.enabled = enable;
	}

	public LinphoneChatRoom getOrCreateChatRoom(String to) {
		LinphoneAddress address = interpretUrl(to);
		String key = address.asStringUriOnly();
		LinphoneChatRoom room = chatRooms.get(key);
		if (room == null) {
			room = new LinphoneChatRoom(address);
			chatRooms.put(key, room);
		}
		return room;
	}

	/** Plays a door phone sending an IM to this core. */
	public void receiveMessage(String from, String text) {
		LinphoneChatRoom room = getOrCreateChatRoom(from);
		LinphoneChatMessage message = new LinphoneChatMessage(text);
		message.state = LinphoneChatMessage.State.Delivered;
		room.addToHistory(message);
		listener.messageReceived(this, room, message);
	}

	private void setState(LinphoneCall call, LinphoneCall.State state, String message) {
		call.state = state;
		listener.callState(this, call, state, message);
	}
}

// Plain stand-in for liblinphone's Java API (no real SIP or media), written for this app.
package org.linphone.core;

public class LinphoneCallParams {
	private boolean videoEnabled;
	private boolean lowBandwidth;

	public boolean getVideoEnabled() {
		return videoEnabled;
	}

	public void setVideoEnabled(boolean enabled) {
		videoEnabled = enabled;
	}

	public void enableLowBandwidth(boolean enable) {
		lowBandwidth = enable;
	}

	public LinphoneCallParams copy() {
		LinphoneCallParams params = new LinphoneCallParams();
		params.videoEnabled = videoEnabled;
		params.lowBandwidth = lowBandwidth;
		return params;
	}
}

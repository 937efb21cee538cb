// Plain stand-in for liblinphone's Java API (no real SIP or media), written for this app.
package org.linphone.core;

public class LinphoneAddress {
	private final String uri;
	private final String userName;

	/** Takes a "sip:user@domain" or "sip:domain" string. */
	LinphoneAddress(String uri) {
		this.uri = uri;
		String rest = uri.startsWith("sip:") ? uri.substring(4) : uri;
		int at = rest.indexOf('@');
		this.userName = at >= 0 ? rest.substring(0, at) : null;
	}

	public String getUserName() {
		return userName;
	}

	public String asStringUriOnly() {
		return uri;
	}

	@Override
	public String toString() {
		return uri;
	}
}

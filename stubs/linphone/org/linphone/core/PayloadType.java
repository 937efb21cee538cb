// Plain stand-in for liblinphone's Java API (no real SIP or media), written for this app.
package org.linphone.core;

public class PayloadType {
	private final String mime;
	boolean enabled = true;

	PayloadType(String mime) {
		this.mime = mime;
	}

	public String getMime() {
		return mime;
	}
}

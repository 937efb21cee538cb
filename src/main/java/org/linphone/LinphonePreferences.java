/*
 * A lazily created singleton that holds five SIP options as plain in-memory booleans, each
 * starting false. Only the flag for automatically accepting video requests has a getter.
 */
package org.linphone;

/**
 * The SIP layer's settings, kept while the app runs.
 */
public class LinphonePreferences {
	private static LinphonePreferences instance;
	private boolean video, initiateVideoCall, automaticallyAcceptVideoRequests, echoCancellation, randomPort;

	public static synchronized LinphonePreferences instance() {
		if (instance == null) {
			instance = new LinphonePreferences();
		}
		return instance;
	}

	public void enableVideo(boolean enable) {
		video = enable;
	}

	public void setInitiateVideoCall(boolean initiate) {
		initiateVideoCall = initiate;
	}

	public void setAutomaticallyAcceptVideoRequests(boolean accept) {
		automaticallyAcceptVideoRequests = accept;
	}

	public boolean shouldAutomaticallyAcceptVideoRequests() {
		return automaticallyAcceptVideoRequests;
	}

	public void setEchoCancellation(boolean enable) {
		echoCancellation = enable;
	}

	public void useRandomPort(boolean enable) {
		randomPort = enable;
	}
}

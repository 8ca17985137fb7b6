package com.iab.omid.library.supershipjp.adsession;

// Plain stand-in for the ad-measurement SDK's session state publisher: it receives the app
// state and the device volume for one session.
public interface AdSessionStatePublisher {
	void a(boolean inForeground);

	void a(float volume);
}

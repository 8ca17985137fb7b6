package com.iab.omid.library.supershipjp.a;

// Plain stand-in for the ad-measurement SDK's volume listener.
public interface c {
	void a(float volume);
}

package com.iab.omid.library.supershipjp.adsession;

import android.view.View;

// Plain stand-in for the ad-measurement SDK's ad session (no ad service here): the SDK's own
// session classes are not available, so a session is whatever extends this.
public abstract class a {
	// true while the session is started
	public abstract boolean f();

	// the ad view the session measures
	public abstract View e();

	public abstract AdSessionStatePublisher getAdSessionStatePublisher();
}

package com.iab.omid.library.supershipjp.a;

// Plain stand-in for the object the ad-measurement SDK's factory e makes; a() starts it and
// b() stops it. There is nothing to measure here, so both do nothing.
public class d {
	public void a() {
	}

	public void b() {
	}
}

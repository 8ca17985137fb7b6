package com.iab.omid.library.supershipjp.a;

// Plain stand-in for the ad-measurement SDK's context factory: it makes the provider.
public class b {
	public a a() {
		return new a();
	}
}

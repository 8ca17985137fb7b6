package com.iab.omid.library.supershipjp.b;

import java.util.ArrayList;
import java.util.Collection;

// Plain stand-in for the ad-measurement SDK's session registry: the sessions (b) and the active
// sessions (c), kept in two lists.
public class a {
	private static a d = new a();
	private final ArrayList<com.iab.omid.library.supershipjp.adsession.a> b = new ArrayList<com.iab.omid.library.supershipjp.adsession.a>();
	private final ArrayList<com.iab.omid.library.supershipjp.adsession.a> c = new ArrayList<com.iab.omid.library.supershipjp.adsession.a>();

	public static a a() {
		return d;
	}

	public Collection<com.iab.omid.library.supershipjp.adsession.a> b() {
		return b;
	}

	public Collection<com.iab.omid.library.supershipjp.adsession.a> c() {
		return c;
	}
}

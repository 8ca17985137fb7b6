package com.iab.omid.library.supershipjp.walking;

// Plain stand-in for the ad-measurement SDK's view tree walker: a() starts or resumes it, b()
// stops it, c() pauses it. Nothing is measured here, so all three do nothing.
public class TreeWalker {
	private static TreeWalker a = new TreeWalker();

	public static TreeWalker getInstance() {
		return a;
	}

	public void a() {
	}

	public void b() {
	}

	public void c() {
	}
}

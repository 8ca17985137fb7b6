package com.iab.omid.library.supershipjp.d;

import android.view.View;

// Plain stand-in for the ad-measurement SDK's view helper.
public class f {
	// true if the view is shown on screen (attached, and it and its parents visible)
	public static boolean c(View view) {
		return view.isShown();
	}

	// the view's z order
	public static float a(View view) {
		return view.getZ();
	}
}

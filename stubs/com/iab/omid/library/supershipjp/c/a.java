package com.iab.omid.library.supershipjp.c;

import android.view.View;

import org.json.JSONObject;

// Plain stand-in for the ad-measurement SDK's view processor interface.
public interface a {
	JSONObject a(View view);

	void a(View view, JSONObject referenceJson, a_2 processor, boolean viewIsRoot);

	// receives each view that a processor reports
	interface a_2 {
		void a(View view, a delegate, JSONObject referenceJson);
	}
}

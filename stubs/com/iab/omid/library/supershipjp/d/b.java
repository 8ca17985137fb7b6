package com.iab.omid.library.supershipjp.d;

import org.json.JSONException;
import org.json.JSONObject;

// Plain stand-in for the ad-measurement SDK's JSON helper: the JSON of a view's rectangle.
public class b {
	public static JSONObject a(int x, int y, int width, int height) {
		JSONObject json = new JSONObject();
		try {
			json.put("x", x);
			json.put("y", y);
			json.put("width", width);
			json.put("height", height);
		} catch (JSONException e) {
		}
		return json;
	}
}

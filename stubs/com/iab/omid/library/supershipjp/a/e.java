package com.iab.omid.library.supershipjp.a;

import android.content.Context;
import android.os.Handler;

// Plain stand-in for the ad-measurement SDK's main factory: it makes the object d.
public class e {
	public d a(Handler handler, Context context, a provider, c listener) {
		return new d();
	}
}

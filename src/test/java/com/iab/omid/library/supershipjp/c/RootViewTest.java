/*
 * Tests which window roots the callback receives when several sessions' views sit in separately
 * added window roots. Each helper call builds a FrameLayout root with a chosen Z and one child
 * view and adds it to the activity's window manager. The session collection is refilled with stubs
 * wrapping those views, a null view and a GONE view. The callback records every (root, delegate,
 * json) triple in one flat list, and the assertion checks that list.
 */
package com.iab.omid.library.supershipjp.c;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// c.c reports each distinct shown root of the sessions' ad views, in z order
@RunWith(RobolectricTestRunner.class)
public class RootViewTest {
	/**
	 * setup() drives the activity through create, start and resume, so its window manager can take
	 * the extra roots that adViewIn adds.
	 */
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	// a window root with z order z holding one ad view
	View adViewIn(float z) {
		FrameLayout root = new FrameLayout(activity);
		View adView = new View(activity);
		root.addView(adView);
		root.setZ(z);
		// Adding the FrameLayout to the window manager makes it a root, so the child's
		// getRootView() returns this FrameLayout. Each call therefore gives a distinct root.
		activity.getWindowManager().addView(root, new WindowManager.LayoutParams());
		return adView;
	}

	/**
	 * The stub hands back the given view (null for one session below) from e(), false from f() and
	 * a null publisher.
	 */
	static com.iab.omid.library.supershipjp.adsession.a session(final View view) {
		return new com.iab.omid.library.supershipjp.adsession.a() {
			public boolean f() { return false; }
			public View e() { return view; }
			public com.iab.omid.library.supershipjp.adsession.AdSessionStatePublisher getAdSessionStatePublisher() { return null; }
		};
	}

	@Test
	public void reportsDistinctRootsInZOrder() throws Exception {
		View top = adViewIn(2), bottom = adViewIn(1), hidden = adViewIn(0);
		hidden.setVisibility(View.GONE);
		View besideTop = new View(activity);
		((FrameLayout) top.getParent()).addView(besideTop);
		Collection<com.iab.omid.library.supershipjp.adsession.a> sessions = com.iab.omid.library.supershipjp.b.a.a().c();
		// Cleared before filling, so the expected list depends only on these five sessions.
		sessions.clear();
		sessions.addAll(Arrays.asList(session(top), session(null), session(hidden), session(besideTop), session(bottom)));

		final List<Object> reported = new ArrayList<Object>();
		a delegate = new c(null);
		JSONObject ref = new JSONObject();
		// The callback appends three entries per call, so every reported root takes three slots in
		// the flat list.
		new c(delegate).a(null, ref, new a.a_2() {
			public void a(View root, a d, JSONObject json) { reported.add(root); reported.add(d); reported.add(json); }
		}, true);
		// Traced: bottom (Z 1) comes before top (Z 2). besideTop shares top's root and adds
		// nothing. The null-view session and the GONE view add nothing. Each triple carries the
		// same delegate and the same ref object, giving 6 entries.
		assertEquals(Arrays.<Object>asList(bottom.getRootView(), delegate, ref, top.getRootView(), delegate, ref), reported);
	}
}

/*
 * Robolectric tests that put one fake session into the collections reached through a.a() and
 * record in heard every call it and the listeners receive. The calls come while a plain activity
 * is paused, stopped and restarted. The expected lists fix both which calls arrive and their
 * order.
 */
package com.iab.omid.library.supershipjp.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Process;
import android.view.View;

import com.iab.omid.library.supershipjp.adsession.AdSessionStatePublisher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// b.b (app foreground/background) and b.f (start, volume, stop), seen from the sessions
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
	/**
	 * Booleans come from the session's a(boolean), Floats from a(float), and Strings from the
	 * tracker listener, the hub override and the factory's object.
	 */
	final List<Object> heard = new ArrayList<Object>();

	// a started session that is its own publisher and notes what it hears
	class Session extends com.iab.omid.library.supershipjp.adsession.a implements AdSessionStatePublisher {
		/**
		 * Starts as an unfocused View in setUp and is swapped inside a test to check the window
		 * focus case.
		 */
		View view;
		public boolean f() { return true; }
		public View e() { return view; }
		public AdSessionStatePublisher getAdSessionStatePublisher() { return this; }
		public void a(boolean inForeground) { heard.add(inForeground); }
		public void a(float volume) { heard.add(volume); }
	}

	Application app;
	ActivityController<Activity> other;
	Session session = new Session();

	@Before
	public void setUp() {
		// The tests use b.a() as well, so c() is called and both collections are emptied before
		// each test, keeping one test's registrations out of the next.
		b.a().c();
		a.a().b().clear();
		a.a().c().clear();
		a.a().b().add(session);
		a.a().c().add(session);
		app = RuntimeEnvironment.getApplication();
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		info.pid = Process.myPid();
		// The shadowed ActivityManager reports this process with a cached, background importance.
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(info));
		// setup() creates, starts and resumes the activity, and its pause, stop and restart calls
		// produce the lifecycle changes the tests watch.
		other = Robolectric.buildActivity(Activity.class).setup();
		session.view = new View(app);
	}

	@Test
	public void tracksForegroundAndBackground() {
		b tracker = b.a();
		tracker.a(new b.a() {
			public void a(boolean appInForeground) { heard.add("listener " + appInForeground); }
		});
		tracker.a((Context) other.get()); // not an Application: no callbacks
		tracker.b();
		other.pause().stop();
		// The single true is heard before any lifecycle change. Stopping the activity adds nothing
		// while only the activity context was passed in.
		assertEquals(Arrays.<Object>asList(true), heard);

		tracker.a(app);
		other.restart().stop();
		// After passing the Application, the restart adds nothing because true was already heard.
		// The stop then gives false to the session and after that to the listener.
		assertEquals(Arrays.<Object>asList(true, false, "listener false"), heard);
		other.restart();
		// Restarting alone brings true back, again to the session before the listener.
		assertEquals(Arrays.<Object>asList(true, false, "listener false", true, "listener true"), heard);

		// the view of a session holds window focus: still foreground
		View focused = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get().getWindow().getDecorView();
		assertTrue(focused.hasWindowFocus());
		session.view = focused;
		other.stop();
		// With the session's view holding focus, stopping the activity adds no false, so the size
		// stays at 5.
		assertEquals(5, heard.size());

		// stopping drops the listener
		session.view = null;
		other.restart();
		tracker.c();
		tracker.b();
		other.stop();
		// Restarting with the view cleared adds nothing. After c() and b(), a new true and the
		// stop's false reach the session with no "listener" entries.
		assertEquals(Arrays.<Object>asList(true, false, "listener false", true, "listener true", true, false), heard);
	}

	@Test
	public void hubStartsHandsOnVolumeAndStops() {
		com.iab.omid.library.supershipjp.a.e factory = new com.iab.omid.library.supershipjp.a.e() {
			public com.iab.omid.library.supershipjp.a.d a(Handler handler, Context context, com.iab.omid.library.supershipjp.a.a provider, com.iab.omid.library.supershipjp.a.c listener) {
				return new com.iab.omid.library.supershipjp.a.d() {
					public void a() { heard.add("made start"); }
					public void b() { heard.add("made stop"); }
				};
			}
		};
		f hub = new f(factory, new com.iab.omid.library.supershipjp.a.b()) {
			// Records "hub" and the flag, then lets f handle the call as usual.
			public void a(boolean isForeground) { heard.add("hub " + isForeground); super.a(isForeground); }
		};
		b.a().a(app);
		hub.a(app);
		hub.b();
		other.pause().stop();
		hub.a(0.5f);
		// The expected order is true, then "made start" from the factory's object, then on the
		// stop false to the session followed by "hub false", and last the volume 0.5.
		assertEquals(Arrays.<Object>asList(true, "made start", false, "hub false", 0.5f), heard);
		// d() is expected to return the last volume passed in, 0.5.
		assertEquals(0.5f, hub.d(), 0f);

		hub.c();
		other.restart().stop();
		// After hub.c(), "made stop" is the only new entry; the later restart and stop reach
		// neither the session nor the hub.
		assertEquals(Arrays.<Object>asList(true, "made start", false, "hub false", 0.5f, "made stop"), heard);
	}
}

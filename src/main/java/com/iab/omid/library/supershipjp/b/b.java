/*
 * Singleton that registers itself for Application activity callbacks and keeps one background
 * flag. The flag is set to true on an activity stop only when the process is not at foreground
 * importance and no session passing f() has a focused root view. It is set to false on every
 * activity start. Changes are forwarded only while tracking is on, between b() and c(). d() pushes
 * the foreground value to every session in the registry's b() collection, and the listener
 * receives the same value.
 */
package com.iab.omid.library.supershipjp.b;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

// Tracks whether the app is in the background and forwards changes to the ad sessions and the listener
public class b implements Application.ActivityLifecycleCallbacks {
    /**
     * Created eagerly; the private constructor leaves a() as the only way to get an instance.
     */
    private static b instance = new b();
    // true while tracking is started
    private boolean tracking;
    /**
     * Set through a(a) and cleared by c(), so a listener must be set again after each stop.
     */
    private a listener;
    // true while the app is considered to be in the background
    private boolean background;

    @Override
    public void onActivityStopped(Activity activity) {
        // getMyMemoryState needs API 16, so on older devices stop events never change the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager.RunningAppProcessInfo runningAppProcessInfo = new ActivityManager.RunningAppProcessInfo();

            ActivityManager.getMyMemoryState(runningAppProcessInfo);
            // Any importance other than IMPORTANCE_FOREGROUND, such as a cached or visible
            // process, counts toward background.
            boolean isInBackground = runningAppProcessInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            boolean hasNoFocus = true;

            // The first session that passes f() and has a non-null root view with window focus
            // ends the loop and keeps the app in the foreground.
            for (com.iab.omid.library.supershipjp.adsession.a adSession : com.iab.omid.library.supershipjp.b.a.a().c()) {
                if (!adSession.f()) {
                    continue;
                }
                View rootView = adSession.e();
                if (rootView == null || !rootView.hasWindowFocus()) {
                    continue;  // we skip sessions whose views do not have window focus
                }
                hasNoFocus = false;
                break;
            }

            // Example: importance foreground gives false, so any earlier background state is
            // cleared.
            a(isInBackground && hasNoFocus);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Any started activity marks the app as foreground, with no checks.
        a(false);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private b() {
    }

    public static b a() {
        return instance;
    }

    public interface a {
        void a(boolean appInForeground);
    }

    /**
     * The flag is updated even while not tracking, but it is forwarded only while tracking and
     * only when its value changes.
     */
    private void a(boolean isInBackground) {
        if (background != isInBackground) {
            background = isInBackground;
            if (tracking) {
                // Sessions are updated before the listener is told.
                d();
                if (listener != null) {
                    // the listener receives the foreground state
                    listener.a(!isInBackground);
                }
            }
        }
    }

    /**
     * Reads the registry's b() collection, not the c() collection that the stop handler checks for
     * focus.
     */
    private void d() {
        boolean inForeground = !background;
        for (com.iab.omid.library.supershipjp.adsession.a adSession : com.iab.omid.library.supershipjp.b.a.a().b()) {
            adSession.getAdSessionStatePublisher().a(inForeground);
        }
    }

    /**
     * Contexts that are not an Application are ignored, and then no lifecycle events arrive.
     */
    public void a(Context context) {
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(this);
        }
    }

    public void a(a listener) {
        this.listener = listener;
    }

    /**
     * Forces foreground and pushes it to the sessions, whatever the app's real state is. Only
     * later stop or start events change it.
     */
    public void b() {
        tracking = true;
        background = false;
        d();
    }

    /**
     * Does not unregister the callbacks: the flag keeps updating but is no longer forwarded.
     */
    public void c() {
        tracking = false;
        background = false;
        listener = null;
    }
}

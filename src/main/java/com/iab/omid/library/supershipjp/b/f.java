package com.iab.omid.library.supershipjp.b;

import android.content.Context;
import android.os.Handler;

import com.iab.omid.library.supershipjp.walking.TreeWalker;

import java.util.Collection;

// Starts or pauses the TreeWalker when the app state reported by b changes
public class f implements com.iab.omid.library.supershipjp.a.c, b.a {
    private static f f;
    private final com.iab.omid.library.supershipjp.a.b c;
    private final com.iab.omid.library.supershipjp.a.e b_3;
    private com.iab.omid.library.supershipjp.a.d d;
    private float a_3 = 0.0f;
    private   a e;

    /**
     * The volume is kept for d() and pushed to every session in the registry's c() collection; the
     * registry is fetched once and then reused.
     */
    @Override
    public void a(float volume) {
        this.a_3 = volume;
        if(this.e == null) {
            this.e = a.a();
        }

        for (com.iab.omid.library.supershipjp.adsession.a adSession : (Collection<com.iab.omid.library.supershipjp.adsession.a>) this.e.c()) {
            adSession.getAdSessionStatePublisher().a(volume);
        }

    }

    public f(com.iab.omid.library.supershipjp.a.e mainFactory, com.iab.omid.library.supershipjp.a.b contextFactory) {
        this.b_3 = mainFactory;
        this.c = contextFactory;
    }

    public static f a() {
        if (f == null) {
            com.iab.omid.library.supershipjp.a.b contextFactory = new com.iab.omid.library.supershipjp.a.b();
            com.iab.omid.library.supershipjp.a.e mainFactory = new com.iab.omid.library.supershipjp.a.e();

            f = new f(mainFactory, contextFactory);
        }

        return f;
    }

    /**
     * This must run before b() or c(), since both call d, which stays null until it does.
     */
    public void a(Context context) {
        com.iab.omid.library.supershipjp.a.a provider = c.a();
        d = b_3.a(new Handler(), context, provider, this);
    }

    @Override
    public void a(boolean isForeground) {
        // Reached only through b, and only while b is tracking and the state has actually changed.
        if (isForeground) {
            TreeWalker.getInstance().a();
        } else {
            TreeWalker.getInstance().c();
        }
    }

    /**
     * Registers as b's listener before starting it, so later changes reach the walker. Starting
     * pushes the foreground state to all sessions.
     */
    public void b() {
        b.a().a(this);
        b.a().b();
        TreeWalker.getInstance().a();
        d.a();
    }

    /**
     * Stopping b also clears this listener, so later app state changes no longer reach the walker.
     */
    public void c() {
        TreeWalker.getInstance().b();
        b.a().c();
        d.b();
    }

    /**
     * 0.0 until the first a(float) call.
     */
    public float d() {
        return this.a_3;
    }
}

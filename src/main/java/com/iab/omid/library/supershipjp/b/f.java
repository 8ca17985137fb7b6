/*
 * Lazily created singleton that links volume changes and the app state to the ad sessions and the
 * TreeWalker. a(Context) builds volumeObserver from mainFactory with a new Handler, a provider
 * from contextFactory and this object as its callback. Each volume update is cached and pushed to
 * the sessions in the registry's c() collection. b() subscribes to b's foreground changes and
 * starts tracking, the walker and the observer. c() undoes these in reverse order.
 */
package com.iab.omid.library.supershipjp.b;

import android.content.Context;
import android.os.Handler;

import com.iab.omid.library.supershipjp.walking.TreeWalker;

// Starts or pauses the TreeWalker when the app state reported by b changes
public class f implements com.iab.omid.library.supershipjp.a.c, b.a {
    /**
     * Created on the first call to a().
     */
    private static f instance;
    private final com.iab.omid.library.supershipjp.a.b contextFactory;
    private final com.iab.omid.library.supershipjp.a.e mainFactory;
    private com.iab.omid.library.supershipjp.a.d volumeObserver;
    /**
     * Last volume received. It stays 0.0 until the first callback and is returned by d().
     */
    private float volume = 0.0f;
    /**
     * Looked up on the first volume callback and reused afterwards.
     */
    private a registry;

    /**
     * Caches the new volume, then sets it on each session's state publisher.
     */
    @Override
    public void a(float volume) {
        this.volume = volume;
        if(this.registry == null) {
            this.registry = a.a();
        }

        for (com.iab.omid.library.supershipjp.adsession.a adSession : this.registry.c()) {
            adSession.getAdSessionStatePublisher().a(volume);
        }

    }

    public f(com.iab.omid.library.supershipjp.a.e mainFactory, com.iab.omid.library.supershipjp.a.b contextFactory) {
        this.mainFactory = mainFactory;
        this.contextFactory = contextFactory;
    }

    /**
     * Builds the default factories. Other factories can be supplied through the public
     * constructor.
     */
    public static f a() {
        if (instance == null) {
            com.iab.omid.library.supershipjp.a.b contextFactory = new com.iab.omid.library.supershipjp.a.b();
            com.iab.omid.library.supershipjp.a.e mainFactory = new com.iab.omid.library.supershipjp.a.e();

            instance = new f(mainFactory, contextFactory);
        }

        return instance;
    }

    /**
     * This must run before b() or c(), since both call volumeObserver, which stays null until it does.
     */
    public void a(Context context) {
        com.iab.omid.library.supershipjp.a.a provider = contextFactory.a();
        volumeObserver = mainFactory.a(new Handler(), context, provider, this);
    }

    /**
     * Called by b's listener: true calls TreeWalker a(), the same call b() makes, and false calls
     * c().
     */
    @Override
    public void a(boolean isForeground) {
        if (isForeground) {
            TreeWalker.getInstance().a();
        } else {
            TreeWalker.getInstance().c();
        }
    }

    /**
     * The listener is registered before tracking starts, so every later change reaches this
     * object.
     */
    public void b() {
        b.a().a(this);
        b.a().b();
        TreeWalker.getInstance().a();
        volumeObserver.a();
    }

    /**
     * Calls TreeWalker b() rather than the c() used for background, and b().c() also drops this
     * object as b's listener.
     */
    public void c() {
        TreeWalker.getInstance().b();
        b.a().c();
        volumeObserver.b();
    }

    /**
     * Returns the cached volume from the last callback.
     */
    public float d() {
        return this.volume;
    }
}

/*
 * Stores itself as a static Context in onCreate, so getContext() returns null only before the
 * Application is created.
 */
package com.daldavan.vannyvabiola;

import android.app.Application;
import android.content.Context;

/**
 * The app's start: keeps the application Context for the parts that run before they have one of
 * their own (ConnectivityChecker, and AudioCacheMap's cache folder).
 */
public class AudioplayerApplication extends Application {
    private static Context context;

    static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}

/*
 * Reports whether the device has a usable network through one shared instance. getInstance must
 * run before isOnline, because it stores the context that isOnline uses.
 */
package com.icesoft.voyent.vras.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network: one instance per app.
 */
public class AppConnectionStatus {
    private static AppConnectionStatus instance;
    private Context context;

    public static synchronized AppConnectionStatus getInstance(Context context) {
        if (instance == null) {
            instance = new AppConnectionStatus();
        }
        // Rebound on every call, and always to the application context, so the shared instance
        // never keeps an Activity alive.
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * True when the platform reports an active network that is connected or connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network, as when there is no network at all, yields false.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }
}

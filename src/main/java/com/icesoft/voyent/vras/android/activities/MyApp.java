package com.icesoft.voyent.vras.android.activities;

import android.app.Application;
import android.content.Context;

/**
 * A new process has no access token request in flight, so it clears the flag that a killed
 * process may have left set.
 */
public class MyApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        getSharedPreferences("VoyentPref", Context.MODE_PRIVATE).edit().putBoolean("voyent.gettingNewToken", false).apply();
    }
}

package com.icesoft.voyent.vras.android.activities;

import android.app.Application;

/**
 * Adds no behaviour beyond the platform Application class.
 */
public class MyApp extends Application {
}

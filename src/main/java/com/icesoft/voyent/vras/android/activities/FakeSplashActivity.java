/*
 * Activity that only logs a line when created; it sets no layout and starts nothing, so it stays
 * open until closed.
 */
package com.icesoft.voyent.vras.android.activities;

import android.app.Activity;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FakeSplashActivity extends Activity {
    private static final String TAG = "FakeSplashActivity";
    private Logger LOG = LoggerFactory.getLogger("FakeSplashActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LOG.info("TEST: Getting triggered");
    }

}

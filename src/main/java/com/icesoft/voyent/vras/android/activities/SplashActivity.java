/*
 * Entry screen with no layout that routes on connectivity at launch. When online it opens
 * MainActivity; when offline it opens ConnectionErrorActivity. Either way it finishes, so going
 * back never returns here.
 */
package com.icesoft.voyent.vras.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.icesoft.voyent.vras.android.util.AppConnectionStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashActivity extends Activity {
    private static final String TAG = "SplashActivity";
    private Logger LOG = LoggerFactory.getLogger("SplashActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(AppConnectionStatus.getInstance(this).isOnline()) {
            LOG.debug("App has connectivity");

            // Unlike the error screens, this sets no clear-top flags, so MainActivity starts as a
            // plain new activity.
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else
        { LOG.debug("App doesn't have connectivity");
            Intent intent = new Intent(this, ConnectionErrorActivity.class);
            startActivity(intent);
            finish();
        }
    }
}

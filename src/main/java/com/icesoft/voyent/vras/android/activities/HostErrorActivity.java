/*
 * Shows the host connection error layout. Its retry button returns to MainActivity without testing
 * connectivity, reusing a running instance and clearing screens above it, then closes itself.
 */
package com.icesoft.voyent.vras.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.icesoft.voyent.vras.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostErrorActivity extends Activity {
    private static final String TAG = "HostErrorActivity";
    private Logger LOG = LoggerFactory.getLogger("HostErrorActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.host_connection_error);
    }

    public void testConnection(View view) {
        checkConnection();
    }

    public void checkConnection() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The methodName extra carries refreshPage to MainActivity with this intent.
        intent.putExtra("methodName", "refreshPage");
        startActivity(intent);
        finish();
    }
}

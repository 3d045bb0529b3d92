/*
 * Offline screen that waits for connectivity and then hands control back to MainActivity. On
 * creation it checks once and leaves at once if already online; otherwise it listens for
 * connectivity changes and also offers a manual test button. Both of those paths end in
 * checkConnection. On success, checkConnection requests a fresh access token by broadcast, returns
 * to MainActivity only when the saved run flag is set, and closes.
 */
package com.icesoft.voyent.vras.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.icesoft.voyent.vras.android.R;
import com.icesoft.voyent.vras.android.fcm.GetAccessTokenReceiver;
import com.icesoft.voyent.vras.android.util.AppConnectionStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionErrorActivity extends Activity {
    private static final String TAG = "ConnectionErrorActivity";
    private Logger LOG = LoggerFactory.getLogger("ConnectionErrorActivity");

    /**
     * Null whenever it is not registered, so the release method can run more than once without
     * unregistering twice.
     */
    BroadcastReceiver connectivityReciever;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connection_error);

        // Already online: return to the existing MainActivity, clearing screens above it, then
        // request a token. The early return skips registering the receiver, so there is nothing to
        // release later.
        if(AppConnectionStatus.getInstance(this).isOnline()){
            LOG.debug("App has connectivity");

            Intent main = new Intent(this, MainActivity.class);
            main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(main);

            LOG.info("Broadcast Sent: Getting access token");
            Intent fcmIntent = new Intent(this, GetAccessTokenReceiver.class);
            sendBroadcast(fcmIntent);

            finish();
            return;
        }

        if ( connectivityReciever == null ) {
            connectivityReciever = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LOG.info("Broadcast Received: Connectivity receiver, connection error");
                    // Connectivity broadcasts are sticky, so registering delivers the last known
                    // state at once. Skipping that first delivery avoids retesting the state
                    // onCreate just found offline.
                    if (!connectivityReciever.isInitialStickyBroadcast()) checkConnection();
                }
            };
            IntentFilter firstFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReciever, firstFilter);
        }
    }

    /**
     * Click handler for the layout's test button; the View argument is unused.
     */
    public void testConnection(View view) {
        checkConnection();
    }

    public void checkConnection() {
        if (AppConnectionStatus.getInstance(this).isOnline()) {
            LOG.debug("App has connectivity");
            Toast.makeText(this, R.string.connection_test_success, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, MainActivity.class);
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
            // A missing key reads as false, so MainActivity is started only if the run flag was
            // saved as true.
            Boolean on = sharedPreferences.getBoolean("voyent.run.status", false);

            // The token request goes out whether or not MainActivity is restarted.
            LOG.info("Broadcast Sent: Getting access token, connection error");
            Intent fcmIntent = new Intent(this, GetAccessTokenReceiver.class);
            sendBroadcast(fcmIntent);
            if(on) {
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // A second tap or change before the screen closes finds the receiver already gone.
            releaseConnectivityReceiver();
            finish();
        } else {
            Toast.makeText(this, R.string.connection_test_failure, Toast.LENGTH_SHORT).show();
        }
    }

    private void releaseConnectivityReceiver() {
        if (connectivityReciever != null) {
            unregisterReceiver(connectivityReciever);
            connectivityReciever = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen while still offline releases the receiver.
        releaseConnectivityReceiver();
        super.onDestroy();
    }
}

/*
 * Performs the app's startup work for any broadcast it receives, ignoring the intent's contents.
 * The two Shared calls run first, in the order shown, and only after they return is the alert
 * request broadcast with voyent.isOnStart set to true.
 */
package com.icesoft.voyent.vras.android.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.icesoft.voyent.vras.android.common.Shared;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartupReceiver extends BroadcastReceiver {
    private static final String TAG = "VoyentStartupService";
    private Logger LOG = LoggerFactory.getLogger(TAG);

    @Override
    public void onReceive (Context context, Intent intent){
        LOG.info("In startup service");

        // Decrypt the account information
        Shared.decryptAccount(context);
        // Update our FCM token
        Shared.updateFCM(context);

        // Make a new alert request
        Intent alertIntent = new Intent(context, GetAlertsReciever.class).putExtra("voyent.isOnStart", true);
        context.sendBroadcast(alertIntent);
    }
}

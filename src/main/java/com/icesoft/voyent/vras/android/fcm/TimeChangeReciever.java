package com.icesoft.voyent.vras.android.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Forces a new access token when the device time changes
public class TimeChangeReciever extends BroadcastReceiver {
    private static final String TAG = "TIME_ZONE";
    private Logger LOG = LoggerFactory.getLogger(TAG);

    @Override
    public void onReceive (final Context context, final Intent outerIntent){
        LOG.info("Time receiver triggered");
        SharedPreferences sharedPref = context.getSharedPreferences("VoyentPref",Context.MODE_PRIVATE);
        // Zeroing voyent.token.expires makes PostLocationReceiver treat the token as expired on
        // its next post, since any current time exceeds 0, so it fetches a new one first.
        SharedPreferences.Editor editor = sharedPref.edit();

        // Set our last used token to nothing
        editor.putLong("voyent.token.expires",0).apply();

        // Make sure we send out a token request
        Intent tokenIntent = new Intent(context, GetAccessTokenReceiver.class);
        // Sent without voyent.isvoyentlocationtoken, unlike the requests from
        // PostLocationReceiver.
        context.sendBroadcast(tokenIntent);
    }

}

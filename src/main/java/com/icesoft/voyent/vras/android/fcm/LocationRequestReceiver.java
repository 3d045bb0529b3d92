/*
 * Forwards the location from a fused location result to LocationHandlerReceiver under
 * voyent.geofence.center; broadcasts carrying no location result are ignored.
 */
package com.icesoft.voyent.vras.android.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationResult;

public class LocationRequestReceiver extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        if (LocationResult.hasResult(intent)) {
            Intent  locationIntent = new Intent(context, LocationHandlerReceiver.class);
            // getLastLocation takes the newest location of the batch.
            locationIntent.putExtra("voyent.geofence.center", LocationResult.extractResult(intent).getLastLocation());
            context.sendBroadcast(locationIntent);
        }
    }
}

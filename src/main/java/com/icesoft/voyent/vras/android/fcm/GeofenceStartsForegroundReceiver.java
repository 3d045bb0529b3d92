/*
 * Starts and stops the foreground service as the device enters and leaves geofences. On entry, it
 * copies each triggering geofence's entry from the stored alert set into a separate foreground
 * alert set and starts ForegroundService with action "startup". On any other transition, it
 * removes those ids and sends "stop" once the set is empty, or "nothing" otherwise. The triggering
 * location travels to the service as the voyent.geofence.center extra.
 */
package com.icesoft.voyent.vras.android.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The foreground alert set in VoyentPref holds the ids of the geofences the device is currently
 * inside, so exits from overlapping geofences stop the service only after the last one.
 */
public class GeofenceStartsForegroundReceiver extends BroadcastReceiver {
    private static final String TAG = "GeofenceStartingForeground";
    private static Logger LOG = LoggerFactory.getLogger(TAG);
    @Override
    public void onReceive(final Context context, final Intent intent){
        try {

            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
            if (geofencingEvent.hasError()) {
                LOG.info(" Geofencing event has error: " + geofencingEvent.getErrorCode());
            } else {
                LOG.info(" Geofence triggered, determining if we're entering or leaving.");
// Get the transition type.
                int geofenceTransition = geofencingEvent.getGeofenceTransition();
                Intent serviceIntent = new Intent(context, ForegroundService.class);
                List<Geofence> geofences = geofencingEvent.getTriggeringGeofences();
                JSONArray idsToAdd = new JSONArray();
                for (Geofence g : geofences) {
                    idsToAdd.put(g.getRequestId());
                }
                serviceIntent.putExtra("voyent.geofence.center", geofencingEvent.getTriggeringLocation());
                SharedPreferences settings = context.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                JSONObject foregroundAlertSet = new JSONObject(settings.getString("voyent.foregroundAlertSet", "{}"));
                JSONObject allAlertsSet = new JSONObject(settings.getString("voyent.alertSet", "{}"));
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    LOG.info(" Entered geofence, attempting to start foreground service.");
                    for (int i = 0; i < idsToAdd.length(); i++) {
                        // getString stores each alert as its JSON text rather than as a nested
                        // object. An id missing from the alert set throws, and the catch below
                        // then skips saving and starting the service.
                        foregroundAlertSet.put(idsToAdd.getString(i), allAlertsSet.getString(idsToAdd.getString(i)));
                    }
                    editor.putString("voyent.foregroundAlertSet", foregroundAlertSet.toString());
                    serviceIntent.setAction("startup");
                    // On Android O and later, startForegroundService is used, which requires the
                    // started service to call startForeground shortly afterwards; earlier versions
                    // use startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                } else {
                    // Every transition other than ENTER, such as exit or dwell, is treated as
                    // leaving.
                    for (int i = 0; i < idsToAdd.length(); i++) {
                        foregroundAlertSet.remove(idsToAdd.getString(i));
                    }
                    editor.putString("voyent.foregroundAlertSet", foregroundAlertSet.toString()).apply();
                    // An empty set means the device is outside every tracked geofence, which is
                    // the only case that sends "stop".
                    if (foregroundAlertSet.length() == 0) {
                        LOG.info(" Leaving geofence, no longer in any geofences, stopping");
                        serviceIntent.setAction("stop");
                    } else {
                        LOG.info(" Leaving a geofence, still in some geofences, not doing anything");
                        serviceIntent.setAction("nothing");
                    }
                    // Both branches call startService here, unlike the entry path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startService(serviceIntent);
                    } else {
                        context.startService(serviceIntent);
                    }
                }
                // Commits the entry-path changes; on the exit path they were already applied
                // above.
                editor.apply();

            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

    }
}

/*
 * Handles geofence broadcasts from Google Play location services and turns them into location
 * reports for alert zones stored as JSON in shared preferences. When the stored access token has
 * expired, it asks GetAccessTokenReceiver for a new one and reruns the same handling on a
 * background thread after a sleep. Otherwise, for each triggering geofence it picks the most
 * central in-range geofence of the same alert stack. It then either reports the location through
 * sendLocation and PostLocationReceiver, or, when the device is outside the zone polygon, removes
 * the geofence and re-adds it as a circle after a wait derived from the distance.
 */
package com.icesoft.voyent.vras.android.fcm;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.icesoft.voyent.vras.android.common.Constants;
import com.icesoft.voyent.vras.android.common.Shared;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as the broadcast target of geofence pending intents. The delayed re-add in handleGeofence
 * registers its circle with an intent that points back at this class, so re-added fences are
 * handled here too.
 */
public class GeofenceIntentService extends BroadcastReceiver {

    private static final String TAG = "GeofencingIntentService";
    private Logger LOG = LoggerFactory.getLogger(TAG);
    /**
     * Wait in milliseconds before a circular geofence is re-added. It is recomputed from the
     * distance to the polygon, with a 60000 ms floor, before each timer is scheduled.
     */
    private int polyRepeatDwell = 10000;
    /**
     * Sleep in milliseconds before CycleLocationWithIntent retries. It starts at 1000 and is set
     * to 10000 once a call on this instance finds a valid token.
     */
    private long delay = 1000;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LOG.info("Geofence: We made it into geofence trigger");
        handleGeofence(intent, context);

    }
    /**
     * Works on the GeofencingEvent carried by the intent and rethrows nothing. A failure for one
     * geofence is logged and the loop continues, while a failure outside the loop only prints its
     * stack trace.
     */
    private void handleGeofence(Intent intent, Context context)
    {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        LOG.info("In geofence.");
        if(geofencingEvent.hasError()){
            LOG.error("Geofencing event error: " + geofencingEvent.getErrorCode());
        }
        else
        {
            // VoyentPref holds the token expiry and the alert set. The alert set is a JSON object
            // keyed by geofence request id, whose entries carry alertId, stackId, positionInStack,
            // geometry, humanName, circleInfo and, once reported, triggered.
            final SharedPreferences settings = context.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
            List<Geofence> triggeredGeofences = geofencingEvent.getTriggeringGeofences();
            LOG.info(geofencingEvent.toString());
            Location currentGeofenceLocation = geofencingEvent.getTriggeringLocation();
            // A missing expiry reads as 0, so it counts as expired. The retry reenters this method
            // with the same intent, so the refresh request and the wait repeat until the stored
            // expiry lies in the future.
            if(settings.getLong("voyent.token.expires",0) < (System.currentTimeMillis()))
            {
                LOG.info("In geofence intent, trying to get new access token");
                Intent voyentIntent = new Intent(context, GetAccessTokenReceiver.class);
                voyentIntent.putExtra("voyent.isvoyentlocationtoken", true);
                context.sendBroadcast(voyentIntent);
                AsyncTask.execute(new CycleLocationWithIntent(intent,context));
            }
            else {
                try {
                    delay = 10000;
                    // Parsed once per call. sendLocation mutates this same object and writes it
                    // back to preferences, so the in-memory copy and the stored set match after
                    // each report.
                    JSONObject allAlertsObj = new JSONObject(settings.getString("voyent.alertSet", "{}"));
                    // Request ids already handled during this event, filled from
                    // geofencesToRemove. A geofence consumed as part of an earlier stack is
                    // therefore skipped when the outer loop reaches it.
                    JSONObject geofenceTriggered = new JSONObject();
                    for (int geofenceIndex = 0; geofenceIndex < triggeredGeofences.size(); geofenceIndex++) {
                        Geofence currentGeofence = triggeredGeofences.get(geofenceIndex);
                        String zoneId = currentGeofence.getRequestId();
                        String actualZoneId = "";
                        try {
                            // The zone id is the text after the first "--"; for example
                            // "stackA--zone7" has the marker at index 6 and yields "zone7".
                            // Without the marker, indexOf gives -1, so only the first character is
                            // dropped.
                            int endOfStackIndex = zoneId.indexOf("--");
                            actualZoneId = zoneId.substring(endOfStackIndex + 2);
                            if(!geofenceTriggered.has(zoneId)) {
                                // Throws if the id is not in the stored alert set; the catch below
                                // logs it and moves on to the next geofence.
                                JSONObject innerJson = allAlertsObj.getJSONObject(zoneId);
                                String alertId = innerJson.getString("alertId");
                                String stackId = innerJson.getString("stackId");
                                LOG.info("Handling Geofence " + zoneId);
                                JSONObject geofencesToRemove = new JSONObject();

                                // Among nearby geofences of the same stack, pick the one most central to the stack.
                                for (int secondGeofenceIndex = geofenceIndex; secondGeofenceIndex < triggeredGeofences.size(); secondGeofenceIndex++) {
                                    // The scan starts at the current index, so the current
                                    // geofence is compared with itself. It is marked for removal
                                    // only if it too is within the distance threshold.
                                    JSONObject possibleTriggerJSON = allAlertsObj.getJSONObject(triggeredGeofences.get(secondGeofenceIndex).getRequestId());
                                    if (possibleTriggerJSON.getString("alertId").equals(alertId) && possibleTriggerJSON.getString("stackId").equals(stackId)) {
                                        JSONArray potXY = possibleTriggerJSON.getJSONArray("geometry");

                                        LOG.info("Geofence " + triggeredGeofences.get(secondGeofenceIndex).getRequestId() + " is in the same stack as current. Checking distance.");
                                        double distanceToPointInM = Shared.distanceBetweenPointAndPolygon(potXY, currentGeofenceLocation.getLatitude(), currentGeofenceLocation.getLongitude());
                                        // Dividing by 36 assumes travel at 36 m/s, about 130 km/h,
                                        // so the 60 s threshold below means 2160 m. For example,
                                        // 720 m gives 20 s and qualifies, while 3600 m gives 100 s
                                        // and does not.
                                        double distanceToPointInS = distanceToPointInM / 36;
                                        LOG.info("Distance is " + distanceToPointInM + " meters. Assuming 130 km/h, it is " + distanceToPointInS + " seconds away.");
                                        if (distanceToPointInS < 60) {
                                            LOG.info("Geofence is inside distance threshold");
                                            geofencesToRemove.put(triggeredGeofences.get(secondGeofenceIndex).getRequestId(),"yes");
                                            // Compares against the currently selected entry, which
                                            // may already have been replaced, so the lowest
                                            // positionInStack within range wins. On a tie, the
                                            // earlier geofence is kept.
                                            if (possibleTriggerJSON.getInt("positionInStack") < innerJson.getInt("positionInStack")){
                                                LOG.info("Geofence is more central to stack than currently selected alert, updating.");
                                                currentGeofence = triggeredGeofences.get(secondGeofenceIndex);
                                                String potentialTriggeringZone = currentGeofence.getRequestId();
                                                zoneId = potentialTriggeringZone;
                                                actualZoneId = potentialTriggeringZone.substring(potentialTriggeringZone.indexOf("--") + 2);
                                                innerJson = possibleTriggerJSON;
                                            }
                                        }
                                    }
                                }

                                // Marked ids go into geofenceTriggered before the asynchronous
                                // removal, so the rest of this loop skips them whether or not the
                                // removal succeeds.
                                if (geofencesToRemove.length() > 0) {
                                    List<String> geofencesToActuallyRemove = new ArrayList<String>();
                                    Iterator<String> keys = geofencesToRemove.keys();
                                    while(keys.hasNext())
                                    {
                                        String keyToRemove = keys.next();
                                        geofenceTriggered.put(keyToRemove, geofencesToRemove.get(keyToRemove));
                                        geofencesToActuallyRemove.add(keyToRemove);
                                    }
                                    GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
                                    geofencingClient.removeGeofences(geofencesToActuallyRemove)
                                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                @Override
                                                public void onSuccess(Void v) {
                                                    LOG.info("Removed geofences successfully");
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(Exception e) {
                                                    LOG.error("Removing geofence failed " + e.getMessage());
                                                }
                                            });
                                }

                                // alertId is left unchanged by the switch above because any
                                // replacement must share it. Only the zone id, the selected entry
                                // and the geofence move to the more central one.
                                Intent payload = new Intent(context, PostLocationReceiver.class);
                                payload.putExtra("voyent.alertId", alertId);
                                payload.putExtra("voyent.zoneId", actualZoneId);
                                payload.putExtra("voyent.latId", currentGeofenceLocation.getLatitude());
                                payload.putExtra("voyent.lngId", currentGeofenceLocation.getLongitude());
                                String debugLogString = "";
                                debugLogString += "The geofence is " + innerJson.getString("humanName") + ". Triggered at " + currentGeofenceLocation.getLongitude() + " , " + currentGeofenceLocation.getLatitude() + " (lng,lat). Triggered at ";
                                Date dateTime = new Date();
                                debugLogString += dateTime.toString();
                                LOG.info(debugLogString);
                                // The zone polygon, used for the distance calculation below when
                                // the location lies outside it.
                                JSONArray pointsToPoly = innerJson.getJSONArray("geometry");
                                // Is the current location in the polygon?
                                if (Shared.PointIsInRegion(currentGeofenceLocation.getLatitude(), currentGeofenceLocation.getLongitude(), innerJson.getJSONArray("geometry"))) {
                                    // In the polygon, send it off.
                                    sendLocation(context, payload, allAlertsObj, innerJson, zoneId);
                                }
                                else {
                                    // Not in the polygon... repeat this geofence after a wait based on the distance to the polygon (at 36 m/s, at least one minute).
                                    LOG.info("Geofence: In polygon geofence, location not in polygon, recreating for " + innerJson.getString("humanName"));
                                    // Worked example: 5000 m gives 5000 / 36 * 1000, about 138888
                                    // ms, while 1000 m gives about 27777 ms, which the floor below
                                    // raises to 60000 ms.
                                    double distanceToPointInM = Shared.distanceBetweenPointAndPolygon(pointsToPoly, currentGeofenceLocation.getLatitude(), currentGeofenceLocation.getLongitude());
                                    // Used only in the log line below.
                                    double speedOfVehicleInKPH = currentGeofenceLocation.getSpeed();
                                    double timeToWaitInMS = ((distanceToPointInM / 36.0) * 1000);
                                    polyRepeatDwell = (int) timeToWaitInMS;
                                    if (polyRepeatDwell < 60 * 1000)
                                        polyRepeatDwell = 60 * 1000;
                                    LOG.info("Repeat Dwell Time is " + polyRepeatDwell + " milliseconds. Distance is " + distanceToPointInM + " meters.");
                                    // A location this close to the polygon is treated as inside
                                    // it: it is reported right away and no timer is set.
                                    if (distanceToPointInM <= Constants.CUT_OFF_DISTANCE_IN_METERS) {
                                        LOG.info("Inside min-distance, sending location anyways.");
                                        sendLocation(context, payload, allAlertsObj, innerJson, zoneId);
                                    } else {
                                        LOG.info("Geofence: Speed is " + speedOfVehicleInKPH + " and distance to point is " + distanceToPointInM + " setting the repeat time to " + polyRepeatDwell + " ms");
                                        // Remove the geofence now and re-add it as a circle after the wait, unless it has been triggered meanwhile.
                                        JSONObject circleInfoObj = new JSONObject(innerJson.getString("circleInfo"));
                                        // circleInfo is stored as a JSON string whose center array
                                        // holds longitude first, then latitude.
                                        double longitude = circleInfoObj.getJSONArray("voyent.geofence.center").getDouble(0);
                                        double latitude = circleInfoObj.getJSONArray("voyent.geofence.center").getDouble(1);
                                        double radius = circleInfoObj.getDouble("voyent.geofence.radius");
                                        // After a switch to a more central geofence, this is that
                                        // geofence's id, matching zoneId.
                                        final String id = currentGeofence.getRequestId();
                                        List<String> idsToRemove = new ArrayList<String>();
                                        idsToRemove.add(id);
                                        final GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
                                        // The triggered check reads the stored alert set when the
                                        // timer runs, so a trigger saved during the wait counts.
                                        new Timer().schedule(new TimerTask() {
                                            @SuppressLint("MissingPermission")
                                            @Override
                                            public void run() {
                                                LOG.info("Geofence: Making geofence after delay");
                                                // has(id) checks this call's in-memory snapshot,
                                                // while the triggered test rereads the stored alert
                                                // set, so a report saved during the wait stops the
                                                // re-add. If the stored set has no entry for id,
                                                // getJSONObject throws and the catch below logs it.
                                                if (allAlertsObj.has(id)) {
                                                    try {
                                                        if (!new JSONObject(settings.getString("voyent.alertSet", "{}")).getJSONObject(id).has("triggered")) {
                                                            GeofencingRequest.Builder geofenceRequestBuilder = new GeofencingRequest.Builder();
                                                            Geofence geofence = new Geofence.Builder()
                                                                    .setCircularRegion(latitude, longitude, (float) radius)
                                                                    .setRequestId(id)
                                                                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                                                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                                                                    .build();
                                                            // INITIAL_TRIGGER_ENTER makes the new circle fire at
                                                            // once if the device is already inside it, so the
                                                            // polygon test runs again right after the wait.
                                                            GeofencingRequest geofenceRequest = geofenceRequestBuilder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER).addGeofence(geofence).build();
                                                            LOG.info("Geofence: Before restart " + GeofenceIntentService.class);
                                                            Intent geofenceRestart = new Intent(context.getApplicationContext(), GeofenceIntentService.class);
                                                            geofenceRestart.putExtra("voyent.zoneType", "polygon");
                                                            // With a fixed request code and FLAG_UPDATE_CURRENT,
                                                            // every re-added circle shares one PendingIntent
                                                            // whose extras are replaced each time.
                                                            PendingIntent mGeofenceRestart = PendingIntent.getBroadcast(
                                                                    context.getApplicationContext(),
                                                                    Constants.GEOFENCE_PENDING_NUMBER,
                                                                    geofenceRestart,
                                                                    PendingIntent.FLAG_UPDATE_CURRENT);
                                                            geofencingClient.addGeofences(geofenceRequest, mGeofenceRestart)
                                                                    .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                                        @Override
                                                                        public void onSuccess(Void v) {
                                                                            LOG.info("Geofence: Made a long-term geofence " + id + " to test for in-polygon. Center is " + longitude + " , " + latitude + " radius is " + radius);
                                                                        }
                                                                    })
                                                                    .addOnFailureListener(new OnFailureListener() {
                                                                        @Override
                                                                        public void onFailure(Exception e) {
                                                                            LOG.info("Geofence: " + id + " failed to make long-term geofence" + e.getMessage());
                                                                        }
                                                                    });
                                                        }
                                                    } catch (JSONException e) {
                                                        LOG.error("Error getting JSON object to rebuild geofence.");
                                                    }
                                                }


                                            }
                                        }, polyRepeatDwell);
                                        // Issued right after the timer is scheduled, so the old
                                        // geofence stops firing during the wait. The removal runs
                                        // asynchronously and only logs its outcome.
                                        geofencingClient.removeGeofences(idsToRemove)
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void v) {
                                                        LOG.info("Geofence: Removed geofence to be created after wait");
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(Exception e) {
                                                        LOG.info("Geofence: Removing geofence failed " + e.getMessage());
                                                    }
                                                });

                                    }
                                }
                            }
                            else
                                continue;
                        }
                        catch (Exception ex) {
                            // Logs any failure for this geofence, including a missing alert entry
                            // or malformed JSON, and lets the loop continue.
                            LOG.info("Error in processing geofence " + zoneId);
                        }
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Reports a location for the zone selected by handleGeofence, given the PostLocationReceiver
     * payload, the shared alert set, the selected entry and its full request id. It marks that
     * entry, and every entry of the same stack with a higher positionInStack, as triggered. It
     * then stores the whole set and removes all those geofences, so the less central zones of the
     * stack do not report later. Throws JSONException if an entry in the set lacks stackId or
     * positionInStack.
     */
    private void sendLocation(Context context, Intent payload, JSONObject allAlertsObj, JSONObject innerJson, String zoneId) throws JSONException {
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "voyent:geofenceTriggeredLock");
        // The wake lock has a 20 s timeout and no release call, so it ends only when that timeout
        // expires.
        wakeLock.acquire(20000);
        // triggered is the flag the delayed re-add timer in handleGeofence checks, so a zone
        // reported here is not re-added.
        innerJson.put("triggered", "Yes");
        allAlertsObj.put(zoneId, innerJson);
        context.sendBroadcast(payload);
        final GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
        List<String> fencesToRemove = new ArrayList<String>();
        fencesToRemove.add(zoneId);

        Iterator<String> keys = allAlertsObj.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            JSONObject currentAlert = allAlertsObj.getJSONObject(key);
            // The strict comparison excludes the selected entry itself, so its id is not listed
            // twice for removal.
            if (currentAlert.getString("stackId").equals(innerJson.getString("stackId")) && innerJson.getInt("positionInStack") < currentAlert.getInt("positionInStack")) {
                currentAlert.put("triggered", "Yes");
                fencesToRemove.add(key);
                allAlertsObj.put(key, currentAlert);
            }
        }
        SharedPreferences settings = context.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // apply writes asynchronously and replaces the stored set with this call's in-memory copy.
        editor.putString("voyent.alertSet", allAlertsObj.toString()).apply();
        geofencingClient.removeGeofences(fencesToRemove)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void v) {
                        LOG.info("Removed geofences successfully");
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        LOG.error("Removing geofence failed " + e.getMessage());
                    }
                });

    }
    /**
     * Runnable for the token-refresh retry. It sleeps for delay on an AsyncTask background thread,
     * then reruns handleGeofence with the original intent and context, which checks the stored
     * expiry again.
     */
    private class CycleLocationWithIntent implements Runnable {
        Intent intent;
        Context context;
        CycleLocationWithIntent(Intent intent, Context context)
        {
            this.intent = intent;
            this.context = context;
        }
        public void run() {
            LOG.info("In geofence intent, trying to cycle");
            // Blocks only the background thread, not the main thread that delivered the broadcast.
            SystemClock.sleep(delay);
            handleGeofence(intent,context);

        }
    }
}

/*
 * Decides, for each location passed on by LocationRequestReceiver, which stored foreground alert
 * zones the device has reached, then narrows or stops the tracking service. onReceive walks the
 * zones in voyent.foregroundAlertSet, clears ones already triggered and sends each zone the point
 * lies in, or lies within 100 m of, to submitLocation. submitLocation records the zone in
 * voyent.alertSet and broadcasts the point to PostLocationReceiver. Both methods update the length
 * field and the shared geofencesToRemove list, and after the loop that list drives removal from
 * the stored set and from Play services geofencing.
 */
package com.icesoft.voyent.vras.android.fcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.annotation.NonNull;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.icesoft.voyent.vras.android.common.Shared;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationHandlerReceiver extends BroadcastReceiver {
    private static final String TAG = "LocationHandler";
    private Logger LOG = LoggerFactory.getLogger(TAG);

    /**
     * Count of zones still pending in the current pass. It starts at the number of entries and
     * goes down once for each triggered or submitted zone of the set, including inside
     * submitLocation, so both methods share it.
     */
    private int length;

    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPref = context.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        // The flag is cleared before returning, so only the one location that arrives after it was
        // set is skipped.
        if (sharedPref.getBoolean("voyent.ignoreFirstLocation", false)){
            LOG.info(" First run on a restarted location service, ignoring.");
            editor.putBoolean("voyent.ignoreFirstLocation", false).apply();
        } else {
            // Only zones farther than 100 m lower this, so it keeps the largest double until such
            // a zone is seen.
            double minimumDistance = Double.MAX_VALUE;
            // The extra is expected to hold the location put there by LocationRequestReceiver.
            Location location = intent.getParcelableExtra("voyent.geofence.center");
            JSONObject currentSet;
            LOG.info(" Got result, location is lat " + location.getLatitude() + " lng " + location.getLongitude());
            try {
                // An absent preference parses as an empty object, giving length 0, so the loop
                // does nothing and the stop branch below runs.
                currentSet = new JSONObject(sharedPref.getString("voyent.foregroundAlertSet", "{}"));
                LOG.info(" information is " + currentSet.toString(4));
                Iterator<String> zoneIds = currentSet.keys();
                List<String> geofencesToRemove = new ArrayList<>();
                length = currentSet.length();
                LOG.info(" Length is registered as " + length);

                while (zoneIds.hasNext()) {
                    String zoneKey = zoneIds.next();
                    // A zone already submitted or cleared by its stack in this pass is skipped.
                    if (currentSet.has(zoneKey) && !geofencesToRemove.contains(zoneKey)) {
                        // Each value is itself a JSON string parsed into a fresh object here, so
                        // the triggered mark submitLocation puts on zoneValues never reaches
                        // currentSet.
                        JSONObject zoneValues = new JSONObject(currentSet.getString(zoneKey));
                        // A zone already marked triggered is only queued for removal and counted
                        // off; its geometry is not checked.
                        if (zoneValues.has("triggered")) {
                            geofencesToRemove.add(zoneKey);
                            length--;
                        } else {
                            JSONArray listOfPairs = zoneValues.getJSONArray("geometry");
                            boolean outsidePolygon = !Shared.PointIsInRegion(location.getLatitude(),
                                    location.getLongitude(), listOfPairs);
                            if (outsidePolygon) {
                                Double minDistance = Shared.distanceBetweenPointAndPolygon(listOfPairs, location.getLatitude(), location.getLongitude());
                                // Example: a point 60 m outside a polygon is submitted as if it
                                // were inside, while one 250 m away only feeds minimumDistance.
                                if(minDistance <= 100) {
                                    LOG.info(" Less than 100m, sending anyways");
                                    submitLocation(context, zoneValues, currentSet, geofencesToRemove, zoneKey, location);
                                } else if(minDistance < minimumDistance){
                                    minimumDistance = minDistance;
                                }
                            } else {
                                submitLocation(context, zoneValues, currentSet, geofencesToRemove, zoneKey, location);
                            }
                        }
                    }
                }

                for(int g = 0; g < geofencesToRemove.size(); g++){
                    currentSet.remove(geofencesToRemove.get(g));
                }

                if(geofencesToRemove.size() != 0) {
                    GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
                    // The removal completes asynchronously; its listeners only log, and the set
                    // below is saved whether or not it succeeds.
                    geofencingClient.removeGeofences(geofencesToRemove)
                            .addOnSuccessListener(new OnSuccessListener<Void>() {
                                @Override
                                public void onSuccess(Void aVoid) {
                                    LOG.info("Removed geofences successfully");
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    LOG.error("Removing geofence failed " + e.getMessage());
                                }
                            });
                }

                editor.putString("voyent.foregroundAlertSet", currentSet.toString()).apply();


                // length reaches 0 once every zone has been triggered, submitted or counted off
                // through its stack, and only then is the service asked to stop.
                if (length == 0) {
                    LOG.info(" Trying to stop foreground service");
                    Intent foregroundService = new Intent(context, ForegroundService.class);
                    foregroundService.setAction("stop");
                    context.startService(foregroundService);
                } else {
                    // Takes the 100 m submit margin off the nearest zone beyond it, so a zone 350
                    // m away is sent as 250 under voyent.MinimumDistanceId.
                    minimumDistance = minimumDistance - 100;
                    if (minimumDistance<= 0)
                        minimumDistance = 0;
                    LOG.info(" Updating service, minimum distance is " + minimumDistance + " meters");
                    Intent foregroundService = new Intent(context, ForegroundService.class);
                    foregroundService.setAction("update");
                    foregroundService.putExtra("voyent.MinimumDistanceId", (float) minimumDistance);
                    context.startService(foregroundService);
                }
            } catch (JSONException e) {
                // A malformed set or a zone lacking geometry ends the pass here, with nothing
                // saved and nothing sent to the service. Zones submitted earlier in the loop are
                // already in voyent.alertSet and broadcast.
                LOG.error("Issue pulling voyent alert set: " + e);
            }
        }
    }









    /**
     * Marks the zone triggered and stores it in voyent.alertSet, marking later zones of the same
     * stack as triggered. It then broadcasts the location to PostLocationReceiver. The zone and
     * those later zones are added to geofencesToRemove.
     */
    private void submitLocation (Context context, JSONObject zoneValues, JSONObject foregroundSet, List<String> geofencesToRemove, String zoneKey,  Location location) throws JSONException{
        LOG.info(" Polygon triggering");
        // Counts this zone off the pending total that onReceive tests against 0.
        length = length - 1;
        SharedPreferences sharedPref =
                context.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Intent intent = new Intent(context, PostLocationReceiver.class);
        zoneValues.put("triggered", "true");
        JSONObject alertSet = new JSONObject(sharedPref.getString("voyent.alertSet", "{}"));

        Iterator<String> stackedZones = alertSet.keys();
        while(stackedZones.hasNext()) {
            String key = stackedZones.next();
            // voyent.alertSet values are read as JSON objects, unlike the string values of the
            // foreground set; an entry lacking stackId or positionInStack throws back to
            // onReceive.
            JSONObject stackedValues = alertSet.getJSONObject(key);
            if (stackedValues.getString("stackId").equals(zoneValues.getString("stackId"))) {
                // We found a part of the same stack, check the position
                if (zoneValues.getInt("positionInStack") < stackedValues.getInt("positionInStack")){
                    // we are in front, disable the later locations
                    stackedValues.put("triggered", "Yes");
                    alertSet.put(key, stackedValues);
                    // Only a zone still pending in the foreground set is counted, and only once.
                    if (foregroundSet.has(key) && !geofencesToRemove.contains(key)) {
                        length = length - 1;
                    }
                    geofencesToRemove.add(key);
                }
            }
        }
        // Written after the loop so the stored copy of this zone carries its triggered mark.
        alertSet.put(zoneKey, zoneValues);
        editor.putString("voyent.alertSet", alertSet.toString()).apply();


        // The key must contain "--": the part before it is sent as the alert id and the part after
        // it as the zone id, so "a1--z7" gives "a1" and "z7".
        intent.putExtra("voyent.alertId", zoneKey.substring(0, zoneKey.indexOf("--")));
        intent.putExtra("voyent.zoneId", zoneKey.substring(zoneKey.indexOf("--") + 2));

        intent.putExtra("voyent.latId", location.getLatitude());
        intent.putExtra("voyent.lngId", location.getLongitude());
        context.sendBroadcast(intent);
        geofencesToRemove.add(zoneKey);
    }

}

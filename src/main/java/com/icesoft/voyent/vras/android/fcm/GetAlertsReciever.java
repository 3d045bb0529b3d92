package com.icesoft.voyent.vras.android.fcm;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.ActivityCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.icesoft.voyent.vras.android.common.Constants;
import com.icesoft.voyent.vras.android.common.Shared;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches the current alert regions, registers a circular entry geofence for each zone and keeps
 * the zone data under "voyent.alertSet". A stale token or an auth or timeout error asks
 * GetAccessTokenReceiver for a refresh and then retries after a delay.
 */
public class GetAlertsReciever extends BroadcastReceiver{
    private static final String TAG = "Get Alert Reciever";
    private Logger LOG = LoggerFactory.getLogger(TAG);
    private PendingIntent geoFencePendingIntent;
    private Context finalContext;
    private boolean doingAsynchDelete = false;
    /**
     * Retry wait in milliseconds. It doubles after every retry and goes back to 10 s once a valid
     * token is found.
     */
    private long delay = 10000;
    private boolean isOnStart = false;

    @Override
    public void onReceive(Context context, Intent intent){
        LOG.info( " In getAlertsReciever" );
        finalContext = context;
        // On start, every zone that has not been triggered is rebuilt, even when its geoHash is
        // unchanged.
        isOnStart = intent.hasExtra( "voyent.isOnStart" );
        getAlert();
    }

    /**
     * Runs on AsyncTask's thread pool so the sleep blocks neither the main thread nor the serial
     * executor. It waits, doubles the delay (10 s, 20 s, 40 s, ... up to 20 minutes) and tries
     * again, and it repeats until the refresh has stored a token that is not expired.
     */
    private class getAlertDelay implements Runnable {
        public getAlertDelay() { }

        @Override
        public void run() {
            SystemClock.sleep(delay);
            delay = Math.min(delay * 2, 20 * 60 * 1000);
            getAlert();
        }
    }

        /**
         * With an expired token this only requests a refresh and schedules a retry. The server is
         * queried only while the stored expiry is still in the future.
         */
        private void getAlert(){
            final SharedPreferences sharedPreferences = finalContext.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
            final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
            String account = null;
            String access_token = null;
            String realm = null;
            String host = null;

            long expires = sharedPreferences.getLong("voyent.token.expires", 0);
            if (expires < System.currentTimeMillis()) {
                //Get a new access token from Voyent
                Intent voyentLocationIntent = new Intent(finalContext, GetAccessTokenReceiver.class);
                voyentLocationIntent.putExtra("voyent.isvoyentlocationtoken", true);
                // Marked as a location token so the refresh runs even when the app is not in the
                // running state.
                finalContext.sendBroadcast(voyentLocationIntent);
                AsyncTask.THREAD_POOL_EXECUTOR.execute(new getAlertDelay());
            } else {
                access_token = sharedPreferences.getString("access_token", null);
                // A usable token resets the backoff for the next failure.
                delay = 1000 * 10;

                AccountManager am = (AccountManager) finalContext.getSystemService(Context.ACCOUNT_SERVICE);

                Account[] accounts = am.getAccountsByType("vras.account");

                Account myAccount = null;
                if (accounts.length != 0) {
                    for (int i = 0; i < accounts.length; i++) {
                        String isAdmin = am.getUserData(accounts[i], "voyent.isAdmin");
                        // The last account without "voyent.isAdmin" user data is chosen.
                        // Connection details are read from preferences only when some account of
                        // this type exists.
                        if (isAdmin == null) {
                            myAccount = accounts[i];
                        }
                    }
                    account = sharedPreferences.getString("account", "");
                    realm = sharedPreferences.getString("realm", "");
                    host = sharedPreferences.getString("host", "");
                }


                RequestQueue queue = Shared.requestQueue(finalContext);
                String url = "https://" + host + "/locate/" + account + "/realms/" + realm + "/regions?access_token=" + access_token+ "&format=mc";
                queue.add(new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            LOG.info( " Got current alerts, processing" );

                            // Starts from the previously stored zones. processAlert removes every
                            // zone the server still returns, so whatever remains afterwards gets
                            // its geofence removed.
                            JSONObject alertSet = new JSONObject( sharedPreferences.getString( "voyent.alertSet", "{}" ) );
                            final JSONObject finalToStore = new JSONObject();
                            List<Geofence> listToAdd = new ArrayList<>();

                            //Loop through returned alerts, process them
                            for( int i = 0; i < response.length(); i++ ) {
                                JSONObject alert = response.getJSONObject( i );
                                processAlert( alert, finalToStore,  alertSet, listToAdd );
                            }

                            //Remove any local geofences not on the server anymore
                            if( !doingAsynchDelete && ActivityCompat.checkSelfPermission( finalContext, Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
                                Iterator<String> alertKeys = alertSet.keys();
                                List<String> toDelete = new ArrayList<String>();
                                while( alertKeys.hasNext() ) {
                                    toDelete.add( alertKeys.next() );
                                }
                                if( toDelete.size() > 0 ) {
                                    removeGeofences( toDelete );
                                }
                                if( listToAdd.size() > 0 ) {
                                    GeofencingClient geofencingClient = LocationServices.getGeofencingClient( finalContext );
                                    // An ENTER initial trigger fires at once for a device that is
                                    // already inside a zone.
                                    geofencingClient.addGeofences( new GeofencingRequest.Builder()
                                        .setInitialTrigger( Geofence.GEOFENCE_TRANSITION_ENTER )
                                        .addGeofences( listToAdd )
                                        .build(), getPendingIntent() )
                                    .addOnSuccessListener( new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void something ) {
                                            LOG.info(" Added geofence successfully");
                                            // The complete set replaces the stored one only after
                                            // registration succeeds.
                                            sharedPreferencesEditor.putString( "voyent.alertSet", finalToStore.toString() ).apply();
                                        }
                                    } ).addOnFailureListener( new OnFailureListener() {
                                        @Override
                                        public void onFailure(Exception e ) {
                                            LOG.info( " Geofence creation failed " + e.getMessage() );
                                            // Zones without a fence are left out, so the next fetch adds them again.
                                            for( Geofence geofence : listToAdd ) {
                                                finalToStore.remove( geofence.getRequestId() );
                                            }
                                            sharedPreferencesEditor.putString( "voyent.alertSet", finalToStore.toString() ).apply();
                                        }
                                    } );
                                } else {
                                    // Nothing new to register: the kept zones replace the stored set.
                                    sharedPreferencesEditor.putString( "voyent.alertSet", finalToStore.toString() ).apply();
                                }
                            }
                        } catch (JSONException e) {
                            LOG.info(" Error with JSON inside getAlert: " + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LOG.info( " Error in pulling alert data: "+ error );
                        // Only auth failures and timeouts lead to a token refresh and a delayed
                        // retry. Other errors are only logged.
                        if ((error instanceof AuthFailureError) || (error instanceof TimeoutError)) {
                            LOG.error("Auth issue, refreshing token and trying again.");
                            Intent voyentLocationIntent = new Intent(finalContext, GetAccessTokenReceiver.class);
                            voyentLocationIntent.putExtra("voyent.isvoyentlocationtoken", true);
                            finalContext.sendBroadcast(voyentLocationIntent);
                            AsyncTask.THREAD_POOL_EXECUTOR.execute(new getAlertDelay());
                       }
                        error.printStackTrace();
                    }
                }));
            }
        }

    /**
     * Helper to check what to do with an alert being issued from Voyent
     * Possible options for each zone:
     *      if not stored yet, create the geofence and zone
     *      if stored and triggered, keep it as it is
     *      if stored and the geohash matches (and not on start), keep it
     *      otherwise create the geofence and zone again
     */
    private void processAlert( JSONObject alert, JSONObject finalToStore, JSONObject savedAlertSet, List<Geofence> listToAdd ) throws JSONException {
        SharedPreferences sharedPreferences = finalContext.getSharedPreferences( "VoyentPref", Context.MODE_PRIVATE );
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        JSONObject alertProperties = alert.getJSONObject( "alertProperties" );
        JSONArray zoneProperties = alert.getJSONArray( "zoneProperties" );

        //Loop through all the zone properties in the alert
        for( int i = 0; i < zoneProperties.length(); i++ ) {
            JSONObject zoneProperty = zoneProperties.getJSONObject( i );
            // The key alertId--zoneId matches the geofence request id built in addGeofence, and
            // the catch below relies on that match.
            String zoneName = alertProperties.getString( "alertId" ) + "--" + zoneProperty.getString( "id" );

            try {
                //Check if we've already stored it locally
                if( savedAlertSet.has( zoneName ) ) {
                    //Check if it was triggered beforehand, if so, just add it back to the finaltostore object so it gets stored back to shared prefs
                    if( savedAlertSet.getJSONObject( zoneName ).has( "triggered" ) ) {
                        // A triggered zone is kept unchanged, even on start or with a new geoHash.
                        finalToStore.put( zoneName, savedAlertSet.getJSONObject( zoneName ) );
                        sharedPreferencesEditor.putString( "voyent.alertSet", finalToStore.toString() ).apply();
                    }
                    //If not, check if the geoHash is the same and this isn't on start, if so, just add it to finalToStore
                    else if( savedAlertSet.getJSONObject( zoneName ).getString( "geoHash" ).equals( zoneProperty.getString( "geoHash" ) ) && !isOnStart) {
                        finalToStore.put( zoneName, savedAlertSet.getJSONObject( zoneName ) );
                    }
                    else {
                        // When no geometry matches, addGeofence returns null and createZone then
                        // throws. The zone lands in the catch below and is left out of
                        // finalToStore.
                        JSONObject circleInfo = addGeofence( alertProperties, zoneProperty, alert.getJSONObject( "geometry" ), listToAdd );
                        JSONObject zone = createZone( zoneProperty, alert.getJSONObject( "geometry" ), circleInfo, alertProperties );
                        finalToStore.put( zoneName, zone );
                        sharedPreferencesEditor.putString( "voyent.alertSet", finalToStore.toString() ).apply();
                    }
                    //Remove it from savedAlertSet to make sure we're not removing it. It's been updated/added already at this point
                    savedAlertSet.remove( zoneName );
                }
                else {
                    JSONObject circleInfo = addGeofence( alertProperties, zoneProperty, alert.getJSONObject( "geometry" ), listToAdd );
                    JSONObject zone = createZone( zoneProperty, alert.getJSONObject( "geometry" ), circleInfo, alertProperties );
                    finalToStore.put( zoneName, zone );
                    sharedPreferencesEditor.putString( "voyent.alertSet", finalToStore.toString() ).apply();
                }
            } catch (Exception e) {
                LOG.info( "Error in creating zone " + zoneProperty.getString( "name" ) + ". Error: " + e.getMessage() );
                //If error in creating one, remove from listToAdd if greater than 0
                if( !listToAdd.isEmpty() && listToAdd.get( listToAdd.size() -1 ).getRequestId().equals( zoneName ) ) {
                    listToAdd.remove( listToAdd.size() - 1 );
                }
            }
        }
    }

    /**
     * Helper to delete Geofences, logging whether it succeeded
     * @param toDelete request ids of the geofences to remove
     */
    private void removeGeofences( final List<String> toDelete ) {
        final SharedPreferences sharedPreferences = finalContext.getSharedPreferences( "VoyentPref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        GeofencingClient geofencingClient = LocationServices.getGeofencingClient( finalContext );

        geofencingClient.removeGeofences( toDelete )
                .addOnSuccessListener( new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess( Void aVoid ) {
                        LOG.info("Removed geofences successfully");
                    }
                }).addOnFailureListener( new OnFailureListener() {
            @Override
            public void onFailure(Exception e ) {
                LOG.error( "Removing geofence failed " + e.getMessage() );
            }
        });
    }

    /**
     * Helper that adds a circular Geofence around the zone's geometry to listToAdd
     * @return the center and radius of the geofence, or null if no geometry matches the zone
     * @throws JSONException
     */
    private JSONObject addGeofence(JSONObject alert, JSONObject zone, JSONObject geometries, List<Geofence> listToAdd ) throws JSONException {
        // Same format as the zone key in processAlert.
        String requestId = alert.getString("alertId") + "--" + zone.getString("id");
        JSONObject geometry = null;
        int i = 0;
        while( i < geometries.getJSONArray( "geometries" ).length()) {
            // If several geometries share the zone id, the last one is used.
            if(geometries.getJSONArray("geometries").getJSONObject(i).getString("id").equals(zone.getString("id"))){
                geometry = geometries.getJSONArray("geometries").getJSONObject(i);
            }
            i++;
        }
        //Skip if no geometry matches the zone. The radius is kept in meters
        if( geometry != null ) {
            //Find the center and the corners of the bounding box of the coordinates
            double maxLng = Double.MIN_VALUE;
            double minLng = Double.MAX_VALUE;
            double maxLat = Double.MIN_VALUE;
            double minLat = Double.MAX_VALUE;
            double lat;
            double lng;
            i = 0;

            while( i < geometry.getJSONArray( "coordinates" ).length() ) {
                // Each entry of coordinates is a ring of [lng, lat] pairs, in GeoJSON order.
                JSONArray jsonArray = geometry.getJSONArray( "coordinates" ).getJSONArray( i );
                //Initialize values to make bounding box from the first ring, which the later rings extend
                if( i == 0 ) {
                    maxLat = jsonArray.getJSONArray( 0 ).getDouble( 1 );
                    minLat = jsonArray.getJSONArray( 0 ).getDouble( 1 );

                    maxLng = jsonArray.getJSONArray( 0 ).getDouble( 0 );
                    minLng = jsonArray.getJSONArray( 0 ).getDouble( 0 );
                }
                int j = 1;
                //Make our bounding box
                while( j < jsonArray.length() ) {
                    lng = jsonArray.getJSONArray( j ).getDouble( 0 );
                    lat = jsonArray.getJSONArray( j ).getDouble( 1 );
                    if( lat > maxLat ) {
                        maxLat = lat;
                    }
                    if( lat < minLat ) {
                        minLat = lat;
                    }
                    if( lng > maxLng ) {
                        maxLng = lng;
                    }
                    if( lng < minLng ) {
                        minLng = lng;
                    }
                    j++;
                }
                i++;
            }

            //diff in bounding box / 2 = + minLat or lng for center
            double centerLng = (maxLng + minLng) / 2.0;
            double centerLat = (maxLat + minLat) / 2.0;

            //Find corners of bounding box, and get distance. Half that is radius
            double distance = Shared.distance( maxLat, minLng, minLat, maxLng );
            double radius = distance / 2.0;
            radius *= 1000; //Make our radius meters
            // For example, a 3 km diagonal gives 1500 m and is raised to 2000 m, while a 5 km
            // diagonal gives 2500 m and is kept.
            if( radius > Constants.MINIMUM_GEOFENCE_SIZE_IN_METERS ) {
                //Radius is already above the minimum
            }
            else {
                radius = Constants.MINIMUM_GEOFENCE_SIZE_IN_METERS; //Make the radius of our zone 2000 meters minimum
            }
            listToAdd.add( new Geofence.Builder()
                    .setCircularRegion( centerLat, centerLng, (float) radius )
                    .setRequestId( requestId )
                    .setExpirationDuration( Geofence.NEVER_EXPIRE )
                    .setTransitionTypes( Geofence.GEOFENCE_TRANSITION_ENTER ).build() );
            // Stored as [lng, lat], the reverse of the lat, lng order passed to setCircularRegion.
            JSONArray centerJSON = new JSONArray().put( centerLng ).put( centerLat );
            //Make zone to store on the device
            LOG.info( "Creating geofence " + zone.getString( "name" ) + " has center " + centerLng + " , " + centerLat + " (lng,lat) and a radius of " + radius + " meters");
            return new JSONObject().put( "voyent.geofence.center", centerJSON ).put( "voyent.geofence.radius", radius );
        }
        LOG.error( "No matching geometry for " + requestId);
        return null;
    }

    /**
     * Helper to make zones from alerts and alertProperties
     * @throws JSONException
     */
    private JSONObject createZone( JSONObject zone, JSONObject geometry, JSONObject geofence, JSONObject alertProperties ) throws JSONException {
        JSONObject createdZone = new JSONObject();
        createdZone.put( "shape", zone.getString( "shape" ) );
        createdZone.put( "geoHash", zone.getString( "geoHash" ) );
        // Stored as a JSON string, not a nested object, so readers must parse it again.
        createdZone.put( "circleInfo", geofence.toString() );
        createdZone.put( "name", zone.getString( "name" ) );
        createdZone.put( "alertId", alertProperties.getString( "alertId" ) );
        createdZone.put( "stackId", zone.getString( "stackId" ) );
        LOG.info( "ZONE IS: " + zone.toString(4) );
        // Stored as a string, with "0" when the zone has no positionInStack.
        if(zone.has( "positionInStack")) {
            createdZone.put( "positionInStack", zone.getString( "positionInStack" ) );
        }
        else {
            createdZone.put( "positionInStack", "0" );
        }
        createdZone.put( "humanName", alertProperties.getString( "name" ) + " - " + zone.getString( "name" ) );
        JSONArray geo = null;
        int i = 0;
        while( i < geometry.getJSONArray( "geometries" ).length() ) {
            if(geometry.getJSONArray( "geometries" ).getJSONObject( i ).getString( "id" ).equals( zone.getString( "id" ) ) ) {
                geo = geometry.getJSONArray( "geometries" ).getJSONObject( i ).getJSONArray( "coordinates" );
            }
            i++;
        }
        // When no geometry matches the zone id, the key is left out.
        if( geo != null ) {
            createdZone.put( "geometry", geo );
        }
        return createdZone;
    }

    /**
     *
     * @return GeoFence PendingIntent to GeofenceIntentService, created once
     */
    private PendingIntent getPendingIntent() {
        // Cached per receiver instance. The fixed request code with FLAG_UPDATE_CURRENT makes
        // every instance resolve to the same PendingIntent, so geofences registered in different
        // runs share one callback.
        if( geoFencePendingIntent != null ) {
            return geoFencePendingIntent;
        }
        Intent intent = new Intent( finalContext, GeofenceIntentService.class );
        return geoFencePendingIntent = PendingIntent.getBroadcast( finalContext, Constants.GEOFENCE_PENDING_NUMBER, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Helper to remove anything from the foreground alert set that is not in the alertSet from the server,
     * stopping the foreground service if nothing is left.
     *
     * @param server
     */
    private void sanityCheckForeground( JSONObject server ) throws JSONException {
        SharedPreferences sharedPreferences = finalContext.getSharedPreferences( "VoyentPref", Context.MODE_PRIVATE );
        SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();

        JSONObject foreground = new JSONObject( sharedPreferences.getString( "voyent.foregroundAlertSet", "{}" ) );
        Iterator<String> iterator = foreground.keys();
        // Keys are collected first and removed afterwards, so the object is not changed while its
        // keys are being iterated.
        JSONArray toDelete = new JSONArray();
        while( iterator.hasNext() ) {
            String key = iterator.next();
            if( !server.has( key ) ) {
                toDelete.put( key );
            }
        }
        for( int i = 0; i < toDelete.length(); i++ ) {
            foreground.remove( toDelete.getString( i ) );
        }
        sharedPreferencesEditor.putString( "voyent.foregroundAlertSet", foreground.toString() ).apply();

        // An empty foreground set stops the foreground service, including a set that was already
        // empty before this check.
        if( foreground.length() == 0 ) {
            stopForegroundService( finalContext );
        }
    }

    /**
     * Send the stop action to the ForegroundService
     * @param context
     */
    private void stopForegroundService( Context context ) {
        // Sent with startService on every API level.
        Intent intent = new Intent( context, ForegroundService.class );
        intent.setAction( "stop" );
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            context.startService( intent );
        }
        else {
            context.startService( intent );
        }
    }
}

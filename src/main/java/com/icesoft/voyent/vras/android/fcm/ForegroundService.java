/*
 * Runs a foreground service that keeps location tracking going, with the action of each start
 * intent choosing the work. "startup" posts an ongoing notification, sets the
 * "voyent.ignoreFirstLocation" flag in the "VoyentPref" preferences to false and broadcasts the
 * geofence center to LocationHandlerReceiver. "stop" cancels updates and ends the service, and any
 * other action replaces the location request with a new one and sets that flag to true. All
 * location requests share one PendingIntent, built in onCreate, that delivers fixes to
 * LocationRequestReceiver, so removing updates by that intent cancels whichever request is active.
 */
package com.icesoft.voyent.vras.android.fcm;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.icesoft.voyent.vras.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForegroundService extends Service {
    private Logger LOG = LoggerFactory.getLogger("FOREGROUND SERVICE");
    private FusedLocationProviderClient locationProvider;
    /**
     * The one broadcast target for every location request, so removing updates with it cancels the
     * earlier request before a new one is registered or the service stops.
     */
    private PendingIntent locationPending;

    @Override
    public IBinder onBind(Intent intent) {
        LOG.info(" Service bound");
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent
        if(intent == null || intent.getAction() == null || intent.getAction().equals("nothing")) {
            LOG.info(" Null intent action, this is normally fine.");
            return START_STICKY;
        } else if(intent.getAction().equals("startup")) {
            LOG.info(" Starting up foreground service");

            Intent nullIntent = new Intent();
            PendingIntent pendingIntent = PendingIntent.
                    getService(getApplicationContext(), 0, nullIntent, 0);
            Notification notification;

            SharedPreferences sharedPreferences = getApplicationContext().
                    getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // Notification channels exist only from API 26 (O). Creating a channel with the same
            // id again is allowed, so each startup can build it anew.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationChannel foregroundChannel = new NotificationChannel(
                        "voyent.foregroundChannel",
                        "Foreground Channel",
                        NotificationManager.IMPORTANCE_LOW);

                foregroundChannel.setShowBadge(true);
                foregroundChannel.enableVibration(false);

                notification = new Notification.Builder(getApplicationContext(),
                        "voyent.foregroundChannel")
                        .setContentTitle(getString(R.string.foreground_notification_title))
                        .setContentText(getString(R.string.foreground_notification_content))
                        .setSmallIcon(R.drawable.ic_stat_notify_voyent)
                        .setContentIntent(pendingIntent)
                        .build();

                NotificationManager notificationManager = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(foregroundChannel);
            } else {
                notification = new NotificationCompat.Builder(getApplicationContext(),
                        "Voyent Alert")
                        .setContentTitle(getString(R.string.foreground_notification_title))
                        .setContentText(getString(R.string.foreground_notification_content))
                        .setContentIntent(pendingIntent)
                        .setSmallIcon(R.drawable.ic_stat_notify_voyent)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText("Foreground Service is Running"))
                        .build();
            }

            // The id 4403 names the ongoing notification, which stopForeground(true) in the stop
            // branch removes.
            startForeground(4403, notification);
            LOG.info(" Service started");

            // commit writes synchronously, so the flag is stored before the broadcast below is
            // sent.
            editor.putBoolean("voyent.ignoreFirstLocation", false).commit();

            Intent centerIntent = new Intent(getApplicationContext(), LocationHandlerReceiver.class);

            // Add the broadcast object into the intended receiver
            centerIntent.putExtra("voyent.geofence.center",
                    (Parcelable) intent.getParcelableExtra("voyent.geofence.center"));

            // The center extra is copied as it is. If the start intent has none, the broadcast
            // carries a null extra.
            sendBroadcast(centerIntent);

            return START_STICKY;
        } else if(intent.getAction().equals("stop")) {
            // The client is fetched here too, so a stop that comes before any update still has a
            // client to remove updates through.
            locationProvider = LocationServices.getFusedLocationProviderClient(getApplicationContext());
            locationProvider.removeLocationUpdates(locationPending);

            LOG.info(" Trying to stop the service");
            stopForeground(true);
            stopSelf();
            return START_STICKY;
        } else {
            // Any action other than the three checked above is treated as a request to restart
            // location updates.
            LOG.info(" Updating location now");
            locationProvider = LocationServices.getFusedLocationProviderClient(getApplicationContext());
            // Clears the earlier request so that the new intervals and displacement take its
            // place.
            locationProvider.removeLocationUpdates(locationPending);

            // The request expires after DateUtils.DAY_IN_MILLIS (86,400,000 ms), so tracking
            // lapses a day after the last update action unless another one arrives.
            LocationRequest locationRequest = new LocationRequest();

            SharedPreferences sharedPreferences = getApplicationContext().
                    getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
            // The update path sets the flag to true, and startup sets it back to false.
            sharedPreferences.edit().putBoolean("voyent.ignoreFirstLocation", true).commit();

            // Both intervals are 100 ms. Smallest displacement is in metres and defaults to 1000
            // when the extra is missing.
            locationRequest.setExpirationDuration(DateUtils.DAY_IN_MILLIS)
                    .setFastestInterval(100)
                    .setInterval(100)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setSmallestDisplacement(intent.getFloatExtra("voyent.MinimumDistanceId", 1000));

            // Without fine-location permission the old request is still removed but no new one is
            // made, so tracking stops with no error.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                locationProvider.requestLocationUpdates(locationRequest, locationPending);
            }

            return START_STICKY;
        }
    }

    @Override
    public void onCreate() {
        LOG.info(" Service Created");
        // Location update. Made here so that an instance restarted by the system without the
        // startup action can still update and stop.
        locationPending = PendingIntent.getBroadcast(this, 40100,
                new Intent(this, LocationRequestReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onDestroy() {
        LOG.info(" Destroying service");
        // locationProvider stays null until a stop or update action arrives, and a service that
        // only ran startup registered no request through this class.
        if(locationProvider != null) {
            locationProvider.removeLocationUpdates(locationPending);
        }
    }
}

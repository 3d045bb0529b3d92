/*
 * Turns Play services geofence transitions into local notifications. Each triggering geofence's
 * request id is looked up in the voyent.alertSet preference, the map LocationHandlerReceiver's
 * submitLocation writes, and the zone's humanName and the triggering point go into a message. A
 * notification tagged with the zone's alertId is then posted. A counter in preferences gives each
 * notification its own id and pending intent request code. From API 26 the notification goes
 * through a channel created here; earlier versions use the compat builder.
 */
package com.icesoft.voyent.vras.android.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.icesoft.voyent.vras.android.R;
import com.icesoft.voyent.vras.android.activities.MainActivity;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleGeofenceReceiver extends BroadcastReceiver {
    private static final String TAG = "GeofenceReceiver";
    private Logger LOG = LoggerFactory.getLogger(TAG);
    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.info("Geofence: We made it into a geofence trigger");
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // An event with an error is logged, and nothing is posted for any of its geofences.
        if (geofencingEvent.hasError()) {
            LOG.error("Geofencing event error: " + geofencingEvent.getErrorCode());
            return;
        }
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();
        Location location = geofencingEvent.getTriggeringLocation();
        // Iterate through each geofence.
        for (int i = 0; i < triggeringGeofences.size(); i++) {
            String geofenceId = triggeringGeofences.get(i).getRequestId();
            SharedPreferences sharedPref = context.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
            // Pull all alerts from the shared preferences

            try {
                JSONObject alerts;
                // Reparsed for every geofence. An id with no entry, including when the preference
                // is unset and defaults to "{}", makes the lookup throw JSONException. The catch
                // at the end of the loop body prints it and moves on to the next geofence.
                alerts = new JSONObject(sharedPref.getString("voyent.alertSet", "{}"));

                // Get our alert for further processing
                JSONObject alert = alerts.getJSONObject(geofenceId);

                // Write out the notification
                String notificationText = "The geofence is " +  alert.getString("humanName")
                        + ". Triggered at " + location.getLongitude() + " , " + location.getLatitude() + " (lng,lat)"
                        + ". Triggered at " + new Date().toString();

                LOG.info(notificationText);
                // The alertId becomes the notification tag, so notifications for different alerts
                // never replace one another even if their numeric ids match.
                String id = alert.getString("alertId");

                SharedPreferences.Editor editor = sharedPref.edit();
                // The value read is used and the next one stored: the first notification gets 1000
                // and leaves 1001 behind, the next gets 1001, and so on.
                int currentNotificationCount = sharedPref.getInt("voyent.general.currentNotificationCount", 1000);
                editor.putInt("voyent.general.currentNotificationCount", currentNotificationCount + 1);
                editor.apply();

                if (id == null) {
                    id = "default";
                }


                Intent mainIntent = new Intent(context, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings back a running MainActivity instead of stacking
                // a new one. FLAG_ONE_SHOT lets the pending intent fire only once.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, currentNotificationCount, mainIntent, PendingIntent.FLAG_ONE_SHOT);

                // Build the notification depending on if this is before or after API 26
                // Set up normal geofence alerts
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(context, "Voyent Alert")
                                .setContentTitle("Test Message")
                                .setContentText(notificationText)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(notificationText));

                // Setup channels
                NotificationChannel mChannel = null;
                Notification.Builder nBuilder = null;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    // The channel id given here is replaced by voyent.prioritychannel.low before
                    // this builder is used.
                    nBuilder = new Notification.Builder(context, "voyent.prioritychannel.critical")
                                .setContentTitle("Test Message")
                                .setContentText(notificationText)
                                .setContentIntent(pendingIntent)
                                .setAutoCancel(true)
                                .setStyle(new Notification.BigTextStyle()
                                .bigText(notificationText));
                }

                // Build the notification depending on if this is before or after API 26
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // Once a channel with this id exists, creating it again does not change its
                    // importance, sound or vibration. Edits to these settings only take effect
                    // where the channel did not exist yet.
                    mChannel = new NotificationChannel("voyent.prioritychannel.low", "Normal Voyent Alerts", NotificationManager.IMPORTANCE_DEFAULT);
                    mChannel.setShowBadge(true);
                    mChannel.enableVibration(true);
                    mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                                    .build());
                    nBuilder.setChannelId("voyent.prioritychannel.low");
                    // A notification needs a small icon to be shown, so each branch sets one on
                    // the builder it will post.
                    nBuilder.setSmallIcon(R.drawable.ic_stat_notify_voyent);

                }else{
                    builder.setSmallIcon(R.drawable.ic_stat_notify_voyent);
                    // Below API 26 there are no channels, so priority, sound and vibration are set
                    // on the notification itself.
                    builder.setPriority(Notification.PRIORITY_LOW);
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (mChannel != null) {
                        notificationManager.createNotificationChannel(mChannel);
                        notificationManager.notify(id, currentNotificationCount, nBuilder.build());
                    }

                } else {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(id,  currentNotificationCount, builder.build());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}

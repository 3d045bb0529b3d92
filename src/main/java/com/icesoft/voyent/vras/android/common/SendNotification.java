/*
 * Turns a JSON push payload into a system notification in two phases. doInBackground runs on a
 * worker thread: it copies the payload fields into this instance and, when the payload has a
 * badge-url, downloads that image. onPostExecute then runs on the main thread and passes the
 * bitmap, or null, to sendNotification, which picks the channel, icon, sound and vibration from
 * the priority. For critical alerts it can raise the ring and notification volumes, and a
 * turnOffVolume runnable puts the notification volume back after five seconds. Because the fields
 * carry state between the phases, each instance handles exactly one payload.
 */
package com.icesoft.voyent.vras.android.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.media.AudioAttributesCompat;

import com.icesoft.voyent.vras.android.R;
import com.icesoft.voyent.vras.android.activities.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The type arguments are the payload as input, no progress value, and the downloaded badge bitmap
 * as the result.
 */
public class SendNotification extends AsyncTask<JSONObject,Void,Bitmap>{
    private static final String TAG = "SendNotification";
    private Logger LOG = LoggerFactory.getLogger(TAG);

    /**
     * These fields stay null until doInBackground fills them, and sendNotification reads them
     * later on the main thread.
     */
    private String messageBody;
    private String messageTitle;
    private String url;
    private String type;
    private String priority;
    private Context ctx;
    private String id;
    private String alertId;
    private String zoneId;

    public SendNotification(Context ctx) {
            this.ctx = ctx;
    }


    /**
     * Uses only the first payload. It returns null when there is no badge-url, when the JSON or
     * network step throws, or when the stream is not a decodable image, which makes decodeStream
     * return null.
     */
    @Override
    protected Bitmap doInBackground(JSONObject... jsonParams) {
        try {
            // A key missing from the payload reads as null, so the priority below is always set.
            messageBody = jsonParams[0].optString("body", null);
            messageTitle = jsonParams[0].optString("title", null);
            url = jsonParams[0].optString("url", null);
            type = jsonParams[0].optString("type", null);
            id = jsonParams[0].optString("id", null);
            alertId = jsonParams[0].optString("alertId", null);
            zoneId = jsonParams[0].optString("zoneId", null);
            // Only "critical" in any letter case gets special handling later; every other value,
            // including this fallback, takes the default branch.
            if (jsonParams[0].has("priority")){
                priority = jsonParams[0].getString("priority");
            }else {
                priority = "default";
            }
            // A blocking download, which is allowed here because this runs off the main thread.
            // The stream is closed before the finally block runs, and disconnect runs even if
            // decoding throws.
            if (jsonParams[0].has("badge-url")) {
                URL badgeUrl = new URL(jsonParams[0].getString("badge-url"));
                HttpURLConnection connection = (HttpURLConnection) badgeUrl.openConnection();
                LOG.info("BACKGROUND CHECK: In sendNotification. TIME IS " + new Date().toString());
                connection.setDoInput(true);
                connection.connect();
                try (InputStream badge = connection.getInputStream()) {
                    return BitmapFactory.decodeStream(badge);
                } finally {
                    connection.disconnect();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached when there is no badge or any step failed, so the notification falls back to the
        // bundled icons.
        return null;
    }

    /**
     * Runs on the main thread after doInBackground finishes, with its return value as the
     * argument.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        LOG.info("BACKGROUND CHECK: GOT BITMAP. TIME IS " + new Date().toString());
        sendNotification(bitmap);
    }

    /**
     * Every exception is caught and printed, so a failure here posts nothing and raises nothing to
     * the caller.
     */
    private void sendNotification(Bitmap bitmap) {
        try {

            // Android vibration patterns alternate wait and vibrate times in milliseconds: wait
            // 0.5 s, vibrate 2.5 s, wait 0.5 s, vibrate 2.5 s.
            long[] pattern = {500,2500,500,2500};
            Intent intent = new Intent(ctx, MainActivity.class);
            LOG.info("Sending notification");
            int currentModeType = ((UiModeManager)ctx.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType();
            // In car mode no notification is posted here; the alert and zone ids go to
            // Shared.getAlert instead.
            if (currentModeType == Configuration.UI_MODE_TYPE_CAR){
                LOG.info("Running in car mode");
                Shared.getAlert(alertId, zoneId, ctx);
            } else {
                // These extras travel to MainActivity when the user taps the notification.
                intent.putExtra("methodName", type);
                intent.putExtra("url", url);
                SharedPreferences preferences = ctx.getSharedPreferences(Constants.VOYENT_SHARED_PREF_NAME, ctx.MODE_PRIVATE);
                SharedPreferences.Editor edit = preferences.edit();
                // The stored counter starts at 1000: the first notification gets 1000 and 1001 is
                // saved for the next one. Using the number as both request code and notify id
                // keeps each PendingIntent distinct and stops a new notification from replacing an
                // earlier one.
                int currentNotificationNumber = preferences.getInt(Constants.CURRENT_NOTIFICATION_COUNT, 1000);
                edit.putInt(Constants.CURRENT_NOTIFICATION_COUNT, currentNotificationNumber + 1);
                edit.apply();
                if (id != null) {
                    // Records which notification numbers belong to each alert id: for id "a" the
                    // first post gives {"a":[1000]}, and a later one gives {"a":[1000,1001]}. The
                    // second apply reuses the editor, which still holds the counter update.
                    JSONObject activeAlerts = new JSONObject(preferences.getString(Constants.VOYENT_ACTIVE_ALERTS, "{}"));
                    if (activeAlerts.has(id)){
                        activeAlerts.getJSONArray(id).put(currentNotificationNumber);
                    } else {
                        activeAlerts.put(id, new JSONArray().put(currentNotificationNumber));
                    }
                    edit.putString(Constants.VOYENT_ACTIVE_ALERTS, activeAlerts.toString()).apply();
                }
                // Brings an existing MainActivity to the top and delivers the intent to it,
                // instead of stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
                PendingIntent pendingIntent = PendingIntent.getActivity(ctx, currentNotificationNumber, intent, PendingIntent.FLAG_ONE_SHOT);
                // The compat builder is used only below Android O, where the channel id passed
                // here has no effect.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(ctx,
                        "Voyent Alert")
                        .setContentTitle(messageTitle)
                        .setContentText(messageBody)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(messageBody));
                NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                // Stays null below O; every branch below touches it only under the same SDK check,
                // so it is never dereferenced while null.
                Notification.Builder notificationBuilderOreo = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationBuilderOreo = new Notification.Builder(ctx, "voyent.prioritychannel.critical")
                            .setContentTitle(messageTitle)
                            .setContentText(messageBody)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setStyle(new Notification.BigTextStyle()
                                    .bigText(messageBody));
                }

                NotificationChannel notificationChannel = null;
                LOG.info("BACKGROUND CHECK: MAKING FINAL NOTIFICATION. TIME IS " + new Date().toString());

                // priority is never null here, because doInBackground always assigns it before
                // anything that can throw.
                switch (priority.toLowerCase()) {
                    case "critical":
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            LOG.info("Oreo or above, making Critical alert");
                            String channelId;
                            // With DND policy access the channel may bypass DND and the
                            // notification is marked as an alarm; without access a different
                            // channel id is used. Both channels get their own ids because an app
                            // cannot change a channel's importance or sound after creating it.
                            if (notificationManager.isNotificationPolicyAccessGranted()) {
                                channelId = "voyent.prioritychannel.criticalDND";
                                notificationChannel = new NotificationChannel(channelId,
                                        "Critical Voyent Alerts DND",
                                        NotificationManager.IMPORTANCE_HIGH);
                                notificationChannel.setBypassDnd(true);
                                notificationBuilderOreo.setCategory(Notification.CATEGORY_ALARM);
                            } else {
                                channelId = "voyent.prioritychannel.criticalReplace";
                                notificationChannel =  new NotificationChannel(channelId,
                                        "Critical Voyent Alerts",
                                        NotificationManager.IMPORTANCE_HIGH);
                                notificationChannel.setBypassDnd(false);
                                // Removes the older critical channel id. The Oreo builder was
                                // constructed with that id, but setChannelId below replaces it.
                                NotificationChannel oldChannel = notificationManager.getNotificationChannel("voyent.prioritychannel.critical");
                                if (oldChannel != null) {
                                    LOG.info("Deleting old channel");
                                    notificationManager.deleteNotificationChannel("voyent.prioritychannel.critical");
                                }
                            }
                            notificationChannel.enableLights(true);
                            notificationChannel.setLightColor(Color.RED);
                            notificationChannel.setShowBadge(true);
                            notificationChannel.enableVibration(true);
                            notificationChannel.setVibrationPattern(pattern);
                            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                            // Points the channel at the bundled ringtone in the app's raw
                            // resources.
                            Uri uri = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.voyent_ringtone);
                            notificationChannel.setSound(uri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
                            LOG.info("Sound is: " + notificationChannel.getSound().toString());
                            LOG.info("setBypassDnd: " + notificationChannel.canBypassDnd());
                            LOG.info("Importance is: " + notificationChannel.getImportance());
                            notificationBuilderOreo.setChannelId(channelId);
                            notificationBuilderOreo.setSmallIcon(R.drawable.ic_stat_notify_voyent_critical);
                            // A downloaded badge is preferred as the large icon, and the bundled
                            // critical icon is used only when the download gave no bitmap.
                            Bitmap criticalIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_stat_notify_voyent_critical);
                            if (bitmap != null) {
                                notificationBuilderOreo.setLargeIcon(bitmap);
                            } else {
                                notificationBuilderOreo.setLargeIcon(criticalIcon);
                            }
                            notificationBuilderOreo.setColorized(true);
                            notificationBuilderOreo.setColor(Color.RED);
                        } else {
                            // Below O there are no channels, so priority, vibration, category and
                            // sound are set on each notification instead.
                            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_voyent_critical);
                            Bitmap criticalIcon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_stat_notify_voyent_critical);
                            if (bitmap != null) {
                                notificationBuilder.setLargeIcon(bitmap);
                            } else {
                                notificationBuilder.setLargeIcon(criticalIcon);
                            }
                            notificationBuilder.setPriority(Notification.PRIORITY_MAX);
                            notificationBuilder.setVibrate(pattern);
                            if (notificationManager.isNotificationPolicyAccessGranted()) {
                                notificationBuilder.setCategory(Notification.CATEGORY_ALARM);
                            }
                            // These attributes are used only to derive the legacy stream type that
                            // setSound accepts.
                            AudioAttributesCompat audioAttributes = new AudioAttributesCompat.Builder()
                                    .setUsage(AudioAttributesCompat.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                                    .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                                    .setFlags(AudioAttributesCompat.FLAG_AUDIBILITY_ENFORCED).build();
                            Uri uri = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.voyent_ringtone);
                            notificationBuilder.setSound(uri, audioAttributes.getLegacyStreamType());
                        }
                        break;
                    default:
                        // Normal alerts use the system default notification sound and get no
                        // fallback large icon when there is no badge.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            notificationChannel = new NotificationChannel("voyent.prioritychannel.low",
                                    "Normal Voyent Alerts",
                                    NotificationManager.IMPORTANCE_DEFAULT);
                            notificationChannel.setShowBadge(true);
                            notificationChannel.enableVibration(true);
                            notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN).build());
                            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                            notificationBuilderOreo.setChannelId("voyent.prioritychannel.low");
                            notificationBuilderOreo.setSmallIcon(R.drawable.ic_stat_notify_voyent);
                            if (bitmap != null) {
                                notificationBuilderOreo.setLargeIcon(bitmap);
                            }
                        } else{
                            notificationBuilder.setSmallIcon(R.drawable.ic_stat_notify_voyent);
                            if (bitmap != null) {
                                notificationBuilder.setLargeIcon(bitmap);
                            }
                            // Below O, normal alerts get low priority with the default sound and
                            // vibration.
                            notificationBuilder.setPriority(Notification.PRIORITY_LOW);
                            notificationBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                        }
                        break;
                }

                AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                // The notification volume is saved before any change so turnOffVolume can restore
                // it.
                int oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                LOG.info("Old Volume is: " + oldVolume);
                int currentInterruptionFilter = notificationManager.getCurrentInterruptionFilter();
                boolean dndOverRide = false;
                boolean prevRingStateOff = false;
                // Volume is raised only for critical alerts, and only when no DND filter is active
                // or the app holds DND policy access. The ring stream is raised only if it was at
                // 0, and that is remembered so it can be reversed.
                if ((currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL || notificationManager.isNotificationPolicyAccessGranted()) && priority.toLowerCase().equals("critical")) {
                    dndOverRide = true;
                    LOG.info("Made it into DND block");
                    LOG.info("interruptionFilter: "+ currentInterruptionFilter);
                    LOG.info("isNotificationPolicyAccessGranted: "+ notificationManager.isNotificationPolicyAccessGranted());
                    int oldRingSetting = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    if (oldRingSetting == 0) {
                        prevRingStateOff = true;
                        LOG.info("Ring was at 0, unmuting");
                        audioManager.setStreamVolume(AudioManager.STREAM_RING, 100, 0);
                    }
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 100, 0);
                    LOG.info("End state after trying to get around DND, Notification/Ring"+audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)+ " / "+audioManager.getStreamVolume(AudioManager.STREAM_RING) );
                }

                // On O and later, createNotificationChannel must run before notify so the channel
                // exists. Calling it again for an existing id keeps that channel's earlier
                // importance and sound.
                NotificationManager.Policy policy;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    policy = notificationManager.getNotificationPolicy();
                    notificationManager.createNotificationChannel(notificationChannel);
                    // The tag "default" together with the counter number identifies the
                    // notification for later cancel or update calls.
                    notificationManager.notify("default", currentNotificationNumber, notificationBuilderOreo.build());
                } else {
                    notificationManager.notify("default", currentNotificationNumber, notificationBuilder.build());
                    policy = notificationManager.getNotificationPolicy();
                }
                // Restores only when the volume was actually raised above.
                if (dndOverRide) {
                    // Restores the previous volume settings after a delay
                    AsyncTask.execute(new turnOffVolume(ctx, oldVolume, prevRingStateOff, currentInterruptionFilter, policy));
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A non-static inner class, so it shares the outer LOG; its fields hold the audio and filter
     * state captured before the volume was raised.
     */
    private class turnOffVolume implements Runnable {
        Context context;
        int oldVolume;
        /**
         * True when the ring volume was 0 before sendNotification raised it.
         */
        Boolean muteRingtone;
        int interruptionFilter;
        NotificationManager.Policy policy;

        turnOffVolume(Context context, int oldVolume, Boolean muteRingtone, int interruptionFilter, NotificationManager.Policy policy){
            this.context = context;
            this.oldVolume = oldVolume;
            this.muteRingtone = muteRingtone;
            this.interruptionFilter = interruptionFilter;
            this.policy = policy;
        }

        public void run(){
            LOG.info("In undoDND intent, trying to cycle");
            // Waits five seconds after the notification was posted before restoring the volumes,
            // blocking the executor thread for that time.
            SystemClock.sleep(5000);
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                LOG.info("In Oreo or greater");
                // Sets the notification stream back to the index saved in sendNotification.
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, oldVolume, 0);
                if (muteRingtone) {
                    LOG.info("Trying to re-mute ringtone");
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, -100, 0);
                }
                LOG.info("End state after attempted reset, Notification/Ring"+audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)+ " / "+audioManager.getStreamVolume(AudioManager.STREAM_RING) );
            } else {
                LOG.info("In less than Oreo");
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, oldVolume, 0);
                if (muteRingtone) {
                    LOG.info("Trying to re-mute ringtone");
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, -100, 0);
                }
                // Below O this also sets the interruption filter back to the value captured before
                // posting.
                NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                LOG.info("Interruption Filter is " + interruptionFilter);
                notificationManager.setInterruptionFilter(interruptionFilter);
            }
        }
    }
}

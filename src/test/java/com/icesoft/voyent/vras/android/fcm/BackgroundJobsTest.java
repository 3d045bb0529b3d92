/*
 * Drives the app's broadcast receivers and services through Robolectric and checks what they leave
 * behind: shared preferences, started-service intents, posted notifications, accounts and the
 * requests the test server saw. Each test seeds preferences or accounts, then sends a broadcast or
 * starts a service. It then idles the main looper so queued work runs before asserting, and polls
 * with await for work that ends on other threads. The two zone constants share an alert and a
 * stack and differ only in position and polygon, so together they model a stack whose zones come
 * one after another. The app, prefs and server objects and the location helpers are inherited from
 * AppTest.
 */
package com.icesoft.voyent.vras.android.fcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.icesoft.voyent.vras.android.AppTest;
import com.icesoft.voyent.vras.android.R;
import com.icesoft.voyent.vras.android.activities.MainActivity;
import com.icesoft.voyent.vras.android.common.Encryption;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundJobsTest extends AppTest {
    /**
     * First zone of stack s1, at position 0: a closed ring spanning longitude -75.70 to -75.68 and
     * latitude 45.41 to 45.43, so the point 45.42, -75.69 lies inside it.
     */
    private static final String Z1 = "{\"alertId\":\"a1\",\"stackId\":\"s1\",\"positionInStack\":\"0\",\"humanName\":\"Flood warning - River bank\","
            + "\"geometry\":[[[-75.70,45.41],[-75.68,45.41],[-75.68,45.43],[-75.70,45.43],[-75.70,45.41]]]}";
    /**
     * Second zone of the same stack, at position 1: latitude 45.48 to 45.49 on the same
     * longitudes, so 45.485, -75.69 is inside it and 45.45 lies in the gap between the two zones.
     */
    private static final String Z2 = "{\"alertId\":\"a1\",\"stackId\":\"s1\",\"positionInStack\":\"1\",\"humanName\":\"Flood warning - Upper town\","
            + "\"geometry\":[[[-75.70,45.48],[-75.68,45.48],[-75.68,45.49],[-75.70,45.49],[-75.70,45.48]]]}";

    /**
     * Each call returns the notification manager whose shadow records every notification the
     * receivers and services posted.
     */
    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Pops the next service intent the application started; each call consumes one, so successive
     * calls see startup, update and stop in the order they were issued.
     */
    private Intent startedService() {
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Walks one fence entry through the whole tracking cycle: the entry starts foreground
     * tracking, the service asks for updates scaled to the nearest zone, a location inside the
     * first zone is posted and ends tracking, and the stack's later zone is not tracked
     * afterwards.
     */
    @Test
    public void geofenceEntryStartsForegroundTrackingWhoseFixesAreSubmitted() throws Exception {
        // A signed-in account with a token is needed because this test waits for the entry to
        // reach the server.
        signInWithToken();
        // Granted first, as both the fence registration and the foreground service's location
        // requests below need fine location.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // Stored alert-set keys take the form alertId--zoneId, the same strings used as fence
        // request ids, and each value is the zone's JSON.
        prefs.edit().putString("voyent.alertSet", new JSONObject().put("a1--z1", new JSONObject(Z1)).put("a1--z2", new JSONObject(Z2)).toString()).apply();
        Intent foregroundEntries = new Intent(app, GeofenceStartsForegroundReceiver.class);
        // Only the second zone gets a real fence: a 1000 m circle centred inside its polygon,
        // registered through the same pending intent the entry is broadcast to.
        LocationServices.getGeofencingClient(app).addGeofences(new GeofencingRequest.Builder().addGeofence(new Geofence.Builder()
                .setCircularRegion(45.485, -75.69, 1000).setRequestId("a1--z2").setExpirationDuration(-1)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()).build(), PendingIntent.getBroadcast(app, 0, foregroundEntries, 0));
        // The reported location at 45.45 is outside both polygons, yet both ids are in the entry;
        // tracking must still start and the first zone must be copied into the foreground set.
        app.sendBroadcast(geofenceEntry(foregroundEntries, fix(45.45, -75.69), "a1--z1", "a1--z2"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent startup = startedService();
        assertEquals("startup", startup.getAction());
        assertTrue(new JSONObject(prefs.getString("voyent.foregroundAlertSet", "{}")).has("a1--z1"));

        // Built with the startup intent the receiver started, so the service's first command
        // (startId 1) is the one the system would deliver.
        ServiceController<ForegroundService> service = Robolectric.buildService(ForegroundService.class, startup).create().startCommand(0, 1);
        // A foreground service must show a notification, so one has to exist after the first
        // command.
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = startedService();
        assertEquals("update", update.getAction());
        // 45.45 is 0.02° of latitude north of the first zone's 45.43 edge, about 2.2 km, and 0.03°
        // (about 3.3 km) south of the second zone's 45.48 edge; the allowed band of 1900 to 2300
        // matches the nearer zone.
        assertEquals(2100, update.getFloatExtra("voyent.MinimumDistanceId", 0), 200);

        // The update goes to the same running instance as its second command, startId 2.
        service.withIntent(update).startCommand(0, 2);
        // Turned off so the next location is handled rather than ignored.
        prefs.edit().putBoolean("voyent.ignoreFirstLocation", false).apply();
        // This point is inside the first zone's polygon, so the handler posts an entry for z1.
        moveTo(45.42, -75.69);
        // Polled, since the post reaches the test server asynchronously.
        await(() -> postedLocations().stream().anyMatch(l -> l.toString().contains("\"zoneId\":\"z1\"")));
        shadowOf(Looper.getMainLooper()).idle();
        // The only pending foreground zone has now been entered, so the service is told to stop.
        assertEquals("stop", startedService().getAction());
        // The mark lands in the main alert set as well, not only in the foreground set.
        assertTrue(new JSONObject(prefs.getString("voyent.alertSet", "{}")).getJSONObject("a1--z1").has("triggered"));
        // The later zone of the stack is done with: its fence is gone, so driving into it tracks it no more.
        moveTo(45.485, -75.69);
        shadowOf(Looper.getMainLooper()).idle();
        // The foreground set is read after the move, and the second zone never joined it.
        assertFalse(new JSONObject(prefs.getString("voyent.foregroundAlertSet", "{}")).has("a1--z2"));
    }

    /**
     * A plain fence entry posts exactly one notification: the stored zone produces it, and the id
     * with no stored zone adds nothing.
     */
    @Test
    public void geofenceEntryPostsOneNotificationPerFence() throws Exception {
        prefs.edit().putString("voyent.alertSet", new JSONObject().put("a1--z1", new JSONObject(Z1)).toString()).apply();
        // unknown--z0 has no entry in the alert set, so a second notification would mean it was
        // not skipped.
        app.sendBroadcast(geofenceEntry(new Intent(app, SimpleGeofenceReceiver.class), fix(45.42, -75.69), "a1--z1", "unknown--z0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications()).size());
        // Fence notifications are tagged with the alert id, here a1, and take id 1000.
        Notification n = shadowOf(notifications()).getNotification("a1", 1000);
        assertEquals("voyent.prioritychannel.low", n.getChannelId());
        // The wording comes from the stored zone's humanName, so the alert set supplies the text.
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("The geofence is Flood warning - River bank"));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    /**
     * Two pending zones of one stack both contain the same location; it must give one zone post,
     * not two, and still settle both zones so tracking stops.
     */
    @Test
    public void aFixCountsEachPendingZoneOnceAndStopsTrackingWhenNoneIsLeft() throws Exception {
        // inner reuses the first zone's polygon at position 1, so one location lies inside two
        // pending zones.
        String inner = new JSONObject(Z1).put("positionInStack", "1").toString();
        // a1--z3 is only in the alert set, so it is not pending; the foreground set holds each
        // zone as a JSON string rather than a nested object.
        prefs.edit().putString("voyent.alertSet", new JSONObject().put("a1--z1", new JSONObject(Z1)).put("a1--z2", new JSONObject(inner))
                        .put("a1--z3", new JSONObject(Z2).put("positionInStack", "2")).toString())
                .putString("voyent.foregroundAlertSet", new JSONObject().put("a1--z1", Z1).put("a1--z2", inner).toString()).apply();
        // Hands the location straight to the location handler through the voyent.geofence.center
        // extra, without the service.
        app.sendBroadcast(new Intent(app, LocationHandlerReceiver.class).putExtra("voyent.geofence.center", fix(45.42, -75.69)));
        shadowOf(Looper.getMainLooper()).idle();
        // Both pending zones are settled by the one location, so tracking is stopped.
        assertEquals("stop", startedService().getAction());
        // Counts broadcasts carrying voyent.zoneId, the extra a location post takes; exactly one
        // means the second containing zone was not posted again.
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> i.hasExtra("voyent.zoneId")).count());
    }

    /**
     * A service whose only command is an update, with no startup ever delivered, must still pass
     * new locations on.
     */
    @Test
    public void aForegroundServiceRestartedWithoutItsStartupStillRequestsFixes() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(ForegroundService.class, new Intent("update")).create().startCommand(0, 1);
        moveTo(45.42, -75.69);
        shadowOf(Looper.getMainLooper()).idle();
        // A broadcast to LocationRequestReceiver shows the location reached it.
        assertTrue(broadcastTo(LocationRequestReceiver.class));
    }

    /**
     * Boot must turn an account stored with an encrypted name and password into a plain one,
     * record that, keep the password preference unreadable, push the stored FCM token to the
     * server and fetch alerts.
     */
    @Test
    public void bootMigratesEncryptedAccountSyncsPushTokenAndFetchesAlerts() throws Exception {
        Account plain = signInWithToken();
        AccountManager am = AccountManager.get(app);
        // The plain account from sign-in is removed, so the encrypted one built below is the only
        // account.
        am.removeAccountExplicitly(plain);
        // Creates the keys the encrypt calls below use.
        Encryption.RSAKey(app);
        Encryption.AESKey(app);
        Bundle data = new Bundle();
        data.putString("account", "acme");
        data.putString("realm", "city");
        data.putString("host", server.host());
        // Name and password are both ciphertext, while the account data carries account, realm and
        // the test server's host for the later requests.
        am.addAccountExplicitly(new Account(Encryption.encrypt(app, "alice".getBytes()), "vras.account"), Encryption.encrypt(app, "secret1".getBytes()), data);
        // The push token the boot path is expected to send to the server.
        prefs.edit().putString("fcmToken", "fcm:booted").apply();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Account[] accounts = am.getAccountsByType("vras.account");
        assertEquals(1, accounts.length);
        assertEquals("alice", accounts[0].name);
        assertEquals("secret1", am.getPassword(accounts[0]));
        // The flag records that the migration ran.
        assertTrue(prefs.getBoolean("voyent.dontneedtodecrypt", false));
        // With secret1 as the default, a missing password preference fails this check just as a
        // clear one would.
        assertFalse(prefs.getString("password", "secret1").contains("secret1"));
        // The token must show up both in the user's custom record and as newEndpoint in a
        // deviceIDIssues document.
        await(() -> server.user("alice").path("custom").toString().contains("fcm:booted"));
        await(() -> server.posted("/docs/acme/realms/city/deviceIDIssues").stream().anyMatch(d -> d.path("newEndpoint").asText().equals("fcm:booted")));
        await(() -> prefs.contains("voyent.alertSet"));
    }

    /**
     * After the clock changes, a new token must be fetched even though one is held, and its expiry
     * must lie in the future.
     */
    @Test
    public void timeChangeGetsAFreshToken() throws Exception {
        signInWithToken();
        String old = prefs.getString("access_token", null);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        // Using old as the default keeps a removed token from counting as a new one.
        await(() -> !old.equals(prefs.getString("access_token", old)));
        assertTrue(prefs.getLong("voyent.token.expires", 0) > System.currentTimeMillis());
    }

    /**
     * Builds the extras the messaging service reads from one push; a null priority leaves that
     * extra out entirely.
     */
    private Intent push(String priority) {
        Intent intent = new Intent(app, VoyentMessagingService.class).putExtra("body", "River rising").putExtra("title", "Flood warning")
                .putExtra("url", "https://portal.example/vras/client.html#!/alerts/a1").putExtra("type", "updateURL")
                .putExtra("id", "acc1").putExtra("alertId", "a1").putExtra("zoneId", "z1");
        return priority == null ? intent : intent.putExtra("priority", priority);
    }

    /**
     * Delivers one push by starting the messaging service with it as the first command.
     */
    private void receive(Intent push) throws Exception {
        Robolectric.buildService(VoyentMessagingService.class, push).create().startCommand(0, 1);
    }

    /**
     * Two pushes with the same id acc1 go to different channels, and both notification ids are
     * kept under acc1 in the active-alert list.
     */
    @Test
    public void pushMessagesPostCriticalAndDefaultAlerts() throws Exception {
        receive(push("critical"));
        // Awaited, as the notification may be posted after startCommand returns.
        await(() -> shadowOf(notifications()).size() == 1);
        // Push notifications are tagged default, unlike fence notifications, which are tagged with
        // the alert id.
        Notification critical = shadowOf(notifications()).getNotification("default", 1000);
        assertEquals("voyent.prioritychannel.criticalReplace", critical.getChannelId());
        // The critical channel plays the app's own raw sound, so its URI ends in that resource id.
        assertTrue(notifications().getNotificationChannel("voyent.prioritychannel.criticalReplace").getSound().toString()
                .endsWith("/" + R.raw.voyent_ringtone));
        Intent open = shadowOf(critical.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The push type becomes the methodName extra of the intent that opens MainActivity.
        assertEquals("updateURL", open.getStringExtra("methodName"));

        // With no priority and no zone, the second notification takes the next id, 1001, on the
        // low channel.
        Intent withoutZone = push(null);
        withoutZone.removeExtra("zoneId");
        receive(withoutZone);
        await(() -> shadowOf(notifications()).size() == 2);
        assertEquals("voyent.prioritychannel.low", shadowOf(notifications()).getNotification("default", 1001).getChannelId());
        // Ids are listed in posting order under acc1, so marking that alert read can cancel both.
        assertEquals("{\"acc1\":[1000,1001]}", prefs.getString("voyent.activeAlerts", null));
    }

    /**
     * In car mode a critical push is also posted with id 999999 as a messaging notification
     * carrying the alert as its first message and two actions; those actions' services then clear
     * and repost notifications.
     */
    @Test
    public void carModeReadsTheAlertAndItsActionsClearIt() throws Exception {
        signInWithToken();
        ((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).enableCarMode(0);
        receive(push("critical"));
        await(() -> shadowOf(notifications()).getNotification("default", 999999) != null);
        Notification car = shadowOf(notifications()).getNotification("default", 999999);
        assertEquals(2, car.actions.length);
        // Only its presence is checked; the z2 push below pins the wording.
        String message = car.extras.getParcelableArray(Notification.EXTRA_MESSAGES)[0].toString();
        assertNotNull(message);
        // Cleared so the await below finds the second push's notification, not the first one.
        notifications().cancelAll();
        // The expected text differs from the push's body, so it is built from the zone's data on
        // the test server.
        receive(push("critical").putExtra("zoneId", "z2"));
        await(() -> shadowOf(notifications()).getNotification("default", 999999) != null);
        Bundle withoutInformation = (Bundle) shadowOf(notifications()).getNotification("default", 999999).extras.getParcelableArray(Notification.EXTRA_MESSAGES)[0];
        assertEquals("Alert from City of Ottawa. Flood warning. Water is over the road. Instructions: Use the bridge.", withoutInformation.getCharSequence("text").toString());

        // Running onHandleIntent directly with an empty intent does the mark-as-read work
        // synchronously, and it must clear every notification.
        Robolectric.buildService(MarkAsReadService.class).create().get().onHandleIntent(new Intent());
        assertEquals(0, shadowOf(notifications()).size());
        // The reply action leaves exactly one notification after the previous step cleared them
        // all.
        Robolectric.buildService(ReplyService.class).create().get().onHandleIntent(new Intent());
        assertEquals(1, shadowOf(notifications()).size());
    }
}

/*
 * Checks the token receiver's gates and scheduling: it stores a token expiring one hour ahead with
 * an alarm just after it, and on failure retries in 20 minutes. It skips work while another
 * request is flagged in flight, while the current token is valid, or when no account exists. Each
 * test sets the run-status, in-flight and expiry preferences before the broadcast and reads the
 * result from preferences and the next scheduled alarm.
 */
package com.icesoft.voyent.vras.android.fcm;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.icesoft.voyent.vras.android.AppTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GetAccessTokenReceiverTest extends AppTest {
    /**
     * Returns the earliest alarm still scheduled, or null when none was set.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /**
     * With voyent.compareLocations set, the receiver also records the location permission and
     * posts a document whose value is false to locationUpdates.
     */
    @Test
    public void storesTokenWithExpiryAndSetsNextAlarm() throws Exception {
        signIn("alice", "secret1");
        // Taken before the request so the expiry can be bounded on both sides.
        long before = System.currentTimeMillis();
        int documents = server.posted("/docs/acme/realms/city/locationUpdates").size();
        app.sendBroadcast(new Intent(app, GetAccessTokenReceiver.class).putExtra("voyent.compareLocations", true));
        await(() -> prefs.contains("access_token"));
        long expires = prefs.getLong("voyent.token.expires", 0);
        // The expiry must equal some request moment between before and now plus 3,600,000 ms, one
        // hour.
        assertTrue(expires >= before + 3600000 && expires <= System.currentTimeMillis() + 3600000);
        // The refresh alarm is due 10 ms after expiry, with a second of slack.
        assertTrue(Math.abs(alarm().triggerAtTime - (expires + 10)) < 1000);
        assertFalse(prefs.getBoolean("voyent.needaccesstoken", true));
        await(() -> prefs.contains("voyent.storedLocationPermission"));
        assertFalse(server.posted("/docs/acme/realms/city/locationUpdates").get(documents).path("value").asBoolean(true));
    }

    /**
     * While the run status is false, a plain request only marks a token as needed and starts
     * nothing; a request for location goes ahead anyway.
     */
    @Test
    public void skipsWhileNotRunningUnlessForLocation() throws Exception {
        signIn("alice", "secret1");
        prefs.edit().putBoolean("voyent.run.status", false).apply();
        app.sendBroadcast(new Intent(app, GetAccessTokenReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("voyent.needaccesstoken", false));
        assertFalse(prefs.getBoolean("voyent.gettingNewToken", false));
        app.sendBroadcast(new Intent(app, GetAccessTokenReceiver.class).putExtra("voyent.isvoyentlocationtoken", true));
        await(() -> prefs.contains("access_token"));
    }

    /**
     * A rejected password clears the in-flight flag when the failure returns, stores no token and
     * schedules a retry between 19 and 20 minutes away (1,140,000 to 1,200,000 ms).
     */
    @Test
    public void wrongPasswordLeavesNoTokenAndRetriesIn20Minutes() throws Exception {
        signIn("alice", "wrong");
        app.sendBroadcast(new Intent(app, GetAccessTokenReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // The flag is set as soon as the request starts, before the failure comes back.
        assertTrue(prefs.getBoolean("voyent.gettingNewToken", false));
        await(() -> !prefs.getBoolean("voyent.gettingNewToken", true));
        assertNull(prefs.getString("access_token", null));
        long wait = alarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(wait > 19 * 60 * 1000 && wait <= 20 * 60 * 1000);
    }

    /**
     * A stale in-flight flag from a killed process must not block the next request; calling
     * onCreate again starts the app as a new process would.
     */
    @Test
    public void aRequestLeftInFlightByAKilledProcessDoesNotBlockTheNext() throws Exception {
        signIn("alice", "secret1");
        prefs.edit().putBoolean("voyent.gettingNewToken", true).apply();
        app.onCreate();
        app.sendBroadcast(new Intent(app, GetAccessTokenReceiver.class));
        await(() -> prefs.contains("access_token"));
    }

    /**
     * Three gates in turn: an in-flight request, a token that is still valid, and a missing
     * account.
     */
    @Test
    public void gatesOnExpiryGuardAndAccount() throws Exception {
        signIn("alice", "secret1");
        prefs.edit().putBoolean("voyent.gettingNewToken", true).apply();
        app.sendBroadcast(new Intent(app, GetAccessTokenReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep gives any wrongly started request time to finish, so its absence is
        // meaningful.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs.getString("access_token", null));

        // A token valid for another minute: the receiver returns without flagging a request or
        // setting an alarm.
        prefs.edit().putBoolean("voyent.gettingNewToken", false).putString("access_token", "current")
                .putLong("voyent.token.expires", System.currentTimeMillis() + 60000).apply();
        app.sendBroadcast(new Intent(app, GetAccessTokenReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("voyent.gettingNewToken", true));
        assertNull(alarm());

        // With no account and an expired token, the old token stays and another try is scheduled
        // more than 990 seconds away.
        android.accounts.AccountManager.get(app).removeAccountExplicitly(new android.accounts.Account("alice", "vras.account"));
        prefs.edit().putLong("voyent.token.expires", 0).apply();
        app.sendBroadcast(new Intent(app, GetAccessTokenReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("current", prefs.getString("access_token", null));
        assertTrue(alarm().triggerAtTime - System.currentTimeMillis() > 990 * 1000);
    }
}

/*
 * Base for the Robolectric tests. Before each test, startDevice installs the key store stub and
 * starts the server stub once for the whole JVM. It also captures the application, its
 * "VoyentPref" preferences and the active network at that moment. Helpers build on that state:
 * signIn writes an account and connection preferences, signInWithToken adds a fetched access
 * token, and moveTo and geofenceEntry feed location input. await drives the main looper until
 * background replies have taken effect.
 */
package com.icesoft.voyent.vras.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import stubs.keystore.DeviceKeyStore;
import stubs.server.PlatformServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device as the tests find it: key store installed, the platform server stand-in running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Static and created only when null, so every test and subclass in the JVM shares one server
     * and its recorded posts. Tests therefore compare post counts before and after rather than
     * absolute sizes.
     */
    protected static PlatformServer server;
    protected Application app;
    protected SharedPreferences prefs;
    /**
     * Kept from the start of each test so that setOnline(true) can restore the original network
     * after setOnline(false).
     */
    private NetworkInfo network;

    @Before
    public void startDevice() throws Exception {
        DeviceKeyStore.install();
        if (server == null) {
            server = new PlatformServer(0, new File("stubs/platform-data.json"), new File("target/server/server.p12"));
        }
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
        network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /** Turns the device's network on or off. */
    protected void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network, AppConnectionStatus.isOnline returns false.
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    /** The state a sign-in leaves: the user's account and its connection details. */
    protected Account signIn(String user, String password) {
        // The type must be "vras.account", the type the app's accounts are created with.
        Account account = new Account(user, "vras.account");
        AccountManager.get(app).addAccountExplicitly(account, password, new Bundle());
        // Account "acme" and realm "city" form the server paths the tests read, such as
        // /locate/acme/realms/city/locations.
        prefs.edit().putString("account", "acme").putString("realm", "city").putString("host", server.host()).apply();
        return account;
    }

    /** A sign-in whose access token the app has fetched from the server. */
    protected Account signInWithToken() throws Exception {
        Account account = signIn("alice", "secret1");
        // An explicit broadcast to GetAccessTokenReceiver. The token arrives asynchronously, so
        // the method waits until "access_token" appears in the preferences.
        app.sendBroadcast(new android.content.Intent(app, com.icesoft.voyent.vras.android.fcm.GetAccessTokenReceiver.class));
        await(() -> prefs.contains("access_token"));
        return account;
    }

    /** Whether the app sent a broadcast to the receiver class. */
    protected boolean broadcastTo(Class<?> receiver) {
        // Only explicit intents count. Broadcasts without a component never match.
        return shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> i.getComponent() != null && i.getComponent().getClassName().equals(receiver.getName()));
    }

    /** A fix at the given place, as the platform reports it. */
    protected static android.location.Location fix(double lat, double lng) {
        android.location.Location location = new android.location.Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        // Stamped with the current time so that the fix reads as fresh.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** The device reports a fix at the given place. */
    protected void moveTo(double lat, double lng) {
        shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(lat, lng));
    }

    /** A geofence entry as the geofencing service sends it to the app's PendingIntent. */
    protected static android.content.Intent geofenceEntry(android.content.Intent intent, android.location.Location at, String... ids) {
        // Transition value 1 is the geofence enter transition. The ids are the geofence request
        // ids that the app matches against its stored alerts.
        return intent.putExtra("com.google.android.location.intent.extra.transition", 1)
                .putStringArrayListExtra("com.google.android.location.intent.extra.triggering_ids", new java.util.ArrayList<>(java.util.Arrays.asList(ids)))
                .putExtra("com.google.android.location.intent.extra.triggering_location", at);
    }

    /** Locations the server holds for the signed-in account. */
    protected static java.util.List<com.fasterxml.jackson.databind.JsonNode> postedLocations() {
        return server.posted("/locate/acme/realms/city/locations");
    }

    /** Runs the main looper until the condition holds, while network threads answer. */
    protected interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls every 20 ms for up to 10 s. Each round idles the main looper first, so callbacks
     * posted by network threads run before the check. After the deadline the condition is checked
     * once more, so a late success still passes and anything else fails with "timed out".
     */
    protected static void await(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.holds());
    }
}

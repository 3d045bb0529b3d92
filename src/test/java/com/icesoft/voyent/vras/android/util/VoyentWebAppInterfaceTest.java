/*
 * Calls the JavaScript bridge's methods directly, as the page would, against a MainActivity built
 * by Robolectric, and checks the effects. These include accounts and preferences written, dialogs
 * shown, activities started, and the javascript: URL loaded back into the WebView as the answer.
 * vras() must run first in each test because it builds the activity and sets main and web, which
 * answer and started then read. An answer is the last URL the WebView loaded after the main looper
 * idles, so a call that loads nothing leaves the previous URL in place.
 */
package com.icesoft.voyent.vras.android.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.webkit.WebView;

import com.icesoft.voyent.vras.android.AppTest;
import com.icesoft.voyent.vras.android.R;
import com.icesoft.voyent.vras.android.activities.FakeSplashActivity;
import com.icesoft.voyent.vras.android.activities.HostErrorActivity;
import com.icesoft.voyent.vras.android.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VoyentWebAppInterfaceTest extends AppTest {
    /**
     * Set by vras() and null until it runs.
     */
    private MainActivity main;
    private WebView web;

    /** The bridge as the web client finds it: the object registered as "vras". */
    private VoyentWebAppInterface vras() {
        // setup runs the activity through create, start and resume, so the bridge is registered
        // before it is looked up.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = main.findViewById(R.id.webview);
        // Idled so any work the activity posted while starting has run.
        shadowOf(Looper.getMainLooper()).idle();
        return (VoyentWebAppInterface) shadowOf(web).getJavascriptInterface("vras");
    }

    private String answer() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Returns the class name for an explicit intent and the action otherwise; the notification
     * settings screen, for one, is opened by action alone.
     */
    private String started() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    private Account[] accounts() {
        return AccountManager.get(app).getAccountsByType("vras.account");
    }

    /**
     * The JSON a page passes on sign-in; %s takes the test server's host.
     */
    private static final String CREDS = "{\"username\":\"alice\",\"password\":\"secret1\",\"account\":\"acme\",\"realm\":\"city\",\"host\":\"%s\"}";

    /**
     * Sign-in stores the account and realm, fetches a token and saves a credential; getUserCreds
     * answers without the host. Wiping removes the account, token and saved credential but keeps
     * the hostname.
     */
    @Test
    public void signInAddsAccountFetchesTokenAndSavesCredential() throws Exception {
        VoyentWebAppInterface vras = vras();
        vras.setUserCreds(String.format(CREDS, server.host()));
        assertEquals("alice", accounts()[0].name);
        assertEquals("city", prefs.getString("realm", null));
        await(() -> prefs.contains("access_token"));
        String saved = app.getSharedPreferences("smartlock.credentials", 0).getString("password", null);
        // Fields in the order username, password, account, realm, host, joined by ///.
        assertEquals("alice///secret1///acme///city///" + server.host(), saved);
        assertEquals("{\"username\":\"alice\",\"password\":\"secret1\",\"account\":\"acme\",\"realm\":\"city\"}", vras.getUserCreds());

        vras.wipeUserCreds();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, accounts().length);
        assertFalse(prefs.contains("access_token"));
        assertTrue(prefs.contains("voyent.hostname"));
        assertFalse(app.getSharedPreferences("smartlock.credentials", 0).contains("id"));
        // With the account gone, the bridge answers an empty object.
        assertEquals("{}", vras.getUserCreds());
    }

    /**
     * Admin credentials live in an account with an encrypted name, which getUserCreds ignores;
     * setting them again without a password replaces that account, and the answer then has no
     * password field.
     */
    @Test
    public void adminCredentialsAreKeptEncrypted() throws Exception {
        VoyentWebAppInterface vras = vras();
        // The same JSON with the user name changed to admin and host h.
        vras.setAdminCredentials(String.format(CREDS, "h").replace("alice", "admin"));
        assertFalse(accounts()[0].name.contains("admin"));
        assertEquals("{\"username\":\"admin\",\"password\":\"secret1\"}", vras.getAdminCredentials());
        assertEquals("{}", vras.getUserCreds());
        vras.setAdminCredentials("{\"username\":\"admin2\",\"account\":\"acme\",\"realm\":\"city\",\"host\":\"h\"}");
        assertEquals(1, accounts().length);
        assertEquals("{\"username\":\"admin2\"}", vras.getAdminCredentials());
        vras.wipeAdminCredentials();
        assertEquals(0, accounts().length);
    }

    @Test
    public void appInfo() throws Exception {
        // osVersion is the SDK level written as a string.
        assertEquals("{\"appVersion\":\"1.5.4\",\"platform\":\"android\",\"osVersion\":\"" + Build.VERSION.SDK_INT + "\"}", vras().getAppInfo());
    }

    /**
     * Without permission the check answers false, and a request shows the explanation dialog whose
     * positive button asks for fine, background and coarse location in that order; once fine
     * location is held, the request answers true.
     */
    @Test
    public void locationPermissionIsRequestedAndReported() {
        VoyentWebAppInterface vras = vras();
        vras.checkLocationTrackingPermission();
        assertEquals("javascript:vrasApp.hasLocationTrackingPermission(false);", answer());
        vras.requestLocationTrackingPermission();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.location_permission_q_abridged), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        vras.requestLocationTrackingPermission();
        assertEquals("javascript:vrasApp.setLocationTrackingPermission(true);", answer());
        vras.checkLocationTrackingPermission();
        assertEquals("javascript:vrasApp.hasLocationTrackingPermission(true);", answer());
    }

    /**
     * With both providers off the answer is null at once; with GPS on but no location, null comes
     * only after the idle; after a simulated location the coordinates are sent back.
     */
    @Test
    public void locationAnswersTheLastFixOrNull() {
        VoyentWebAppInterface vras = vras();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        vras.getLocation();
        assertEquals("javascript:_this.returnCurrentLocation(null);", answer());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A blank page makes a still-pending answer show as an unchanged URL.
        web.loadUrl("about:blank");
        vras.getLocation();
        assertEquals("about:blank", answer());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        // No fix came within the request's second
        assertEquals("javascript:_this.returnCurrentLocation(null);", answer());
        shadowOf(lm).simulateLocation(fix(45.42, -75.69));
        vras.getLocation();
        assertEquals("javascript:_this.returnCurrentLocation(45.42,-75.69);", answer());
    }

    /**
     * Notifications disabled: the check answers false, and declining the dialog answers 'false' as
     * a quoted string, unlike the location answers.
     */
    @Test
    public void notificationPermissionIsCheckedRequestedAndOpened() {
        VoyentWebAppInterface vras = vras();
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        vras.checkNotificationsPermission();
        assertEquals("javascript:vrasApp.hasNotificationsPermission(false);", answer());
        vras.requestNotificationsPermission();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.notification_permission_check), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("javascript:vrasApp.setNotificationsPermission('false');", answer());
        vras.goToNotifications();
        // The settings screen is opened by action, so started returns that action.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started());
    }

    /**
     * Showing starts the splash activity; hiding brings MainActivity back with CLEAR_TOP and
     * SINGLE_TOP, so the existing instance comes to the front instead of a new one.
     */
    @Test
    public void activityIndicatorShowsAndHides() {
        VoyentWebAppInterface vras = vras();
        vras.showActivityIndicator();
        assertEquals(FakeSplashActivity.class.getName(), started());
        vras.hideActivityIndicator();
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
    }

    /**
     * The first call returns null and starts the fetch; once the main looper runs, the fetched
     * token is returned.
     */
    @Test
    public void firebaseTokenIsFetchedOnFirstAsk() {
        VoyentWebAppInterface vras = vras();
        assertNull(vras.getFirebaseToken());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(vras.getFirebaseToken().matches("fcm:.+"));
    }

    /**
     * Each page call maps to one platform effect: a reload, a cache clear, a home-screen intent
     * and the error activity.
     */
    @Test
    public void pageCallsRefreshClearCloseAndShowError() {
        VoyentWebAppInterface vras = vras();
        int reloads = shadowOf(web).getReloadInvocations();
        vras.refreshPage();
        assertEquals(reloads + 1, shadowOf(web).getReloadInvocations());
        vras.clearCache();
        // The cache is cleared only after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).wasClearCacheCalled());
        vras.closeApp();
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        vras.showWebErrorMessage();
        assertEquals(HostErrorActivity.class.getName(), started());
    }

    /**
     * The chooser wraps the send intent, so the text is read from its EXTRA_INTENT.
     */
    @Test
    public void shareAlertOffersTheTitle() {
        vras().shareAlert("Flood warning");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Flood warning", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Marking a1 read cancels both of its ids, 1000 and 1001, leaves a2's 1002 and drops a1 from
     * the active-alert map.
     */
    @Test
    public void readAlertsLoseTheirNotifications() throws Exception {
        VoyentWebAppInterface vras = vras();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = new Notification.Builder(app, "c").setSmallIcon(R.drawable.ic_stat_notify_voyent).build();
        nm.notify("default", 1000, n);
        nm.notify("default", 1001, n);
        nm.notify("default", 1002, n);
        // Maps each alert to the ids of the notifications posted for it under tag default.
        prefs.edit().putString("voyent.activeAlerts", "{\"a1\":[1000,1001],\"a2\":[1002]}").apply();
        vras.updateNotificationList("{\"read\":[\"a1\"]}");
        assertEquals(1, shadowOf(nm).size());
        assertFalse(new JSONObject(prefs.getString("voyent.activeAlerts", "{}")).has("a1"));
    }
}

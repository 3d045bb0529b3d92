/*
 * Drives MainActivity through Robolectric and observes it only through shadows: the last URL the
 * WebView loaded, queued started activities, dialogs, toasts, preferences and the server stub's
 * records. The tests cover the landing URL and session reset, URL filtering on intents, dispatch
 * of "methodName" extras, link routing in the WebViewClient, loading indicators, rebuilding a
 * crashed renderer, back navigation, and resume handling. They also cover the answers to
 * permission requests and to SmartLock credential requests.
 */
package com.icesoft.voyent.vras.android.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.auth.api.credentials.Credential;
import com.icesoft.voyent.vras.android.AppTest;
import com.icesoft.voyent.vras.android.R;
import com.icesoft.voyent.vras.android.common.Encryption;
import com.icesoft.voyent.vras.android.fcm.GetAccessTokenReceiver;
import com.icesoft.voyent.vras.android.fcm.GetAlertsReciever;
import com.icesoft.voyent.vras.android.util.VoyentWebAppInterface;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {
    /**
     * HOST is the page loaded whenever no accepted URL is given. APP_URL is another page on the
     * same https host and path, the kind of URL the activity accepts.
     */
    static final String HOST = "https://portal.example/vras/client.html#!/device-landing";
    static final String APP_URL = "https://portal.example/vras/client.html#!/alerts";

    private WebView web(Activity main) {
        return main.findViewById(R.id.webview);
    }

    /**
     * This also records "javascript:" URLs, so after the activity calls into the page it returns
     * the script, not the page address.
     */
    private String loaded(Activity main) {
        return shadowOf(web(main)).getLastLoadedUrl();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void startWithoutAccountLoadsHostClearsSessionAndOffersSavedLogin() {
        // Leftover session values that start without an account must clear. The saved credential
        // packs user, password, account, realm and host, separated by "///".
        prefs.edit().putString("access_token", "old").putString("fcmToken", "fcm:x").apply();
        app.getSharedPreferences("smartlock.credentials", 0).edit().putString("id", "alice")
                .putString("password", "alice///secret1///acme///city///" + server.host()).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity main = controller.get();
        assertEquals(HOST, loaded(main));
        assertTrue(shadowOf(web(main)).getJavascriptInterface("vras") instanceof VoyentWebAppInterface);
        assertFalse(prefs.contains("access_token"));
        assertFalse(prefs.contains("fcmToken"));
        // The login offer appears only after the main looper runs, so the dialog is checked after
        // idle.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.credential_check_login), message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void startLoadsOnlyAnAppUrlFromItsIntent() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("url", APP_URL);
        assertEquals(APP_URL, loaded(Robolectric.buildActivity(MainActivity.class, intent).create().get()));
        // The same intent with a URL on another host is ignored, and the activity falls back to
        // HOST.
        intent.putExtra("url", "https://evil.example/vras/client.html");
        assertEquals(HOST, loaded(Robolectric.buildActivity(MainActivity.class, intent).create().get()));
    }

    @Test
    public void startWithAccountSyncsPushTokenAndFetchesAlerts() throws Exception {
        // The device token stored locally differs from the server's copy, so starting the activity
        // must push "fcm:new-device" into the user's custom data.
        signInWithToken();
        prefs.edit().putString("fcmToken", "fcm:new-device").apply();
        Robolectric.buildActivity(MainActivity.class).create();
        await(() -> server.user("alice").path("custom").toString().contains("fcm:new-device"));
        await(() -> prefs.contains("voyent.alertSet"));
        // The default of true makes the assertion fail unless the flag was written as false.
        assertFalse(prefs.getBoolean("voyent.gettingNewToken", true));
    }

    @Test
    public void newIntentsConfirmLoginRefreshAndNavigateInsideTheApp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The URL's "##/" is expected to be loaded as "#/".
        controller.newIntent(new Intent().putExtra("methodName", "toWelcome").putExtra("url", "https://portal.example/vras/client.html##/welcome"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://portal.example/vras/client.html#/welcome", loaded(main));

        int reloads = shadowOf(web(main)).getReloadInvocations();
        controller.newIntent(new Intent().putExtra("methodName", "refreshPage"));
        assertEquals(reloads + 1, shadowOf(web(main)).getReloadInvocations());

        controller.newIntent(new Intent().putExtra("methodName", "updateURL").putExtra("url", APP_URL));
        assertEquals(APP_URL, loaded(main));
        // An http URL, a different path and an unknown method name are all ignored, so APP_URL
        // stays loaded.
        controller.newIntent(new Intent().putExtra("url", "http://portal.example/vras/client.html"));
        controller.newIntent(new Intent().putExtra("url", "https://portal.example/other"));
        controller.newIntent(new Intent().putExtra("methodName", "other").putExtra("url", HOST));
        assertEquals(APP_URL, loaded(main));
    }

    @Test
    public void linksStayInTheAppOrLeaveForTheirHandler() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = web(main);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // true means the WebView itself loads the app URL.
        assertTrue(client.shouldOverrideUrlLoading(web, APP_URL));
        assertEquals(APP_URL, loaded(main));
        client.shouldOverrideUrlLoading(web, "tel:5551234");
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());
        // A link containing "pdf" opens SecondaryWebviewActivity, with the link appended after
        // "url=" in the "urlKey" extra.
        client.shouldOverrideUrlLoading(web, "https://files.example/notice-pdf");
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals(SecondaryWebviewActivity.class.getName(), pdf.getComponent().getClassName());
        assertTrue(pdf.getStringExtra("urlKey").endsWith("url=https://files.example/notice-pdf"));
        // Other https links go to ACTION_VIEW, and the main page is not changed.
        client.shouldOverrideUrlLoading(web, "https://news.example/");
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(APP_URL, loaded(main));

        // -2 is WebViewClient.ERROR_HOST_LOOKUP, and failing on HOST opens HostErrorActivity.
        client.onReceivedError(web, -2, "host lookup", HOST);
        assertEquals(HostErrorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void placeholderGivesWayAtHostThenSpinnerCoversLaterLoads() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = web(main);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The placeholder covers only the first load of HOST. Later loads hide the WebView as
        // INVISIBLE, which keeps its layout, behind progressBar1, and the page-finished callback
        // reverses this.
        client.onPageStarted(web, HOST, null);
        client.onPageFinished(web, HOST);
        assertEquals(View.GONE, main.findViewById(R.id.webLoading).getVisibility());
        client.onPageStarted(web, APP_URL, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar1).getVisibility());
        assertEquals(View.INVISIBLE, web.getVisibility());
        client.onPageFinished(web, APP_URL);
        assertEquals(View.GONE, main.findViewById(R.id.progressBar1).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void lostRendererIsRebuiltOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView web = web(controller.get());
        // Returning true tells the WebView the crash was handled. The rebuild waits until the next
        // resume.
        assertTrue(shadowOf(web).getWebViewClient().onRenderProcessGone(web, null));
        controller.pause().resume();
        // The default of true proves the crash flag was written as false. The old view must be
        // destroyed and replaced by a new one that carries the "vras" interface and HOST.
        assertFalse(prefs.getBoolean("voyent.webviewCrashed", true));
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(web(controller.get()) != web);
        assertTrue(shadowOf(web(controller.get())).getJavascriptInterface("vras") instanceof VoyentWebAppInterface);
        assertEquals(HOST, loaded(controller.get()));
    }

    @Test
    public void backGoesThroughHistoryExceptOnRegistration() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(web(main)).pushEntryToHistory(HOST);
        shadowOf(web(main)).pushEntryToHistory(APP_URL);
        // With HOST behind APP_URL, back goes back one step in history and the activity stays
        // open.
        main.onBackPressed();
        assertEquals(HOST, web(main).getUrl());
        assertFalse(main.isFinishing());

        // On the registration page, back finishes the activity instead of going back in history.
        shadowOf(web(main)).pushEntryToHistory("https://portal.example/vras/client.html#!/registration");
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void startWithAccountRefreshesTokenPromptsAndSavesMigratedCredential() throws Exception {
        signInWithToken();
        // Both keys must exist before Encryption.encrypt can produce the legacy stored password.
        Encryption.RSAKey(app);
        Encryption.AESKey(app);
        prefs.edit().putString("username", "alice").putString("password", Encryption.encrypt(app, "alice///secret1///acme///city///h".getBytes())).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Starting with an account sends a broadcast carrying "voyent.compareLocations", removes
        // the legacy "username" and marks the run status true.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.hasExtra("voyent.compareLocations")));
        assertFalse(prefs.contains("username"));
        assertTrue(prefs.getBoolean("voyent.run.status", false));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String saved = app.getSharedPreferences("smartlock.credentials", 0).getString("id", "");
        // The migrated credential is stored with an id that starts with the userTag string and the
        // decrypted packed password.
        assertTrue(saved, saved.startsWith(app.getString(R.string.userTag)));
        assertEquals("alice///secret1///acme///city///h", app.getSharedPreferences("smartlock.credentials", 0).getString("password", null));
        assertTrue(ShadowAlertDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof AlertDialog && message((AlertDialog) d).equals(app.getString(R.string.powersave_text))));
        // Both the power-save prompt and the Do Not Disturb prompt appear, and the Do Not Disturb
        // prompt is the latest.
        assertEquals(app.getString(R.string.dnd_text), message(ShadowAlertDialog.getLatestAlertDialog()));
        // A device without the Do Not Disturb settings screen
        shadowOf(app).checkActivities(true);
        // With checkActivities(true), starting an activity that no app handles throws. The
        // positive button must survive this and still set "isDNDResume".
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("isDNDResume", false));

        controller.pause();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Pausing clears the run status and calls the page's pauseHeartbeat.
        assertFalse(prefs.getBoolean("voyent.run.status", true));
        assertTrue(loaded(controller.get()).contains("pauseHeartbeat"));
    }

    @Test
    public void resumeHandlesOneFlagAndOtherwiseChecksEverything() throws Exception {
        signInWithToken();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        shadowOf(app).clearBroadcastIntents();
        // With "isDNDResume" set, the resume handles only that flag: it reports the notification
        // permission to the page and clears the flag.
        prefs.edit().putBoolean("isDNDResume", true).putBoolean("callSet", true).putBoolean("isNotificationResume", false).apply();
        controller.pause().resume();
        assertEquals("javascript:vrasApp.setNotificationsPermission(true);", loaded(main));
        assertFalse(prefs.getBoolean("isDNDResume", true));

        // A resume with no flag runs every check. Offline, it opens ConnectionErrorActivity, and
        // "voyent.needaccesstoken" triggers a token broadcast.
        prefs.edit().putString("fcmToken", "fcm:unknown").putBoolean("voyent.needaccesstoken", true).apply();
        setOnline(false);
        controller.pause().resume();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(loaded(main).contains("resumeHeartbeat"));
        assertEquals(ConnectionErrorActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(broadcastTo(GetAccessTokenReceiver.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The pattern rejects the stale "fcm:unknown", so passing proves a different token was
        // stored.
        assertTrue(prefs.getString("fcmToken", "").matches("fcm:[^u].+"));
    }

    @Test
    public void permissionAndSmartLockAnswersReachTheWebClient() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Request code 400 with the location permission granted is reported to the page. Code 200
        // denied shows a toast instead.
        main.onRequestPermissionsResult(400, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("javascript:vrasApp.setLocationTrackingPermission(true);", loaded(main));
        main.onRequestPermissionsResult(200, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.location_request_denied), ShadowToast.getTextOfLatestToast());

        Credential credential = new Credential.Builder("saved").setPassword("alice///secret1///acme///city///" + server.host()).build();
        // A SmartLock result (code 842) carrying a credential offers the login. Accepting it adds
        // the account, stores the host and restarts MainActivity with "refreshPage".
        main.onActivityResult(842, Activity.RESULT_OK, new Intent().putExtra(Credential.EXTRA_KEY, credential));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.credential_check_login), message(offer));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> android.accounts.AccountManager.get(app).getAccountsByType("vras.account").length == 1);
        assertEquals(server.host(), prefs.getString("host", null));
        Intent refresh = shadowOf(main).getNextStartedActivity();
        assertEquals("refreshPage", refresh.getStringExtra("methodName"));
    }
}

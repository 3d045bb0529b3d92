/*
 * Tests the smaller screens: SplashActivity routing by network, ConnectionErrorActivity retries
 * and its connectivity receiver, HostErrorActivity, NotificationErrorActivity and
 * SecondaryWebviewActivity. Buttons are found and clicked by their visible text. Results are read
 * from queued started activities, toasts, finishing state and registered receivers.
 */
package com.icesoft.voyent.vras.android.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.icesoft.voyent.vras.android.AppTest;
import com.icesoft.voyent.vras.android.R;
import com.icesoft.voyent.vras.android.fcm.GetAccessTokenReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {
    /**
     * Returns the class name for explicit intents, the action for implicit ones, or null when
     * nothing was started. Each call takes one intent off the queue, so consecutive calls see
     * consecutive starts.
     */
    private static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName();
    }

    /** Clicks the layout's button that shows the given text, as a user would. */
    private static void click(Activity activity, int text) {
        // Whether a button was found is ignored. A missing button leaves the screen unchanged, so
        // the assertions that follow fail.
        clickIn((ViewGroup) activity.findViewById(android.R.id.content), activity.getString(text));
    }

    /**
     * Searches depth-first and clicks the first Button whose text equals the string exactly.
     * Returns true only when a click happened and performClick reported it.
     */
    private static boolean clickIn(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(text)) {
                return child.performClick();
            }
            if (child instanceof ViewGroup && clickIn((ViewGroup) child, text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void launchRoutesByNetwork() {
        // Online, the splash screen starts MainActivity. Offline, it starts
        // ConnectionErrorActivity. It finishes in both cases.
        Activity online = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(online));
        assertTrue(online.isFinishing());

        setOnline(false);
        Activity offline = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(ConnectionErrorActivity.class.getName(), next(offline));
        assertTrue(offline.isFinishing());
    }

    @Test
    public void connectionErrorRetriesFromItsButton() {
        setOnline(false);
        ConnectionErrorActivity screen = Robolectric.buildActivity(ConnectionErrorActivity.class).setup().get();
        // While offline, the retry only shows the failure toast, and the screen stays open.
        click(screen, R.string.try_again_button);
        assertEquals(app.getString(R.string.connection_test_failure), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        setOnline(true);
        // With the run status set, a successful retry also asks for an access token.
        prefs.edit().putBoolean("voyent.run.status", true).apply();
        click(screen, R.string.try_again_button);
        assertEquals(app.getString(R.string.connection_test_success), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), next(screen));
        assertTrue(screen.isFinishing());
        assertTrue(broadcastTo(GetAccessTokenReceiver.class));
        // A later click does not reopen the screen, which stays finishing.
        click(screen, R.string.try_again_button);
        assertTrue(screen.isFinishing());
    }

    private long connectivityReceivers() {
        // Counts the receivers currently registered for CONNECTIVITY_ACTION.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)).count();
    }

    @Test
    public void connectionErrorLeavesNoReceiverWhenOnlineOrLeft() {
        // Created while online, the screen finishes at once and never registers the receiver.
        assertTrue(Robolectric.buildActivity(ConnectionErrorActivity.class).setup().get().isFinishing());
        assertEquals(0, connectivityReceivers());

        setOnline(false);
        org.robolectric.android.controller.ActivityController<ConnectionErrorActivity> offline = Robolectric.buildActivity(ConnectionErrorActivity.class).setup();
        assertEquals(1, connectivityReceivers());
        // Destroying an offline screen unregisters its single receiver.
        offline.pause().stop().destroy();
        assertEquals(0, connectivityReceivers());
    }

    @Test
    public void connectionChangeWhileAppNotRunningOnlyClosesTheScreen() {
        setOnline(false);
        ConnectionErrorActivity screen = Robolectric.buildActivity(ConnectionErrorActivity.class).setup().get();
        setOnline(true);
        // The run status is unset, so regaining the network only closes the screen and starts
        // nothing.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertNull(next(screen));
    }

    @Test
    public void hostErrorReopensMainToRefresh() {
        HostErrorActivity screen = Robolectric.buildActivity(HostErrorActivity.class).setup().get();
        // Retrying reopens MainActivity with "refreshPage", and the error screen finishes.
        click(screen, R.string.try_again_button);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("refreshPage", intent.getStringExtra("methodName"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notificationErrorNeedsNotificationsOn() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        // While notifications are disabled, Continue only shows the toast.
        NotificationErrorActivity screen = Robolectric.buildActivity(NotificationErrorActivity.class).setup().get();
        click(screen, R.string.continue_button);
        assertEquals(app.getString(R.string.notification_required_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        // The settings button opens this package's notification settings.
        click(screen, R.string.open_notification_settings_button);
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        shadowOf(nm).setNotificationsEnabled(true);
        Robolectric.buildActivity(NotificationErrorActivity.class).setup();
        // Created without resuming, so the continue button, not the resume, is what moves on to
        // MainActivity.
        screen = Robolectric.buildActivity(NotificationErrorActivity.class).create().get();
        click(screen, R.string.continue_button);
        assertEquals(MainActivity.class.getName(), next(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notificationErrorContinuesOnResumeOnceOn() {
        // Relies on notifications being enabled by default, so the resume alone continues to
        // MainActivity.
        NotificationErrorActivity screen = Robolectric.buildActivity(NotificationErrorActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), next(screen));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pdfViewerLoadsItsUrlAndShowsThePageAfterLoad() {
        Intent intent = new Intent(app, SecondaryWebviewActivity.class).putExtra("urlKey", "https://docs.example/view?url=a-pdf");
        AppCompatActivity screen = Robolectric.buildActivity(SecondaryWebviewActivity.class, intent).setup().get();
        assertNotNull(screen.getSupportActionBar());
        WebView webView = screen.findViewById(R.id.secondWebview);
        assertEquals("https://docs.example/view?url=a-pdf", shadowOf(webView).getLastLoadedUrl());
        // Every link stays inside the viewer (true). The WebView stays INVISIBLE until its page
        // finishes, and then the spinner becomes INVISIBLE.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://elsewhere.example/"));
        assertEquals(View.INVISIBLE, webView.getVisibility());
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://docs.example/view?url=a-pdf", null);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://docs.example/view?url=a-pdf");
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBar1).getVisibility());
    }
}

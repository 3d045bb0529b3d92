/*
 * Blocking screen shown while the app's notifications are off. It sends the user to the system
 * notification settings, and each return to the screen rechecks the setting in onResume, leaving
 * for MainActivity as soon as notifications are on. The continue button does the same check, but
 * shows a toast instead while notifications remain off.
 */
package com.icesoft.voyent.vras.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import com.icesoft.voyent.vras.android.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationErrorActivity extends Activity {

    private static final String TAG = "NotificationActivity";
    private Logger LOG = LoggerFactory.getLogger("NotificationActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_error);
    }

    /*
    If the user has turned on notifications without clicking the button,
    send them straight back to the main activity
     */
    @Override
    protected void onResume() {
        super.onResume();
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        if(notificationManagerCompat.areNotificationsEnabled()){
            Intent intent = new Intent(this, MainActivity.class);
            // Reuses a running MainActivity rather than stacking another copy above it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }

    public void toMain(View view) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
        // Same check as onResume, repeated so a button press cannot pass while notifications are
        // still disabled.
        if(notificationManagerCompat.areNotificationsEnabled()){
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, R.string.notification_required_toast, Toast.LENGTH_SHORT).show();
        }
    }

    /*
    Opens the app's notification settings; on return, onResume checks them again
     */
    public void toNotifications(View view) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        // The package goes under both the app_package/app_uid pair and the platform's APP_PACKAGE
        // key, so whichever key the settings screen reads, it opens this app's page.
        intent.putExtra("app_package", getPackageName());
        intent.putExtra("app_uid", getApplicationInfo().uid);
        intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
        startActivity(intent);
    }
}

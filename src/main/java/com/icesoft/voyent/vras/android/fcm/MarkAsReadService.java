/*
 * Cancels one posted notification on the IntentService worker thread. The intent's extras are
 * never read, so any non-null start request has the same effect.
 */
package com.icesoft.voyent.vras.android.fcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.icesoft.voyent.vras.android.common.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dismisses the auto notification with tag "default" and id Constants.CAR_NOTIFICATION_ID, the
 * same pair ReplyService cancels. A null intent does nothing.
 */
public class MarkAsReadService extends IntentService {
    private static final String TAG = "MarkAsRead";
    private Logger LOG = LoggerFactory.getLogger(TAG);

    public MarkAsReadService() {
        // The string names the worker thread that runs onHandleIntent.
        super("MarkAsReadService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            LOG.info("Marking auto notification as read");
            NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                    .getSystemService(NOTIFICATION_SERVICE);
            // If the notification service cannot be obtained, nothing is cancelled.
            if (notificationManager != null) {
                notificationManager.cancel("default", Constants.CAR_NOTIFICATION_ID);
            }
        }
    }
}

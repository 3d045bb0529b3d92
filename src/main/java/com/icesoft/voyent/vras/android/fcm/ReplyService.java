/*
 * Runs one reply per start request on the IntentService worker thread. The reply text is a fixed
 * resource string, since the intent's extras are never read.
 */
package com.icesoft.voyent.vras.android.fcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.icesoft.voyent.vras.android.R;
import com.icesoft.voyent.vras.android.common.Constants;
import com.icesoft.voyent.vras.android.common.Shared;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the reply action. It clears the auto notification (tag "default", id
 * Constants.CAR_NOTIFICATION_ID, as in MarkAsReadService), then sends the android_auto_reply text
 * through Shared.sendCarNotification.
 */
public class ReplyService extends IntentService {
    private static final String TAG = "ReplyService";
    private Logger LOG = LoggerFactory.getLogger(TAG);

    public ReplyService() {
        super("ReplyService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            // Any exception from cancelling or sending is logged at info level and dropped, and
            // the reply is not tried again.
            try {
                NotificationManager notificationManager = (NotificationManager) getApplicationContext()
                        .getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel("default", Constants.CAR_NOTIFICATION_ID);
                }

                // The service itself serves as the Context. The cancel above runs first, so the
                // notification is gone even when sending fails.
                Shared.sendCarNotification(getString(R.string.android_auto_reply), this);
            } catch (Exception e) {
                LOG.info("Error " + e.toString());
            }
        }
    }

}

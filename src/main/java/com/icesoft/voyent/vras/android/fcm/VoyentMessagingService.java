/*
 * Relays push messages to SendNotification. Each message's data map is wrapped in a JSONObject and
 * passed to SendNotification.execute, with one new SendNotification per message.
 */
package com.icesoft.voyent.vras.android.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.icesoft.voyent.vras.android.common.SendNotification;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives push messages and hands each message's data to SendNotification.
 */
public class VoyentMessagingService extends FirebaseMessagingService {
    private static final String TAG = "VoyentMessagingService";
    private Logger LOG = LoggerFactory.getLogger(TAG);

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        LOG.info("Push message received");
        // The service is passed as the Context, and the whole data map travels unchanged as JSON
        // keys and values.
        new SendNotification(this).execute(new JSONObject(remoteMessage.getData()));
    }
}

package com.icesoft.voyent.vras.android.fcm;

import android.content.Intent;

import com.icesoft.voyent.vras.android.AppTest;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class GetAccessTokenReceiverTest extends AppTest {
    @Test
    public void storesTokenAndExpiry() throws Exception {
        signIn("alice", "secret1");
        app.sendBroadcast(new Intent(app, GetAccessTokenReceiver.class));
        await(() -> prefs.contains("access_token"));
        assertTrue(prefs.getLong("voyent.token.expires", 0) > System.currentTimeMillis());
    }
}

/*
 * Posts one device location to the Voyent locate service and keeps retrying with back-off until it
 * goes through. onReceive saves its context and intent in fields and calls postLocation, which
 * builds a point from the voyent.latId and voyent.lngId extras, the stored account data and a
 * device label, then sends it through the shared Volley queue. Three cases start a
 * CycleLocationWithIntent: an expired token, no network when the request was built, or a 403
 * reply. That runnable sleeps for a doubling delay kept in the default preferences, then calls
 * postLocation again with the same intent. A successful reply resets the delay to 1000 ms, and
 * other errors end the attempt.
 */
package com.icesoft.voyent.vras.android.fcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.icesoft.voyent.vras.android.common.Shared;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PostLocationReceiver extends BroadcastReceiver {
    private static final String TAG = "POSTLOCATION";
    private Logger LOG = LoggerFactory.getLogger(TAG);

    /**
     * Held so the retry runnable and the response callback can reach the receiver's context and
     * original intent after onReceive has returned.
     */
    private Context locationContext;
    private Intent locationIntent;

    public void onReceive(final Context context, final Intent intent) {
        locationContext = context;
        locationIntent = intent;
        LOG.debug("Location: Sending actual location");
        postLocation(context, intent, 1000);
    }

    private void postLocation(final Context context, Intent finalIntent, long delay) {
        Double longitude;
        Double latitude;

        // Missing extras fall back to 0, so such an intent posts the point 0,0.
        longitude = finalIntent.getDoubleExtra("voyent.lngId", 0);
        latitude = finalIntent.getDoubleExtra("voyent.latId", 0);


        String url;
        try {
            TimeZone tz = TimeZone.getTimeZone("UTC");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
            df.setTimeZone(tz);

            // Each attempt, retries included, stamps its own send time, not the time the location
            // was taken.
            String timestamp = df.format(new Date());

            SharedPreferences sharedPref = context.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
            String access_token = sharedPref.getString("access_token","fail");

            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            String voyentAccountName = null;
            String voyentAccountRealm = null;
            String voyentAccountAccount = null;
            String voyentAccountHost = null;
            Account voyentAccount = null;
            Account[] accounts = accountManager.getAccountsByType("vras.account");
            if (accounts.length != 0) {
                // The loop keeps the last account without voyent.isAdmin user data, so when
                // several qualify the later one in the array wins.
                for (int a = 0; a < accounts.length; a++) {
                    if (accountManager.getUserData(accounts[a], "voyent.isAdmin") == null) {
                        voyentAccount = accounts[a];
                    }
                }

                // These reads default to empty strings, so once any vras.account exists the null
                // check below passes; only a device with no such account reaches the credentials
                // error.
                voyentAccountAccount = sharedPref.getString("account", "");
                voyentAccountRealm = sharedPref.getString("realm", "");
                voyentAccountHost = sharedPref.getString("host", "");
                voyentAccountName = voyentAccount.name;
            }

            String deviceLabel = android.provider.Settings.System.getString(context.getContentResolver(), "device_name");

            // Falls back from the system device_name setting to the Bluetooth adapter name and
            // then to "Mobile"; with no Bluetooth adapter the label stays null, and String.valueOf
            // puts the text "null" into the body.
            if (null == deviceLabel) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                if (null != bluetoothAdapter) {
                    deviceLabel = bluetoothAdapter.getName();
                    if (null == deviceLabel)
                        deviceLabel = "Mobile";
                }
            }

            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Captured before the request is queued, so the error handler judges connectivity as
            // it was at send time, not when the error arrives.
            final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();


            JSONObject postParams = null;
            if (voyentAccountHost != null && voyentAccountAccount != null && voyentAccountRealm != null) {
                // An expiry that was never stored reads as 0 and counts as expired, as does the 0
                // TimeChangeReciever writes, so in those cases a token request comes before any
                // post.
                if (sharedPref.getLong("voyent.token.expires", 0) < System.currentTimeMillis()) {
                    // Our token has expired, get a new one
                    Intent accessTokenIntent = new Intent(locationContext, GetAccessTokenReceiver.class);
                    accessTokenIntent.putExtra("voyent.isvoyentlocationtoken", true);
                    context.sendBroadcast(accessTokenIntent);
                    // The retry reuses the intent, so the next attempt posts the same coordinates
                    // with a new timestamp. Nothing here waits for the token broadcast; the retry
                    // simply runs after its sleep.
                    AsyncTask.THREAD_POOL_EXECUTOR.execute(new CycleLocationWithIntent(finalIntent));
                    return;
                }

                if (finalIntent.hasExtra("voyent.alertId")) {
                    // Coordinates go in longitude-then-latitude order. The alert and zone ids are
                    // spliced in without quotes, so parsing only succeeds when they are valid JSON
                    // values such as numbers; otherwise the outer catch ends the attempt with
                    // nothing sent.
                    postParams = new JSONObject("{\"location\":{\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + longitude + "," + latitude + "]},\"properties\":{\"enteredZone\":{\"alertId\":" + finalIntent.getStringExtra("voyent.alertId") + ", \"zoneId\":" + finalIntent.getStringExtra("voyent.zoneId") + "},\"timestamp\":\"" + timestamp + "\",\"vras\":{\"id\":" + JSONObject.quote(String.valueOf(voyentAccountName)) + ",\"name\":" + JSONObject.quote(String.valueOf(deviceLabel)) + ",\"type\":\"mobile\"}}}}");
                } else {
                    postParams = new JSONObject("{\"location\":{\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + longitude + "," + latitude + "]},\"properties\":{\"timestamp\":\"" + timestamp + "\",\"vras\":{\"id\":" + JSONObject.quote(String.valueOf(voyentAccountName)) + ",\"name\":" + JSONObject.quote(String.valueOf(deviceLabel)) + ",\"type\":\"mobile\"}}}}");
                }

                // The token travels as a query parameter on an https URL built from the stored
                // host, account and realm.
                url = "https://" + voyentAccountHost + "/locate/" + voyentAccountAccount + "/realms/" + voyentAccountRealm + "/locations?access_token=" + access_token;
            } else {
                LOG.error("Cannot find proper account credentials to send a location. Please re-register");
                return;
            }

            RequestQueue locationQueue = Shared.requestQueue(context);
            LOG.info("Sending Location: " + postParams.toString(4));

            JsonObjectRequest postRequest = new JsonObjectRequest(Request.Method.POST, url, postParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                            // Resets the delay that CycleLocationWithIntent doubles, kept in the
                            // default preferences rather than VoyentPref, so the next failure
                            // starts again at 2000 ms.
                            sharedPref.edit().putLong("voyent.delay.length", 1000).apply();
                            // Only the log text depends on voyent.location.type, read from the
                            // intent saved in onReceive. End and ping values get their own
                            // messages, and any other value logs the plain one.
                            if (locationIntent.hasExtra("voyent.location.type")){
                                if (locationIntent.getStringExtra("voyent.location.type").equals("voyent.location.type.end")) {
                                    LOG.info("Location [" + String.valueOf(longitude) + ", " + String.valueOf(latitude) + "] saved successfully (for duration expiry).");
                                } else if (locationIntent.getStringExtra("voyent.location.type").equals("voyent.location.type.ping")){
                                    LOG.info("Location [" + String.valueOf(longitude) + ", " + String.valueOf(latitude) + "] saved successfully (for reportLocation).");
                                } else {
                                    LOG.info("Location [" + String.valueOf(longitude) + ", " + String.valueOf(latitude) + "] saved successfully.");
                                }
                            } else {
                                LOG.info("Location [" + String.valueOf(longitude) + ", " + String.valueOf(latitude) + "] saved successfully.");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LOG.info("Location Test: Error in sending location request: " + error.getMessage());
                            error.printStackTrace();
                            NetworkResponse networkResponse = error.networkResponse;
                            boolean connected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
                            // With no connection the same intent is retried after the back-off.
                            // With a connection, only a 403 reply leads to a token request and a
                            // retry; every other error, or one without a response, is logged and
                            // dropped.
                            if (!connected) {
                                // There was no connection, so retry later
                                LOG.debug("Location: No connection, about to start runnable");
                                AsyncTask.THREAD_POOL_EXECUTOR.execute(new CycleLocationWithIntent(finalIntent));
                            } else {
                                if (networkResponse != null) {
                                    if (networkResponse.statusCode == 403) {
                                        LOG.error("Location: Authorization error in sending location, attempting to get a new one");
                                        LOG.debug("Sending an access token request in location, auth error");
                                        Intent accessTokenIntent = new Intent(locationContext, GetAccessTokenReceiver.class);
                                        accessTokenIntent.putExtra("voyent.isvoyentlocationtoken", true);
                                        LOG.info("Broadcast Sent: Post Location Error");
                                        context.sendBroadcast(accessTokenIntent);
                                        AsyncTask.THREAD_POOL_EXECUTOR.execute(new CycleLocationWithIntent(finalIntent));
                                    }
                                }
                            }
                        }
                    });
            locationQueue.add(postRequest);
        } catch (Exception e) {
            // Any exception, a JSON parse failure included, is only printed, and no retry is
            // scheduled for it.
            e.printStackTrace();
        }
    }

    /**
     * Runs on AsyncTask's thread pool because it sleeps, so the serial executor stays free. Each
     * run doubles the stored delay before sleeping, giving 2000, 4000, 8000 ms and so on from the
     * 1000 base, up to 20 minutes, until a post succeeds.
     */
    private class CycleLocationWithIntent implements Runnable {
        Intent intent;

        CycleLocationWithIntent(Intent intent) {
            this.intent = intent;
        }

        public void run() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(locationContext);
            SharedPreferences.Editor editor = preferences.edit();
            // Example: the stored delay goes from the 1000 default to 2000, 4000 and so on,
            // reaching 1,024,000 ms after ten doublings; the eleventh would be 2,048,000 and is
            // capped at 1,200,000 ms.
            long delay = preferences.getLong("voyent.delay.length", 1000);
            delay = Math.min(delay*2, 20 * 60 * 1000);
            // Stored before sleeping, so other retries in flight build on the doubled value, and a
            // success during this sleep resets it for the one after.
            editor.putLong("voyent.delay.length", delay).apply();
            SystemClock.sleep(delay); // Back off with a doubling delay before retrying
            postLocation(locationContext, intent, delay);
        }
    }

}

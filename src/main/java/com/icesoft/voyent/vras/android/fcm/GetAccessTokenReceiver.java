/*
 * Refreshes a stored access token when a broadcast arrives, using the credentials of a non-admin
 * account in the Android AccountManager and the account, realm and host kept in the "VoyentPref"
 * preferences. onReceive decides whether to act, gathers the credentials, and posts them through
 * the shared Volley queue. The response callbacks write the token and its expiry back to the same
 * preferences and schedule the next broadcast to this receiver through AlarmManager. The
 * preferences are the state shared with the alert receiver: "voyent.token.expires",
 * "access_token", "voyent.needaccesstoken" and the in-flight flag "voyent.gettingNewToken".
 */
package com.icesoft.voyent.vras.android.fcm;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.icesoft.voyent.vras.android.common.Shared;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetAccessTokenReceiver extends BroadcastReceiver {
    private static final String TAG = "GET_TOKEN";
    private Logger LOG = LoggerFactory.getLogger(TAG);
    private AlarmManager alarmManager;
    /**
     * Kept from onReceive so the anonymous Volley callbacks, which run after onReceive has
     * returned, can still reach system services and build the alarm intents.
     */
    private Context globalContext;
    @Override
    public void onReceive(Context context, final Intent intent) {
        globalContext = context;
        LOG.info("Broadcast Recieved: Access Token Reciever ");
        final SharedPreferences sharedPreferences = context.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
        String account, username, realm, host, password;
        //check for isLocationToken, as a result of location requests
        boolean isLocationToken = intent.getBooleanExtra("voyent.isvoyentlocationtoken", false);
        //status check for foreground or running, if not, just set the flag to needaccesstoken and skip
        //location requests still get a new token when not running
        if (!sharedPreferences.getBoolean("voyent.run.status", true) && !isLocationToken) {
            // A run status of false only records that a token is owed, and callers pass
            // voyent.isvoyentlocationtoken to bypass this check. The default of true means a
            // missing status still leads to a refresh.
            LOG.debug("Not connected; not getting a new access token, but setting up to get it on resume.");
            sharedPreferencesEditor.putBoolean("voyent.needaccesstoken", true).apply();
        }
        else {
            AccountManager am = (AccountManager) globalContext.getSystemService(Context.ACCOUNT_SERVICE);
            Account[] accounts = am.getAccountsByType("vras.account");
            LOG.debug("Have connection, getting new access token.");
            if (isLocationToken) {
                LOG.debug( "Access token being updated because it's coming from a location request." );
            }
            username = null;
            account = null;
            realm = null;
            host = null;
            password = null;
            if(accounts.length != 0) {  //Without an account the user information stays null
                for (int i = 0; i < accounts.length; i++) {
                    // Accounts with any value under voyent.isAdmin are skipped, and when several
                    // non-admin accounts exist the last one wins. account, realm and host default
                    // to empty strings, so after a match only the password or name can still be
                    // null.
                    String isAdmin = am.getUserData(accounts[i], "voyent.isAdmin");
                    if (isAdmin == null) {
                        account = sharedPreferences.getString("account", "");
                        realm = sharedPreferences.getString("realm", "");
                        host = sharedPreferences.getString("host", "");
                        password = am.getPassword(accounts[i]);
                        username = accounts[i].name;
                    }
                }
            }

            // A missing expiry reads as 0, which is always in the past, so the first run after
            // install fetches a token.
            if (sharedPreferences.getLong("voyent.token.expires", 0) < System.currentTimeMillis()) {//Check if a new accessToken needs to be retrieved
                LOG.info("Token Test: Need new token");
                String url;
                // This persisted flag keeps overlapping broadcasts from starting parallel
                // requests. Every path below that ends the attempt sets it back to false, and
                // MyApp clears it when a new process starts.
                if (!sharedPreferences.getBoolean("voyent.gettingNewToken", false)) {
                    LOG.info("Not getting new token, trying to get it now");
                    // Set and applied before the request is queued, so a broadcast arriving while
                    // the request is in flight takes the "already getting" branch.
                    sharedPreferencesEditor.putBoolean("voyent.gettingNewToken", true).apply();
                    if (username != null && host != null && account != null && realm != null && password != null) {
                        url = "https://" + host + "/auth/" + account + "/realms/" + realm + "/token/";
                        try {
                            RequestQueue queue = Shared.requestQueue(context);
                            JSONObject jsonObject = new JSONObject()
                                    .put("username", username)
                                    .put("strategy", "query")
                                    .put("password", password);
                            queue.add(new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    String accessToken;
                                    try {
                                        LOG.info("Gotten a new access token successfully. Storing.");
                                        accessToken = response.getString("access_token");
                                        sharedPreferencesEditor.putString("access_token", accessToken);
                                        long expires = response.getLong("expires_in");
                                        // expires_in is added directly to
                                        // System.currentTimeMillis(). For example, a reply of
                                        // 3600000 stores now + 3600000, and the expiry check above
                                        // treats the token as expired that many milliseconds
                                        // later.
                                        sharedPreferencesEditor.putLong("voyent.token.expires", expires + System.currentTimeMillis()  );
                                        sharedPreferencesEditor.putBoolean("voyent.needaccesstoken", false);
                                        sharedPreferencesEditor.putBoolean("voyent.gettingNewToken", false);
                                        // One apply commits the token, expiry and both flags
                                        // together, so other readers never see the new token while
                                        // the in-flight flag is still set.
                                        sharedPreferencesEditor.apply();
                                        //set alarm manager for next time our token expires
                                        alarmManager = (AlarmManager) globalContext.getSystemService(Context.ALARM_SERVICE);
                                        LOG.info(this.getClass().toString());

                                        Intent newintent = new Intent(globalContext, GetAccessTokenReceiver.class);
                                        // Request code 0 with FLAG_CANCEL_CURRENT cancels any
                                        // earlier matching PendingIntent for this receiver, since
                                        // extras are ignored when matching. The alarm set here
                                        // therefore replaces a pending retry left by the error or
                                        // no-user paths.
                                        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, newintent, PendingIntent.FLAG_CANCEL_CURRENT);
                                        newintent.putExtra("TempThing", "Normal Restart");
                                        // RTC fires on wall-clock time without waking the device.
                                        // The alarm lands 10 ms after the stored expiry, so the
                                        // broadcast it sends finds the token expired and fetches a
                                        // new one.
                                        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + expires + 10, alarmIntent);
                                        LOG.info("Gotten a new access token.");

                                        //If this was invoked to compare locations, check the stored locations again
                                        if (intent.hasExtra("voyent.compareLocations")) {
                                            // Callers that add voyent.compareLocations get their
                                            // stored locations rechecked once a valid token
                                            // exists. The call passes whether fine location
                                            // permission is currently granted.
                                            Shared.checkStoredLocationPermissions(context, ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                                        }
                                    } catch (JSONException e) {
                                        // A reply lacking access_token or expires_in ends here
                                        // with the flag cleared but no alarm set, so the next
                                        // refresh waits for another broadcast. Any value already
                                        // put on this editor, such as the new access_token, is
                                        // committed along with the flag.
                                        sharedPreferencesEditor.putBoolean("voyent.gettingNewToken", false).apply();
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    LOG.error("Error in getting access token: " + error);
                                    // Any Volley failure clears the flag and schedules a retry 20
                                    // * 60 * 1000 = 1,200,000 ms ahead.
                                    sharedPreferencesEditor.putBoolean("voyent.gettingNewToken", false).apply();
                                    //try again in 20 minutes
                                    alarmManager = (AlarmManager) globalContext.getSystemService(Context.ALARM_SERVICE);
                                    Intent newintent = new Intent(globalContext, GetAccessTokenReceiver.class);
                                    newintent.putExtra("TempThing", "Volley Error Restart");
                                    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, newintent, PendingIntent.FLAG_CANCEL_CURRENT);
                                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 20 * 60 * 1000, alarmIntent);

                                }

                            }));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            LOG.info("Error in parsing token result");
                            // Clearing the flag here matters because, if queuing failed, no
                            // response callback will ever run to clear it.
                            sharedPreferencesEditor.putBoolean("voyent.gettingNewToken", false).apply();
                        }
                        catch(Exception e){
                            LOG.info("Other exception");
                            sharedPreferencesEditor.putBoolean("voyent.gettingNewToken", false).apply();
                        }
                    } else {
                        LOG.debug("No user information yet, not trying to log in.");
                        // Without a usable non-admin account (none found, or a null name or
                        // password), a retry is scheduled 1000 * 1000 = 1,000,000 ms ahead, about
                        // 16.7 minutes.
                        this.alarmManager = (AlarmManager) globalContext.getSystemService(Context.ALARM_SERVICE);
                        Intent newintent = new Intent(globalContext, GetAccessTokenReceiver.class);
                        newintent.putExtra("TempThing", "No username restart");
                        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, newintent, PendingIntent.FLAG_CANCEL_CURRENT);
                        sharedPreferencesEditor.putBoolean("voyent.gettingNewToken", false).apply();
                        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000 * 1000, alarmIntent);
                    }
                } else {
                    // No alarm is set on this path. The success or error callback of the running
                    // request sets the next one.
                    LOG.info("Already getting new token, passing");
                }
            } else {
                // A token that has not yet expired needs no request, and the flags and alarms are
                // left untouched.
                LOG.info("Token Test: Don't need new token " + System.currentTimeMillis());
                LOG.info("Token test: "+sharedPreferences.getLong("voyent.token.expires",0));
            }
        }
    }
}

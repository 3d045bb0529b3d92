package com.icesoft.voyent.vras.android.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResponse;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.maps.android.PolyUtil;
import com.icesoft.voyent.vras.android.R;
import com.icesoft.voyent.vras.android.activities.MainActivity;
import com.icesoft.voyent.vras.android.fcm.GetAccessTokenReceiver;
import com.icesoft.voyent.vras.android.fcm.MarkAsReadService;
import com.icesoft.voyent.vras.android.fcm.ReplyService;
import com.icesoft.voyent.vras.android.fcm.VoyentAccountService;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains shared methods used across various classes. Currently split into 3 sections: Firebase, Geofencing and Smartlock
 * Caution method placement since many methods are nearly identical to each other.
 *
 */
public class Shared {
    private final static String TAG = "Voyent Shared Functions";
    /**
     * Named by TAG; every method and anonymous callback in this class logs through this one static
     * logger.
     */
    private static Logger LOG = LoggerFactory.getLogger(TAG);
    /**
     * Set lazily by requestQueue(Context) and then used by every request in this class; being
     * static, it lives as long as the process.
     */
    private static RequestQueue requestQueue;

    /** The app's one Volley queue, so its dispatcher threads are started once and reused. */
    public static synchronized RequestQueue requestQueue(Context context) {
        // Built from the application context rather than the caller's, so a queue kept in a static
        // field does not keep an Activity alive after it finishes; synchronized so two first calls
        // cannot build two queues.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
    /**
     * Compares the locally stored fcmToken with the notificationEndpoint in the signed-in user's
     * server record, writes the local one back when they differ, then posts a report document.
     * Every failure path ends in retryFCM, which calls this method again later. Because of that,
     * each pass reads token, expiry and account details fresh from preferences instead of keeping
     * them.
     */
    public static void updateFCM(final Context context) {
        SharedPreferences voyentPrefs = context.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
        // One editor is shared by the nested callbacks, which use it only to reset the retry
        // counter once the record is known to be in sync.
        final SharedPreferences.Editor editor = voyentPrefs.edit();
        final RequestQueue queue = requestQueue(context);
        // Holds the chosen account and stays null when every account carries isAdmin user data.
        final Account[] currentAccount = new Account[1];
        currentAccount[0] = null;
        String token = voyentPrefs.getString("access_token", null);
        final String fcmToken = voyentPrefs.getString("fcmToken", null);
        final AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] allAccounts = accountManager.getAccountsByType("vras.account");
        if (allAccounts.length == 0) { // Checks if user has an account first -- then sets currentAccount[0]
            return;
        }
        else { // Checks which account is NOT admin and assigns it to current
            // The loop does not stop at the first match, so with several non-admin accounts the
            // last one in AccountManager's order is used.
            for (int i = 0; i < allAccounts.length; i ++) {
                if (accountManager.getUserData(allAccounts[i], "voyent.isAdmin") == null) {
                    currentAccount[0] = allAccounts[i];
                }
            }
        }
        // These getString calls fall back to empty strings, so host, account name and realm are
        // never null; of the values checked below only token and UDID can be null.
        final String accountname = voyentPrefs.getString("account", "");
        final String realm = voyentPrefs.getString("realm","");
        final String host = voyentPrefs.getString("host", "");
        try {
            // Throws NullPointerException when no non-admin account was found; the catch at the
            // end of the method turns that into a retry.
            final String UDID = currentAccount[0].name;
            // An expiry of 0, the default when nothing is stored, always counts as expired. The
            // retry rereads the token after its delay, so a token stored by the receiver in the
            // meantime is used on the next pass.
            if (voyentPrefs.getLong("voyent.token.expires", 0) < System.currentTimeMillis()) { // Access token expired, request a new one
                context.sendBroadcast(new Intent(context, GetAccessTokenReceiver.class));
                retryFCM(context);
            }
            else {
                if (host != null && accountname != null && realm != null && token != null && UDID != null) {
                    LOG.info("Firebase: We have an account, getting the user record to check against token: " + fcmToken);
                    // The user URL serves both the GET and the later PUT, with the token as a
                    // query parameter on each; the document URL is where mismatch reports are
                    // posted by sendDoc.
                    final String userURL = "https://" + host + "/authadmin/" + accountname + "/realms/" + realm + "/users/" + UDID + "?access_token=" + token;
                    final String docURL = "https://" + host + "/docs/" + accountname + "/realms/" + realm + "/deviceIDIssues?access_token=" + token;
                    final JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, userURL, null,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    final String databaseToken;
                                    try {
                                        // The user's custom field is read as a string holding JSON
                                        // and parsed. A missing user, custom or
                                        // notificationEndpoint throws JSONException, which falls
                                        // to the catch below and schedules a retry.
                                        final JSONObject customJSONObject = new JSONObject(response.getJSONObject("user").getString("custom"));
                                        // Tokens written by loginFromCredential carry an fcm:
                                        // prefix, so the server value must hold that same prefixed
                                        // form to match. A null local token never equals a string,
                                        // so it always takes the mismatch branch.
                                        if (!customJSONObject.getString("notificationEndpoint").equals(fcmToken)) { // Not in sync with what is in database
                                            databaseToken = customJSONObject.getString("notificationEndpoint");
                                            if (fcmToken == null) { // Means we do not have a fcmToken, notify the docService
                                                // With no local token there is nothing to write, so
                                                // the user record is left as it is and only the
                                                // report is posted; sendDoc adds isNullEndpoint for
                                                // this case.
                                                sendDoc(docURL, context, UDID, databaseToken, fcmToken);
                                            }
                                            else {
                                                LOG.info("Mismatch between stored and new token, updating in our database.");
                                                // The new token goes into the parsed custom object,
                                                // which then replaces the custom entry. The whole
                                                // user object from the GET is sent back as the PUT
                                                // body with only this field changed.
                                                customJSONObject.put("notificationEndpoint", fcmToken);
                                                response.getJSONObject("user").put("custom", customJSONObject);
                                                JsonObjectRequest secondRequest = new JsonObjectRequest(Request.Method.PUT, userURL, response,
                                                        new Response.Listener<JSONObject>() {
                                                            @Override
                                                            public void onResponse(final JSONObject secondR) {
                                                                LOG.info("FIREBASE: User object updated with new firebase token: " + fcmToken);
                                                                // Clearing the counter to 0 means a later failure
                                                                // starts the backoff again at 5 seconds.
                                                                editor.putInt("voyent.connectAttemptFCM", 0).apply();
                                                                sendDoc(docURL, context, UDID, databaseToken, fcmToken);
                                                            }
                                                        }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError e) {
                                                        // An empty response body means the update succeeded
                                                        if ("org.json.JSONException: End of input at character 0 of ".equals(e.getMessage())) {
                                                            LOG.info("User object updated with new firebase token");
                                                            editor.putInt("voyent.connectAttemptFCM", 0).apply();
                                                            sendDoc(docURL, context, UDID, databaseToken, fcmToken);
                                                        }
                                                        else {
                                                            LOG.error("Error in setting new user data: " + e);
                                                        }
                                                    }
                                                });
                                                queue.add(secondRequest);
                                            }
                                        }
                                        else { // Doc synced with the fcmToken
                                            LOG.info("No mismatch, continuing");
                                            // Nothing needs changing, so no report is posted; only
                                            // the retry counter is cleared.
                                            editor.putInt("voyent.connectAttemptFCM", 0).apply();
                                        }
                                    }
                                    catch (Exception e) { // Also will follow this route if there is no user object.
                                        LOG.error("Firebase: Error in updating user object");
                                        retryFCM(context);
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LOG.error("Firebase: Error in pulling user data: " + error);
                            // A failed GET, whether from the network or a rejected token,
                            // schedules another pass through retryFCM.
                            retryFCM(context);
                        }
                    }
                    );
                    // The requests run asynchronously on the shared queue, so this method returns
                    // before any response arrives and its result shows only in preferences, the
                    // server record and the log.
                    queue.add(jsObjRequest);
                }
                else { // Did not get the current account as Strings or did not get access token
                    // Reached when token or UDID is null, since the other three values cannot be
                    // null here.
                    retryFCM(context);
                }
            }
        } catch (Exception e) { // No usable account found
            retryFCM(context);
        }
    }
    /**
     * Schedules updateFCM again after a delay that grows with the square of the attempt count
     * stored under connectAttemptFCM. Worked through, attempts 1, 2 and 3 wait 5000*1, 5000*4 and
     * 5000*9 ms, which is 5, 20 and 45 seconds. On the next failure the counter is already 3, so
     * nothing is scheduled and the counter goes back to 0, letting the next outside call start a
     * fresh series.
     */
    private static void retryFCM(Context context) {
        SharedPreferences voyentPrefs = context.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = voyentPrefs.edit();
        int retryNum = voyentPrefs.getInt("voyent.connectAttemptFCM", 0);
        if (retryNum < 3) {
            retryNum ++;
            editor.putInt("voyent.connectAttemptFCM", retryNum).apply();
            // Each retry creates its own java.util.Timer, so updateFCM runs again on that timer's
            // thread and not on the caller's.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    updateFCM(context);
                }
            }, 5000*(retryNum*retryNum));
        }
        else {
            editor.putInt("voyent.connectAttemptFCM", 0).apply();
        }
    }
    /**
     * Posts an endpoint event naming the account and both endpoint values to the document URL
     * built by updateFCM. Failures are only logged and never retried, so a lost report is not sent
     * again.
     */
    private static void sendDoc(String docURL, Context context, String UDID, String oldToken, String newToken) {
        try {
            JSONObject docJSON = new JSONObject();
            RequestQueue newVolRequest = requestQueue(context);
            docJSON.put("eventType", "ENDPTFIX");
            // Date.toString gives the device's local time zone in Java's fixed default layout, not
            // ISO 8601.
            docJSON.put("time", new Date().toString());
            docJSON.put("UDID", UDID);
            docJSON.put("oldEndpoint", oldToken);
            docJSON.put("newEndpoint", newToken);
            // JSONObject.put with a null value removes the key, so newEndpoint is absent from the
            // body in this case; the explicit flag is what records that the local token was
            // missing.
            if (newToken == null) {
                docJSON.put("isNullEndpoint", true);
            }
            JsonObjectRequest docs = new JsonObjectRequest(Request.Method.POST, docURL, docJSON,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LOG.info("Successfully added document to service");
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LOG.error("Firebase: Error in posting to docservice: " + error);
                    error.printStackTrace();
                }
            });
            newVolRequest.add(docs);
        }
        catch (JSONException e) {
            LOG.info("Issue with JSON object in sendDoc: " + e.toString());
        }

    }
    /**
     * Returns the shortest distance, in meters as PolyUtil.distanceToLine measures it, from the
     * point to any edge of any ring. Each ring is an array of [longitude, latitude] pairs, which
     * is why index 1 is read as latitude. Edges join consecutive points only, so the closing edge
     * counts only when the ring repeats its first point at the end, as GeoJSON rings do. An empty
     * array, or rings with fewer than two points, leave the result at Double.MAX_VALUE.
     */
    public static Double distanceBetweenPointAndPolygon(JSONArray jsonArray, double lat, double lon) throws JSONException {
        Double minDistance = Double.MAX_VALUE;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONArray shape = jsonArray.getJSONArray(i);
            for (int j = 0; j < (shape.length() - 1); j++) {
                LatLng latlon = makeLatLng(lat, lon);
                LatLng start = makeLatLng(shape.getJSONArray(j).getDouble(1), shape.getJSONArray(j).getDouble(0));
                LatLng end = makeLatLng(shape.getJSONArray(j + 1).getDouble(1), shape.getJSONArray(j + 1).getDouble(0));
                Double calculatedDistance = PolyUtil.distanceToLine(latlon, start, end);
                if (calculatedDistance < minDistance) {
                    minDistance = calculatedDistance;
                }
            }
        }
        return minDistance;
    }
    private static LatLng makeLatLng(double lat, double lng) {
        return new LatLng(lat, lng);
    }
    private static Double distanceBetweenPointAndLine(double aLatStart, double aLngStart, double aLatEnd, double aLngEnd, double pLat, double pLng)
    {
        double rEarth = 6371;
        double aZa = 360 - ((Math.toDegrees(Math.atan2(Math.sin(pLng - aLngStart) * Math.cos(pLat), Math.cos(aLatStart) * Math.sin(pLat) - Math.sin(aLatStart) * Math.cos(pLat) * Math.cos(pLat - aLatStart)))) + 360) % 360;
        double zAngle = 360 - ((Math.toDegrees(Math.atan2(Math.sin(aLngEnd - aLngStart) * Math.cos(aLatEnd), Math.cos(aLatStart) * Math.sin(aLatEnd) - Math.sin(aLatStart) * Math.cos(aLatEnd) * Math.cos(aLatEnd - aLatStart)))) + 360) % 360;
        double ab = Math.acos(Math.sin(Math.toRadians(aLatStart)) * Math.sin(Math.toRadians(pLat)) + Math.cos(Math.toRadians(aLatStart)) * Math.cos(Math.toRadians(pLat)) * Math.cos(Math.toRadians(pLng - aLngStart)));
        double bxt = Math.abs(Math.asin(Math.sin(ab * rEarth / rEarth) * Math.sin(Math.toRadians(aZa) - Math.toRadians(zAngle))) * rEarth);
        return bxt * 1000;
    }
    /**
     * Even-odd test: counts how many edges, across every ring, a ray from the point crosses, and
     * reports inside when the count is odd. Because holes are counted together with the outer
     * ring, a point inside a hole crosses one outer edge and one hole edge, giving 2 and so false.
     * Rings hold [longitude, latitude] pairs as in distanceBetweenPointAndPolygon.
     */
    public static boolean PointIsInRegion (Double latitude, Double longitude, JSONArray polygon) throws JSONException
    {
        int count = 0;
        for (int ringNum = 0; ringNum < polygon.length(); ringNum ++) {
            JSONArray ring = polygon.getJSONArray(ringNum);
            int num = ring.length();
            for (int i = 0; i < num; i++) {
                // For a ring of 4 points, i = 3 gives j = 0, so the edge from the last point back
                // to the first is always tested. A ring that already repeats its first point only
                // adds a zero-length edge, which never counts as a crossing.
                int j = (i + 1 >= num ? 0 : i + 1); // Next vertex, wrapping to the first
                if (RayCrossesSegment(latitude, longitude, ring.getJSONArray(i), ring.getJSONArray(j))) {
                    count++;
                }
            }
        }
        return count % 2 == 1;
    }

    /**
     * Decides whether a ray from the point toward increasing longitude crosses edge a-b. The
     * changes to latitude and longitude below only affect this method's local copies, never the
     * caller's values.
     */
    private static Boolean RayCrossesSegment(Double latitude, Double longitude, JSONArray a, JSONArray b) throws JSONException {
        boolean result = false;
        Double aLon = a.getDouble(0);
        Double aLat = a.getDouble(1);
        Double bLon = b.getDouble(0);
        Double bLat = b.getDouble(1);
        // After the swap a is always the lower end, which the latitude range test and the slope
        // comparison below both rely on.
        if(aLat > bLat) { // Swap if not increasing
            aLon = b.getDouble(0);
            aLat = b.getDouble(1);
            bLon = a.getDouble(0);
            bLat = a.getDouble(1);
        }
        // Maps longitudes from -180..180 to 0..360 so that values on both sides of the 180th
        // meridian compare in one range; for example -170 becomes 190, just past 179.
        if(longitude < 0) { // Shift if out of range
            longitude = longitude + 360;
        }
        if(aLon < 0) {
            aLon = aLon + 360;
        }
        if(bLon < 0) {
            bLon = bLon + 360;
        }
        // A point level with a vertex would be counted for both edges meeting there, so it is
        // raised by 1e-8 degrees to lie strictly above or below that vertex. doubleValue is needed
        // because == between two Double objects compares references.
        if((latitude.doubleValue() == aLat.doubleValue()) || (latitude.doubleValue() == bLat.doubleValue())) { // Move up
            latitude = latitude + 0.00000001;
        }

        if ((latitude > bLat) || (latitude < aLat) || (longitude > Math.max(aLon, bLon))) // Not crossing the segment, or right of the point
        {
            result = false;
        }
        else if (longitude < Math.min(aLon, bLon)) // Crossing and left of the point
        {
            result = true;
        }
        else { // If crossing and right of the point
            // Slopes are latitude over longitude, measured from the lower end a, and a vertical
            // edge gets Double.MAX_VALUE. The ray crosses when the point's slope from a is at
            // least the edge's. Example with (lon, lat) a = (0,0), b = (2,2) and the point at lon
            // 1, lat 1.5: the edge slope is 1 and the point slope 1.5, so it crosses, because the
            // point lies west of the edge.
            Double edgeSlope = aLon.doubleValue() != bLon.doubleValue() ? ((bLat - aLat) / (bLon - aLon)) : Double.MAX_VALUE;
            Double pointSlope = aLon.doubleValue() != longitude.doubleValue() ? ((latitude - aLat)/(longitude - aLon)) : Double.MAX_VALUE;
            result = pointSlope >= edgeSlope;
        }
        return result;
    }

    public static double distance(double lat1, double lon1, double lat2, double lon2) { // Haversine distance in kilometers
        double R = 6371.0; // Radius of the earth
        // Worked example: (0,0) to (0,1) gives latDistance 0 and lonDistance 0.017453 rad, so a =
        // sin(0.0087266)^2 ≈ 7.615e-5, c ≈ 0.017453 and the result ≈ 111.19 km.
        double latDistance = Math.toRadians(lat2 - lat1);
        double lonDistance = Math.toRadians(lon2 - lon1);
        double sa = Math.sin(latDistance / 2);
        double sb = Math.sin(lonDistance / 2);
        double a = Math.pow(sa, 2) + Math.pow(sb, 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        // Taking atan2 of the two square roots keeps c accurate both when a is near 0 and when it
        // is near 1.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = R * c;
        return distance;
    }
    /**
     * Reports the permission state only when no value has been recorded or the recorded one
     * differs. The recorded value is written only after a successful post in
     * updateStoredLocationPermissions, so a failed report is sent again on the next call with the
     * same state.
     */
    public static void checkStoredLocationPermissions(Context context, Boolean hasLocationPermissions) {
        SharedPreferences voyentPrefs = context.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
        if (!voyentPrefs.contains("voyent.storedLocationPermission")) {
            updateStoredLocationPermissions(context, hasLocationPermissions);
        }
        else {
            if (voyentPrefs.getBoolean("voyent.storedLocationPermission", false) != hasLocationPermissions) {
                updateStoredLocationPermissions(context, hasLocationPermissions);
            }
        }
    }
    /**
     * Posts a location tracking permission document for the non-admin account to the
     * locationUpdates collection and, on success, records the value locally and clears the retry
     * counter. Unlike updateFCM, it checks token expiry before the account list, so an expired
     * token leads to a refresh and retry even with no account. With a valid token and no account
     * it returns without retrying.
     */
    public static void updateStoredLocationPermissions(Context context, Boolean hasLocationPermissions) {
        final SharedPreferences voyentPrefs = context.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
        final RequestQueue queue = requestQueue(context);
        final Account[] currentAccount = new Account[1];
        currentAccount[0] = null;
        String token = voyentPrefs.getString("access_token", null);
        final AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] allAccounts = accountManager.getAccountsByType("vras.account");

        if (voyentPrefs.getLong("voyent.token.expires", 0) < System.currentTimeMillis()) { // Access token expired, request a new one
            context.sendBroadcast(new Intent(context, GetAccessTokenReceiver.class));
            retryUpdateStoredLocationPermissions(context, hasLocationPermissions);
            return;
        }
        else if (allAccounts.length == 0) {
            LOG.info("Storing: Has no account");
            return;
        }
        else { // Checks for the non-admin account
            for (int i = 0; i < allAccounts.length; i ++) {
                if (accountManager.getUserData(allAccounts[i], "voyent.isAdmin") == null) {
                    currentAccount[0] = allAccounts[i];
                }
            }
        }
        final String accountname = voyentPrefs.getString("account", "");
        final String realm = voyentPrefs.getString("realm","");
        final String host = voyentPrefs.getString("host", "");
        try {
            final String UDID = currentAccount[0].name;
            // Host, account name and realm default to empty strings and never fail this check;
            // with a null token or UDID the method returns without posting and without scheduling
            // a retry.
            if (host != null && accountname != null && realm != null && token != null && UDID != null) {
                final String docURL = "https://" + host + "/docs/" + accountname + "/realms/" + realm + "/locationUpdates?access_token=" + token;
                final JSONObject docJSON = new JSONObject();
                docJSON.put("name", "location tracking permission");
                docJSON.put("value", hasLocationPermissions);
                docJSON.put("user", UDID);
                docJSON.put("timestamp", new Date().toString());
                JsonObjectRequest newRequest = new JsonObjectRequest(Request.Method.POST, docURL, docJSON,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                LOG.info("Storing: Successfully added location document to service. Setting to " + String.valueOf(hasLocationPermissions));
                                // Written only here, so storedLocationPermission always holds a
                                // value the server accepted; resetting the counter restarts the
                                // backoff at 5 seconds for later failures.
                                voyentPrefs.edit()
                                        .putBoolean("voyent.storedLocationPermission", hasLocationPermissions)
                                        .putInt("voyent.connectAttemptStoredLocation", 0).apply();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LOG.error("Storing: Error in posting location to docservice: " + error);
                        // The retry resends the same permission value it was given rather than
                        // rereading it; a change made in between reaches the server through a
                        // later checkStoredLocationPermissions call.
                        retryUpdateStoredLocationPermissions(context, hasLocationPermissions);
                        error.printStackTrace();
                    }
                });
                queue.add(newRequest);
            }
        }
        catch (Exception e) { // No usable account found or the document could not be built
            retryUpdateStoredLocationPermissions(context, hasLocationPermissions);
        }
    }
    /**
     * Same backoff as retryFCM, counted under its own key so the two operations never share
     * attempts: 5, 20 and 45 seconds, then the counter returns to 0 and nothing more is scheduled.
     */
    private static void retryUpdateStoredLocationPermissions(Context context, Boolean hasLocationPermissions) {
        SharedPreferences voyentPrefs = context.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = voyentPrefs.edit();
        int retryNum = voyentPrefs.getInt("voyent.connectAttemptStoredLocation", 0);
        if (retryNum < 3) {
            retryNum ++;
            editor.putInt("voyent.connectAttemptStoredLocation", retryNum).apply();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    updateStoredLocationPermissions(context, hasLocationPermissions);
                }
            }, 5000*(retryNum*retryNum));
        }
        else {
            editor.putInt("voyent.connectAttemptStoredLocation", 0).apply();
        }
    }
    /**
     * Very specific method to be used only once, when the account decryption is needed. Checks if it has already been
     * decrypted and whether the account exists as encrypted.
     * @param context context of the application.
     */
    public static void decryptAccount(Context context) {
        SharedPreferences voyentPrefs = context.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
        if (!voyentPrefs.contains("voyent.dontneedtodecrypt") && voyentPrefs.contains("voyent.encryptedKey")) { // Never done in the past + has the previous encryption key to decrypt
            AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
            SharedPreferences.Editor editor = voyentPrefs.edit();
            Account[] allAccounts = accountManager.getAccountsByType("vras.account");
            if (allAccounts.length == 0) { // Does not have account -- don't do anything
                return;
            }
            else { // Checks which account is NOT admin
                // Every non-admin account found is migrated, not only the first; each becomes a
                // new account under its plain username.
                for (int i = 0; i < allAccounts.length; i ++) {
                    Account currentAccount = allAccounts[i];
                    if (accountManager.getUserData(currentAccount, "voyent.isAdmin") == null) {
                        try {
                            // The old account's password and name are both stored encrypted; a
                            // decryption failure lands in the catch below and skips only this
                            // account.
                            String password = new String(Encryption.decrypt(context, accountManager.getPassword(currentAccount))); // Decrypt password then username
                            String username = new String(Encryption.decrypt(context, currentAccount.name));
                            // Account, realm and host come from the old account's user data and
                            // are copied both to preferences, where the network methods read them,
                            // and into the new account's user data bundle.
                            String account = accountManager.getUserData(currentAccount, "account");
                            String realm = accountManager.getUserData(currentAccount, "realm");
                            String host = accountManager.getUserData(currentAccount, "host");
                            editor.putString("account", account);
                            editor.putString("realm", realm);
                            editor.putString("host", host);
                            editor.remove("voyent.isEncrypted"); // Clears the encrypted flag
                            editor.putString("username", username);
                            // Kept encrypted until MainActivity.onStart hands it to Smart Lock
                            editor.putString("password", Encryption.encrypt(context, (username +  "///" + password + "///" + account + "///" + realm + "///" + host).getBytes()));
                            Account newAccount = VoyentAccountService.GetAccount(username, "vras.account"); // Save with decrypted account + pass
                            Bundle args = new Bundle(); // Stores the account, host and realm with the new account
                            args.putString("account", account);
                            args.putString("host", host);
                            args.putString("realm", realm);
                            // addAccountExplicitly returns false when an account with this name
                            // and type already exists. In that case the old account is kept and
                            // the done flag is not set, so the migration runs again on the next
                            // call.
                            if (accountManager.addAccountExplicitly(newAccount, password, args)) {
                                LOG.info("Decrypted account added successfully!");
                                context.sendBroadcast(new Intent(context, GetAccessTokenReceiver.class).putExtra("voyent.compareLocations", true)); // Requests a new access token and a location permission comparison
                                editor.putBoolean("voyent.dontneedtodecrypt", true).apply(); // Never again
                                // removeAccountExplicitly needs API 22; older versions use the
                                // callback-based removeAccount, here with no callback and no
                                // handler.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) { // Different Deletion route for API 22+
                                    accountManager.removeAccountExplicitly(currentAccount);
                                }
                                else {
                                    accountManager.removeAccount(currentAccount, null,null); // Old account gets deleted
                                }
                            } else {
                                LOG.error("Error adding account");
                            }
                            // Applied whether or not the new account was added, so the preference
                            // fields written above persist even when the done flag does not.
                            editor.apply();
                        }
                        catch (Exception e) { // Bad keys or other issues
                            LOG.info("Error in decrypting password and username.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Condensed method to do smartlock when necessary
     * @param context Context of application using method
     * @param username Username to login (if necessary).
     * @param password Password to login (if necessary).
     * @param main Activity originally calling smartlock -- prompts, returns, etc will occur on originating activity
     * @param LAUNCH Integer representing what action to take. SMARTLOCK_SAVE = saving, SMARTLOCK_DELETE = deleting given account, SMARTLOCK_GET = retrieving account.
     */
    public static void smartlock(final Context context, String username, String password, final Activity main, int LAUNCH) {
        // Each Smart Lock method builds its own client with these same options rather than sharing
        // one.
        CredentialsOptions options = new CredentialsOptions.Builder()
                .forceEnableSaveDialog()
                .build();
        final CredentialsClient mCredentialsClient = Credentials.getClient(main, options);
        // Dispatches on LAUNCH, and a value matching none of the three constants does nothing. All
        // three branches start with the same password-login request, which succeeds only when one
        // stored credential can be returned without the user choosing.
        if (LAUNCH == Constants.SMARTLOCK_GET) {
            LOG.info("Smartlock Dana Test: Starting smartlock GET");
            CredentialRequest mCredentialRequest = new CredentialRequest.Builder()
                    .setPasswordLoginSupported(true)
                    .build();
            mCredentialsClient.request(mCredentialRequest).addOnCompleteListener(
            new OnCompleteListener<CredentialRequestResponse>() {
                @Override
                public void onComplete(@NonNull Task<CredentialRequestResponse> task) {
                    if (task.isSuccessful()) { // Found a single credential
                        LOG.info("Smartlock Dana Test: Found a valid smartlock account, asking to log in with it now.");
                        CredentialRequestResponse response = task.getResult();
                        Credential credential = response.getCredential();
                        LOG.info("Got account");
                        // Success leads to a yes/no dialog and, on yes, to loginFromCredential,
                        // which reads the login details out of the credential's password field.
                        checkToLogInFromCredential(credential, context, main); // Checks to log in with first
                        return;
                    }
                    Exception e = task.getException(); // Else, print out errors
                    if (e instanceof ResolvableApiException) { // Multiple credentials/choose credentials
                        final ResolvableApiException rae = (ResolvableApiException) e;
                        int statuscode = rae.getStatusCode();
                        // RESOLUTION_REQUIRED means the user has to choose among stored
                        // credentials. The chooser started below returns its result to main's
                        // onActivityResult with request code SMARTLOCK_GET, so the activity
                        // continues the flow from there.
                        if (statuscode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                            LOG.info("Smartlock Dana Test: Getting accounts, resolution required. Likely two accounts.");
                            new AlertDialog.Builder(main)
                                    .setMessage(R.string.multiple_credentials)
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    try {
                                                        rae.startResolutionForResult(main, Constants.SMARTLOCK_GET);
                                                    } catch (IntentSender.SendIntentException r) {
                                                        LOG.info("Error in sending resolution.");
                                                    }
                                                }
                                            }).create().show();
                        } else if (rae.getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                            LOG.info("Smartlock: Sign in required on get, this probably means that there are no accounts yet.");
                        }
                    } else if (e instanceof ApiException) {
                        ApiException apiException = (ApiException) e;
                        int statusCode = apiException.getStatusCode();
                        LOG.info("Error in requesting credentials, code " + statusCode + ". If 16, no credentials.");
                    }
                }
            });

        }
        else if (LAUNCH == Constants.SMARTLOCK_SAVE) { // Trying to save a generic Credential
            // The credential is built before the lookup so both callback paths save the same
            // object; username and password are used as given. loginFromCredential later splits a
            // stored password on ///, so a password saved here must hold the five joined fields
            // for a later GET to log in.
            final Credential credential = new Credential.Builder(username) // Does not currently check if the password is valid.
                    .setPassword(password)
                    .setName("Voyent Alert")
                    .build();

            CredentialRequest mCredentialRequest = new CredentialRequest.Builder()
                    .setPasswordLoginSupported(true)
                    .build();
            // An existing credential is deleted first and the new one saved from the delete's
            // callback whether or not the delete worked, so the save never starts before the
            // delete has finished.
            mCredentialsClient.request(mCredentialRequest).addOnCompleteListener(
            new OnCompleteListener<CredentialRequestResponse>() {
                @Override
                public void onComplete(@NonNull Task<CredentialRequestResponse> task) {
                    if (task.isSuccessful()) {
                        LOG.info("Got account when attempting to save; will delete it and save");
                        CredentialRequestResponse response = task.getResult();
                        Credential toDelete = response.getCredential();
                        mCredentialsClient.delete(toDelete).addOnCompleteListener(
                        new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                if (task.isSuccessful()) {
                                    LOG.info("Credential Deleted Successfully, saving new password now");
                                }
                                else {
                                    LOG.info("Credential cannot be deleted for some reason. Currently saving regardless.");
                                }
                                saveCredential(credential, main);
                            }
                        });
                    }
                    else {
                        LOG.info("No account when attempting to save; proceed as normal");
                        // Any failed lookup, including one that needs the user to choose among
                        // several credentials, goes straight to saving.
                        saveCredential(credential, main);
                    }
                }
            });
        }
        else if (LAUNCH == Constants.SMARTLOCK_DELETE) { // Deletes the stored credential
            CredentialRequest mCredentialRequest = new CredentialRequest.Builder()
                    .setPasswordLoginSupported(true)
                    .build();
            mCredentialsClient.request(mCredentialRequest).addOnCompleteListener(new OnCompleteListener<CredentialRequestResponse>() {
                @Override
                public void onComplete(@NonNull Task<CredentialRequestResponse> task) {
                    if (task.isSuccessful()) { // Found a single credential
                        LOG.info("Got account when attempting to save; will delete it and save");
                        CredentialRequestResponse response = task.getResult();
                        Credential credential = response.getCredential();
                        // Passing null as nextMove makes this deletion the last step, with no
                        // follow-up lookup.
                        deleteCredential(credential, main, null, context);
                    }
                    else { // Else, print out errors
                        Exception e = task.getException();
                        if (e instanceof ResolvableApiException) { // Multiple credentials
                            final ResolvableApiException rae = (ResolvableApiException) e;
                            int statuscode = rae.getStatusCode();
                            // The chooser's result comes back to main's onActivityResult with
                            // request code SMARTLOCK_DELETE.
                            if (statuscode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                                LOG.info("Smartlock Dana Test: Getting accounts, resolution required. Likely two accounts.");
                                new AlertDialog.Builder(main)
                                        .setMessage(R.string.multiple_credentials_delete)
                                        .setPositiveButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            rae.startResolutionForResult(main, Constants.SMARTLOCK_DELETE);//Starting a resolution for result with the Activity checks
                                                        } catch (IntentSender.SendIntentException r) {
                                                            LOG.info("Smartlock Dana Test: Error in sending resolution when specifying account to delete");
                                                        }
                                                    }
                                                }).create().show();
                            } else if (rae.getStatusCode() == CommonStatusCodes.SIGN_IN_REQUIRED) {
                                LOG.info("Smartlock Dana Test: Sign in required on delete-get, this probably means that there are no accounts yet.");
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Deletes a credential given a credential. If Integer is provided it is viewed as a followup request (SMARTLOCK_DELETE or SMARTLOCK_GET) after the deletion
     * @param credential Credential to be deleted
     * @param main Main activity for the app
     * @param nextMove Integer for the followup task, if any. Generally SMARTLOCK_GET or SMARTLOCK_DELETE.
     */
    public static void deleteCredential(Credential credential, final Activity main, final Integer nextMove, final Context context) {
        // The delete runs asynchronously, and nextMove runs only after it succeeds, feeding back
        // into smartlock. With SMARTLOCK_GET, which loginFromCredential passes after two failed
        // logins, the next lookup may find another stored credential or none. A failed delete
        // drops the follow-up.
        CredentialsOptions mOptions = new CredentialsOptions.Builder()
                .forceEnableSaveDialog()
                .build();
        CredentialsClient mCredentialsClient = Credentials.getClient(main, mOptions);
        mCredentialsClient.delete(credential).addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            LOG.info("Smartlock Dana Test: Credential Deleted Successfully");
                            if (nextMove != null) {
                                if (nextMove == Constants.SMARTLOCK_GET) { // Existing account, log in with it
                                    LOG.info("Smartlock Dana Test: Followup from delete is GET");
                                    smartlock(context, null, null, main, Constants.SMARTLOCK_GET);
                                }
                                else if (nextMove == Constants.SMARTLOCK_DELETE) {
                                    LOG.info("Smartlock Dana Test: Followup from delete is DELETE");
                                    smartlock(context, null, null, main, Constants.SMARTLOCK_DELETE);
                                }
                            }
                        }
                        else {
                            LOG.info("Smartlock Dana Test: Credential cannot be deleted for some reason.");
                        }
                    }
                });
    }

    /**
     * Saves the given credential to smartlock
     * @param credential Credential to be saved
     * @param main Activity called and used for the save
     */
    private static void saveCredential(final Credential credential, final Activity main) {
        // A save that succeeds directly shows a short toast. A save that needs the user's
        // confirmation stores isSmartlockResume in preferences, asks in a dialog, and on yes hands
        // the resolution to main with request code SMARTLOCK_SAVE. Any other failure shows a long
        // failure toast.
        CredentialsOptions mOptions = new CredentialsOptions.Builder()
                .forceEnableSaveDialog()
                .build();
        CredentialsClient mCredentialsClient = Credentials.getClient(main, mOptions);
        LOG.info("Smartlock Dana Test: About to actually save into smartlock");
        mCredentialsClient.save(credential)
                .addOnCompleteListener(
                    new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task task) {
                        if (task.isSuccessful()) {
                            LOG.info("Smartlock Dana Test: Save worked");
                            Toast.makeText(main, R.string.credential_save_success, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Exception e = task.getException();
                            if (e instanceof ResolvableApiException) {
                                ResolvableApiException rae = (ResolvableApiException) e;
                                LOG.info("Smartlock Dana Test: Trying to save, requires resolution");
                                // The flag is stored even when main is finishing and no dialog is
                                // shown.
                                main.getApplicationContext().getSharedPreferences("VoyentPref", Context.MODE_PRIVATE).edit().putBoolean("voyent.isSmartlockResume", true).apply();
                                if (!main.isFinishing()) { // The dialog needs an activity that is still running
                                    new AlertDialog.Builder(main)
                                            .setMessage(R.string.use_smartlock_check)
                                            .setPositiveButton(R.string.smartlock_yes_button,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            try {
                                                                LOG.info("Smartlock Dana Test: Chose to save in first option");
                                                                rae.startResolutionForResult(main, Constants.SMARTLOCK_SAVE);//Starting a resolution for result with the Activity checks
                                                            } catch (IntentSender.SendIntentException r) {
                                                                LOG.info("Error in sending resolution.");
                                                            }
                                                        }
                                                    })
                                            .setNegativeButton(R.string.smartlock_no_button,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            LOG.info("Smartlock Dana Test: Chose not to save in first option");
                                                        }
                                                    })
                                            .create()
                                            .show();
                                }
                            }
                            else {
                                LOG.info("Smartlock Dana Test: Save failed, no resolution");
                                Toast.makeText(main, R.string.credential_save_failure, Toast.LENGTH_LONG).show();

                            }
                        }
                    }
                });
    }

    /**
     * Asks the user whether to log in with the provided credential
     * @param credential Credential to ask about
     * @param context Context of the app
     * @param main Activity to be called
     */
    public static void checkToLogInFromCredential(final Credential credential, final Context context, final Activity main) {
        LOG.info("In checkTo");
        // Only the positive button leads anywhere; the negative one just closes the dialog,
        // leaving the credential neither used nor removed.
        new AlertDialog.Builder(main)
                .setMessage(R.string.credential_check_login)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loginFromCredential(credential, context, main);
                            }
                        })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * A query for AccessTokens against the given Credential
     * @param credential Credential holding the login details
     * @param context Context of the app
     * @param main Activity to be called
     */
    public static void loginFromCredential(final Credential credential, final Context context, final Activity main) {
        // The credential's password field carries five fields joined by ///: username, password,
        // account, realm and host. With fewer than five parts the index access throws before any
        // request is sent, and that exception is not the JSONException caught below.
        String pass = credential.getPassword();
        final String username = pass.split("///")[0];
        final String password = pass.split("///")[1];
        final String account = pass.split("///")[2];
        final String realm = pass.split("///")[3];
        final String host = pass.split("///")[4];
        // extras stays empty, so the added account carries no user data. In particular it has no
        // isAdmin entry, which is how the other methods here pick it as the non-admin account.
        final Account voyentAccount = VoyentAccountService.GetAccount(username, "vras.account");
        final AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        final Bundle extras = new Bundle();
        // The POST goes to the realm's token endpoint on the credential's host; any successful
        // response is taken as proof that the credential is valid, and its body is not read.
        String url = "https://" + host + "/auth/" + account + "/realms/" + realm + "/token/";
        RequestQueue queue = requestQueue(context);
        try {
            final JSONObject json = new JSONObject()
                    .put("username", username)
                    .put("strategy", "query")
                    .put("password", password);
            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, json,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            LOG.info("Credential is for a valid account, saving and logging in.");
                            // addAccountExplicitly fails when an account with this name already
                            // exists, and then nothing else in this branch runs: preferences stay
                            // unchanged and main is not restarted.
                            if (accountManager.addAccountExplicitly(voyentAccount, password, extras)) {
                                LOG.info("Progress: Smartlock account added successfully!");
                                final SharedPreferences voyentPrefs = context.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
                                final SharedPreferences.Editor editor = voyentPrefs.edit();
                                // Removing fcmToken first means updateFCM finds no local token
                                // until the listener below stores a new one.
                                editor.remove("fcmToken")
                                        .putString("account", account)
                                        .putString("realm", realm)
                                        .putString("host", host)
                                        .apply();
                                boolean hasToken = false;
                                int complete = 0;
                                // The counter reaches 5 on the fifth pass, so the loop issues four
                                // instance ID requests. Each success writes the fcm:-prefixed
                                // token, and the last one to arrive wins. The loop waits for none
                                // of them, so MainActivity is started before any token is stored.
                                while (!hasToken) {
                                    complete ++;
                                    if (complete >= 5) {
                                        hasToken = true;
                                        continue;
                                    }
                                    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                        @Override
                                        public void onSuccess(InstanceIdResult instanceIdResult) {
                                            LOG.info("FIREBASE: New token received, fcm:" + instanceIdResult.getToken());
                                            editor.putString("fcmToken", "fcm:" + instanceIdResult.getToken()).apply();
                                        }
                                    })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    LOG.error("Could not get a new firebase token.");
                                                }

                                            });
                                }
                                Intent mainIntent = new Intent(context, MainActivity.class);
                                mainIntent.putExtra("methodName", "refreshPage");
                                main.startActivity(mainIntent); // Methodname tells MainActivity to refresh the page.

                            } else {
                                LOG.error("Error adding account");
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LOG.info("Credential failed to get token. Trying once more.");

                    // The second attempt sends the same URL and body; its success branch repeats
                    // the one above, and only its failure removes the credential.
                    queue.add(new JsonObjectRequest(Request.Method.POST, url, json,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    LOG.info("Credential is for a valid account, saving and logging in.");
                                    if (accountManager.addAccountExplicitly(voyentAccount, password, extras)) {
                                        LOG.info("Account added successfully!");
                                        final SharedPreferences voyentPrefs = context.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
                                        final SharedPreferences.Editor editor = voyentPrefs.edit();
                                        editor.remove("fcmToken")
                                                .putString("account", account)
                                                .putString("realm", realm)
                                                .putString("host", host)
                                                .apply();
                                        boolean hasToken = false;
                                        int complete = 0;
                                        while (!hasToken) {
                                            complete ++;
                                            if (complete >= 5) {
                                                hasToken = true;
                                                continue;
                                            }
                                            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                                @Override
                                                public void onSuccess(InstanceIdResult instanceIdResult) {
                                                    LOG.info("FIREBASE: New token received, fcm:" + instanceIdResult.getToken());
                                                    editor.putString("fcmToken", "fcm:" + instanceIdResult.getToken()).apply();
                                                }
                                            })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {
                                                            LOG.error("Could not get a new firebase token.");
                                                        }

                                                    });
                                        }
                                        Intent mainIntent = new Intent(context, MainActivity.class);
                                        mainIntent.putExtra("methodName", "refreshPage");
                                        main.startActivity(mainIntent);

                                    } else {
                                        LOG.error("Error adding account");
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) { // Failed a second time, delete the credential.
                            LOG.info("Credential failed to get token twice. Removing credential and trying again.");
                            Toast.makeText(main, R.string.credential_invalid, Toast.LENGTH_LONG).show();
                            // SMARTLOCK_GET as the follow-up looks up credentials again after the
                            // removal, so another stored credential, if any, is offered next.
                            deleteCredential(credential, main, Constants.SMARTLOCK_GET, context);
                        }
                    }));
                }
            }
            );
            // Only the first attempt is queued here; the second is added from its error listener.
            queue.add(jsObjRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends a critical notification using a voice reader and a reply option for Android Auto
     * @param message Message to be sent and read by voice reader
     * @param context Context of the application using the method
     */
    public static void sendCarNotification(String message, Context context) {
        // Vibration timings in milliseconds for the channel: wait 500, vibrate 2500, pause 500,
        // vibrate 2500.
        long[] pattern = { 500, 2500, 500, 2500 };
        // One bot Person is both the conversation's user and the sender of the message, so the
        // message is attributed to the app name.
        Person reader = new Person.Builder().setName(context.getString(R.string.app_name)).setBot(true).build();
        NotificationCompat.MessagingStyle messagingStyle = new NotificationCompat.MessagingStyle(
                reader).addMessage(message, new Date().getTime(), reader)
                .setGroupConversation(false)
                .setConversationTitle("Message from Voyent Alert");
        // Everything happens inside this check, so below API 26, where notification channels do
        // not exist, the method posts nothing at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The result key is how a receiver reads the typed or spoken reply out of the intent's
            // RemoteInput results.
            RemoteInput remoteInput = new RemoteInput.Builder("thisIsAReply")
                    .setLabel(context.getString(R.string.android_auto_reply_button_text))
                    .build();

            Intent replyIntent = new Intent(context, ReplyService.class);
            // Reply and mark-as-read share request code CONVERSATION_ID but target different
            // services, so they stay separate PendingIntents; FLAG_UPDATE_CURRENT replaces the
            // extras of an existing matching one.
            PendingIntent replyPendingIntent = PendingIntent.getService(context, Constants.CONVERSATION_ID, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The semantic action and setShowsUserInterface(false) mark this as a reply handled in
            // the background without opening the app.
            NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(
                    R.drawable.ic_stat_notify_voyent,
                    context.getString(R.string.android_auto_reply_field_text),
                    replyPendingIntent)
                    .addRemoteInput(remoteInput)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    .setShowsUserInterface(false)
                    .build();
            Intent readIntent = new Intent(context, MarkAsReadService.class);
            PendingIntent readPendingIntent = PendingIntent.getService(context, Constants.CONVERSATION_ID, readIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action readAction = new NotificationCompat.Action.Builder(
                    R.drawable.ic_stat_notify_voyent,
                    context.getString(R.string.android_auto_mark_read_button),
                    readPendingIntent)
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                    .setShowsUserInterface(false)
                    .build();

            String CRITICAL_CHANNEL_ID = "voyent.prioritychannel.critical";

            Notification notification = new NotificationCompat.Builder(context, CRITICAL_CHANNEL_ID)
                    .setContentTitle(context.getString(R.string.android_auto_notification_title))
                    .setContentText(context.getString(R.string.android_auto_notification_content_text))
                    .setSmallIcon(R.drawable.ic_stat_notify_voyent_critical)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_stat_notify_voyent_critical))
                    .setStyle(messagingStyle)
                    .addAction(replyAction)
                    .addAction(readAction)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .build();

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose ID already exists does not override settings the user has
            // changed, so rebuilding it on every alert only takes full effect the first time.
            NotificationChannel criticalChannel = new NotificationChannel(
                    CRITICAL_CHANNEL_ID,
                    "Critical Voyent Alerts",
                    NotificationManager.IMPORTANCE_HIGH);

            criticalChannel.enableLights(true);
            criticalChannel.setLightColor(Color.RED);
            criticalChannel.setShowBadge(true);
            criticalChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            criticalChannel.setBypassDnd(true);
            criticalChannel.setVibrationPattern(pattern);
            criticalChannel.enableVibration(true);
            notificationManager.createNotificationChannel(criticalChannel);
            // The same tag and ID are used on every call, so each new car notification replaces
            // the previous one instead of stacking.
            notificationManager.notify("default", Constants.CAR_NOTIFICATION_ID, notification);
        }
    }
    /**
     * Fetches one alert by id, builds a sentence from the message template under the given
     * category and posts it as a car notification. Account details are read from preferences only
     * when a non-admin account exists. Otherwise they stay null and the method returns without
     * requesting or retrying, as it also does when no access token is stored.
     */
    public static void getAlert(String id, String alertCategory, Context context) {
        final SharedPreferences voyentPrefs = context.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = voyentPrefs.edit();
        RequestQueue queue = requestQueue(context);
        String account = null;
        String realm = null;
        String token = voyentPrefs.getString("access_token", null);
        String host = null;
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] allAccounts = accountManager.getAccountsByType("vras.account");

        if (allAccounts.length != 0) {
            for (int i = 0; i < allAccounts.length; i ++) { // Iterates through and finds the non-admin
                Account currentAccount = allAccounts[i];
                if (accountManager.getUserData(currentAccount, "voyent.isAdmin") == null) {
                    account = voyentPrefs.getString("account", "");
                    realm = voyentPrefs.getString("realm", "");
                    host = voyentPrefs.getString("host", "");
                }
            }
        }
        if (host != null && account != null && realm != null && token != null) {
            // Expiry is checked only after the account and token checks pass; an expired token
            // triggers a refresh and a retry through retryGetAlert.
            if (voyentPrefs.getLong("voyent.token.expires", 0) < System.currentTimeMillis()) { // Access token expired, request a new one
                context.sendBroadcast(new Intent(context, GetAccessTokenReceiver.class));
                retryGetAlert(id, alertCategory, context);
            }
            else {
                String url = "https://" + host + "/locate/" + account + "/realms/" + realm + "/alerts/" + id + "?access_token=" + token;

                JsonArrayRequest jsObjRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                try {
                                    LOG.info("Gotten an alert: " + response.toString(4));
                                    // The response is an array and only its first alert is used;
                                    // an empty array throws JSONException, which is printed and
                                    // not retried.
                                    JSONObject alert = response.getJSONObject(0);
                                    // The message sits under properties, then the alertCategory
                                    // key, then messageTemplate.global. Issuer, name and
                                    // description must be present; instructions and information
                                    // are optional and checked with has.
                                    JSONObject message = alert.getJSONObject("properties").getJSONObject(alertCategory).getJSONObject("messageTemplate").getJSONObject("global");
                                    String issuer = message.getString("issuer");
                                    String event = alert.getString("name");
                                    // The non-greedy pattern removes each tag on its own, so
                                    // "<p>Flood</p> <b>warning</b>" becomes "Flood warning" after
                                    // trim, keeping the text between tags.
                                    String description = message.getString("description").replaceAll("\\<.*?\\>", "").trim();
                                    String instructions = message.has("instructions") ? message.getString("instructions").replaceAll("\\<.*?\\>", "").trim() : null;
                                    String information = message.has("information") ? message.getString("information").replaceAll("\\<.*?\\>", "").trim() : null;
                                    // The counter is cleared as soon as all fields are parsed,
                                    // before the text is built.
                                    editor.putInt("voyent.connectAttemptGetAlert", 0).apply();
                                    String finalOutput;
                                    // Four layouts cover whether information and instructions are
                                    // present, and instructions always come last, after the second
                                    // resource string. Example with issuer County, event Flood,
                                    // description River rising, information Stay clear and no
                                    // instructions: the first resource string followed by "County.
                                    // Flood. River rising. Stay clear."
                                    if (instructions != null) {
                                        if (information != null) {
                                            finalOutput = context.getString(R.string.android_auto_user_message_one) + issuer + ". " + event + ". " + description + ". " + information + context.getString(R.string.android_auto_user_message_two) + instructions + ".";
                                        }
                                        else {
                                            finalOutput = context.getString(R.string.android_auto_user_message_one) + issuer + ". " + event + ". " + description + context.getString(R.string.android_auto_user_message_two) + instructions + ".";
                                        }
                                    }
                                    else if (information != null) {
                                        finalOutput = context.getString(R.string.android_auto_user_message_one) + issuer + ". " + event + ". " + description + ". " + information + ".";
                                    }
                                    else {
                                        finalOutput = context.getString(R.string.android_auto_user_message_one) + issuer + ". " + event + ". " + description + ".";
                                    }
                                    LOG.info(finalOutput);
                                    sendCarNotification(finalOutput, context);
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LOG.info("Error in pulling Alert");
                        // Network and server errors retry here, while the parse errors above do
                        // not.
                        retryGetAlert(id, alertCategory, context);
                    }
                }
                );
                queue.add(jsObjRequest);
            }
        }
    }
    /**
     * Same quadratic backoff under its own counter: 5, 20 and 45 seconds, then a reset to 0 with
     * nothing scheduled. The retried call gets the same id and category.
     */
    private static void retryGetAlert(String id, String alertCategory, Context context) {
        SharedPreferences voyentPrefs = context.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = voyentPrefs.edit();
        int retryNum = voyentPrefs.getInt("voyent.connectAttemptGetAlert", 0);
        if (retryNum < 3) {
            retryNum ++;
            editor.putInt("voyent.connectAttemptGetAlert", retryNum).apply();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    getAlert(id, alertCategory, context);
                }
            }, 5000*(retryNum*retryNum));
        }
        else {
            editor.putInt("voyent.connectAttemptGetAlert", 0).apply();
        }
    }
}

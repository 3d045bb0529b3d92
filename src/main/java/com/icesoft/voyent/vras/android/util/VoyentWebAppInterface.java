/*
 * Connects JavaScript running in the app's WebView to Android services. Each @JavascriptInterface
 * method is called from the page on a WebView thread, not the main thread. Ordinary and admin
 * credentials are stored as AccountManager entries of type "vras.account", and an admin entry is
 * marked by the "voyent.isAdmin" user-data key. Account, realm, host, FCM token and active-alert
 * state live in the "VoyentPref" shared preferences. The remaining methods pass UI and permission
 * requests on to MainActivity. setUserCreds removes every entry of the type, so it must run before
 * setAdminCredentials if both sets of credentials are to be kept.
 */
package com.icesoft.voyent.vras.android.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import androidx.core.app.NotificationManagerCompat;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.icesoft.voyent.vras.android.R;
import com.icesoft.voyent.vras.android.activities.MainActivity;
import com.icesoft.voyent.vras.android.common.Constants;
import com.icesoft.voyent.vras.android.common.Encryption;
import com.icesoft.voyent.vras.android.common.Shared;
import com.icesoft.voyent.vras.android.fcm.VoyentAccountService;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VoyentWebAppInterface {
    private static final String TAG = "VoyentWebAppInterface";

    /**
     * Supplies preferences, UI actions and the application context. Every bridge method depends on
     * it, so it must not be null.
     */
    private MainActivity mainActivity;
    /**
     * Filled lazily from mainActivity by the methods that need it. wipeUserCreds reads it without
     * filling it, so it holds a value there only if an earlier call set it.
     */
    private Context appContext;

    //App IceSOFT logger.
    private Logger LOG = LoggerFactory.getLogger(TAG);

    /**
     * Keeps the activity only. The application context is looked up later, on first use.
     */
    public VoyentWebAppInterface(MainActivity m)
    {
        mainActivity = m;
    }

    /**
     * Expects JSON with username, password, account, realm and host. If any key is missing,
     * Jackson's get returns null and asText throws. The outer catch then swallows the exception,
     * so nothing is added to AccountManager or Smart Lock.
     */
    @JavascriptInterface
    public void setUserCreds(String userDataJSON) {
        ObjectMapper objectMapper = new ObjectMapper();

        if (appContext == null) {
            appContext = mainActivity.getApplicationContext();
        }

        try {
            JsonNode node = objectMapper.readTree(userDataJSON);
            String username = node.get("username").asText();
            String password = node.get("password").asText();
            String account = node.get("account").asText();
            String realm = node.get("realm").asText();
            String host = node.get("host").asText();

            // For an ordinary user the account name is the plain username. setAdminCredentials
            // uses an encrypted name instead.
            Account voyentAccount = VoyentAccountService.GetAccount(username, "vras.account");

            AccountManager am = (AccountManager) appContext.getSystemService(Context.ACCOUNT_SERVICE);

            // Left empty, so getUserCreds takes account and realm from preferences rather than
            // from account user data.
            Bundle userData = new Bundle();

            SharedPreferences prefs = mainActivity.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor  editPrefs = prefs.edit();

            // These preferences are written before the account is added, so they persist even when
            // addAccountExplicitly later fails.
            editPrefs.putString("account", account);
            editPrefs.putString("host", host);
            editPrefs.putString("realm", realm).apply();

            //Remove all existing accounts of this type before adding the new one.
            Account[] accounts = am.getAccountsByType("vras.account");
            // The loop takes every account of the type, including the admin entry written by
            // setAdminCredentials. Saving user credentials therefore also drops any stored admin
            // credentials.
            for (int iAccount = 0; iAccount < accounts.length; iAccount++) {
                Account acct = accounts[iAccount];
                // API 22 and later remove the account directly. Older versions fall back to the
                // asynchronous removeAccount with no callback or handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    am.removeAccountExplicitly(acct);
                } else {
                    am.removeAccount(acct, null, null);
                }
            }

            // addAccountExplicitly returns false if the account could not be added, for example
            // when one with the same name still exists. In that case only an error is logged and
            // the steps below are skipped.
            if (am.addAccountExplicitly(voyentAccount, password, userData)) {
                LOG.info("Account added successfully!");
                mainActivity.updateAccessToken();
                // Runs only after a successful add. The old "username" preference is dropped, and
                // "voyent.dontneedtodecrypt" tells other code the stored credentials are plain.
                editPrefs.remove("username");
                editPrefs.putBoolean("voyent.dontneedtodecrypt", true).apply();

                // Joins the five fields with "///", e.g. "u///p///acc///r///h". Because the
                // separator is fixed, a field that itself contains "///" cannot be split back
                // unambiguously.
                String dataToSave = username +"///"+ password +"///"+ account +"///"+ realm +"///"+ host;

                try{
                    Date currentTime = Calendar.getInstance().getTime();
                    LOG.info("Smartlock Alex Test: Trying to save new account in webapp interface");
                    // The entry is labelled with the created_on string resource plus the current
                    // time. Any exception here is only logged, so a failure leaves the
                    // AccountManager entry in place.
                    Shared.smartlock(appContext, appContext.getString(R.string.created_on) + currentTime.toString(), dataToSave, mainActivity, Constants.SMARTLOCK_SAVE);
                } catch(Exception e) {
                    LOG.info("Error in putting account into smartlock");
                }
            } else {
                LOG.error("Error adding account");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every "vras.account" entry, admin ones included, and requests a Smart Lock delete
     * once per account. It then clears all preferences except "voyent.hostname".
     */
    @JavascriptInterface
    public void wipeUserCreds() {
        try {
            SharedPreferences prefs = mainActivity.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor  editPrefs = prefs.edit();
            AccountManager am = (AccountManager) mainActivity.getApplicationContext().getSystemService(Context.ACCOUNT_SERVICE);
            Account[] accounts = am.getAccountsByType("vras.account");
            if (accounts.length != 0) {
                for(int iAccount = 0; iAccount < accounts.length; iAccount++){
                    Account account = accounts[iAccount];
                    LOG.info("Smartlock Alex Test: Deleting smartlock in wipeUserCreds");
                    Shared.smartlock(appContext, null, null, mainActivity, Constants.SMARTLOCK_DELETE);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
                        am.removeAccountExplicitly(account);
                    }  else {
                        am.removeAccount(account, null, null);
                    }
                }
            }

            // The hostname is read before clear() so it can be written back in the same edit.
            // Everything else is cleared, including fcmToken and voyent.firebaseAttempt, so the
            // token retry counter restarts.
            String savedHost = prefs.getString("voyent.hostname", null);
            editPrefs.clear();
            editPrefs.putString("voyent.hostname", savedHost).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns JSON with username, password, account and realm for the first account that has no
     * "voyent.isAdmin" data. It returns "{}" when there are no accounts or only admin ones. Host
     * is not included.
     */
    @JavascriptInterface
    public String getUserCreds() throws JsonProcessingException {
        AccountManager am = (AccountManager) mainActivity.getApplicationContext().getSystemService(Context.ACCOUNT_SERVICE);

        if (appContext == null) {
            appContext = mainActivity.getApplicationContext();
        }
        Account[] accounts = am.getAccountsByType("vras.account");

        if (accounts.length == 0) {
            return "{}";
        }
        else {
            for(int iAccount = 0; iAccount < accounts.length ; iAccount++ ){

                Account acct = accounts[iAccount];
                SharedPreferences prefs = mainActivity.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);

                // Admin entries are skipped because their name and password are encrypted and must
                // not be returned as user credentials.
                String admin_check = am.getUserData(acct, "voyent.isAdmin");
                if (admin_check != null) {
                    continue;
                }

                // Account and realm come from preferences, not from the account, so they reflect
                // the last setUserCreds call. They are empty strings if wiped.
                String account = prefs.getString("account", "");
                String realm = prefs.getString("realm", "");

                String password = am.getPassword(acct);
                String username = acct.name;

                UserData userData = new UserData(username, password, account, realm);

                ObjectMapper objectMapper = new ObjectMapper();
                // The return inside the loop means only the first non-admin account is reported.
                return objectMapper.writeValueAsString(userData);
            }
        }

        // Reached only when every account was skipped as admin.
        return "{}";
    }

    @JavascriptInterface
    public void setAdminCredentials(String userDataJSON) {
        LOG.info("setAdminCredentials( userDataJSON) called.");
        ObjectMapper objectMapper = new ObjectMapper();

        if (appContext == null) {
            appContext = mainActivity.getApplicationContext();
        }
        // Default used when the JSON has no password. getAdminCredentials compares against the
        // same constant and then returns the username only.
        String password=Constants.VOYENT_FAKE_PASSWORD;
        try {
            JsonNode node = objectMapper.readTree(userDataJSON);
            String username = node.get("username").asText();

            if (node.has("password")) {/* Password is optional */
                password = node.get("password").asText();
            }
            String account = node.get("account").asText();
            String realm = node.get("realm").asText();
            String host = node.get("host").asText();
            try {
                // Key setup runs before encrypting. A failure here is only logged and encryption
                // is still attempted; if that also throws, the outer catch stops the method before
                // any account change.
                Encryption.RSAKey(appContext);
                Encryption.AESKey(appContext);
            } catch (Exception e) {
                LOG.error("Issue with encrypting keys: " + e.getMessage());
            }
            String encryptedPass = Encryption.encrypt(appContext, password.getBytes());
            String encryptedUser = Encryption.encrypt(appContext, username.getBytes());

            // The encrypted username becomes the account name, and getAdminCredentials decrypts
            // acct.name to recover it.
            Account voyentAccount = VoyentAccountService.GetAccount(encryptedUser, "vras.account");

            AccountManager am = (AccountManager) appContext.getSystemService(Context.ACCOUNT_SERVICE);

            Bundle userData = new Bundle();
            userData.putString("account", account);
            userData.putString("host", host);
            userData.putString("realm", realm);
            // Any non-null value marks an admin entry. All readers test only for presence, never
            // for "true".
            userData.putString("voyent.isAdmin", "true");

            Account[] accounts = am.getAccountsByType("vras.account");
            for (int iAccount = 0; iAccount < accounts.length; iAccount++) {
                Account acct = accounts[iAccount];
                String admin_account_exists = am.getUserData(acct, "voyent.isAdmin");

                if (admin_account_exists != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        am.removeAccountExplicitly(acct);
                    } else {
                        am.removeAccount(acct, null, null);
                    }
                }
            }

            // On a false result only an error is logged. Any old admin entry has already been
            // removed by then.
            if (am.addAccountExplicitly(voyentAccount, encryptedPass, userData)) {
                LOG.info("Admin added successfully!");
            } else {
                LOG.error("Error adding account");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void wipeAdminCredentials() {
        LOG.info("wipeAdminCredentials() called.");
        try {
            AccountManager am = (AccountManager) mainActivity.getApplicationContext().getSystemService(Context.ACCOUNT_SERVICE);
            Account[] accounts = am.getAccountsByType("vras.account");
            for (int iAccount = 0; iAccount < accounts.length; iAccount++) {
                Account acct = accounts[iAccount];
                String admin_account_exists = am.getUserData(acct, "voyent.isAdmin");

                if (admin_account_exists != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        am.removeAccountExplicitly(acct);
                    } else {
                        am.removeAccount(acct, null, null);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decrypts the name and password of admin entries. When several exist, the last one in array
     * order wins. If decryption throws, that entry leaves username and password unchanged, so they
     * may stay null.
     */
    @JavascriptInterface
    public String getAdminCredentials() throws JsonProcessingException {

        LOG.info("Admin Creds Returning Start");
        AccountManager am = (AccountManager) mainActivity.getApplicationContext().getSystemService(Context.ACCOUNT_SERVICE);

        if (appContext == null) {
            appContext = mainActivity.getApplicationContext();
        }
        Account[] accounts = am.getAccountsByType("vras.account");
        String username = null;
        String password = null;

        for(int iAccount = 0; iAccount < accounts.length ; iAccount++ ){
            LOG.info("Admin Has "+accounts.length+" accounts");
            Account acct = accounts[iAccount];

            String admin_account_exists = am.getUserData(acct, "voyent.isAdmin");
            if(admin_account_exists != null) {
                LOG.info("Admin account found. "+acct.toString());
                try {
                    password = new String(Encryption.decrypt(appContext, am.getPassword(acct)));//decrypt.
                    username = new String(Encryption.decrypt(appContext, acct.name));
                } catch (Exception e){
                    LOG.info("Admin Creds Returning: Error.");
                    e.printStackTrace();
                }
            }
        }
        LOG.info("getAdminCredentials() returning Username: "+username);
        ObjectMapper objectMapper = new ObjectMapper();
        // A null password or the default constant yields {"username": ...} only. Otherwise both
        // fields are serialized, e.g. {"username":"a","password":"b"}.
        if (password == null || password.equalsIgnoreCase(Constants.VOYENT_FAKE_PASSWORD)) {
            String usernameOnly = objectMapper.createObjectNode().put("username", username).toString();
            LOG.info("Admin Creds Returning: " + usernameOnly);
            return usernameOnly;
        }
        AdminData adminData = new AdminData(username, password);
        LOG.info("Admin Creds Returning username and password for: "+username);
        return objectMapper.writeValueAsString(adminData);
    }

    @JavascriptInterface
    public String getAppInfo() throws JsonProcessingException
    {
        ObjectMapper objectMapper = new ObjectMapper();
        LOG.info("Version 1.5.4");
        AppData appData = new AppData("1.5.4", "android",
                Integer.toString(Build.VERSION.SDK_INT));

        return objectMapper.writeValueAsString(appData);
    }

    @JavascriptInterface
    public void requestLocationTrackingPermission()
    {
        mainActivity.getLocationPermissions();
    }

    @JavascriptInterface
    public void getLocation() {
        mainActivity.getLocation();
    }

    @JavascriptInterface
    public void refreshPage()
    {
        mainActivity.refreshPage();
    }

    @JavascriptInterface
    public void checkLocationTrackingPermission()
    {
        mainActivity.checkLocationPermissions();
    }

    @JavascriptInterface
    public void checkNotificationsPermission()
    {
        mainActivity.checkNotificationPermission();
    }

    @JavascriptInterface
    public void closeApp()
    {
        mainActivity.closeApp();
    }

    @JavascriptInterface
    public void requestNotificationsPermission()
    {
        mainActivity.requestNotificationPermissions();
    }

    @JavascriptInterface
    public void goToNotifications()
    {
        mainActivity.goToNotifications();
    }

    @JavascriptInterface
    public void showActivityIndicator()
    {
        // Shows the activity's splash screen as the page's activity indicator.
        mainActivity.launchSplash();
    }

    /**
     * This method hides the view indicator.
     */
    @JavascriptInterface
    public void hideActivityIndicator()
    {
        mainActivity.hideSplash();
    }

    @JavascriptInterface
    public String getFirebaseToken()
    {
        if (appContext == null) {
            appContext = mainActivity.getApplicationContext();
        }
        final SharedPreferences voyentUserPrefs = mainActivity.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);

        String fcmToken = voyentUserPrefs.getString("fcmToken", null);
        // A stored token is withheld while notifications are disabled; the retry branch below then
        // decides the result.
        if (fcmToken != null && NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
            LOG.info("FIREBASE: Token found, returning " + fcmToken);
            return fcmToken;
        } else {
            LOG.info("FIREBASE: No token found or notifications permission denied");
            // Retry fetching a token up to 5 times, then return a placeholder.
            int firebaseAttempt = voyentUserPrefs.getInt("voyent.firebaseAttempt", 0);
            // The counter is incremented before the fetch, so failed fetches also use up attempts.
            // Disabled notifications go straight to the placeholder without counting.
            if(firebaseAttempt != 5 && NotificationManagerCompat.from(appContext).areNotificationsEnabled()) {
                voyentUserPrefs.edit().putInt("voyent.firebaseAttempt", firebaseAttempt + 1).apply();
                // Fetch a new notification token.
                FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                    // The token is saved with an "fcm:" prefix. A stored value therefore already
                    // carries it when returned on a later call.
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        LOG.info("FIREBASE: New token received, fcm:" + instanceIdResult.getToken());
                        voyentUserPrefs.edit().putString("fcmToken", "fcm:" + instanceIdResult.getToken()).apply();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        LOG.error("Could not get a new firebase token.");
                    }
                });
                // Null means a fetch is pending, not a failure.
                return null;
            } else {
                // Placeholder returned after five attempts or when notifications are disabled.
                return "vras:fcm_unknown";
            }
        }
    }

    @JavascriptInterface
    public void clearCache() {
        mainActivity.clearCache();
    }

    @JavascriptInterface
    public void showWebErrorMessage() {
        mainActivity.showWebErrorMessage();
    }

    @JavascriptInterface
    public void shareAlert(String title) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, title);
        sendIntent.setType("text/plain");

        Intent shareIntent = Intent.createChooser(sendIntent, null);
        mainActivity.startActivity(shareIntent);
    }

    //Removes the android push notifications associated with all alerts of an accountId
    @JavascriptInterface
    public void updateNotificationList(String accountUpdate) {

        if (appContext == null) {
            appContext = mainActivity.getApplicationContext();
        }
        try {
            // Expects JSON like {"read":["acc1","acc2"]}. A missing "read" key or a non-string
            // entry throws JSONException, which is logged, and processing stops at that point.
            JSONObject account = new JSONObject(accountUpdate);
            JSONArray read = account.getJSONArray("read");

            for(int loopIndex = 0; loopIndex < read.length(); loopIndex++)
            {
                String accountId = read.getString(loopIndex);

                NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                SharedPreferences prefs = mainActivity.getSharedPreferences("VoyentPref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editPrefs = prefs.edit();
                // "voyent.activeAlerts" is a JSON object mapping each account id to an array of
                // notification ids. It is re-read every iteration, so removals saved by apply() in
                // earlier iterations are seen.
                JSONObject activeAlerts = new JSONObject(prefs.getString("voyent.activeAlerts", "{}"));

                if(activeAlerts.has(accountId))
                {
                    int alertId;
                    JSONArray alerts = activeAlerts.getJSONArray(accountId);

                    for(int alertIndex = 0; alertIndex < alerts.length(); alertIndex++)
                    {
                        alertId = alerts.getInt(alertIndex);
                        // Notifications are cancelled with tag "default" and the stored id. Ones
                        // posted under another tag or id stay visible.
                        notificationManager.cancel("default", alertId); // delete alert from phone
                    }

                    // Example: {"acc1":[3,7]} with read ["acc1"] cancels 3 and 7 and saves "{}".
                    // Ids not present in activeAlerts are ignored.
                    activeAlerts.remove(accountId);
                    editPrefs.putString("voyent.activeAlerts", activeAlerts.toString()).apply();
                }
            }
        } catch(JSONException jsonExcept)
        {
            LOG.info("Issue in handling JSON in removeAlerts" + jsonExcept.getMessage());
        }
    }

    /*
     *  Subclass definitions.
     */

    private static class AppData
    {
        /**
         * Jackson serializes through the getters, so the JSON keys are appVersion, platform and
         * osVersion.
         */
        private String appVersion;
        private String platform;
        private String osVersion;

        public AppData (String version, String platform, String osVersion) {
            this.appVersion = version;
            this.platform = platform;
            this.osVersion = osVersion;
        }

        public String getAppVersion() {
            return this.appVersion;
        }

        public String getPlatform() {
            return this.platform;
        }

        public String getOsVersion() {
            return this.osVersion;
        }
    }

    /**
     * Serialized by getAdminCredentials into {"username":...,"password":...} holding decrypted
     * values.
     */
    private static class AdminData {
        private String username;
        private String password;

        public AdminData(String username, String password) {
            this.username = username;
            this.password = password;
        }
        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }


    }
    /**
     * Serialized by getUserCreds into username, password, account and realm keys through its
     * getters.
     */
    private static class UserData {

        private String username;
        private String password;

        private String account;
        private String realm;

        public UserData(String username, String password, String account, String realm){
            this.username = username;
            this.password = password;
            this.account = account;
            this.realm = realm;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getRealm() {
            return realm;
        }

        public void setRealm(String realm) {
            this.realm = realm;
        }

    }


}

/*
 * Hosts the web client in one WebView and links it to Android: the page calls in through the
 * JavaScript interface registered as "vras", and the activity answers by loading "javascript:"
 * URLs that call functions on vrasApp or _this. The lifecycle methods drive the native side.
 * onCreate builds the view and then either offers a Smart Lock sign-in or starts token and alert
 * work for an existing "vras.account" account. onStart and onResume chain the power-saving,
 * location, notification and Do Not Disturb prompts, and onPause pauses the page heartbeat. State
 * is shared through the "VoyentPref" preferences file, where one-shot flags such as
 * isNotificationResume, isDNDResume and isPowersaveResume are set before leaving for a settings
 * screen and are read and cleared by onResume on return. isAppUrl decides which URLs may load in
 * the view, for intent URLs, redirects, the welcome URL and link clicks alike.
 */
package com.icesoft.voyent.vras.android.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.icesoft.voyent.vras.android.R;
import com.icesoft.voyent.vras.android.common.Constants;
import com.icesoft.voyent.vras.android.common.Encryption;
import com.icesoft.voyent.vras.android.common.Shared;
import com.icesoft.voyent.vras.android.fcm.GetAccessTokenReceiver;
import com.icesoft.voyent.vras.android.fcm.GetAlertsReciever;
import com.icesoft.voyent.vras.android.util.VoyentWebAppInterface;

import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends Activity {

    /**
     * PROTOCOL, DOMAIN_NAME and PATH are the three parts isAppUrl compares: the scheme and host
     * ignoring case, and the path as a prefix.
     */
    private static final String PROTOCOL = "https";
    /**
     * The full start URL with its fragment. It is stored as voyent.hostname, and onPageFinished
     * compares finished URLs with it exactly to decide when to remove the first-load overlay.
     */
    private static final String HOST = "https://portal.example/vras/client.html"+MainActivity.FRAGMENT;
    private static final String DOMAIN_NAME = "portal.example";
    private static final String PATH = "/vras/client.html";
    /**
     * Request codes that tell results apart. GET_DND_CODE goes with startActivityForResult and the
     * others with permission requests; onRequestPermissionsResult switches on them, so each value
     * must differ from the rest.
     */
    private static final int GET_LOCATION_BUMP_CODE = 400;
    private static final int ACCESS_FINE_LOCATION_CODE = 200;
    private static final int GET_MY_LOCATION_CODE = 500;
    private static final String TAG = "MainActivity";
    private static final String FRAGMENT = "#!/device-landing";
    private static final int GET_DND_CODE = 600;
    private Logger LOG = LoggerFactory.getLogger(TAG);
    /**
     * The one view that hosts the page. onResume swaps in a new instance after a renderer crash,
     * so code must read this field each time rather than keep its own reference.
     */
    private WebView voyentWebView;

    /**
     * The last intent delivered through onNewIntent. getIntent() still returns the launch intent,
     * and that is what onCreate and the crash branch of onResume read.
     */
    private Intent recentIntent;


    private ProgressBar spinner;
    /**
     * Registered in onCreate only below Android O and unregistered in onDestroy; it stays null on
     * later releases.
     */
    private BroadcastReceiver connectivityReciever;
    /**
     * The application context captured in onCreate. It builds the intents for the error and
     * secondary screens, so those calls need onCreate to have run first.
     */
    private Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LOG.info("OnCreate");

        // Every pref in this class lives in the "VoyentPref" file.
        SharedPreferences voyentUserPrefs = getApplicationContext().getSharedPreferences("VoyentPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = voyentUserPrefs.edit();
        LOG.info("HOST is "+HOST);
        // Written on every create and again in onStart, so the stored host always matches HOST for
        // the code that reads voyent.hostname.
        editor.putString("voyent.hostname", HOST).apply();
        LOG.info("Saved HOST is "+voyentUserPrefs.getString("voyent.hostname", "wrong"));

        // Sets up the clients, settings and the "vras" bridge, then loads the first page. onResume
        // repeats the same set-up for a replacement view, so a change made here must be made there
        // too.
        if(voyentWebView ==null) {

            voyentWebView = findViewById(R.id.webview);

            //Use the app's own web view client
            voyentWebView.setWebViewClient(new VoyentWebViewClient());
            voyentWebView.setWebChromeClient(new WebChromeClient());

            WebSettings webSettings = voyentWebView.getSettings();

            webSettings.setJavaScriptEnabled(true);
            // DOM storage lets the page keep localStorage data between loads.
            webSettings.setDomStorageEnabled(true);


            // Every load goes to the network instead of the HTTP cache, so each page shows the
            // server's current content.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // attach the JavaScript interface
            voyentWebView.addJavascriptInterface(new VoyentWebAppInterface(this), "vras");
            appContext = this.getApplicationContext();

            // onPageStarted shows this spinner and onPageFinished hides it again.
            spinner = findViewById(R.id.progressBar1);

            //Connectivity changes are only listened for below Android O
            if (connectivityReciever == null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ) {
                connectivityReciever = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {

                        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the
                        // last one at once. Skipping that replay means checkConnectivity runs only
                        // on real network changes after registration.
                        if(!connectivityReciever.isInitialStickyBroadcast()){
                            checkConnectivity();
                        }
                    }
                };

                final IntentFilter theFilter = new IntentFilter();
                /** System Defined Broadcast */
                theFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                this.registerReceiver(connectivityReciever, theFilter);
            }


            // The launch intent's "url" extra is loaded only when isAppUrl accepts it. A missing
            // bundle, a missing extra or a foreign URL all fall back to HOST; for example, an
            // extra naming another host fails the DOMAIN_NAME check and HOST is loaded.
            if (getIntent().getExtras() != null) {
                if (isAppUrl(getIntent().getExtras().getString("url", null))) {
                    LOG.info("Reloading: Loading URL from intent.");
                    voyentWebView.loadUrl(getIntent().getExtras().getString("url", null));
                } else {
                    LOG.info("Reloading: No URL in intent. Loading Host.");
                    voyentWebView.loadUrl(HOST);
                }
            } else {
                LOG.info("Reloading: Intent extras are null, loading host.");
                voyentWebView.loadUrl(HOST);
            }

        }

        // Sign-in state is read from the account manager, not from prefs; a "vras.account" account
        // marks a signed-in user.
        AccountManager am = (AccountManager) getApplicationContext().getSystemService(ACCOUNT_SERVICE);
        Account[] accounts = am.getAccountsByType("vras.account");
        if(accounts.length==0) {

            // Without an account, stored session values are dropped so none outlive it, and then a
            // Smart Lock sign-in is offered. Request code SMARTLOCK_GET is handled in
            // onActivityResult.
            editor.remove("access_token").remove("voyent.encryptedKey").remove("fcmToken").remove("voyent.firebaseAttempt")
            .remove("username").remove("voyent.token.expires").remove("voyent.hasAskedLocation").apply();
            Shared.smartlock(getApplicationContext(), null, null, this, Constants.SMARTLOCK_GET);
        }else{
            // With an account: the stored credentials are decrypted, the token-refresh flag is
            // cleared, the push token is sent, and GetAlertsReciever is asked for alerts with
            // voyent.isOnStart set to true.
            Shared.decryptAccount(getApplicationContext());
            editor.putBoolean("voyent.gettingNewToken", false).apply();
            Shared.updateFCM(getApplicationContext());
            this.getApplicationContext().sendBroadcast(new Intent(getApplicationContext(), GetAlertsReciever.class).putExtra("voyent.isOnStart", true));
        }
    }







    /**
     * Ran when coming out of a paused state such as exiting a notification.
     */
    @Override
    protected void onStart() {
        super.onStart();   // Always call the superclass method first
        LOG.info("OnStart is triggering");
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        AccountManager am = (AccountManager) getApplicationContext().getSystemService(ACCOUNT_SERVICE);
        Account[] accounts = am.getAccountsByType("vras.account");
        SharedPreferences voyentUserPrefs = getApplicationContext().getSharedPreferences("VoyentPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = voyentUserPrefs.edit();
        // Everything in this block needs a signed-in account; the prefs writes after it run in
        // both cases.
        if(accounts.length!=0) {

            // Prompts run in this order. checkPowersave either shows its dialog or goes straight
            // on to checkLocationResume, and the Do Not Disturb step is called last.
            updateAccessToken();
            checkPowersave();
            // A stored username and the encrypted credential left by decryptAccount are saved to
            // Smart Lock under request SMARTLOCK_SAVE and then removed from prefs, so later starts
            // skip this step.
            if(voyentUserPrefs.contains("username")){
                // The label saved with the credential is the userTag string followed by the
                // current date text. The secret is the decrypted "password" pref, which is read as
                // empty when absent.
                Date todaysDate = Calendar.getInstance().getTime();
                try {
                    Shared.smartlock(getApplicationContext(), getString(R.string.userTag) + todaysDate.toString(), new String(Encryption.decrypt(getApplicationContext(), voyentUserPrefs.getString("password", ""))), this, Constants.SMARTLOCK_SAVE);
                } catch (Exception e) {
                    LOG.info("Error in decrypting the stored credential.");
                }
                // The stored values are removed even when decryption throws, because the removal
                // sits outside the try, so the save is attempted at most once per stored
                // credential.
                editor.remove("username");
                editor.remove("password").apply();
            }
            // callSet false makes the eventual reply to the page hasNotificationsPermission rather
            // than setNotificationsPermission.
            askOverrideDNDPermissions(false);

        }

        // run.status true marks the activity as in front for checkConnectivity; onPause sets it
        // back to false.
        editor.putBoolean("voyent.run.status", true);
        // Clears the renderer-crash flag that onRenderProcessGone sets.
        editor.putBoolean("voyent.webviewCrashed", false);
        // Resets voyent.firebaseAttempt to 0 on each start.
        editor.putInt("voyent.firebaseAttempt", 0);
        editor.putString("voyent.hostname", HOST );
        editor.apply();

    }


    /**
     * Opens HostErrorActivity, the same screen onReceivedError opens. It uses appContext, so
     * onCreate must already have run.
     */
    public void showWebErrorMessage() {
        Intent webErrorIntent = new Intent(appContext, HostErrorActivity.class);
        startActivity(webErrorIntent);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        recentIntent = intent;

        // methodName picks the action. toWelcome confirms the login with the url extra,
        // refreshPage reloads, and updateURL or no methodName at all loads the url extra through
        // redirectBrowser. The checks are separate ifs, but one methodName value matches only one
        // of them.
        if (intent.getStringExtra("methodName")!=null && intent.getStringExtra("methodName").equals("toWelcome")) {
            confirmWebLogin(intent.getStringExtra("url"));
        }

        if (intent.getStringExtra("methodName")!= null && intent.getStringExtra("methodName").equals("refreshPage")) {
            LOG.info("Reloading: Refreshing page in onNewIntent");
            voyentWebView.reload();
        }

        // An intent with neither methodName nor url, such as the one hideSplash sends, changes
        // nothing here.
        if ((intent.getStringExtra("methodName")!=null && intent.getStringExtra("methodName").equals("updateURL")) || (intent.getStringExtra("methodName")==null)) {
            if (intent.getStringExtra("url") != null) {
                redirectBrowser(intent.getStringExtra("url"));
            }
        }

    }

    @Override
    public void onBackPressed() {
        // History is walked back only outside registration pages. From any URL containing
        // /registration, Back takes the default action and leaves the activity.
        if(voyentWebView.canGoBack() && voyentWebView.getUrl().indexOf("/registration") == -1) {
            voyentWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }


    /**
     * Loads the given URL in the web view.
     */
    private void redirectBrowser(String url) {
        LOG.info("Reloading: In redirectBrowser. Aiming at "+url);
        LOG.info("Current url is: "+voyentWebView.getUrl());
        // Foreign URLs are dropped here instead of being handed to another app, unlike link clicks
        // in VoyentWebViewClient.
        if (!isAppUrl(url)) {
            LOG.info("Reloading: URL is outside the app path, not loading.");
            return;
        }
        voyentWebView.loadUrl(url);
    }

    /**
     * Returns whether the given URL points into the app's own path on its host.
     */
    private boolean isAppUrl(String url) {
        // A null URL, such as a missing intent extra, counts as outside the app.
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // Example: a URL written with HTTPS in capitals on DOMAIN_NAME whose path is PATH plus
        // more segments passes, because scheme and host ignore case and the path is a prefix
        // match; the same URL over http fails on the scheme. The fragment is not part of getPath,
        // so it never affects the result.
        return PROTOCOL.equalsIgnoreCase(uri.getScheme())
                && DOMAIN_NAME.equalsIgnoreCase(uri.getHost())
                && path != null && path.startsWith(PATH);
    }

    public void clearCache() {
        // access run on UI thread
        voyentWebView.post(new Runnable() {
        @Override
        public void run() {
           voyentWebView.clearCache(true);
        }
     });
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each request code has its own follow-up. A cancelled request gives an empty grantResults
        // array, which counts as a denial.
        switch (requestCode) {
            case ACCESS_FINE_LOCATION_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    LOG.debug("Got Fine Location permissions");
                } else {

                    LOG.debug("Permissions denied");
                    Toast.makeText(this, R.string.location_request_denied, Toast.LENGTH_SHORT).show();
                }
                break;
            // The prompts from getLocationPermissions land here. Only the first result, fine
            // location, decides the true or false sent to the page.
            case GET_LOCATION_BUMP_CODE:

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    fireJavascriptEvent(true);
                } else {
                    fireJavascriptEvent(false);
                }
                break;
            // getLocation runs again whatever the answer. It set voyent.hasAskedLocation before
            // asking, so the second run reads the location instead of asking again, and the cycle
            // stops there.
            case GET_MY_LOCATION_CODE:
                getLocation();
                break;
            case GET_DND_CODE:
                LOG.info("OverrideDND succeeded?");
                checkLocationResume();
                break;


        }
    }




    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // saveState stores the back/forward history in the bundle, so restoreState can bring the
        // pages back when the activity is recreated.
        voyentWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        voyentWebView.restoreState(savedInstanceState);
    }


    //////////////
    ///////////////
    /////////// Smartlock Objects and Code
    //////////////




    /**
     * Handles the results of the Smart Lock credential requests.
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: SMARTLOCK_GET is the Smart Lock credential pick, SMARTLOCK_SAVE the save,
        // and SMARTLOCK_DELETE the delete. data is read only on RESULT_OK.
        if(requestCode == Constants.SMARTLOCK_GET) {
            if (resultCode == RESULT_OK) {
                LOG.info("Smartlock Sam Test: OnActivityResult mainActivity, smartlock GET selection worked. Asking to log-in with it.");
                // The credential the user picked goes to Shared.checkToLogInFromCredential
                // together with this activity.
                Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                Shared.checkToLogInFromCredential(credential, getApplicationContext(), this);
            } else {
                LOG.info("Request failed");
            }
        }else if(requestCode == Constants.SMARTLOCK_SAVE){
            if (resultCode == RESULT_OK) {
                LOG.info("Smartlock Sam Test: OnActivityResult mainActivity, smartlock SAVE resolution worked.");
                LOG.info("Smartlock: Save resolution result okay");
            } else {
                LOG.info("Smartlock save resolution failed");
            }
        } else if(requestCode == Constants.SMARTLOCK_DELETE) {
            if(resultCode == RESULT_OK){
                LOG.info("Smartlock Sam Test: OnActivityResult mainActivity, smartlock DELETE selection worked.");
                // When the delete resolution succeeds, the returned credential is passed back to
                // deleteCredential with the same request code.
                Shared.deleteCredential(data.getParcelableExtra(Credential.EXTRA_KEY), this, Constants.SMARTLOCK_DELETE,   getApplicationContext());
            }
        }

    }







    ///////////////////****************************************************************************//
    ////////////////////       Location and Background Location Access
    ///////////////////****************************************************************************//



    public void getLocationPermissions(){
        // When fine location is missing, one of four paths asks for it, and each answer comes back
        // to onRequestPermissionsResult under GET_LOCATION_BUMP_CODE. When it is already held, the
        // page is told true at once. From Android 10 (Q) on, background location is a separate
        // permission and is added to the request.
        LOG.info("In getLocationPermissions");
        if(ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {


            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                String locationMsg;
                // The rationale text depends on the release: one string for Q, one for later
                // releases and one for earlier ones.
                if(android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){//Change the text to account for potential layout shift on Android 10
                    locationMsg = getString(R.string.location_permission_p);
                }else if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
                    locationMsg = getString(R.string.location_permission_q);
                } else {
                    locationMsg = getString(R.string.location_permission_not_p);
                }
                // Kept for the click listener, where "this" would refer to the listener rather
                // than the activity.
                MainActivity appActivity = this;
                new AlertDialog.Builder(this)

                        .setMessage(locationMsg)


                        .setPositiveButton(R.string.notification_yes_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // The button repeats the version check, so background location is
                                // requested only on Q and later.
                                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){//Ask for background too

                                    ActivityCompat.requestPermissions(appActivity,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                            GET_LOCATION_BUMP_CODE);
                                }else{
                                    ActivityCompat.requestPermissions(appActivity,
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                                            GET_LOCATION_BUMP_CODE);
                                }


                            }
                        }).create().show();

            } else if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){

                // Above Q, when no rationale is due, a shorter message with a Next button still
                // comes before the request.
                String locationMsg = getString(R.string.location_permission_q_abridged);
                MainActivity appActivity = this;
                new AlertDialog.Builder(this)
                        .setMessage(locationMsg)
                        .setPositiveButton(R.string.next_btn, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                ActivityCompat.requestPermissions(appActivity,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},
                                        GET_LOCATION_BUMP_CODE);

                            }
                        }).create().show();
            }else if(android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {//This should only be used in Android 10, can be improved into the above


                // No need to explain, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        GET_LOCATION_BUMP_CODE);
            } else {



                // No need to explain, request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        GET_LOCATION_BUMP_CODE);
            }



        } else {
            // Permission is already held, so the page learns true without a prompt.
            fireJavascriptEvent(true);
            //Permission already granted.
        }


    }


    /**
     * Event where the app is paused or put in the background.
     *
     */
    @Override
    public void onPause() {
        super.onPause();

        // run.status false keeps checkConnectivity from opening its screen while the activity is
        // paused; pauseTime records when the pause began.
        getApplicationContext().getSharedPreferences("VoyentPref", MODE_PRIVATE).edit().putBoolean("voyent.run.status", false).putLong("voyent.pauseTime", System.currentTimeMillis()).apply();
        // The page's heartbeat stays paused in the background until the normal branch of onResume
        // resumes it.
        pauseHeartbeat();

    }

    @Override
    protected void onDestroy() {
        // The connectivity receiver registered below Android O goes with the activity.
        if (connectivityReciever != null) {
            unregisterReceiver(connectivityReciever);
            connectivityReciever = null;
        }
        super.onDestroy();
    }



    @Override
    public void onResume() {
        LOG.info("Resuming, url is "+voyentWebView.getUrl());
        super.onResume();
        SharedPreferences voyentUserPrefs = getApplicationContext().getSharedPreferences("VoyentPref", MODE_PRIVATE);
        // Set by onRenderProcessGone. A new view replaces the dead one and gets the clients,
        // settings and JavaScript interface, then loads the intent URL if it is an app URL,
        // otherwise HOST.
        if(voyentUserPrefs.getBoolean("voyent.webviewCrashed", false)){

            SharedPreferences.Editor editor = voyentUserPrefs.edit();
            editor.putBoolean("voyent.webviewCrashed", false);
            editor.apply();

            // A view whose renderer is gone can't be used again, so a new one takes its place.
            WebView deadWebView = findViewById(R.id.webview);
            ViewGroup webViewParent = (ViewGroup) deadWebView.getParent();
            // The new view goes in at the same child index with the old layout params, so it takes
            // the old view's exact place in the layout.
            int webViewIndex = webViewParent.indexOfChild(deadWebView);
            webViewParent.removeView(deadWebView);
            deadWebView.destroy();
            voyentWebView = new WebView(this);
            // Reusing the id keeps findViewById(R.id.webview) working for later callers such as
            // onPageFinished.
            voyentWebView.setId(R.id.webview);
            webViewParent.addView(voyentWebView, webViewIndex, deadWebView.getLayoutParams());
            //Use the app's own web view client
            voyentWebView.setWebViewClient(new VoyentWebViewClient());
            voyentWebView.setWebChromeClient(new WebChromeClient());


            WebSettings webSettings = voyentWebView.getSettings();

            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);


            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // attach the JavaScript interface
            voyentWebView.addJavascriptInterface(new VoyentWebAppInterface(this), "vras");

            // Same choice of first page as in onCreate: the intent's url only when isAppUrl
            // accepts it, otherwise HOST.
            if (getIntent().getExtras() != null) {
                if (isAppUrl(getIntent().getExtras().getString("url", null))) {
                    LOG.info("Reloading: Loading URL from intent, webview crashed.");
                    voyentWebView.loadUrl(getIntent().getExtras().getString("url", null));
                } else {
                    LOG.info("Reloading: No URL in intent, webview crashed. Loading Host.");
                    voyentWebView.loadUrl(HOST);
                }
            } else {
                LOG.info("Reloading: Intent extras are null, loading host, webview crashed.");
                voyentWebView.loadUrl(HOST);
            }



        } else {
            // Only one resume reason is handled per resume, in this order. The general work in the
            // last branch runs only when none of the first three flags is set, and each flag is
            // cleared before its action so it fires once.
            SharedPreferences.Editor editor = voyentUserPrefs.edit();
            if (voyentUserPrefs.getBoolean("voyent.isSmartlockResume", false)) {
                editor.putBoolean("voyent.isSmartlockResume", false).apply();
                // Back from a Smart Lock flow, only the push token is sent again.
                Shared.updateFCM(getApplicationContext());
            } else if (voyentUserPrefs.getBoolean("isNotificationResume", false)) {
                editor.putBoolean("isNotificationResume", false).apply();
                // Back from the settings screen opened by requestNotificationPermissions, the Do
                // Not Disturb step follows with callSet true.
                askOverrideDNDPermissions(true);
            } else if (voyentUserPrefs.getBoolean("isDNDResume", false)) {
                editor.putBoolean("isDNDResume", false).apply();
                // askOverrideDNDPermissions stored callSet before it opened the settings screen,
                // and that value picks which page function hears the current notification state.
                if (voyentUserPrefs.getBoolean("callSet", false)) {
                    voyentWebView.loadUrl("javascript:vrasApp.setNotificationsPermission(" + checkNotifications() + ");");
                } else {
                    voyentWebView.loadUrl("javascript:vrasApp.hasNotificationsPermission(" + checkNotifications() + ");");
                }
            } else {
                editor.putBoolean("voyent.run.status", true).apply();

                // Back from the battery-optimization screen opened by checkPowersave, the location
                // check that its Yes button skipped runs now.
                if (voyentUserPrefs.getBoolean("isPowersaveResume", false)) {

                    editor.putBoolean("isPowersaveResume", false).apply();
                    checkLocationResume();
                }

                // The heartbeat restarts and the network is checked on each ordinary resume, after
                // run.status was set true above, so checkConnectivity can act.
                resumeHeartbeat();
                checkConnectivity();


                AccountManager am = (AccountManager) getApplicationContext().getSystemService(ACCOUNT_SERVICE);
                Account[] accounts = am.getAccountsByType("vras.account");
                if (accounts.length > 0) {

                    // voyent.needaccesstoken defaults to true, so a token request is sent unless
                    // the flag holds false.
                    if (voyentUserPrefs.getBoolean("voyent.needaccesstoken", true)) {
                        sendBroadcast(new Intent(this, GetAccessTokenReceiver.class));
                    }

                    // Signed-in users with notifications off get the notification prompt on each
                    // ordinary resume.
                    if (!checkNotifications()) {
                        requestNotificationPermissions();
                    }

                }

                // When the stored token is the "fcm:unknown" marker, a new instance ID is
                // requested, with up to three attempts in all, each failure starting the next.
                // Every success stores "fcm:" plus the token and sends it with updateFCM.
                if (voyentUserPrefs.getString("fcmToken", "").equals("fcm:unknown")) {
                    FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
                    instanceId.getInstanceId()
                            .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                @Override
                                public void onSuccess(InstanceIdResult instanceIdResult) {

                                    LOG.info("FIREBASE: New token received, fcm:" + instanceIdResult.getToken());
                                    // editor is the onResume editor captured by the listener;
                                    // apply writes the new token in the background.
                                    editor.putString("fcmToken", "fcm:" + instanceIdResult.getToken()).apply();
                                    Shared.updateFCM(getApplicationContext());
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {

                                    LOG.error("Could not get a new firebase token.");
                                    // Second attempt after the first failure.
                                    instanceId.getInstanceId()
                                            .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                                @Override
                                                public void onSuccess(InstanceIdResult instanceIdResult) {

                                                    LOG.info("FIREBASE: New token received, fcm:" + instanceIdResult.getToken());
                                                    editor.putString("fcmToken", "fcm:" + instanceIdResult.getToken()).apply();
                                                    Shared.updateFCM(getApplicationContext());
                                                }
                                            }).addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {

                                            LOG.error("Could not get a new firebase token.");
                                            // Third and last attempt.
                                            instanceId.getInstanceId()
                                                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                                                        @Override
                                                        public void onSuccess(InstanceIdResult instanceIdResult) {

                                                            LOG.info("FIREBASE: New token received, fcm:" + instanceIdResult.getToken());
                                                            editor.putString("fcmToken", "fcm:" + instanceIdResult.getToken()).apply();
                                                            Shared.updateFCM(getApplicationContext());
                                                        }
                                                    })
                                                    .addOnFailureListener(new OnFailureListener() {
                                                        @Override
                                                        public void onFailure(@NonNull Exception e) {

                                                            // After the third failure nothing more is tried
                                                            // until the next resume finds the marker again.
                                                            LOG.error("Could not get a new firebase token.");

                                                        }
                                                    });

                                        }
                                    });
                                }
                            });
                }
            }
        }
    }

        /**
         * Opens ConnectionErrorActivity only when no network is connected or connecting and
         * run.status is true, so a change seen while paused does nothing. Example: losing the
         * network while in front gives activeNetwork null, isConnected false, and the error screen
         * opens.
         */
        public void checkConnectivity() {
        ConnectivityManager cm = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if(isConnected ==false && getApplicationContext().getSharedPreferences("VoyentPref", MODE_PRIVATE).getBoolean("voyent.run.status", false)){
            Intent connectionErrorIntent = new Intent(this, ConnectionErrorActivity.class);
            startActivity(connectionErrorIntent);
        }
    }



    /**
     * True when the app's notifications are enabled in system settings. The value picks prompts
     * and is sent to the page as the notification state.
     */
    public boolean checkNotifications() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(getApplicationContext());
        return manager.areNotificationsEnabled();
    }

    public boolean isOnPowersave() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Before Android M there are no battery-optimization exemptions, so false is returned and
        // checkPowersave never shows its dialog there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return !pm.isIgnoringBatteryOptimizations(getPackageName());
        } else {
            return false;
        }
    }

    /**
     * The extras for older and newer releases go on the same intent, so one intent serves both
     * kinds of settings screen.
     */
    public void goToNotifications(){
        Intent intent = new Intent();

        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

        //for Android 5-7
        intent.putExtra("app_package", getPackageName());
        intent.putExtra("app_uid", getApplicationInfo().uid);

        // for Android O
        intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());

        startActivity(intent);
    }





    /**
     * Checks if we have location permissions, including background location on Android 10 and up.
     * If not, and the user has not declined before, offers to open the app settings.
     */
    public void checkLocationResume(){
        // Does nothing without a "vras.account" account or when the needed permissions are held.
        LOG.info("In CheckLocationResume");
        AccountManager am = (AccountManager) getApplicationContext().getSystemService(ACCOUNT_SERVICE);
        if(am.getAccountsByType("vras.account").length>0) {
            boolean permission = true;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                //In Android 10 background is handled separately
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED      ||       ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION)!= PackageManager.PERMISSION_GRANTED) {

                    permission = false;
                }


            } else {
                //Previous to Android 10, background and foreground were handled together
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {


                    permission = false;
                }
            }
            if (!permission) {
                SharedPreferences voyentUserPrefs = getSharedPreferences("VoyentPref", MODE_PRIVATE);
                // voyent.hasAskedLocation is set by the No button here and by getLocation. Once it
                // is set, this dialog stays hidden until onCreate clears the flag for a signed-out
                // user.
                if (!voyentUserPrefs.getBoolean("voyent.hasAskedLocation", false)) {
                    String locationMsg;


                    // The Q and pre-Q branches use the same text; later releases get their own.
                    if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                        locationMsg = getString(R.string.location_resume_permission);
                    } else if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                        locationMsg = getString(R.string.location_resume_permission_q);
                    } else {
                        locationMsg = getString(R.string.location_resume_permission);
                    }
                    new AlertDialog.Builder(this)
                            .setMessage(locationMsg)
                            .setPositiveButton(R.string.notification_yes_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    Intent intent = new Intent();
                                    // Yes opens the app's details screen, where the user must
                                    // change the permission. No flag is saved on this path, so the
                                    // dialog can return on a later check.
                                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                                    intent.setData(uri);
                                    startActivity(intent);


                                }
                            })
                            .setNegativeButton(R.string.notification_no_button, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    voyentUserPrefs.edit().putBoolean("voyent.hasAskedLocation", true).apply();
                                }
                            }).create().show();
                }




            }
        }
    }

    /**
     *
     *Method to pass information if we have the permission to track location.
     *
     */
    public void checkLocationPermissions() {
        // Reports only fine location to the page; background location is not checked here, unlike
        // in checkLocationResume.
        LOG.info("In CheckLocationPermissions");
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            // Posted so the JavaScript load runs on the view's UI thread whatever thread calls in.
            voyentWebView.post(new Runnable() {
                @Override
                public void run() {
                    LOG.info("Reloading: Yes tracking permissions.");
                    voyentWebView.loadUrl("javascript:vrasApp.hasLocationTrackingPermission(true);");

                }
            });



        } else {
            voyentWebView.post(new Runnable() {
                @Override
                public void run() {
                    LOG.info("Reloading: No tracking permissions.");
                    voyentWebView.loadUrl("javascript:vrasApp.hasLocationTrackingPermission(false);");

                }
            });

        }


    }

    public void checkNotificationPermission(){

        // Posted to the UI thread because askOverrideDNDPermissions may build a dialog and both
        // paths load a JavaScript URL. With notifications on, the reply comes from the Do Not
        // Disturb step with callSet false; with them off, hasNotificationsPermission(false) is
        // sent at once.
        voyentWebView.post(new Runnable() {
            @Override
            public void run() {
               LOG.info("Reloading: Checking notification permissions");
                if(checkNotifications()){
                    askOverrideDNDPermissions(false);


                }else{
                    voyentWebView.loadUrl("javascript:vrasApp.hasNotificationsPermission("+checkNotifications()+");");
                }

            }
        });

    }


    /**
     * Responds to the popups for background location granted, or not granted.
     */
    public void fireJavascriptEvent(Boolean accepted){

        voyentWebView.post(new Runnable() {
            @Override
            public void run() {
                LOG.info("Reloading: Setting tracking permissions");
                // accepted is written as true or false into the call to
                // setLocationTrackingPermission.
                voyentWebView.loadUrl("javascript:vrasApp.setLocationTrackingPermission(" + String.valueOf(accepted) + ");");

            }
        });

    }

    /**
     * The initial reload that a user has logged in successfully. Mostly to get the device going.
     */
    public void confirmWebLogin(String url) {
        // confirmLogin runs in the current page first; then the welcome URL is loaded, but only if
        // it passes isAppUrl.
        voyentWebView.post(new Runnable() {
            @Override
            public void run() {
                LOG.info("Reloading: Confirming login.");
                LOG.info(url);
                voyentWebView.loadUrl("javascript:vrasApp.confirmLogin();");
                // The first /welcome gets any run of # just before it replaced by a single #:
                // "x##/welcome" becomes "x#/welcome", and "x/welcome" also becomes "x#/welcome".
                String welcomeUrl = url.replaceFirst("#*/welcome", "#/welcome");
                if (isAppUrl(welcomeUrl)) {
                    voyentWebView.loadUrl(welcomeUrl);
                }

            }
        });

    }

    public void pauseHeartbeat() {
        voyentWebView.post(new Runnable() {
            @Override
            public void run() {
                LOG.info("Reloading: Pausing heartbeat");
                // The typeof guard turns the call into a no-op on pages that do not define
                // pauseHeartbeat.
                String toPause = "javascript:if(typeof window.vrasApp.pauseHeartbeat !== 'undefined'){this.vrasApp.pauseHeartbeat();}";
                voyentWebView.loadUrl(toPause);

            }
        });

    }

    public void resumeHeartbeat() {
        voyentWebView.post(new Runnable() {
            @Override
            public void run() {
                LOG.info("Reloading: Starting resumeHeartbeat, if available.");
                // Same guard as pauseHeartbeat, for resumeHeartbeat.
                String toResume = "javascript:if(typeof window.vrasApp.resumeHeartbeat !== 'undefined'){this.vrasApp.resumeHeartbeat();}";
                voyentWebView.loadUrl(toResume);

            }
        });

    }

    /**
     * Opens FakeSplashActivity over this activity; hideSplash brings this one back.
     */
    public void launchSplash(){
        Intent fakeSplash = new Intent(getApplicationContext(), FakeSplashActivity.class);
        startActivity(fakeSplash);
    }

    public void hideSplash(){

        // CLEAR_TOP finishes the activities above the existing MainActivity, and SINGLE_TOP reuses
        // it, so it receives onNewIntent instead of a new onCreate. The intent carries no extras,
        // so onNewIntent loads nothing.
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
    }

    public void closeApp(){

        // Sends the user to the home screen; this activity is moved to the background, not
        // finished.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Sends the current location back to JavaScript as "latitude,longitude", or null if it is not available.
     *
     */
    @SuppressLint("NewApi")
    public void getLocation() {

        // Each path ends in a returnCurrentLocation call on the page, with coordinates or null,
        // except when a permission request starts. In that case the answer comes from the second
        // run that onRequestPermissionsResult makes.
        LOG.info("In getLocation");

        SharedPreferences voyentUserPrefs = getSharedPreferences("VoyentPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = voyentUserPrefs.edit();


        try {
            LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(LOCATION_SERVICE);

            boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            // With both providers off no fix is possible, so null is sent without asking for
            // permission.
            if (!gps_enabled && !network_enabled) {

                LOG.debug("Location not enabled");
                voyentWebView.post(new Runnable() {
                    @Override
                    public void run() {

                        voyentWebView.loadUrl("javascript:_this.returnCurrentLocation(null);");

                    }
                });

            } else {
                // Permission is requested at most once, guarded by voyent.hasAskedLocation; later
                // runs go on to the fused client even without it.
                if (ContextCompat.checkSelfPermission(getApplicationContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED &&    !voyentUserPrefs.getBoolean("voyent.hasAskedLocation", false) ) {

                    voyentUserPrefs.edit().putBoolean("voyent.hasAskedLocation", true).apply();
                    ActivityCompat.requestPermissions(MainActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            GET_MY_LOCATION_CODE);

                } else {

                    // getLastLocation gives the cached fix, which may be null; a null result leads
                    // to the fresh single-fix request below.
                    FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
                    fusedLocationClient.getLastLocation()
                            .addOnSuccessListener(new OnSuccessListener<Location>() {
                                @Override
                                public void onSuccess(final Location lastLocation) {



                                    // Example: a fix at latitude 45.5 and longitude -73.6 becomes
                                    // returnCurrentLocation(45.5,-73.6).
                                    if (lastLocation != null) {

                                        voyentWebView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                //Final to get the lat and long

                                                voyentWebView.loadUrl("javascript:_this.returnCurrentLocation(" + lastLocation.getLatitude() + "," + lastLocation.getLongitude() + ");");

                                            }
                                        });

                                    } else {
                                        LOG.error("GPS returned null. Trying to force-pull a new location.");
                                        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
                                        // Used only when no last fix is cached. It asks for a
                                        // single high-accuracy fix at a 50 ms interval, and the
                                        // request lapses 1000 ms after it is made, when JavaScript
                                        // is answered with null if no fix came.
                                        final boolean[] answered = {false};
                                        // The delayed null answers the page if no fix arrived
                                        // within 1000 ms. The one-element array lets the callback,
                                        // an inner class, mark the request as answered.
                                        voyentWebView.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!answered[0]) {
                                                    voyentWebView.loadUrl("javascript:_this.returnCurrentLocation(null);");
                                                }
                                            }
                                        }, 1000);
                                        // With a null Looper, the callback runs on the calling
                                        // thread's looper, which here is the main thread that runs
                                        // the Task listener.
                                        fusedLocationClient.requestLocationUpdates(LocationRequest.create()
                                                        .setFastestInterval(50)
                                                        .setInterval(50)
                                                        .setNumUpdates(1)
                                                        .setExpirationDuration(1000)
                                                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY),
                                                new LocationCallback() {
                                                    @Override
                                                    public void onLocationResult(LocationResult result) {
                                                        answered[0] = true;
                                                        if (result == null) {
                                                            LOG.error("GPS returned null. Returning null;");
                                                            voyentWebView.post(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    voyentWebView.loadUrl("javascript:_this.returnCurrentLocation(null);");

                                                                }
                                                            });
                                                            return;
                                                        }

                                                        // One page call is made for each location in the
                                                        // result.
                                                        for (Location location : result.getLocations()) {
                                                            LOG.info("Non null GPS result, returning");
                                                            voyentWebView.post(new Runnable() {
                                                                @Override
                                                                public void run() {

                                                                    voyentWebView.loadUrl("javascript:_this.returnCurrentLocation(" + location.getLatitude() + "," + location.getLongitude() + ");");

                                                                }
                                                            });
                                                        }
                                                    }
                                                },
                                                null /* Looper */);
                                    }
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {

                                    LOG.debug("Error trying to get last GPS location");
                                    // Task listeners added without an executor run on the main
                                    // thread, so the view is used directly here without posting.
                                    voyentWebView.loadUrl("javascript:_this.returnCurrentLocation(null);");
                                    e.printStackTrace();
                                }
                            });
                }

            }
        } catch (SecurityException e) {
            // A SecurityException from the location calls is recorded as voyent.location "denied",
            // and the page gets null.
            editor.putString("voyent.location", "denied").apply();
            voyentWebView.post(new Runnable() {
                @Override
                public void run() {

                    voyentWebView.loadUrl("javascript:_this.returnCurrentLocation(null);");

                }
            });

        }
    }

    public void checkPowersave() {

        // isOnPowersave() is true when the app is not exempt from battery optimizations. In that
        // case the dialog asks for the exemption. Both answers end in checkLocationResume: No calls
        // it directly, and Yes reaches it through onResume after the settings screen.
        boolean onPowersave = isOnPowersave();


        if (onPowersave && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.powersave_text)
                    .setPositiveButton(R.string.powersave_yes_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // isPowersaveResume tells onResume, on return from settings, to run
                            // checkLocationResume.
                            getApplicationContext().getSharedPreferences("VoyentPref", MODE_PRIVATE).edit().putBoolean("isPowersaveResume", true).apply();
                            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(intent);
                        }
                    }).setNegativeButton(R.string.notification_no_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    checkLocationResume();
                }
            }).create().show();
        } else {
            //Now check location permissions
            checkLocationResume();
        }
    }

    /**
     * callSet is saved first so that both the immediate reply and the one onResume makes after the
     * settings screen know which function to call: setNotificationsPermission when true,
     * hasNotificationsPermission when false.
     */
    public void askOverrideDNDPermissions(Boolean callSet) {

        LOG.info("Asking OverrideDND");
        final SharedPreferences voyentUserPrefs = getApplicationContext().getSharedPreferences("VoyentPref", MODE_PRIVATE);
        final SharedPreferences.Editor editor = voyentUserPrefs.edit();
        editor.putBoolean("callSet", callSet).apply();
        final Context mainContext = this.getApplicationContext();

        // The dialog appears only when policy access is missing, notifications are on and
        // askedForDND is still unset. askedForDND is set before the dialog shows, so it is offered
        // once; every other case answers the page at once in the else branch.
        if (!((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted() && !voyentUserPrefs.getBoolean("askedForDND", false) && checkNotifications()) {

            editor.putBoolean("askedForDND", true).apply();
            new AlertDialog.Builder(this)
                    .setMessage(R.string.dnd_text)
                    .setPositiveButton(R.string.dnd_yes_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // isDNDResume is set before leaving, so that onResume reports the
                                // notification state on return.
                                editor.putBoolean("isDNDResume", true).apply();
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                                startActivityForResult(intent, GET_DND_CODE);
                            }catch (ActivityNotFoundException e){
                                // A device without the policy access screen lands here;
                                // isDNDResume is already set, so the next resume still takes the
                                // DND branch.
                                LOG.info("Error in opening DND settings, maybe doesn't exist on this phone?");
                            }

                        }
                    }).setNegativeButton(R.string.notification_no_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // User declined Do Not Disturb access
                    Handler mainHandler = new Handler(mainContext.getMainLooper());
                    // callSet is read back from prefs, with true as the default.
                    mainHandler.post(new Runnable() {@Override public void run() {if(voyentUserPrefs.getBoolean("callSet", true)){
                        voyentWebView.loadUrl("javascript:vrasApp.setNotificationsPermission(" + checkNotifications() + ");");
                    }else{
                        voyentWebView.loadUrl("javascript:vrasApp.hasNotificationsPermission(" + checkNotifications() + ");");
                    }}});
                }
            }).create().show();
        }else{




            Handler mainHandler = new Handler(mainContext.getMainLooper());
            mainHandler.post(new Runnable() {@Override public void run() {if(voyentUserPrefs.getBoolean("callSet", true)){
                voyentWebView.loadUrl("javascript:vrasApp.setNotificationsPermission(" + checkNotifications() + ");");
            }else{
                voyentWebView.loadUrl("javascript:vrasApp.hasNotificationsPermission(" + checkNotifications() + ");");
            }}});
        }

    }


    /**
     * Asks GetAccessTokenReceiver for a token, with voyent.compareLocations set to true.
     */
    public void updateAccessToken() {

        LOG.debug("Sending an access token request in main updateAccessToken");
        //Gets access tokens, also compares old and new location
        sendBroadcast(new Intent(this, GetAccessTokenReceiver.class).putExtra("voyent.compareLocations", true));

    }

    public void refreshPage() {
       // Reloads the page currently shown.
       voyentWebView.reload();
    }

    public void requestNotificationPermissions() {

        // With notifications on, goes straight to the Do Not Disturb step with callSet true;
        // otherwise asks whether to open the app's settings screen.
        if (checkNotifications()) {
            askOverrideDNDPermissions(true);
        } else {
            final SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("VoyentPref", MODE_PRIVATE).edit();

            Activity thisActivity = this;

            new AlertDialog.Builder(this)
                    .setMessage(R.string.notification_permission_check)
                    .setPositiveButton(R.string.notification_yes_button, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // isNotificationResume makes onResume continue with
                            // askOverrideDNDPermissions(true) on return; notificationSet is
                            // recorded as well.
                            editor.putBoolean("isNotificationResume", true).apply();
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            editor.putBoolean("notificationSet", true).apply();
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            thisActivity.startActivity(intent);


                        }
                    }).setNegativeButton(R.string.notification_no_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    voyentWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            LOG.info("Reloading: Yes tracking permissions.");
                            // No sends the text 'false' to setNotificationsPermission.
                            voyentWebView.loadUrl("javascript:vrasApp.setNotificationsPermission('false');");

                        }
                    });
                }
            }).create().show();

        }

    }


    /**
     * Keeps app URLs in this view, hands every other link to another app or screen, opens the
     * error screen on load errors, and switches the spinner and overlay during loads.
     */
    class VoyentWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {

            // Only URLs in the /vras path stay in this web view;
            // everything else is handed off to other apps

            if (isAppUrl(url)) {
                // A link to the page already shown reloads it instead of loading it again.
                if(url.equals(webView.getUrl())){
                    webView.reload();
                }else {
                    webView.loadUrl(url);
                }
            }else if(url.startsWith("tel:")){
                // tel: links open the dialer with the number filled in; if no app can take them,
                // this is only logged.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LOG.info("No app can dial " + url);
                }
            }else if(url.endsWith("-pdf")){

                // URLs ending in -pdf open in SecondaryWebviewActivity through an embedded
                // document viewer, with the link appended as its url parameter.
                Intent secondaryWV = new Intent(appContext, SecondaryWebviewActivity.class);
                secondaryWV.putExtra("urlKey", "https://docs.google.com/gview?embedded=true&url="+url);
                startActivity(secondaryWV);
            } else {
                // Any other URL goes to an app that can view it; if none is installed, this is
                // only logged.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    LOG.info("No app can open " + url);
                }
            }
            // Returning true stops the web view's own navigation for every URL; app URLs were
            // already loaded explicitly above.
            return true;
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A load error opens HostErrorActivity over this activity.
            Intent webErrorIntent = new Intent(appContext, HostErrorActivity.class);
            startActivity(webErrorIntent);
        }

        /**
         * Returning true keeps the app process alive, but this WebView can no longer be used. The
         * flag tells onResume to replace the view and load it.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail){
            // The WebView rendering process crashed!
            LOG.error("Reloading: Rendering killed, system likely ran out of memory");
            getApplicationContext().getSharedPreferences("VoyentPref", MODE_PRIVATE).edit().putBoolean("voyent.webviewCrashed", true).apply();

            return true;
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {


            LOG.info("Starting page load");
            LOG.info("Page state is: "+findViewById(R.id.webLoading).getVisibility());
            // webLoading is the first-load overlay. While it is still visible, the spinner is not
            // shown and the view is left as it is; once onPageFinished has hidden the overlay,
            // later loads show the spinner and hide the view until they finish.
            if(findViewById(R.id.webLoading).getVisibility()==View.GONE) {
                spinner.setVisibility(View.VISIBLE);
                view.setVisibility(View.INVISIBLE);
            }

            super.onPageStarted(voyentWebView, url, favicon);
        }



        @Override
        public void onPageFinished(WebView view, String url) {
            LOG.info("Hiding Page load");
            // Only a finish on exactly HOST removes the overlay; a URL from the intent, or one
            // with another fragment, leaves it in place.
            if(url.equals(HOST)){
                findViewById(R.id.webLoading).setVisibility(View.GONE);
                findViewById(R.id.webview).setVisibility(View.VISIBLE);
            }
            // The spinner is hidden and the view shown after every finished load, whatever the
            // URL.
            spinner.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
            super.onPageFinished(voyentWebView, url);
        }
    }



}

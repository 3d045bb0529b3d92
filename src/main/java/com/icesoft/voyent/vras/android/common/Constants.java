/*
 * Gathers the app's shared constants in one place: request codes, the key names used in the
 * private shared-preferences file, and a few fixed numbers. In the shown code, Encryption reads
 * VOYENT_SHARED_PREF_NAME, ENCRYPTED_KEY and KEY_ALIAS, and SendNotification reads
 * VOYENT_SHARED_PREF_NAME, CURRENT_NOTIFICATION_COUNT and VOYENT_ACTIVE_ALERTS. A key string is
 * the only link between a stored value and the code that reads it, so changing one leaves values
 * saved under the old string in the file but unread.
 */
package com.icesoft.voyent.vras.android.common;

public class Constants {

    /**
     * The four request codes are distinct values from 840 to 843, so the handler that receives a
     * result can tell them apart; a new code should avoid these numbers.
     */
    public static final int SMARTLOCK_DELETE = 841;
    public static final int SMARTLOCK_GET = 842;
    public static final int SMARTLOCK_SAVE = 840;
    public static final int SMART_LOCK_GOOGLE_SIGN_IN = 843;

    /**
     * Name of the private preferences file opened by Encryption and SendNotification; renaming it
     * makes both start from an empty file, which loses the stored wrapped AES key and the
     * notification counter.
     */
    public static final String VOYENT_SHARED_PREF_NAME = "VoyentPref";
    public static final String VOYENT_WEB_SECURITY = "https://";
    public static final String VOYENT_ACCOUNT_NAME = "vras.account";
    public static final String VOYENT_ZONE_TYPE = "voyent.zoneType";
    public static final String VOYENT_HOST_NAME = "voyent.hostname";
    public static final String VOYENT_LATITUDE_NAME = "voyent.latId";
    public static final String VOYENT_LONGITUDE_NAME = "voyent.lngId";
    public static final String VOYENT_ZONE_ID_NAME = "voyent.zoneId";
    public static final String VOYENT_ALERT_ID_NAME = "voyent.alertId";
    public static final String POLICY_URL = "https://vendor.example/privacy-policy/";
    public static final String TERMS_URL = "https://vendor.example/end-user-terms-and-conditions/";
    public static final String VOYENT_ACCESS_TOKEN = "access_token";
    public static final String VOYENT_FIREBASE_ATTEMPT = "voyent.firebaseAttempt";
    public static final String VOYENT_FIREBASE_TOKEN = "fcmToken";
    public static final String MINIMUM_DISTANCE_ID = "voyent.MinimumDistanceId";
    public static final String IGNORE_CURRENT_LOCATION = "voyent.ignoreFirstLocation";
    public static final String IS_NOTIFICATION_RESUME = "isNotificationResume";
    public static final String IS_DND_RESUME = "isDNDResume";
    public static final String ASKED_FOR_POWER = "voyent.askedForPower";
    public static final String ASKED_FOR_DND = "askedForDND";
    public static final String IS_ON_START = "voyent.isOnStart";
    public static final String VOYENT_ASKED_LOCATION = "voyent.hasAskedLocation";
    public static final String VOYENT_BEEN_DECRYPTED = "voyent.dontneedtodecrypt";
    public static final String NOTIFICATION_SET = "notificationSet";
    public static final String CALL_SET = "callSet";
    public static final String VOYENT_ACCESS_TOKEN_EXPIRES = "voyent.token.expires";
    public static final String GETTING_NEW_TOKEN = "voyent.gettingNewToken";
    public static final String NEED_NEW_ACCESS_TOKEN = "voyent.needaccesstoken";
    public static final String LOCATION_STATE = "voyent.locationState";
    public static final String VOYENT_IS_ADMIN = "voyent.isAdmin";
    public static final String VOYENT_LOCATION = "voyent.location";
    public static final String VOYENT_LOCATION_TYPE = "voyent.location.type";
    public static final String VOYENT_LOCATION_TYPE_DURATION_END = "voyent.location.type.end";
    public static final String VOYENT_LOCATION_TYPE_PING = "voyent.location.type.ping";
    public static final String CONNECT_ATTEMPT_COUNT = "voyent.connectAttempt";
    public static final String CONNECT_ATTEMPT_COUNT_GET_ALERT = "voyent.connectAttemptGetAlert";
    public static final String CONNECT_ATTEMPT_COUNT_STORED_LOCATION = "voyent.connectAttemptStoredLocation";
    public static final String CONNECT_ATTEMPT_COUNT_FCM = "voyent.connectAttemptFCM";
    public static final String VOYENT_ACCOUNT_KEY = "account";
    public static final String VOYENT_HOST_KEY = "host";
    public static final String VOYENT_REALM_KEY = "realm";
    public static final String URL_KEY = "urlKey";
    public static final String USERNAME = "username";

    public static final int CUT_OFF_DISTANCE_IN_METERS = 4000;

    public static final double MINIMUM_GEOFENCE_SIZE_IN_METERS= 2000;
    public static final double RADIUS_INCREASE_CONSTANT = 1.2;

    /**
     * Key of a JSON object string that maps each alert id to an array of notification numbers,
     * extended by SendNotification each time it posts for that id.
     */
    public static final String VOYENT_ACTIVE_ALERTS = "voyent.activeAlerts";
    public static final String VOYENT_DELAY_LENGTH = "voyent.delay.length";
    public static final String VOYENT_FAKE_PASSWORD = "1";

    /**
     * Key of the running notification number; SendNotification reads it with a default of 1000,
     * stores the next value, and uses each number as both the notification id and the
     * PendingIntent request code.
     */
    public static final String CURRENT_NOTIFICATION_COUNT = "voyent.general.currentNotificationCount";
    public static final int CAR_NOTIFICATION_ID = 999999;

    public static final String REPLY_ACTION_STRING = "thisIsAReply";
    public static final int CONVERSATION_ID = 888888888;

    public static final String TRIGGERED_GEOFENCE_LIST = "voyent.geofenceListLocation";
    public static final String GEOFENCE_CENTER = "voyent.geofence.center";
    public static final String GEOFENCE_RADIUS = "voyent.geofence.radius";
    public static final String STORED_LOCATION_PERMISSION = "voyent.storedLocationPermission";

    public static final String IS_FIRST_LOCATION_REQUEST = "voyent.IsFirstLocationRequest";

    public static final String IS_VOYENT_RUNNING = "voyent.run.status";

    public static final String IS_SMARTLOCK_RESUME = "voyent.isSmartlockResume";

    public static final String HAS_WEBVIEW_CRASHED = "voyent.webviewCrashed";

    public static final String VOYENT_ALERT_SET = "voyent.alertSet";
    public static final String VOYENT_FOREGROUND_ALERT_SET = "voyent.foregroundAlertSet";

    /**
     * Key of the Base64 text of the RSA-wrapped AES key, written once by Encryption.AESKey and
     * read again on every encrypt and decrypt call.
     */
    public static final String ENCRYPTED_KEY="voyent.encryptedKey";
    public static final String IS_ENCRYPTED = "voyent.isEncrypted";
    public static final String PAUSE_TIME_FROM_EPOCH = "voyent.pauseTime";
    public static final String IS_POWERSAVE_RESUME = "isPowersaveResume";
    /**
     * Read as milliseconds, 120000 is two minutes.
     */
    public static final double CUT_OFF_DISTANCE_IN_MILLISECONDS=120000;
    public static final String IS_LOCATION_TOKEN = "voyent.isvoyentlocationtoken";
    /**
     * Alias of the RSA key pair in the Android keystore, also used as the certificate subject CN;
     * changing it makes RSAKey create a new pair that cannot unwrap the AES key already stored.
     */
    public static final String KEY_ALIAS = "voyent.keyAlias";
    /**
     * Declared as a boxed Integer, so it is not a compile-time constant and cannot be used as a
     * switch case label, unlike the int fields above.
     */
    public static final Integer GEOFENCE_PENDING_NUMBER = 5555555;
    public static final String COMPARE_LOCATION = "voyent.compareLocations";
}

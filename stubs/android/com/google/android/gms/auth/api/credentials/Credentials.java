// Stand-in for Smart Lock's entry point.
package com.google.android.gms.auth.api.credentials;

import android.app.Activity;

public class Credentials {
    /**
     * The options are ignored in this stub.
     */
    public static CredentialsClient getClient(Activity activity, CredentialsOptions options) {
        return new CredentialsClient(activity);
    }
}

// Stand-in for Smart Lock: a credential store on the device holding one credential.
package com.google.android.gms.auth.api.credentials;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CredentialsClient {
    /**
     * Holds at most one credential in app-private preferences, so each save replaces the last,
     * while Play services keeps credentials with the user's Google account.
     */
    private final SharedPreferences store;

    CredentialsClient(Context context) {
        store = context.getApplicationContext().getSharedPreferences("smartlock.credentials", Context.MODE_PRIVATE);
    }

    /** The saved credential, or SIGN_IN_REQUIRED when none is saved. */
    public Task<CredentialRequestResponse> request(CredentialRequest request) {
        if (!store.contains("id")) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(new CredentialRequestResponse(new Credential(
                store.getString("id", null), store.getString("password", null), store.getString("name", null))));
    }

    public Task<Void> save(Credential credential) {
        // Saves at once with no dialog, while Play services may fail with RESOLUTION_REQUIRED so
        // the app can ask the user.
        store.edit().putString("id", credential.getId()).putString("password", credential.getPassword())
                .putString("name", credential.getName()).commit();
        return Tasks.forResult(null);
    }

    public Task<Void> delete(Credential credential) {
        if (credential == null || !credential.getId().equals(store.getString("id", null))) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR)));
        }
        store.edit().clear().commit();
        return Tasks.forResult(null);
    }
}

// Stand-in for Smart Lock's CredentialRequest.
package com.google.android.gms.auth.api.credentials;

public class CredentialRequest {
    private CredentialRequest() {
    }

    public static class Builder {
        /**
         * The flag is ignored in this stub, unlike Play services, which records it.
         */
        public Builder setPasswordLoginSupported(boolean supported) { return this; }

        public CredentialRequest build() {
            return new CredentialRequest();
        }
    }
}

// Stand-in for Smart Lock's CredentialsOptions.
package com.google.android.gms.auth.api.credentials;

public class CredentialsOptions {
    private CredentialsOptions() {
    }

    public static class Builder {
        /**
         * Ignored in this stub.
         */
        public Builder forceEnableSaveDialog() { return this; }

        public CredentialsOptions build() {
            return new CredentialsOptions();
        }
    }
}

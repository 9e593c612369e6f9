/* Stand-in for Google Play services (not served by any registry): only the members this app calls. */
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Smart Lock is not there: no credential is ever stored or found (status SIGN_IN_REQUIRED, 4).
 */
public class CredentialsApi {

    private static final int SIGN_IN_REQUIRED = 4;

    /**
     * The client and request are ignored, and the result comes back already finished.
     */
    public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        return new PendingResult<>(new CredentialRequestResult(new Status(SIGN_IN_REQUIRED, "No saved credentials"), null));
    }

    public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        return new PendingResult<>(new Status(SIGN_IN_REQUIRED, "Credentials are not saved"));
    }
}

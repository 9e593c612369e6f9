/* Stand-in for Google Play services (not served by any registry): only the members this app calls. */
package com.google.android.gms.common;

/**
 * Only two of the library's codes are defined.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int mStatusCode;

    public ConnectionResult(int statusCode) {
        mStatusCode = statusCode;
    }

    public int getErrorCode() {
        return mStatusCode;
    }
}

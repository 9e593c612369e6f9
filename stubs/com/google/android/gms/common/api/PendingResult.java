/* Stand-in for Google Play services (not served by any registry): only the members this app calls. */
package com.google.android.gms.common.api;

/**
 * An already finished result: the callback gets it at once.
 */
public class PendingResult<R extends Result> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    /**
     * Runs on the caller's thread, inside this call.
     */
    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(mResult);
    }
}

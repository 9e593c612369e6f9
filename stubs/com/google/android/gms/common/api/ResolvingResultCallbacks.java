/* Stand-in for Google Play services (not served by any registry): only the members this app calls. */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public abstract class ResolvingResultCallbacks<R extends Result> implements ResultCallback<R> {

    private final Activity mActivity;
    private final int mRequestCode;

    protected ResolvingResultCallbacks(Activity activity, int requestCode) {
        mActivity = activity;
        mRequestCode = requestCode;
    }

    @Override
    public final void onResult(R result) {
        Status status = result.getStatus();
        if (status.isSuccess()) {
            onSuccess(result);
        } else if (status.hasResolution()) {
            try {
                status.startResolutionForResult(mActivity, mRequestCode);
            } catch (IntentSender.SendIntentException e) {
                onUnresolvableFailure(new Status(8, "Failed to start resolution"));
            }
        } else {
            onUnresolvableFailure(status);
        }
    }

    public abstract void onSuccess(R result);

    public abstract void onUnresolvableFailure(Status status);
}

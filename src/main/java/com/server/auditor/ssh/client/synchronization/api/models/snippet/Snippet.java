/*
 * Base of the snippet sync models: it holds a label and a script body, filled from direct values,
 * a SnippetDBModel or a Parcel. Each subclass here calls writeToParcel and the Parcel constructor
 * of this class first, so label and expression lead every parcel and subclass fields follow.
 */
package com.server.auditor.ssh.client.synchronization.api.models.snippet;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotation.Encrypted;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;

/**
 * Abstract and without describeContents or CREATOR; each concrete subclass supplies those.
 */
public abstract class Snippet implements Parcelable {

    @SerializedName("label")
    @Expose
    @Encrypted
    public String mLabel;
    /**
     * Sent under the JSON key "script", not "expression".
     */
    @SerializedName("script")
    @Expose
    @Encrypted
    public String mExpression;

    public Snippet() {
    }

    public Snippet(String label, String expression) {
        mLabel = label;
        mExpression = expression;
    }

    public Snippet(SnippetDBModel dbModel) {
        mLabel = dbModel.getTitle();
        mExpression = dbModel.getExpression();
    }

    public Snippet(Parcel in) {
        mLabel = in.readString();
        mExpression = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLabel);
        dest.writeString(mExpression);
    }

    public String getLabel() {
        return mLabel;
    }

    public String getExpression() {
        return mExpression;
    }
}

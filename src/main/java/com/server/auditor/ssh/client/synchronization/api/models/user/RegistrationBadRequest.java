/*
 * Carries the body of a failed registration, parsed by Gson from JSON shaped as error → {username
 * → {code, message}, code, message}, and passes it between Android components as a Parcelable. The
 * nested levels share one flat parcel sequence: username-error code, username-error message, error
 * code, error message. Each Parcel constructor reads that sequence in the same order, so the write
 * and read sides must change together. getMessage walks down the nesting and prefers the username
 * message over the general one.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Model of the error body of a rejected registration; getMessage picks the most specific text and
 * never returns null.
 */
public class RegistrationBadRequest implements Parcelable {

    /**
     * Maps the "error" object. As a non-static inner class, each instance belongs to an enclosing
     * RegistrationBadRequest, and the Parcel constructor is its only declared constructor.
     */
    private class InnerRegistrationError implements Parcelable {

        /**
         * Maps the "username" object nested in "error"; it fills the first two slots of the shared
         * parcel sequence.
         */
        private class InnerUserError implements Parcelable {

            @SerializedName("code")
            private Long mCode;

            @SerializedName("message")
            private String mMessage;


            public InnerUserError() {

            }

            /**
             * Reads a long and then a string, the order writeToParcel writes them; a code that was
             * null before parceling comes back as 0.
             */
            public InnerUserError(Parcel parcel) {
                mCode = parcel.readLong();
                mMessage = parcel.readString();
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // A "code" absent from the JSON leaves mCode null; it is written as 0.
                dest.writeLong(mCode != null ? mCode : 0);
                dest.writeString(mMessage);
            }

            public final Parcelable.Creator<InnerUserError> CREATOR
                    = new Parcelable.Creator<InnerUserError>() {

                public InnerUserError createFromParcel(Parcel in) {
                    return new InnerUserError(in);
                }

                public InnerUserError[] newArray(int size) {
                    return new InnerUserError[size];
                }
            };

            public String getMessage() {
                return mMessage;
            }
        }


        @SerializedName("username")
        private InnerUserError mUserError;

        /**
         * Gson may skip these initializers, so a null code is treated as 0 and a null message
         * as empty.
         */
        @SerializedName("code")
        private Long mCode = (long) 0;

        @SerializedName("message")
        private String mMessage = "";

        /**
         * The user error is always constructed here, so an error that had no "username" object
         * comes back with a non-null user error holding code 0 and a null message. getMessage
         * still falls through to the general message, because TextUtils.isEmpty treats that null
         * message as empty.
         */
        public InnerRegistrationError(Parcel parcel) {
            mUserError = new InnerUserError(parcel);
            mCode = parcel.readLong();
            mMessage = parcel.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // When mUserError is absent, its slots are written as code 0 and a null message so
            // the read order still matches.
            if (mUserError != null) {
                mUserError.writeToParcel(dest, flags);
            } else {
                dest.writeLong(0);
                dest.writeString(null);
            }
            dest.writeLong(mCode != null ? mCode : 0);
            dest.writeString(mMessage);
        }

        public final Parcelable.Creator<InnerRegistrationError> CREATOR
                = new Parcelable.Creator<InnerRegistrationError>() {

            public InnerRegistrationError createFromParcel(Parcel in) {
                return new InnerRegistrationError(in);
            }

            public InnerRegistrationError[] newArray(int size) {
                return new InnerRegistrationError[size];
            }
        };

        /**
         * Prefers a non-empty username message, then the general message, then "". For example,
         * username message "taken" with message "bad" yields "taken", while a null or "" username
         * message with a null general message yields "".
         */
        public String getMessage() {
            return mUserError != null && !TextUtils.isEmpty(mUserError.getMessage())
                    ? mUserError.getMessage()
                    : (mMessage != null ? mMessage : "");
        }
    }

    @SerializedName("error")
    private InnerRegistrationError mError;

    public RegistrationBadRequest() {

    }

    /**
     * Always builds mError, so a parceled copy is never missing its error object.
     */
    public RegistrationBadRequest(Parcel parcel) {
        mError = new InnerRegistrationError(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        mError.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<RegistrationBadRequest> CREATOR
            = new Parcelable.Creator<RegistrationBadRequest>() {

        public RegistrationBadRequest createFromParcel(Parcel in) {
            return new RegistrationBadRequest(in);
        }

        public RegistrationBadRequest[] newArray(int size) {
            return new RegistrationBadRequest[size];
        }
    };

    /**
     * Returns "" when no "error" object was parsed, for example from a body without that key.
     */
    public String getMessage() {
        return mError != null ? mError.getMessage() : "";
    }
}

/*
 * Describes one rejected item of a bulk request: the server's error text and a nested object with
 * an object set name, a local id and a remote id. The getters flatten the nested object and return
 * null when it is missing. In a Parcel the error string comes first and the nested object follows
 * through writeValue. The nested object turns missing values into "" and -1, so after a round trip
 * null ids come back as -1L and a null type comes back as "".
 */
package com.server.auditor.ssh.client.synchronization.api.models.bulk;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BulkBadRequest implements Parcelable {

    public static final Parcelable.Creator<BulkBadRequest> CREATOR =
            new Creator<BulkBadRequest>() {

                @Override
                public BulkBadRequest createFromParcel(final Parcel source) {
                    return new BulkBadRequest(source);
                }

                @Override
                public BulkBadRequest[] newArray(final int size) {
                    return new BulkBadRequest[size];
                }
            };

    @Expose
    @SerializedName("object")
    private ProblematicObject mProblematicObject;

    @Expose
    @SerializedName("error")
    private String mErrorMessage;

    /**
     * Starts with an empty nested object whose three fields are all null.
     */
    public BulkBadRequest() {
        mProblematicObject = new ProblematicObject();
    }

    public BulkBadRequest(final Parcel source) {
        mErrorMessage = source.readString();
        // readValue needs the nested class's loader to find its CREATOR. The cast holds because
        // writeToParcel always writes a ProblematicObject.
        mProblematicObject = (ProblematicObject) source.readValue(ProblematicObject.class.getClassLoader());
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * These getters return null when the nested object is null, and otherwise pass its value
     * through unchanged.
     */
    public String getObjectType() {
        return mProblematicObject != null ? mProblematicObject.getObjectType() : null;
    }

    public Long getLocalId() {
        return mProblematicObject != null ? mProblematicObject.getLocalId() : null;
    }

    public Long getRemoteId() {
        return mProblematicObject != null ? mProblematicObject.getmRemoteId() : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(
            final Parcel dest,
            final int flags) {
        dest.writeString(mErrorMessage);
        // A null nested object is replaced by an empty one, so the reading side always gets an
        // instance. Its ids are then written as -1, so getLocalId returns -1 instead of null after
        // a round trip.
        dest.writeValue(mProblematicObject == null ? new ProblematicObject() : mProblematicObject);
    }

    /**
     * Holds the JSON "object" entry of a bad request: which set the item belongs to, plus its
     * local id and its server id.
     */
    static class ProblematicObject implements Parcelable {

        public static final Parcelable.Creator<ProblematicObject> CREATOR =
                new Creator<ProblematicObject>() {

                    @Override
                    public ProblematicObject createFromParcel(final Parcel source) {
                        return new ProblematicObject(source);
                    }

                    @Override
                    public ProblematicObject[] newArray(final int size) {
                        return new ProblematicObject[size];
                    }
                };

        @Expose
        @SerializedName("object_set")
        private String mObjectType;

        @Expose
        @SerializedName("local_id")
        private Long mLocalId;

        /**
         * The server-side id, kept apart from the local id above.
         */
        @Expose
        @SerializedName("id")
        private Long mRemoteId;

        public ProblematicObject() {
        }

        /**
         * Reads primitive longs and boxes them, so these ids are never null after unparceling; a
         * missing id comes back as -1.
         */
        public ProblematicObject(final Parcel source) {
            mObjectType = source.readString();
            mLocalId = source.readLong();
            mRemoteId = source.readLong();
        }

        public String getObjectType() {
            return mObjectType;
        }

        public Long getLocalId() {
            return mLocalId;
        }

        public Long getmRemoteId() {
            return mRemoteId;
        }

        @Override
        public int describeContents() {
            return 0;
        }


        @Override
        public void writeToParcel(
                final Parcel dest,
                final int flags) {
            // A null or empty type is written as "", and the ids use -1 when null, because
            // writeLong cannot take null.
            dest.writeString(TextUtils.isEmpty(mObjectType) ? "" : mObjectType);
            dest.writeLong(mLocalId == null ? -1L : mLocalId);
            dest.writeLong(mRemoteId == null ? -1L : mRemoteId);
        }
    }
}

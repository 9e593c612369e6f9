/*
 * Carries an SSH key as four strings, label, passphrase, private key and public key, each marked
 * @Encrypted and mapped to its JSON key for Gson. It can be built from explicit values, from a
 * database model or from a Parcel, and subclasses add fields such as ids and timestamps on top of
 * these four.
 */
package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotation.Encrypted;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

public class SshKey implements Parcelable {

    @Expose
    @SerializedName(value = "label")
    @Encrypted
    public String mLabel;

    @Expose
    @SerializedName(value = "passphrase")
    @Encrypted
    public String mPassphrase;

    @Expose
    @SerializedName(value = "private_key")
    @Encrypted
    public String mPrivateKey;

    @Expose
    @SerializedName(value = "public_key")
    @Encrypted
    public String mPublicKey;

    public SshKey() {}

    /**
     * Keeps the arguments as given, including null.
     */
    public SshKey(String label, String paraphrase,
                  String privateKey, String publicKey) {
        mLabel = label;
        mPassphrase = paraphrase;
        mPrivateKey = privateKey;
        mPublicKey = publicKey;
    }

    /**
     * Each null value from the database model is replaced by "", so a key built here never has a
     * null field.
     */
    public SshKey(SshKeyDBModel dbModel) {
        if (dbModel.getLabel() != null) {
            mLabel = dbModel.getLabel();
        } else {
            mLabel = "";
        }
        if (dbModel.getPassphrase() != null) {
            mPassphrase = dbModel.getPassphrase();
        } else {
            mPassphrase = "";
        }
        if (dbModel.getPrivateKey() != null) {
            mPrivateKey = dbModel.getPrivateKey();
        } else {
            mPrivateKey = "";
        }
        if (dbModel.getPublicKey() != null) {
            mPublicKey = dbModel.getPublicKey();
        } else {
            mPublicKey = "";
        }
    }

    public String getLabel() {
        return mLabel;
    }

    public String getPassphrase() {
        return mPassphrase;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLabel);
        dest.writeString(mPassphrase);
        dest.writeString(mPrivateKey);
        dest.writeString(mPublicKey);
    }

    protected SshKey(Parcel in) {
        mLabel = in.readString();
        mPassphrase = in.readString();
        mPrivateKey = in.readString();
        mPublicKey = in.readString();
    }
}

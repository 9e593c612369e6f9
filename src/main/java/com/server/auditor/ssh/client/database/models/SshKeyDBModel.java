/*
 * Maps one ssh_key row. The cursor constructor decrypts the passphrase and private key,
 * toContentValues encrypts them again, and title, public key and datetime pass through unchanged.
 * Parcels carry the fields as held in memory, in the order writeToParcel sets.
 * equalsByLabelPrivatePublicAndPassphrase compares a stored key with an api SshKey field by field,
 * and setBackuped renames a key by adding a suffix to its label.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.encryption.ContextEncryptor;
import com.server.auditor.ssh.client.keygen.callback.Cryptor;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.key.SshKey;

/**
 * A row of ssh_key. The passphrase and the private key are kept encrypted in the database and
 * plain in this model.
 */
public class SshKeyDBModel extends SyncableDBModel implements Parcelable {

    /**
     * Shared by all key rows, for decrypting in the cursor constructor and encrypting in
     * toContentValues.
     */
    private static final Cryptor sCryptor = new ContextEncryptor();

    private String mLabel;
    private String mPassphrase;
    private String mPrivateKey;
    private String mPublicKey;
    /**
     * Stored in the datetime column as given; no format is checked here.
     */
    private String mDateTime;

    public SshKeyDBModel(String label, String passphrase, String privateKey, String publicKey) {
        mLabel = label;
        mPassphrase = passphrase;
        mPrivateKey = privateKey;
        mPublicKey = publicKey;
    }

    public SshKeyDBModel(String label, String passphrase, String privateKey, String publicKey, String dateTime) {
        this(label, passphrase, privateKey, publicKey);
        mDateTime = dateTime;
    }

    public SshKeyDBModel(String label, String passphrase, String privateKey, String publicKey, String dateTime,
                         long idOnServer, int status) {
        this(label, passphrase, privateKey, publicKey, dateTime);
        mIdOnServer = idOnServer;
        mStatus = status;
    }

    public SshKeyDBModel(Cursor cursor) {
        super(cursor);
        // The label is kept in the title column.
        mLabel = getString(cursor, "title");
        mPassphrase = sCryptor.decrypt(getString(cursor, "passPhrase"));
        mPrivateKey = sCryptor.decrypt(getString(cursor, "privateKey"));
        mPublicKey = getString(cursor, "publicKey");
        mDateTime = getString(cursor, "datetime");
    }

    /**
     * Reads in exactly the order writeToParcel writes; any change there must be made here too.
     */
    protected SshKeyDBModel(Parcel in) {
        mLabel = in.readString();
        mPassphrase = in.readString();
        mPrivateKey = in.readString();
        mPublicKey = in.readString();
        mDateTime = in.readString();
        mIdInDatabase = in.readLong();
        mIdOnServer = in.readLong();
        mStatus = in.readInt();
        mUpdatedAtTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLabel);
        // These are the decrypted values from the fields; encryption happens only on the way into
        // ContentValues.
        dest.writeString(mPassphrase);
        dest.writeString(mPrivateKey);
        dest.writeString(mPublicKey);
        dest.writeString(mDateTime);
        dest.writeLong(mIdInDatabase);
        dest.writeLong(mIdOnServer);
        dest.writeInt(mStatus);
        dest.writeString(mUpdatedAtTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SshKeyDBModel> CREATOR = new Creator<SshKeyDBModel>() {
        @Override
        public SshKeyDBModel createFromParcel(Parcel in) {
            return new SshKeyDBModel(in);
        }

        @Override
        public SshKeyDBModel[] newArray(int size) {
            return new SshKeyDBModel[size];
        }
    };

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("title", mLabel);
        values.put("passPhrase", sCryptor.encrypt(mPassphrase));
        values.put("privateKey", sCryptor.encrypt(mPrivateKey));
        values.put("publicKey", mPublicKey);
        values.put("datetime", mDateTime);
        return values;
    }

    public boolean equalsByLabelPrivatePublicAndPassphrase(SshKey key) {
        // TextUtils.equals counts two nulls as equal, so a key with no passphrase matches one
        // whose passphrase is also null. key itself must not be null. Date and sync fields are not
        // compared.
        return TextUtils.equals(mLabel, key.getLabel())
                && TextUtils.equals(mPrivateKey, key.getPrivateKey())
                && TextUtils.equals(mPublicKey, key.getPublicKey())
                && TextUtils.equals(mPassphrase, key.getPassphrase());
    }

    /**
     * Renames a key that came from the server under the label of a different local key, so both
     * are kept side by side.
     */
    public void setBackuped() {
        // Appends on every call: a label of work becomes work (backup), and a second call gives
        // work (backup) (backup).
        mLabel = mLabel + " (backup)";
    }

    public String getLabel() {
        return mLabel;
    }

    public String getPassphrase() {
        return mPassphrase;
    }

    public void setPassphrase(String passphrase) {
        mPassphrase = passphrase;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public void setDateTime(String dateTime) {
        mDateTime = dateTime;
    }
}

/*
 * Holds login credentials that can be passed between screens as a Parcelable. getType derives the
 * auth kind from which credentials are set. mergeFrom fills blanks from another identity, and
 * isFullIdentity decides whether an identity replaces another or only changes the username. equals
 * compares every field, but it matches keys by database id.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * Username, password and key a connection logs in with. A visible identity is a saved one from
 * the identities list, shared by the hosts attached to it; a hidden one belongs to a single config.
 */
public class Identity implements Authentication, Parcelable {

    private String title;
    private String username;
    private String password;
    private SshKeyDBModel sshKey;
    private long id;
    private boolean visible;

    public Identity() {
    }

    public Identity(String username, String password, SshKeyDBModel sshKey, boolean visible) {
        // An identity built this way has no title and id 0.
        this(null, username, password, sshKey, 0, visible);
    }

    public Identity(String title, String username, String password, SshKeyDBModel sshKey, long id, boolean visible) {
        this.title = title;
        this.username = username;
        this.password = password;
        this.sshKey = sshKey;
        this.id = id;
        this.visible = visible;
    }

    /**
     * The copy takes the same SshKeyDBModel reference, so changes to that key object show in both
     * identities.
     */
    public Identity(Identity other) {
        this(other.title, other.username, other.password, other.sshKey, other.id, other.visible);
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one order without
     * the other corrupts unparcelling.
     */
    protected Identity(Parcel in) {
        title = in.readString();
        username = in.readString();
        password = in.readString();
        sshKey = in.readParcelable(SshKeyDBModel.class.getClassLoader());
        id = in.readLong();
        visible = in.readByte() != 0;
    }

    @Override
    public Type getType() {
        // Without a key the type is Password even if the password is empty. A key with an empty or
        // null password gives Key, and a key with a password gives PasswordAndKey.
        if (sshKey == null) {
            return Type.Password;
        }
        return TextUtils.isEmpty(password) ? Type.Key : Type.PasswordAndKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public SshKeyDBModel getSshKey() {
        return sshKey;
    }

    public void setSshKey(SshKeyDBModel sshKey) {
        this.sshKey = sshKey;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * A saved identity or one that brings a password or key replaces a connection's identity;
     * a bare username only changes the username.
     */
    public boolean isFullIdentity() {
        // For example, a hidden identity holding only username "root" returns false. The same
        // identity with password "x", or marked visible, returns true.
        return visible || !TextUtils.isEmpty(password) || sshKey != null;
    }

    /**
     * Fills only the fields that are blank here.
     */
    public void mergeFrom(Identity other) {
        // Both null and "" count as blank. For example, username "" and a null password here,
        // merged with "admin" and "pw", take both values, while an existing key is kept. other
        // must not be null.
        if (TextUtils.isEmpty(username)) {
            username = other.username;
        }
        if (TextUtils.isEmpty(password)) {
            password = other.password;
        }
        if (sshKey == null) {
            sshKey = other.sshKey;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Identity)) return false;
        Identity other = (Identity) o;
        // Keys match by getIdInDatabase alone, so two key objects loaded from the same row count
        // as equal.
        return id == other.id && visible == other.visible
                && TextUtils.equals(title, other.title)
                && TextUtils.equals(username, other.username)
                && TextUtils.equals(password, other.password)
                && (sshKey == null ? other.sshKey == null
                : other.sshKey != null && sshKey.getIdInDatabase() == other.sshKey.getIdInDatabase());
    }

    @Override
    public int hashCode() {
        // Only id and username feed the hash; both are compared in equals, so equal identities
        // always hash alike.
        return (int) (id ^ (id >>> 32)) * 31 + (username == null ? 0 : username.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeParcelable(sshKey, flags);
        dest.writeLong(id);
        // Parcel has no boolean writer here, so visible travels as a byte of 1 or 0.
        dest.writeByte((byte) (visible ? 1 : 0));
    }

    /**
     * Required by Parcelable; it rebuilds the object through the Parcel constructor.
     */
    public static final Creator<Identity> CREATOR = new Creator<Identity>() {
        @Override
        public Identity createFromParcel(Parcel in) {
            return new Identity(in);
        }

        @Override
        public Identity[] newArray(int size) {
            return new Identity[size];
        }
    };
}

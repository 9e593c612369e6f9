/*
 * Holds one port-forwarding rule for a host and moves it three ways: from a database cursor, into
 * ContentValues for insert or update, and through a Parcel between Android components. The getters
 * satisfy IPFRule, and getId exposes the local row id. The Parcel layout is fixed by writeToParcel
 * and read back in the same order by the protected Parcel constructor.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;

/**
 * A row of port_forwarding: a rule of the given type (local, remote or dynamic) on a host, from
 * the bound address and local port to host:remotePort.
 */
public class RuleDBModel extends SyncableDBModel implements IPFRule {

    /**
     * Local _id of the host row this rule belongs to.
     */
    private long mHostId;
    private String mType;
    private String mBoundAddress;
    private int mLocalPort;
    private String mHost;
    private int mRemotePort;

    public RuleDBModel(long hostId, String type, String boundAddress, int localPort, String host, int remotePort) {
        mHostId = hostId;
        mType = type;
        mBoundAddress = boundAddress;
        mLocalPort = localPort;
        mHost = host;
        mRemotePort = remotePort;
    }

    /**
     * For a row that already has a local id and a server id; updated_at is left null here.
     */
    public RuleDBModel(long hostId, String type, String boundAddress, int localPort, String host, int remotePort,
                       long idInDatabase, long idOnServer, int status) {
        this(hostId, type, boundAddress, localPort, host, remotePort);
        mIdInDatabase = idInDatabase;
        mIdOnServer = idOnServer;
        mStatus = status;
    }

    public RuleDBModel(Cursor cursor) {
        super(cursor);
        // host_id, local_port and remote_port are read without the null-tolerant helpers, so these
        // columns must be present in the cursor.
        mHostId = cursor.getLong(cursor.getColumnIndex("host_id"));
        mType = getString(cursor, "type");
        mBoundAddress = getString(cursor, "bound_address");
        mLocalPort = cursor.getInt(cursor.getColumnIndex("local_port"));
        mHost = getString(cursor, "host");
        mRemotePort = cursor.getInt(cursor.getColumnIndex("remote_port"));
    }

    protected RuleDBModel(Parcel in) {
        // Java evaluates arguments left to right, so the reads follow writeToParcel: hostId, type,
        // boundAddress, localPort, host, remotePort, idInDatabase, idOnServer, status. updated_at
        // comes last and can only be read after the delegating call.
        this(in.readLong(), in.readString(), in.readString(), in.readInt(), in.readString(), in.readInt(),
                in.readLong(), in.readLong(), in.readInt());
        mUpdatedAtTime = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order or to a field's type needs the same change in the Parcel
        // constructor; otherwise every field after that point is read from the wrong position.
        dest.writeLong(mHostId);
        dest.writeString(mType);
        dest.writeString(mBoundAddress);
        dest.writeInt(mLocalPort);
        dest.writeString(mHost);
        dest.writeInt(mRemotePort);
        dest.writeLong(mIdInDatabase);
        dest.writeLong(mIdOnServer);
        dest.writeInt(mStatus);
        dest.writeString(mUpdatedAtTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds rules from a Parcel and makes typed arrays of them.
     */
    public static final Creator<RuleDBModel> CREATOR = new Creator<RuleDBModel>() {
        @Override
        public RuleDBModel createFromParcel(Parcel in) {
            return new RuleDBModel(in);
        }

        @Override
        public RuleDBModel[] newArray(int size) {
            return new RuleDBModel[size];
        }
    };

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("host_id", mHostId);
        values.put("type", mType);
        values.put("bound_address", mBoundAddress);
        values.put("local_port", mLocalPort);
        values.put("host", mHost);
        values.put("remote_port", mRemotePort);
        return values;
    }

    @Override
    public int getId() {
        // The local row id narrowed to int, since IPFRule declares getId as int.
        return (int) mIdInDatabase;
    }

    public long getHostId() {
        return mHostId;
    }

    public void setHostId(long hostId) {
        mHostId = hostId;
    }

    @Override
    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    @Override
    public String getBoundAddress() {
        return mBoundAddress;
    }

    public void setBoundAddress(String boundAddress) {
        mBoundAddress = boundAddress;
    }

    @Override
    public int getLocalPort() {
        return mLocalPort;
    }

    public void setLocalPort(int localPort) {
        mLocalPort = localPort;
    }

    @Override
    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
    }

    @Override
    public int getRemotePort() {
        return mRemotePort;
    }

    public void setRemotePort(int remotePort) {
        mRemotePort = remotePort;
    }
}

package com.server.auditor.ssh.client.synchronization.api.models.ssh.key;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Holds an SSH key as the server returns it, filled by Gson.
 */
public class SshKeyFullData extends SshKey {

	@Expose
	@SerializedName(value = "id")
	private int mId;

	@Expose
	@SerializedName(value = "local_id")
	private Long mLocalId;

	@Expose
	@SerializedName(value = "resource_uri")
	private String mResourseUri;

	@Expose
	@SerializedName(value = "created_at")
	private String mCreatedAt;

	@Expose
	@SerializedName(value = "updated_at")
	private String mUpdatedAt;

	public int getId() {
		return mId;
	}

	public String getUpdatedAt() {
		return mUpdatedAt;
	}

	/**
	 * Maps the key to database column names with update time and server id; the created time,
	 * local id and resource URI are left out, and mId is stored as 0 when the JSON has no "id".
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("title", mLabel);
		values.put("privateKey", mPrivateKey);
		values.put("publicKey", mPublicKey);
		values.put("passPhrase", mPassphrase);
		// The "datetime" column takes the server's "updated_at" value.
		values.put("datetime", getUpdatedAt());
		values.put("id_on_server", mId);
		return values;
	}

	public String getCreatedTime() {
		return mCreatedAt;
	}

	public Long getLocalId() {
		return mLocalId;
	}
}

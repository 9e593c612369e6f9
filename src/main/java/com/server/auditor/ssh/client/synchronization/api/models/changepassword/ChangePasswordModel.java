/*
 * Carries a password change request as a plain Gson body: the new and old passwords, both salts as
 * Base64 strings, and a list of objects sent under the "objects" key.
 */
package com.server.auditor.ssh.client.synchronization.api.models.changepassword;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChangePasswordModel {
    @SerializedName("new_password")
    private String mNewPassword;
    @SerializedName("old_password")
    private String mOldPassword;
    @SerializedName("salt")
    private String mBase64Salt;
    @SerializedName("hmac_salt")
    private String mBase64HMacSalt;
    @SerializedName("objects")
    private List<Object> mListReEncryptionObject;

    public ChangePasswordModel() {
    }

    /**
     * The arguments come in a different order from the fields: the object list is the third
     * parameter and the two salts come last.
     */
    public ChangePasswordModel(String newPassword, String oldPassword, List<Object> reEncryptionObjects,
            String base64Salt, String base64HMacSalt) {
        mNewPassword = newPassword;
        mOldPassword = oldPassword;
        mBase64Salt = base64Salt;
        mBase64HMacSalt = base64HMacSalt;
        mListReEncryptionObject = reEncryptionObjects;
    }

}

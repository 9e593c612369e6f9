/*
 * Declares read-only access to the credentials; the enum names which of them apply.
 */
package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

/**
 * The credentials an SSH transport is built from; the type tells which of them to use.
 */
public interface Authentication {

    enum Type {
        Password,
        PasswordAndKey,
        Key
    }

    Type getType();

    String getUsername();

    String getPassword();

    SshKeyDBModel getSshKey();
}

/*
 * One callback per changed value. The port arrives as a boxed Integer, so an implementer must
 * allow for null, unlike with a primitive.
 */
package com.server.auditor.ssh.client.models.properties;

import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Identity;

/**
 * Told by remote properties when their credentials or port change.
 */
public interface PropertiesListener {

    void onUsernameChanged(String username);

    void onIdentityChanged(Identity identity);

    void onSshKeyChanged(SshKeyDBModel model);

    void onPortChanged(Integer port);

    void onPasswordChanged(String password);
}

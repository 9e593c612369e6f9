/*
 * Carries the identity that IdentityEditFragment posts on the event bus after saving it.
 */
package com.server.auditor.ssh.client.fragments.identity;

import com.server.auditor.ssh.client.models.Identity;

public final class IdentitySavedEvent {
    public final Identity identity;

    public IdentitySavedEvent(Identity identity) {
        this.identity = identity;
    }
}

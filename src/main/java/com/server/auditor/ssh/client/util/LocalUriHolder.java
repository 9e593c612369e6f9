/*
 * Builds one fixed URI for local sessions at class load and hands out that same instance. It stays
 * null if parsing fails.
 */
package com.server.auditor.ssh.client.util;

import java.net.URI;
import java.net.URISyntaxException;

public final class LocalUriHolder {

    private static URI localUri = null;

    static {
        try {
            localUri = new URI("local://user@local");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    public static final URI getLocalUri() {
        return localUri;
    }

}

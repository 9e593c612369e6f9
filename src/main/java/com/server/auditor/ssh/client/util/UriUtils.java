package com.server.auditor.ssh.client.util;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.util.logging.AppLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public class UriUtils {
    private static final String LOG_TAG = "SshUtils";

    // we need user@host:port schema for uri to parse url properly
    @Nullable
    public static URI makeSshUri2(String user, String host, Integer port) {
        URI uri = null;
        if (host != null) {
            if (port == null || port == 0) {
                port = 22;
            }

            try {
                String url = String.format(Locale.US, "%s:%d", host, port);
                if (!TextUtils.isEmpty(user)) {
                    url = String.format("%s@%s", user, url);
                }
                url = "ssh://" + url;
                uri = new URI(url);
                // java.net.URI falls back to a registry-based authority when the host part cannot
                // be parsed as a server, leaving getHost empty; such input is logged and rejected
                // with null.
                if (TextUtils.isEmpty(uri.getHost())) {
                    AppLogger.debug(LOG_TAG, "makeSshUri() called with: user = [" + user + "], host = [" + host + "], port = [" + port + "]");
                    AppLogger.error(LOG_TAG, "uri.getHost() is empty!");
                    uri = null;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return uri;
    }

    /**
     * Takes host before user, the reverse of makeSshUri2, and defaults a null or 0 port to 23.
     */
    @Nullable
    public static URI makeTelnetUri2(String host, String user, Integer port) {
        URI uri = null;
        if (host != null) {
            if (port == null || port == 0) {
                port = 23;
            }

            try {
                String url = String.format(Locale.US, "%s:%d", host, port);
                if (!TextUtils.isEmpty(user)) {
                    url = String.format("%s@%s", user, url);
                }
                url = "telnet://" + url;
                uri = new URI(url);
                if (TextUtils.isEmpty(uri.getHost())) {
                    AppLogger.debug(LOG_TAG, "makeTelnetUri() called with: host = [" + host + "], port = [" + port + "]");
                    AppLogger.error(LOG_TAG, "uri.getHost() is empty!");
                    uri = null;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return uri;
    }

    public static boolean isHostValid(String host) {
        URI uri = makeSshUri2("root", host, 22);
        return uri != null && !TextUtils.isEmpty(uri.getHost());
    }

    public static boolean isUserValid(String user) {
        // Checks the user name by pairing it with the fixed host localhost; characters that break
        // the authority leave the host empty and fail the check.
        URI uri = makeSshUri2(user, "localhost", 22);
        return uri != null && !TextUtils.isEmpty(uri.getHost());
    }

    public static boolean isUriValid(URI uri) {
        // A URI without user info passes the user check, since an empty user is left out of the
        // built authority.
        return isHostValid(uri.getHost()) && isUserValid(uri.getUserInfo());
    }
}

/*
 * Builds JSON text for an ssh command from the host, username and port. For example, ("h","u",22)
 * gives {"command":"ssh","host":"h","username":"u","port":22}, and with org.json a null username
 * leaves that key out.
 */
package com.server.auditor.ssh.client.util;

import com.server.auditor.ssh.client.encryption.ContextEncryptor;
import com.server.auditor.ssh.client.keygen.callback.Cryptor;

import org.json.JSONException;
import org.json.JSONObject;

public class SshCommandBuilder {

    private static final Cryptor serializer = new ContextEncryptor();

    public static String buildSshCommand(String hostname, String username, int port) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("command", "ssh")
                .put("host", hostname)
                .put("username", username)
                .put("port", port);
        return data.toString();
    }

}

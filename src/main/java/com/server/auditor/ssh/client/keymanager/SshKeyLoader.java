/*
 * Reads a private key file, plus the public key at the same path with ".pub" added when that file
 * exists, into an SshKeyDBModel with an empty passphrase. JSch first checks that the files load as
 * a key; then both are read as text in the platform charset. When the public file is missing or
 * unreadable, the public key is derived from the private key text through SshKeyInfo, with line
 * breaks stripped.
 */
package com.server.auditor.ssh.client.keymanager;

import android.text.TextUtils;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.keyformat.SshKeyInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SshKeyLoader {

    public SshKeyDBModel loadKey(String privatePath) throws JSchException, IOException {
        return loadKey(privatePath, null);
    }

    public SshKeyDBModel loadKey(String privatePath, String keyLabel) throws JSchException, IOException {
        // A null or empty label falls back to the full private key path, for example
        // /sdcard/id_rsa.
        keyLabel = TextUtils.isEmpty(keyLabel) ? privatePath : keyLabel;

        final String publicPath = privatePath + ".pub";
        File privateFile = new File(privatePath);
        File publicFile = new File(publicPath);
        // Validates the key files; throws if JSch cannot load them
        JSch jSch = new JSch();
        // Without a .pub file JSch checks the private key alone; with one it gets both paths and
        // an empty passphrase.
        if (!publicFile.isFile()) jSch.addIdentity(privatePath);
        else jSch.addIdentity(privatePath, publicPath, "".getBytes());

        String privateKey = readFileAsString(privateFile);
        String publicKey = readFileAsStringSafe(publicFile);

        if (TextUtils.isEmpty(publicKey)) {
            SshKeyInfo keyInfo = new SshKeyInfo(privateKey, "");
            try {
                // A parse failure is only printed, so the record is still created even if no
                // public key could be derived.
                keyInfo.parse();
            } catch (IOException e) {
                e.printStackTrace();
            }
            publicKey = keyInfo.getPublicKey();
            if (!TextUtils.isEmpty(publicKey))
                publicKey = publicKey.replace("\n", "").replace("\r", "");
        }

        return new SshKeyDBModel(keyLabel, "", privateKey, publicKey);
    }

    private String readFileAsString(File file) throws IOException {
        byte[] data = readFileBytes(file);
        return new String(data);
    }

    private String readFileAsStringSafe(File file) {
        try {
            byte[] data = readFileBytes(file);
            return new String(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, so a file of any length comes back whole.
     */
    private byte[] readFileBytes(File file) throws IOException {
        int byteReads;
        byte[] buffer = new byte[1024];
        InputStream is = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        while ((byteReads = is.read(buffer)) != -1) {
            out.write(buffer, 0, byteReads);
        }
        out.flush();
        out.close();
        is.close();

        return out.toByteArray();
    }
}

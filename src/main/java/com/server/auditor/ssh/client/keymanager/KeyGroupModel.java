/*
 * Holds one SSH key's label, key texts, passphrase, sort position and the connections tied to it,
 * as a mutable bean. Both constructors route every field through the setters, and the shorter one
 * stores an empty passphrase rather than null. The public and private key texts have setters but
 * no getters, so outside code can only read them back indirectly, through getKeyType, which hands
 * both texts and the passphrase to SshKeyInfo.
 */
package com.server.auditor.ssh.client.keymanager;

import android.text.TextUtils;

import com.server.auditor.ssh.client.keymanager.keyformat.SshKeyInfo;
import com.server.auditor.ssh.client.models.connections.Connection;

import java.util.List;

public class KeyGroupModel {
    private int sortIndex;
    private String label;
    private String publicKey;
    private String privateKey;
    private String passphrase;
    private List<Connection> connections;

    public KeyGroupModel(int sortIndex, String label, String publicKey, String privateKey, List<Connection> connections) {
        setSortIndex(sortIndex);
        setLabel(label);
        setPublicKey(publicKey);
        setPrivateKey(privateKey);
        setPassphrase("");
        setConnections(connections);
    }

    public KeyGroupModel(int sortIndex, String label, String publicKey, String privateKey, String passphrase, List<Connection> connections) {
        setSortIndex(sortIndex);
        setLabel(label);
        setPublicKey(publicKey);
        setPrivateKey(privateKey);
        setPassphrase(passphrase);
        setConnections(connections);
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    /**
     * The key's algorithm (RSA, DSA or ECDSA) read from the public key text, else from the private
     * key; "" when neither can be read.
     */
    public String getKeyType() {
        // The result of getPublicKey is discarded. The call runs before the type check so that
        // parse is only reached when the type is still empty afterwards. Any exception from either
        // step, such as malformed key text, becomes an empty string instead of propagating.
        try {
            SshKeyInfo info = new SshKeyInfo(privateKey, passphrase, publicKey);
            info.getPublicKey();
            if (TextUtils.isEmpty(info.getKeyType())) {
                info.parse();
            }
            return info.getKeyType();
        } catch (Exception e) {
            return "";
        }
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    public List<Connection> getConnections() {
        return connections;
    }

    public void setConnections(List<Connection> connections) {
        this.connections = connections;
    }
}

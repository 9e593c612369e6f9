/*
 * Builds port-forwarding SSH transports. Each get() creates a new PortForwardTransport from the
 * stored URI, credentials and options, then attaches the forwarding rule and the known-hosts file.
 * The authentication type decides the credentials, so key material reaches the transport only for
 * key-based types.
 */
package com.server.auditor.ssh.client.ssh.transport.ssh;

import com.valmenex.terminal.transport.base.AbstractTransport;
import com.valmenex.terminal.transport.base.BackgroundTransport;
import com.valmenex.terminal.transport.ssh.PortForwardTransport;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.terminal.transport.ssh.session.PromptState;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Authentication;

import java.net.URI;

public final class PortForwardSshProvider extends AbstractSshProvider {

    /**
     * This stays null until setPortForwardRule is called; createTransport passes whatever value is
     * held at that moment.
     */
    private IPFRule portForwardRule;

    @Override
    public AbstractTransport get() {
        return createTransport();
    }

    @Override
    public void setConnectTimeout(int connectTimeout) {
        super.setConnectTimeout(connectTimeout);
    }

    @Override
    public void setProxy(PromptState proxy) {
        super.setProxy(proxy);
    }

    @Override
    public void setKeepAliveInterval(int keepAliveInterval) {
        super.setKeepAliveInterval(keepAliveInterval);
    }

    @Override
    public void setRows(int rows) {
        super.setRows(rows);
    }

    @Override
    public void setColumns(int columns) {
        super.setColumns(columns);
    }

    public PortForwardSshProvider(URI uri, Authentication authentication) {
        super(uri, authentication);
    }

    public BackgroundTransport createTransport() {
        PortForwardTransport transport;
        // Password and any unlisted type pass null for the public key, passphrase and private key.
        // PasswordAndKey and Key share one branch that adds the three parts of the stored key. The
        // password is passed in every branch.
        switch (authentication.getType()) {
            case Password: {
                // A URI without an explicit port gives -1 from getPort(), and that -1 is passed on
                // unchanged.
                transport = new PortForwardTransport(uri.getHost(), uri.getPort(), authentication.getUsername(),
                        authentication.getPassword(), null, null, null, proxy, columns, rows, keepAliveInterval);
            } break;
            case PasswordAndKey:
            case Key: {
                // For key types getSshKey() must be non-null; otherwise the next line throws a
                // NullPointerException.
                SshKeyDBModel key = authentication.getSshKey();
                transport = new PortForwardTransport(uri.getHost(), uri.getPort(), authentication.getUsername(),
                        authentication.getPassword(), key.getPublicKey(), key.getPassphrase(), key.getPrivateKey(), proxy, columns, rows, keepAliveInterval);
            } break;
            default:
                transport = new PortForwardTransport(uri.getHost(), uri.getPort(), authentication.getUsername(),
                        authentication.getPassword(), null, null, null, proxy, columns, rows, keepAliveInterval);
                break;

        }
        transport.setForwardingRule(portForwardRule);
        // The known-hosts file is fetched from the AdapterRegistry singleton on each call, so a
        // change there applies to transports built afterwards.
        transport.setKeyFile(AdapterRegistry.getInstance().getKnownHostsFile());
        return transport;
    }

    public void setPortForwardRule(IPFRule portForwardRule) {
        this.portForwardRule = portForwardRule;
    }
}

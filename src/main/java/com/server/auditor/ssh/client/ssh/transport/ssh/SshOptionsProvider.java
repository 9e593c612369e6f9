/*
 * Builds interactive SSH terminal transports. Each get() creates a new SshTransport from the URI,
 * the credentials chosen by authentication type and the connection options. It then applies values
 * held in connectTimeout, keepAlive and agentForwarding along with the known-hosts file. Every
 * option is read at creation time, so the setters must run before get().
 */
package com.server.auditor.ssh.client.ssh.transport.ssh;

import com.valmenex.terminal.transport.base.AbstractTransport;
import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.ssh.SshTransport;
import com.valmenex.terminal.transport.ssh.quality.QualityLevel;
import com.valmenex.terminal.transport.ssh.session.PromptState;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Authentication;

import java.net.URI;

public final class SshOptionsProvider extends AbstractSshProvider {

    /**
     * Both flags default to false and are read only in createTransport, after the transport has
     * been constructed.
     */
    private boolean keepAlive;
    private boolean agentForwarding;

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

    public SshOptionsProvider(URI uri, Authentication authentication) {
        super(uri, authentication);
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setAgentForwarding(boolean agentForwarding) {
        this.agentForwarding = agentForwarding;
    }

    public TerminalTransport createTransport() {
        SshTransport transport;
        // Password and unlisted types send no key material. PasswordAndKey and Key take the public
        // key, passphrase and private key from the stored key, which must be non-null or the call
        // throws a NullPointerException.
        switch (authentication.getType()) {
            case Password: {
                // A URI without an explicit port gives -1 from getPort(), passed through
                // unchanged.
                transport = new SshTransport(uri.getHost(), uri.getPort(), authentication.getUsername(),
                        authentication.getPassword(), null, null, null, proxy, columns, rows, keepAliveInterval);
            } break;
            case PasswordAndKey:
            case Key: {
                SshKeyDBModel key = authentication.getSshKey();
                transport = new SshTransport(uri.getHost(), uri.getPort(), authentication.getUsername(),
                        authentication.getPassword(), key.getPublicKey(), key.getPassphrase(), key.getPrivateKey(), proxy, columns, rows, keepAliveInterval);
            } break;
            default:
                transport = new SshTransport(uri.getHost(), uri.getPort(), authentication.getUsername(),
                        authentication.getPassword(), null, null, null, proxy, columns, rows, keepAliveInterval);
                break;

        }
        transport.setAuthMethod(QualityLevel.fromIndex(connectTimeout));
        // Settings outside the constructor are applied after construction and before the return,
        // so the caller never receives a partly configured transport.
        transport.setKeyFile(AdapterRegistry.getInstance().getKnownHostsFile());
        transport.setCompressed(keepAlive);
        transport.setDetectOs(agentForwarding);
        return transport;
    }
}

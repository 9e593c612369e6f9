/*
 * Builds SFTP transports for file-system sessions. Each get() creates a new SftpTransport from the
 * URI, the credentials chosen by authentication type and the stored options. It then applies the
 * value taken from connectTimeout and the known-hosts file. Options are read only at creation, so
 * the setters must be called before get().
 */
package com.server.auditor.ssh.client.ssh.transport.ssh;

import com.valmenex.terminal.transport.base.AbstractTransport;
import com.valmenex.terminal.transport.base.FileSystemTransport;
import com.valmenex.terminal.transport.ssh.SftpTransport;
import com.valmenex.terminal.transport.ssh.quality.QualityLevel;
import com.valmenex.terminal.transport.ssh.session.PromptState;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.models.Authentication;

import java.net.URI;

public final class SshProvider extends AbstractSshProvider {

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

    public SshProvider(URI uri, Authentication authentication) {
        super(uri, authentication);
    }

    public FileSystemTransport createTransport() {
        SftpTransport transport;
        // Password and unlisted types pass null key material. PasswordAndKey and Key share a
        // branch that reads the stored key, which must be non-null to avoid a
        // NullPointerException. The password is passed in every branch.
        switch (authentication.getType()) {
            case Password: {
                // A URI without an explicit port yields -1 from getPort(), and the transport
                // receives that value as it is.
                transport = new SftpTransport(uri.getHost(), uri.getPort(), authentication.getUsername(),
                        authentication.getPassword(), null, null, null, proxy, columns, rows, keepAliveInterval);
            } break;
            case PasswordAndKey:
            case Key: {
                SshKeyDBModel key = authentication.getSshKey();
                transport = new SftpTransport(uri.getHost(), uri.getPort(), authentication.getUsername(),
                        authentication.getPassword(), key.getPublicKey(), key.getPassphrase(), key.getPrivateKey(), proxy, columns, rows, keepAliveInterval);
            } break;
            default:
                transport = new SftpTransport(uri.getHost(), uri.getPort(), authentication.getUsername(),
                        authentication.getPassword(), null, null, null, proxy, columns, rows, keepAliveInterval);
                break;

        }
        // These settings are applied after the switch, so they apply the same way whichever
        // credential branch built the transport.
        transport.setAuthMethod(QualityLevel.fromIndex(connectTimeout));
        // The file is fetched from the AdapterRegistry singleton on each call, so later changes
        // there affect only transports built afterwards.
        transport.setKeyFile(AdapterRegistry.getInstance().getKnownHostsFile());
        return transport;
    }
}

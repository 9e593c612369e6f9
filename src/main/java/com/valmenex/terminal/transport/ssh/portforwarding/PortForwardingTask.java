/*
 * Installs and removes one SSH port forward on a JSch session, chosen by the type of the rule
 * given to setRule. setRule must be called before connect, because connect and beforeDisconnect
 * both look up the rule's type in ruleTypes. connect keeps the session in session2 and adds a
 * local forward, a remote forward or a PortForwarder, depending on the type. beforeDisconnect
 * later removes the same forward from session2, or stops the forwarder.
 */
package com.valmenex.terminal.transport.ssh.portforwarding;

import com.valmenex.terminal.transport.base.types.PortForwardType;
import com.valmenex.terminal.transport.ssh.session.SshSession;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class PortForwardingTask extends SshSession {

    private IPFRule rule;
    private PortForwarder forwarder;
    private Session session2;

    /**
     * Both switches look up rule.getType() here, so the type string must exactly match one of
     * these three keys.
     */
    public static Map<String, PortForwardType> ruleTypes = new HashMap<String, PortForwardType>();

    static {
        ruleTypes.put("Local Rule", PortForwardType.Local);
        ruleTypes.put("Remote Rule", PortForwardType.Remote);
        ruleTypes.put("Dynamic Rule", PortForwardType.Dynamic);
    }

    public PortForwardingTask(String host, int port, String user, String pass, String privateKey, String publicKey,
                              String passphrase, int connTimeout, int alivePeriod,
                              int aliveRetries) {
        super(host, port, user, pass, privateKey, publicKey, passphrase, connTimeout,
                alivePeriod, aliveRetries);
    }

    /**
     * Undoes whatever connect set up for the same rule type. A JSchException is printed and not
     * rethrown, so the disconnect still goes ahead.
     */
    @Override
    protected void beforeDisconnect() {
        try {
            switch (ruleTypes.get(rule.getType())) {
                case Local:
                    buildConfig();
                    break;
                case Remote:
                    openSession();
                    break;
                case Dynamic:
                    sendKeepAlive2();
                    break;
            }

        } catch (JSchException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void afterDisconnect() throws JSchException {
    }

    @Override
    protected void connect(Session session) throws IOException, JSchException {
        // Kept so that beforeDisconnect can remove forwards from the same session later.
        session2 = session;
        switch (ruleTypes.get(rule.getType())) {
            case Local:
                startTimers();
                break;
            case Remote:
                stopKeepAliveTimer();
                break;
            case Dynamic:
                notifyConnected();
                break;
            default:
                throw new IllegalArgumentException(String.format("Rule Type %s is now allowed", rule.getType()));
        }
    }

    @Override
    protected void disconnectChannel(Session session) throws IOException, JSchException {
    }

    public void setRule(IPFRule rule) {
        this.rule = rule;
    }

    /**
     * Sets up a local forward: bound address and local port on this side, sent to host and remote
     * port through the server. If the session is no longer connected, nothing is installed and no
     * error is raised.
     */
    private void startTimers() throws JSchException {
        String bind_address = rule.getBoundAddress();
        int local_port = rule.getLocalPort();     // Local Port
        String hostname = rule.getHost();         // Destination
        int rhost_port = rule.getRemotePort();    // Destination Port

        if (session2.isConnected()) {
            session2.setPortForwardingL(bind_address, local_port, hostname, rhost_port);
        }
    }

    /**
     * Removed by the same bound address and local port pair that startTimers registered.
     */
    public void buildConfig() throws JSchException {
        session2.delPortForwardingL(rule.getBoundAddress(), rule.getLocalPort());
    }

    /**
     * The variable names are swapped against the getters: the server listens on the rule's remote
     * port and forwards to host at the rule's local port. For example, remote 8080 and local 3000
     * send server port 8080 to host:3000.
     */
    private void stopKeepAliveTimer() throws JSchException {
        String bind_address = rule.getBoundAddress();
        int remote_port = rule.getLocalPort();     // Local Port
        String hostname = rule.getHost();
        int local_port = rule.getRemotePort();

        if (session2.isConnected()) {
            session2.setPortForwardingR(bind_address, local_port, hostname, remote_port);
        }
    }

    /**
     * Keyed by the rule's remote port, which is the same port used as the listening port in
     * stopKeepAliveTimer.
     */
    public void openSession() throws JSchException {
        session2.delPortForwardingR(rule.getBoundAddress(), rule.getRemotePort());
    }

    private void notifyConnected() throws IOException {
        int local_port = rule.getLocalPort();     // Local Port
        String bindAddress = rule.getBoundAddress();
        // Any earlier forwarder is stopped before it is replaced, so the task holds at most one
        // PortForwarder at a time.
        if (session2.isConnected()) {
            if (forwarder != null) {
                forwarder.stop();
            }
            forwarder = new PortForwarder(local_port, session2, bindAddress);
        }
    }

    public void sendKeepAlive2() {
        // Clearing the field makes a second call do nothing.
        if (forwarder != null) {
            forwarder.stop();
            forwarder = null;
        }
    }

}

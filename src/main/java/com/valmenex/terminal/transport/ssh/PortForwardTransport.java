/*
 * Runs an SSH port-forwarding session in the background by delegating to a PortForwardingTask and
 * relaying its ready, closed and failure events to the base class notifications. The constructor
 * hands over the connection settings and the prompt state and registers the relay listener. A rule
 * must then be given through setForwardingRule before start opens the task; stop disconnects it.
 * Connection status and the log come straight from the task.
 */
package com.valmenex.terminal.transport.ssh;

import com.valmenex.terminal.transport.base.BackgroundTransport;
import com.valmenex.terminal.transport.base.TransportLog;
import com.valmenex.terminal.transport.ssh.session.PromptState;
import com.valmenex.terminal.transport.ssh.portforwarding.IPFRule;
import com.valmenex.terminal.transport.ssh.portforwarding.PortForwardingTask;
import com.valmenex.terminal.transport.ssh.shell.StateListener;

import java.io.File;

public class PortForwardTransport extends BackgroundTransport {

    private PortForwardingTask forwarder;
    private IPFRule forwardingRule;

    /**
     * Maps each task state callback one-to-one onto notifyStarted, notifyStopped and notifyError.
     */
    private StateListener eventListener = new StateListener() {
        @Override public void onReady() {
            notifyStarted();
        }

        @Override public void onClosed() {
            notifyStopped();
        }

        @Override public void onFailure(Exception exp) {
            notifyError(exp);
        }
    };

    public PortForwardTransport(String host,
                                int port,
                                String userName,
                                String password,
                                String privateKeyPassword,
                                String passphrase,
                                String publicKeyPassword,
                                PromptState inPromptState,
                                int connectTimeout,
                                int keepAliveInterval,
                                int keepAliveCount) {

        forwarder = new PortForwardingTask(host,
                                           port,
                                           userName,
                                           password,
                                           privateKeyPassword,
                                           passphrase,
                                           publicKeyPassword,
                                           connectTimeout,
                                           keepAliveInterval,
                                           keepAliveCount);
        applyConfig(inPromptState);
    }

    private void applyConfig(PromptState inPromptState) {
        forwarder.setPromptState(inPromptState);
        forwarder.setListener(eventListener);
    }

    @Override
    public void start() throws Exception {
        // Fails before any network work if setForwardingRule was never called or was given null.
        if(forwardingRule == null)
            throw new IllegalStateException("Port Forwarding rule is null");
        forwarder.open();
    }

    @Override
    public void stop() throws Exception {
        forwarder.disconnect();
    }

    public void setKeyFile(File keyFile) {
        forwarder.setKnownHostsFile(keyFile);
    }

    @Override
    public boolean isConnected() {
        return forwarder.isConnected();
    }

    public void setForwardingRule(IPFRule forwardingRule) {
        // Kept here for the start check and getForwardingRule, and also pushed into the task that
        // uses it.
        this.forwardingRule = forwardingRule;
        forwarder.setRule(forwardingRule);
    }

    public IPFRule getForwardingRule() {
        return forwardingRule;
    }

    @Override
    public TransportLog getLog() {
        return forwarder.getLogger();
    }
}

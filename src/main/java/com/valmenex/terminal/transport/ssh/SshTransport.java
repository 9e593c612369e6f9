/*
 * Provides an interactive SSH terminal by wrapping a ShellTransport. State events and incoming
 * shell data are relayed to the base class, and writes, window size and terminal type are
 * forwarded to the session. The constructor also records hostname, port and username as
 * properties. When OS detection is on, start registers a probe command on the session before
 * opening it; the probe's output fills osType and shellType before notifyReady is called.
 * sendSshMessage relies on that detected shell type to choose which history file to read.
 */
package com.valmenex.terminal.transport.ssh;

import com.valmenex.terminal.transport.base.TerminalTransport;
import com.valmenex.terminal.transport.base.TransportLog;
import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.base.types.TerminalType;
import com.valmenex.terminal.transport.base.types.TransportType;
import com.valmenex.terminal.transport.ssh.session.PromptState;
import com.valmenex.terminal.transport.ssh.quality.QualityLevel;
import com.valmenex.terminal.transport.ssh.quality.ShellType;
import com.valmenex.terminal.transport.ssh.shell.ExecTask;
import com.valmenex.terminal.transport.ssh.shell.ShellListener;
import com.valmenex.terminal.transport.ssh.shell.ShellTransport;
import com.valmenex.terminal.transport.ssh.shell.StateListener;
import com.valmenex.terminal.util.PlatformParser;
import com.valmenex.terminal.logging.ExceptionReporter;
import com.jcraft.jsch.JSchException;

import java.io.File;
import java.io.IOException;

public final class SshTransport extends TerminalTransport {

    /**
     * Must be set before start, which reads it only once before opening the session.
     */
    private boolean detectOs;
    private OsType osType = OsType.Unknown;
    /**
     * Stays unknown unless detection ran, in which case sendSshMessage does nothing.
     */
    private ShellType shellType = ShellType.unknown;

    private ShellTransport session;

    private StateListener channelListener = new StateListener() {
        @Override public void onReady() {
            notifyStarted();
        }

        @Override public void onClosed() {
            notifyStopped();
        }

        @Override public void onFailure(Exception e) {
            notifyError(e);
        }
    };

    /**
     * Both errors and warnings from the shell are reported through notifyError.
     */
    private ShellListener dataListener = new ShellListener() {
        @Override public void onData(byte[] data, int length) {
            notifyData(data, length);
        }

        @Override public void onError(Exception exp) {
            notifyError(exp);
        }

        @Override public void onWarning(Exception exp) {
            notifyError(exp);
        }
    };

    public SshTransport(String host,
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
        super(TransportType.SSH);
        session = new ShellTransport(host,
                                     port,
                                     userName,
                                     password,
                                     privateKeyPassword,
                                     passphrase,
                                     publicKeyPassword,
                                     connectTimeout,
                                     keepAliveInterval,
                                     keepAliveCount);
        applyConfig(inPromptState, host, port, userName);
    }

    private void applyConfig(PromptState inPromptState, String host, int port, String userName) {
        session.setPromptState(inPromptState);
        session.setListener(channelListener);
        session.setShellListener(dataListener);
        super.setProperty("hostname", host);
        super.setProperty("port", port);
        super.setProperty("username", userName);
    }

    public void setDetectOs(boolean detectOs) {
        this.detectOs = detectOs;
    }

    @Override
    public void sendSshMessage(ExecTask.OutputCallback callback) throws IOException, JSchException {
        // Reads the history file of the detected shell through the exec callback, then closes the
        // channel. For any other shell type nothing is sent and the callback is never called.
        if (shellType == ShellType.bash) {
            session.setExecCommand("cat .bash_history;\nsleep .2;\n", callback);
            session.closeChannel();
        } else if (shellType == ShellType.zsh) {
            session.setExecCommand("cat .zsh_history;\nsleep .2;\n", callback);
            session.closeChannel();
        }
    }

    @Override
    public void start() throws Exception {
        if (detectOs) {
            // Prints the OS name, release info and login shell, then exits
            String command = "HISTFILE=;SA_OS_TYPE=\"Linux\"\nREAL_OS_NAME=`uname`\nif [ \"$REAL_OS_NAME\" != \"$SA_OS_TYPE\" ] ;\nthen\n\techo `uname` \nelse\nDISTRIB_ID=\\\"`cat /etc/*release`\\\"\n\techo $REAL_OS_NAME;\n\techo $DISTRIB_ID;\nfi;\necho $SHELL;\nexit;\n";
            // The probe is registered before session.open(). Its single output string is parsed
            // for both the OS and the shell, and notifyReady fires only after both are stored.
            session.setExecCommand(command, new ExecTask.OutputCallback() {
                @Override
                public void onOutput(String output) {
                    osType = PlatformParser.parseOperatingSystem(output);
                    shellType = PlatformParser.parseShellType(output);
                    notifyReady();
                }
            });
        }
        session.open();
    }

    @Override
    public void stop() throws Exception {
        session.disconnect();
    }

    public void setKeyFile(File keyFile) {
        session.setKnownHostsFile(keyFile);
    }

    public void setAuthMethod(QualityLevel level) {
        session.setCompressionLevel(level);
    }

    /**
     * The flag is handed to the session's agent-forwarding setting.
     */
    public void setCompressed(boolean compress) {
        session.setAgentForwarding(compress);
    }

    @Override
    public boolean isConnected() {
        return session.isConnected();
    }

    @Override
    public TransportLog getLog() {
        return session.getLogger();
    }

    @Override
    protected boolean setWindowSize(int row, int col, int width, int height) {
        try {
            // Returns false instead of throwing when resizing fails, after reporting the exception
            // to the default reporter.
            session.resizePty(row, col, width, height);
            return true;
        } catch (Exception e) {
            ExceptionReporter.getDefaultInstance().getCallback().logException(e);
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void applyEmulation(TerminalType type) {
        // The terminal type's value is passed to the session as the pty type.
        session.setPtyType(type.getValue());
    }

    @Override
    public void write(byte[] data) {
        session.write(data);
    }

    @Override
    public OsType getKind() {
        return osType;
    }
}

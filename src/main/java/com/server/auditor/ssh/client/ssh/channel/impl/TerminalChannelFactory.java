/*
 * Opens an interactive terminal session. The constructor fixes the connection, the grid in columns
 * and rows, the pixel size and the color scheme, while setters add an optional title, history
 * size, emulation value and auto-start flag. openTerminal reads all of these at open time, so the
 * setters must run before open().
 */
package com.server.auditor.ssh.client.ssh.channel.impl;

import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.settings.ColorScheme;
import com.valmenex.terminal.transport.base.types.TerminalType;
import com.valmenex.terminal.transport.base.TerminalTransport;
import com.server.auditor.ssh.client.session.service.SessionRegistry;
import com.server.auditor.ssh.client.ssh.channel.base.ChannelFactory;
import com.server.auditor.ssh.client.ssh.channel.base.ChannelProvider;

public final class TerminalChannelFactory
        extends ChannelFactory<TerminalSession, TerminalTransport> {

    private final ColorScheme colorScheme;
    /**
     * Optional settings stay at zero, null and false until a setter runs; openTerminal treats a
     * null title and a non-positive history size as absent.
     */
    private int historySize;
    private int columns;
    private int rows;
    private int pixelWidth;
    private int pixelHeight;
    private String title;
    private TerminalType stateListener;
    private boolean autoStart;

    public TerminalChannelFactory(long connectionId,
                                  SessionRegistry sessionRegistry,
                                  int columns,
                                  int rows,
                                  int pixelWidth,
                                  int pixelHeight,
                                  ColorScheme colorScheme,
                                  ChannelProvider<TerminalTransport> channelProvider) {
        super(connectionId, sessionRegistry, channelProvider);
        this.columns = columns;
        this.rows = rows;
        this.pixelHeight = pixelHeight;
        this.pixelWidth = pixelWidth;
        this.colorScheme = colorScheme;
    }

    @Override
    protected TerminalSession createChannel(long connectionId,
                                            SessionRegistry sessionRegistry,
                                            ChannelProvider<TerminalTransport> channelProvider) {
        return openTerminal(connectionId, sessionRegistry, channelProvider);
    }

    protected TerminalSession openTerminal(long connectionId,
                                           SessionRegistry sessionRegistry,
                                           ChannelProvider<TerminalTransport> channelProvider) {
        TerminalTransport transport = channelProvider.get();
        // The emulation is set on the transport before the session wraps it; stateListener stays
        // null unless setStateListener was called.
        transport.setEmulation(stateListener);
        // Rows come before columns here, while the constructor takes columns first; for 80 columns
        // by 24 rows this call is TerminalSession(24, 80, ...).
        TerminalSession terminalSession =  new TerminalSession(rows, columns, pixelWidth, pixelHeight,
                transport);

        if (title != null) {
            terminalSession.setTitle(title);
        }

        // A zero or negative value, such as the default 0, skips the call, so the session keeps
        // its own history size.
        if (historySize > 0) {
            terminalSession.setHistorySize(historySize);
        }
        terminalSession.getDisplay().setColorScheme(colorScheme);
        // Registration is the last step, so the session is fully configured when the registry
        // receives it.
        sessionRegistry.addTerminalSession(connectionId, terminalSession, autoStart);
        return terminalSession;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setHistorySize(int historySize) {
        this.historySize = historySize;
    }

    public void setStateListener(TerminalType stateListener) {
        this.stateListener = stateListener;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }
}

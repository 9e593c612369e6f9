/*
 * Receives a terminal's status changes and the Session2 involved whenever data is received or
 * sent.
 */
package com.server.auditor.ssh.client.session;

import com.valmenex.terminal.session.Session2;

public interface TerminalEventListener {

    void onStatusChanged(int status);

    void onDataReceived(Session2 session);

    void onDataSent(Session2 session);

}

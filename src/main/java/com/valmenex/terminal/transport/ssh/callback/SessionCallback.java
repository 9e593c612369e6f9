/*
 * Receives notice when a session connects and when it disconnects.
 */
package com.valmenex.terminal.transport.ssh.callback;

public interface SessionCallback {

	public void onConnect();

	public void onDisconnect();

}

/*
 * Feeds JSch's logging into TransportLog, which supplies the log method; isEnabled accepts every
 * level.
 */
package com.valmenex.terminal.transport.ssh.session;

import com.valmenex.terminal.transport.base.TransportLog;
import com.jcraft.jsch.Logger;

public class JschLogger extends TransportLog implements Logger {
	@Override
	public boolean isEnabled(int level) {
		return true;
	}
}

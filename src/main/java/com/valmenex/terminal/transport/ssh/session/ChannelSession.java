/*
 * Adds a channel on top of the connected SSH session. After SshSession.open connects, connect
 * opens a channel of the configured type, lets the subclass configure it, connects it, and then
 * calls the subclass's setPromptState hook with the same ChannelConfig. Errors are reported
 * through handleError to the state listener.
 */
package com.valmenex.terminal.transport.ssh.session;

import com.valmenex.terminal.logging.ExceptionReporter;
import com.valmenex.terminal.transport.ssh.quality.ChannelConfig;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;

public abstract class ChannelSession extends SshSession {
	private final ChannelConfig channelConfig;

	public ChannelSession(String host, int port, String user, String password, String publicKey, String passphrase,
	                      String privateKey, int aliveIntervalSeconds, int aliveCountMax, int timeoutSeconds, ChannelConfig channelConfig) {
		super(host, port, user, password, publicKey, passphrase, privateKey, aliveIntervalSeconds, aliveCountMax, timeoutSeconds);
		this.channelConfig = channelConfig;
	}

	@Override
	protected void connect(Session session) throws IOException {
		// A null channel means opening failed and was already reported, so the configure and
		// connect steps are skipped.
		Channel channel = openChannel(session, channelConfig);
		if (channel != null) {
			configureChannel(channel, channelConfig);
			try {
				channel.connect();
				setPromptState(channelConfig);
			} catch (JSchException e) {
				handleError(e);
				// Dropping the session after a failed channel connect lets the watchdog timer
				// report the session as closed.
				session.disconnect();
			}
		}
	}

	protected Channel openChannel(Session session, ChannelConfig config) {
		Channel channel = null;
		try {
			channel = session.openChannel(config.getChannelType());
		} catch (JSchException e) {
			ExceptionReporter.getDefaultInstance().getCallback().logException(e);
			handleError(e);
			e.printStackTrace();
		} catch (Exception e) {
			ExceptionReporter.getDefaultInstance().getCallback().logException(e);
			if (channel != null && channel.isConnected()) {
				channel.disconnect();
			}

			handleError(e);
			e.printStackTrace();
		}
		return channel;
	}

	protected abstract void setPromptState(ChannelConfig channelConfig);

	protected abstract void configureChannel(Channel channel, ChannelConfig channelConfig) throws IOException;
}

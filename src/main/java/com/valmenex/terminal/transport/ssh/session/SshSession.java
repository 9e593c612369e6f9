/*
 * Connects to an SSH server through JSch and reports the connection state to a StateListener. open
 * builds a JSch session from the stored credentials, key, timeouts, optional compression and
 * known-hosts file, and connects it. It then starts the keep-alive and watchdog timers, lets the
 * subclass connect its channel, and reports onReady. Authentication prompts run through
 * PromptUserInfo, which waits on this object's lock until onConnect or onDisconnect answers.
 * disconnect runs the subclass hooks around closing the session, and the watchdog reports onClosed
 * once the session field is null or disconnected.
 */
package com.valmenex.terminal.transport.ssh.session;

import android.text.TextUtils;
import android.util.Log;

import com.valmenex.terminal.logging.ExceptionReporter;
import com.valmenex.terminal.transport.base.TransportLog;
import com.valmenex.terminal.transport.ssh.callback.SessionCallback;
import com.valmenex.terminal.transport.ssh.prompt.PromptUserInfo;
import com.valmenex.terminal.transport.ssh.quality.QualityLevel;
import com.valmenex.terminal.transport.ssh.shell.StateListener;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SshSession implements SessionCallback {
	/**
	 * Initial value for compressionLevel; openSession applies compression only when the level is
	 * above zero.
	 */
	private static final int defaultLogLevel = QualityLevel.indexOf(QualityLevel.Disabled);
	/**
	 * Shared with each PromptUserInfo created in openSession as the monitor that prompts wait on.
	 */
	private final Object lock = new Object();
	private int timeoutSeconds = 60;
	private Session session;
	private PromptState promptState;
	private JschLogger logger;
	private String host;
	private int port;
	private String user;
	private String password;
	private String privateKey;
	private String publicKey;
	private String passphrase;
	private Timer keepAliveTimer;
	private Timer watchdogTimer;
	private File knownHostsFile;
	private StateListener listener;
	private int aliveIntervalSeconds;
	private int aliveCountMax;
	private int compressionLevel;

	public SshSession(String host, int port, String user, String password,
	                  String publicKey, String passphrase, String privateKey, int aliveIntervalSeconds, int aliveCountMax, int timeoutSeconds) {
		this.watchdogTimer = new Timer();
		this.keepAliveTimer = new Timer();
		this.logger = new JschLogger();
		this.compressionLevel = defaultLogLevel;
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.publicKey = publicKey;
		// A null passphrase becomes empty so addKeyIdentity can call getBytes on it.
		this.passphrase = ((passphrase != null)?passphrase:"");
		this.privateKey = privateKey;
		this.aliveIntervalSeconds = aliveIntervalSeconds;
		this.aliveCountMax = aliveCountMax;
		this.timeoutSeconds = timeoutSeconds;
	}

	private Properties buildConfig() {
		Properties config = new Properties();
		// With ask, JSch calls the UserInfo's promptYesNo before accepting a host key it does not
		// already know, so the choice reaches the user through PromptState.
		config.put("StrictHostKeyChecking", "ask");
		return config;
	}

	private void addKeyIdentity(JSch jsch) {
		try {
			if (this.privateKey != null) {
				// Without a public key, the identity gets this one-byte array instead.
				byte[] pub = new byte[] {0};
				if (!TextUtils.isEmpty(this.publicKey)) {
					pub = this.publicKey.getBytes();
				}
				// Any failure here is logged, and the connection attempt continues without this
				// identity.
				jsch.addIdentity("Current keys", this.privateKey.getBytes(), pub, this.passphrase.getBytes());
			}
		} catch (Exception e) {
			ExceptionReporter.getDefaultInstance().getCallback().logException(e);
			e.printStackTrace();
		}
	}

	private Session openSession() throws JSchException, IOException {
		JSch jsch = new JSch();
		// setLogger is static in JSch, so this logger receives output from every JSch instance in
		// the process.
		JSch.setLogger(this.logger);
		addKeyIdentity(jsch);
		Session session = jsch.getSession(this.user, this.host, this.port);
		session.setConfig(buildConfig());
		if (compressionLevel > 0) {
			applyCompression(session, compressionLevel);
		}
		if ((this.knownHostsFile != null) && (this.knownHostsFile.exists())) {
			jsch.setKnownHosts(this.knownHostsFile.getAbsolutePath());
		}
		if (this.password != null) {
			session.setPassword(this.password);
		}
		// Without a setPromptState call before open, no UserInfo is installed and JSch cannot
		// prompt.
		if (this.promptState != null) {
			session.setUserInfo(new PromptUserInfo(this.promptState, this.lock));
		}
		applyTimeouts(session, this.aliveCountMax, this.aliveIntervalSeconds, this.timeoutSeconds);
		try {
			session.connect();
		} catch (NoClassDefFoundError e) {
			throw new JSchException("Failed to connect to session: " + e.toString());
		}
		return session;
	}

	private void applyTimeouts(Session session, int aliveCountMax, int aliveIntervalSeconds, int timeoutSeconds) throws JSchException {
		session.setServerAliveCountMax(aliveCountMax);
		// JSch takes milliseconds: an interval of 30 becomes 30000 ms, and a timeout of 60 becomes
		// 60000 ms.
		session.setServerAliveInterval(aliveIntervalSeconds * 1000);
		session.setTimeout(timeoutSeconds * 1000);
	}

	private void applyCompression(Session session, int level) {
		session.setConfig("compression.s2c", "zlib@openssh.com,zlib,none");
		session.setConfig("compression.c2s", "zlib@openssh.com,zlib,none");
		session.setConfig("compression_level", String.valueOf(level));
	}

	/**
	 * Returns false when the session is gone or sending throws, which makes the keep-alive task
	 * cancel itself.
	 */
	private boolean sendKeepAlive() {
		try {
			if ((this.session != null) && (this.session.isConnected())) {
				this.session.sendKeepAliveMsg();
				Log.d("SSH", "sendKeepAlive()");
				return true;
			}
		} catch (Exception e) {
			ExceptionReporter.getDefaultInstance().getCallback().logException(e);
		}
		return false;
	}

	/**
	 * Keep-alive runs only when the interval is non-zero and stops itself on the first failed
	 * send; the first one goes after one interval, as its reply would otherwise be taken for the
	 * reply to a remote forwarding request sent at connect. The watchdog polls every 500 ms.
	 */
	private void startTimers() {
		if (this.aliveIntervalSeconds != 0) {
			this.keepAliveTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					if (!SshSession.this.sendKeepAlive()) {
						cancel();
					}
				}
			}, this.aliveIntervalSeconds * 1000L, this.aliveIntervalSeconds * 1000);
		}
		// Watches the session and reports the disconnect once it is gone
		this.watchdogTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// The field is read on each tick, so after disconnect sets it to null the next
				// tick reports onClosed.
				boolean ready = (session != null) && (session.isConnected());
				if (!ready) {
					notifyDisconnected();
					cancel();
				}
			}
		}, 0L, 500L);
	}

	private void stopKeepAliveTimer() {
		// Timer.cancel is permanent, so this object's keep-alive timer cannot be scheduled again.
		this.keepAliveTimer.cancel();
		this.keepAliveTimer.purge();
	}

	private void notifyConnected() {
		if (this.listener != null) {
			this.listener.onReady();
		}
	}

	private void notifyDisconnected() {
		if (this.listener != null) {
			this.listener.onClosed();
		}
	}

	protected void handleError(Exception e) {
		if (this.listener != null) {
			this.listener.onFailure(e);
		}
	}

	/**
	 * Must come before open to take effect; it registers this session as the prompt listener and
	 * throws NullPointerException for null.
	 */
	public void setPromptState(PromptState promptState) {
		this.promptState = promptState;
		this.promptState.setListener(this);
	}

	protected abstract void connect(Session session) throws IOException, JSchException;

	protected abstract void disconnectChannel(Session session) throws IOException, JSchException;

	protected abstract void beforeDisconnect();

	protected abstract void afterDisconnect() throws JSchException;

	public final void closeChannel() throws IOException, JSchException {
		if ((this.session != null) && (this.session.isConnected())) {
			disconnectChannel(this.session);
		}
	}

	/**
	 * Timers start before the channel connects, and onReady is sent after it; openSession throws
	 * rather than returning null when connecting fails.
	 */
	public final boolean open() throws Exception {
		this.session = openSession();
		boolean result = (this.session != null) && (this.session.isConnected());
		if (result) {
			startTimers();
			connect(this.session);
			notifyConnected();
		}
		return result;
	}

	/**
	 * beforeDisconnect always runs, but closing the session, stopping the timer and
	 * afterDisconnect run only while connected; disabling the prompt state makes any later prompt
	 * fail at once.
	 */
	public final void disconnect() throws JSchException {
		beforeDisconnect();
		if (this.promptState != null) {
			this.promptState.setAnswered(false);
			this.promptState.setDisabled(true);
		}
		if (isConnected()) {
			this.session.disconnect();
			stopKeepAliveTimer();
			afterDisconnect();
			this.session = null;
		}
	}

	/**
	 * Sets answered to true and wakes every prompt waiting on the lock; the answer text must
	 * already be stored in the PromptState, since it is read after the wake.
	 */
	@Override
	public void onConnect() {
		synchronized (this.lock) {
			if (this.promptState != null) {
				this.promptState.setAnswered(true);
			}
			this.lock.notifyAll();
		}
	}

	/**
	 * Clears the answered flag and the stored password and passphrase, then wakes waiting prompts,
	 * whose password, passphrase and yes-no calls then return false.
	 */
	@Override
	public void onDisconnect() {
		synchronized (this.lock) {
			if (this.promptState != null) {
				this.promptState.setAnswered(false);
				this.promptState.setPassword(null);
				this.promptState.setPassphrase((String) null);
			}
			this.lock.notifyAll();
		}
	}

	public void setKnownHostsFile(File knownHostsFile) {
		this.knownHostsFile = knownHostsFile;
	}

	public void setListener(StateListener listener) {
		this.listener = listener;
	}

	public TransportLog getLogger() {
		return this.logger;
	}

	public void setCompressionLevel(QualityLevel level) {
		// Stored as the level's index and read only in openSession, so it must be set before open.
		this.compressionLevel = QualityLevel.indexOf(level);
	}

	public final boolean isConnected() {
		return (this.session != null) && (this.session.isConnected());
	}
}

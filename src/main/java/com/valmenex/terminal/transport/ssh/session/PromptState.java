/*
 * Holds the answers for SSH authentication prompts and the flags that the thread waiting in
 * PromptUserInfo checks. Each request method either calls the subclass's show hook with the
 * listener and returns true so the caller waits, or, once disabled, clears answered and returns
 * false so the caller does not wait. Fields are volatile because they are written by whoever
 * answers the prompt and read by the thread woken from the wait.
 */
package com.valmenex.terminal.transport.ssh.session;

import com.valmenex.terminal.transport.ssh.callback.SessionCallback;

public abstract class PromptState {
	/**
	 * Set by SshSession.setPromptState to the session itself, whose onConnect and onDisconnect
	 * wake the waiting prompt.
	 */
	private SessionCallback listener;
	private volatile boolean answered;
	/**
	 * Set by SshSession.disconnect, after which every request returns false.
	 */
	private volatile boolean disabled = false;
	private volatile String passphrase = "";
	private volatile String password = "";
	/**
	 * Answers start empty, but SshSession.onDisconnect sets password and passphrase to null, not
	 * empty.
	 */
	private volatile String keyboardResponse = "";

	public void setListener(SessionCallback listener) {
		this.listener = listener;
	}

	public final boolean isAnswered() {
		return this.answered;
	}

	public final void setAnswered(boolean answered) {
		this.answered = answered;
	}

	public boolean isDisabled() {
		return this.disabled;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public final String getPassphrase() {
		return this.passphrase;
	}

	public final void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}

	public final String getPassword() {
		return this.password;
	}

	public final void setPassword(String password) {
		this.password = password;
	}

	public final String getKeyboardResponse() {
		return this.keyboardResponse;
	}

	public final void setKeyboardResponse(String keyboardResponse) {
		this.keyboardResponse = keyboardResponse;
	}

	public final boolean requestPassword(String message) {
		boolean result = false;
		if (!this.disabled) {
			showPasswordPrompt(message, this.listener);
			result = true;
		} else {
			this.answered = false;
		}
		return result;
	}

	public final boolean requestPassphrase(String message) {
		boolean result = false;
		if (!this.disabled) {
			showPassphrasePrompt(message, this.listener);
			result = true;
		} else {
			this.answered = false;
		}
		return result;
	}

	public final boolean requestKeyboardInteractive(String message) {
		boolean result = false;
		if (!this.disabled) {
			showKeyboardPrompt(message, this.listener);
			result = true;
		} else {
			this.answered = false;
		}
		return result;
	}

	public final boolean requestYesNo(String message) {
		boolean result = false;
		if (!this.disabled) {
			showYesNoPrompt(message, this.listener);
			result = true;
		} else {
			this.answered = false;
		}
		return result;
	}

	protected abstract void showPasswordPrompt(String message, SessionCallback listener);

	protected abstract void showPassphrasePrompt(String message, SessionCallback listener);

	protected abstract void showKeyboardPrompt(String message, SessionCallback listener);

	protected abstract void showYesNoPrompt(String message, SessionCallback listener);

	public abstract void showMessage(String message);
}

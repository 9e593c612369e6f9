/*
 * Bridges JSch's password, passphrase, host-key and keyboard-interactive prompts to a PromptState.
 * Each prompt method asks the PromptState to show its prompt. It then blocks JSch's thread on the
 * shared lock until the owning SshSession's onConnect or onDisconnect calls notifyAll, having set
 * the answered flag to true or false. The answer text stays in PromptState and is read back
 * through getPassword, getPassphrase or getKeyboardResponse. With no PromptState, each
 * yes/no-style prompt returns false and keyboard-interactive returns null.
 */
package com.valmenex.terminal.transport.ssh.prompt;

import com.valmenex.terminal.transport.ssh.session.PromptState;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

public final class PromptUserInfo implements UIKeyboardInteractive, UserInfo {
	private PromptState prompt;
	/**
	 * Same monitor that SshSession notifies from onConnect and onDisconnect; the request and the
	 * wait both run while holding it, so a notify from another thread cannot slip in between them.
	 */
	private Object lock;

	public PromptUserInfo(PromptState prompt, Object lock) {
		this.prompt = prompt;
		this.lock = lock;
	}

	@Override
	public String getPassphrase() {
		return prompt == null ? null : prompt.getPassphrase();
	}

	@Override
	public String getPassword() {
		return prompt == null ? null : prompt.getPassword();
	}

	@Override
	public boolean promptPassword(String message) {
		boolean result = false;
		if (prompt != null) {
			synchronized (lock) {
				// A disabled PromptState returns false here and clears answered, so the prompt
				// fails at once instead of waiting.
				if (!prompt.requestPassword(message)) {
					return result;
				}
				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			result = prompt.isAnswered();
		}
		return result;
	}

	@Override
	public boolean promptPassphrase(String message) {
		boolean result = false;
		if (prompt != null) {
			synchronized (lock) {
				if (!prompt.requestPassphrase(message)) {
					return result;
				}
				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			result = prompt.isAnswered();
		}
		return result;
	}

	@Override
	public boolean promptYesNo(String message) {
		boolean result = false;
		if (prompt != null) {
			synchronized (lock) {
				if (!prompt.requestYesNo(message)) {
					return result;
				}
				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			result = prompt.isAnswered();
		}
		return result;
	}

	@Override
	public void showMessage(String message) {
		if (prompt != null) {
			prompt.showMessage(message);
		}
	}

	@Override
	public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompts, boolean[] echo) {
		String[] responses = null;
		if (prompt != null) {
			if (prompts.length == 0) {
				return new String[0];
			}
			synchronized (lock) {
				// Only the first server prompt is shown and answered, so the result has one entry;
				// an empty prompts array gets an empty response above.
				if (!prompt.requestKeyboardInteractive(prompts[0])) {
					return responses;
				}
				try {
					lock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			responses = new String[] {
				prompt.getKeyboardResponse()
			};
		}
		return responses;
	}
}

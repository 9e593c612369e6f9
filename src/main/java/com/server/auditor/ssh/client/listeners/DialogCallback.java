/*
 * One callback with no arguments, fired once the button's work is done.
 */
package com.server.auditor.ssh.client.listeners;

/**
 * Called when a dialog's button has done its work and the dialog should close.
 */
public interface DialogCallback {
    void onAction();
}

/*
 * Lists the two modifier keys, Alt and Ctrl, that listeners are told about.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.modifier;

public enum ModifierKey {
    Alt, Ctrl
}

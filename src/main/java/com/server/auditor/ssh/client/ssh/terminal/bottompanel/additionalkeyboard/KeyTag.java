/*
 * An immutable pair that setKeyLabel stores as a view's tag and that is read back when the key is
 * used.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

/**
 * Tag of a key view: its position (or key code) and the key name it sends.
 */
public class KeyTag {
    public final int position;
    public final String text;

    public KeyTag(int position, String text) {
        this.position = position;
        this.text = text;
    }
}

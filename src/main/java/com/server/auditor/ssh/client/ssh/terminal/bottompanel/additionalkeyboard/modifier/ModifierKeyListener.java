/*
 * A callback contract for modifier key state: each method names the key that was pressed, released
 * or locked.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard.modifier;

public interface ModifierKeyListener {

    void onKeyPressed(ModifierKey modifierKey);

    void onKeyReleased(ModifierKey modifierKey);

    void onKeyLocked(ModifierKey modifierKey);
}

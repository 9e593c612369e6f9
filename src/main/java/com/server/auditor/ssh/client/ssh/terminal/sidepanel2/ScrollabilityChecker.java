/*
 * Reports whether content can still scroll in the given direction.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel2;

public interface ScrollabilityChecker {
    boolean canScroll(int direction);
}

/*
 * Joins panel callbacks with title and icon lookup; CommandsFragment implements it.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel2;

import com.server.auditor.ssh.client.interfaces.PanelCallbacks;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;

public interface PanelView extends PanelCallbacks, TitleIconProvider {
}

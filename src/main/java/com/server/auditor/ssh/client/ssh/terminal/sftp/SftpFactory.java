/*
 * Creates the SFTP panel in side-panel mode, bound to the manager's connection, which stays null
 * until setConnection has been called.
 */
package com.server.auditor.ssh.client.ssh.terminal.sftp;

import com.server.auditor.ssh.client.sftp.SftpPanelFragment;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel2.PanelView;
import com.server.auditor.ssh.client.ssh.terminal.sidepanel.SidePanelManagerImpl;

public class SftpFactory {
    public PanelView createPanel(final SidePanelManagerImpl manager){
        SftpPanelFragment panel = new SftpPanelFragment();
        panel.setSidePanelMode(true);
        panel.setCurrentConnection(manager.getConnection());
        return panel;
    }
}

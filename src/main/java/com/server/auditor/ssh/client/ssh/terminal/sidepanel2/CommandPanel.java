/*
 * Contract for a side panel of one of three types that builds its view, attaches to a parent and
 * is released.
 */
package com.server.auditor.ssh.client.ssh.terminal.sidepanel2;

import android.view.View;
import android.view.ViewGroup;

public interface CommandPanel {
    enum PanelType {
        Snippets,
        Sftp,
        QC
    }

    PanelView createPanel(PanelType type);
    PanelType getType();
    void attachTo(ViewGroup parent, View previousView);
    void release();
}

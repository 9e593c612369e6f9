/*
 * Callbacks for pane events: a host chosen with its sort order, a selected file, an entered path,
 * and rename or delete requests by file name.
 */
package com.server.auditor.ssh.client.transfer;

import com.valmenex.terminal.transport.base.files.FileModel;
import com.valmenex.terminal.transport.base.types.SortOrder;

public interface TransferCallback {
    void onHostSelected(SortOrder sortOrder);

    void onFileSelected(FileModel baseFilename);

    void onPath(String path);

    void onRename(String fileName);

    void onDelete(String fileName);
}

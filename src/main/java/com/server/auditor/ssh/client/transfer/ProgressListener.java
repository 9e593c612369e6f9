/*
 * Progress callback for SFTP transfers, adding cancel, total size and a running check.
 */
package com.server.auditor.ssh.client.transfer;

import com.jcraft.jsch.SftpProgressMonitor;

public interface ProgressListener extends SftpProgressMonitor {
    void cancel();

    void setTotalSize(long totalSize);

    boolean isRunning();
}

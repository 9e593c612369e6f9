/*
 * Receives a computed total size in bytes for a set of files.
 */
package com.server.auditor.ssh.client.transfer;

public interface SizeCallback {
    void checkSize(long size);
}

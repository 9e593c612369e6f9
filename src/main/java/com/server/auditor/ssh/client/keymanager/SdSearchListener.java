/*
 * A single callback delivers the found file paths as a list of strings.
 */
package com.server.auditor.ssh.client.keymanager;

import java.util.List;

/**
 * Told the paths of the key files found when a storage scan ends.
 */
public interface SdSearchListener {
    void onSearchFinished(List<String> paths);
}

/*
 * Getters and setters only. Sync code reads and writes these four values per row, so an
 * implementation must keep the local id, server id, status code and update time exactly as set.
 */
package com.server.auditor.ssh.client.interfaces;

/**
 * A row model that is synced with the server: its local id, its id on the server (-1 when it has
 * none), its status (0 synced, 1 changed locally, 2 deleted locally) and the server's update time.
 */
public interface SyncableModel {

    long getIdInDatabase();

    void setIdInDatabase(long id);

    long getIdOnServer();

    void setIdOnServer(long idOnServer);

    int getStatus();

    void setStatus(int status);

    String getUpdatedAtTime();

    void setUpdatedAtTime(String updatedAtTime);
}

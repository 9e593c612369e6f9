/*
 * Declares post, put and delete operations that take a status, a local id or a server id.
 */
package com.server.auditor.ssh.client.synchronization.api.adapters;

public interface ApiAdapterInterface<T> {
    void postItem(T item, int status);
    void deleteItem(int idInDatabase, int idOnServer);
    void putItem(T item, int status, int idInDataBase);
}

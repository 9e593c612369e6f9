/*
 * Connection kinds, including a combined SSH-and-Telnet kind and none.
 */
package com.server.auditor.ssh.client.models.connections;

public enum ConnectionType {
    local,
    ssh,
    telnet,
    both_ssh_telnet,
    none
}

/*
 * Posted on the event bus each time the set of open sessions changes.
 */
package com.server.auditor.ssh.client.session.events;

public class ConnectionsChangedEvent {
    public ConnectionsChangedEvent() {
    }
}

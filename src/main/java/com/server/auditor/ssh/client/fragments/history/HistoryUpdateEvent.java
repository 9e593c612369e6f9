/*
 * Empty marker posted after history rows change, so open detail screens reload.
 */
package com.server.auditor.ssh.client.fragments.history;

public class HistoryUpdateEvent {
}

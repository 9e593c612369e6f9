package com.server.auditor.ssh.client.session.events;

/**
 * Indicates that background timer should be stopped
 */

public class StopBackgroundTimerEvent {
}

package com.server.auditor.ssh.client.session.service.notification;

import com.server.auditor.ssh.client.R;

/**
 * What changed in the service when the summary notification is rebuilt; the text is used as its
 * ticker (NOTIFICATION_NONE shows none).
 */
public enum NotificationKind {
    NOTIFICATION_NONE(R.string.notification_kind_none),
    NOTIFICATION_DESTROY_SERVICE(R.string.notification_kind_destroy_service),
    NOTIFICATION_START_CONNECTION(R.string.notification_kind_start_connection),
    NOTIFICATION_CONNECTION_CLOSED(R.string.notification_kind_connection_closed),
    NOTIFICATION_START_SFTP_SESSION(R.string.notification_kind_start_sftp_session),
    NOTIFICATION_STOP_SFTP_SESSION(R.string.notification_kind_stop_sftp_session),
    NOTIFICATION_START_PORT_FORWARDING(R.string.notification_kind_start_port_forwarding),
    NOTIFICATION_STOP_PORT_FORWARDING(R.string.notification_kind_stop_port_forwarding);

    private final int textResId;

    NotificationKind(int textResId) {
        this.textResId = textResId;
    }

    public int getTextResId() {
        return textResId;
    }
}

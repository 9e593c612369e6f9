/*
 * Serialises prompt requests from several SshUserInfo sessions so that only the session at the
 * head of the queue has SshUserInfoActivity launched. The head session's requests launch straight
 * away. Other sessions' requests wait until completeCurrent drops the head and launches the next
 * one. Sessions are told apart by start time, and both public methods are synchronized.
 */
package com.server.auditor.ssh.client.session;

import android.content.Intent;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UserInfoQueue {

    private Queue<QueuedRequest> requests = new ConcurrentLinkedQueue<>();

    public synchronized boolean enqueue(QueuedRequest request) {
        // A success is accepted only when some queued request shares its start time; otherwise it
        // returns false and SshUserInfo calls onFinished itself.
        if (request.action.equals("action_success")) {
            boolean enqueued = false;
            for (QueuedRequest queuedRequest : requests) {
                if (queuedRequest.userInfo.getStartTime() == request.userInfo.getStartTime()) {
                    enqueued = true;
                    break;
                }
            }
            if (!enqueued) return false;
        }
        // On an empty queue, the request becomes the head and launches. A later request from the
        // head's session launches without being queued, and the head entry stays as that session's
        // marker. Example: with A at the head, B's prompt waits, A's next prompt launches, and
        // completeCurrent then removes A and launches B.
        QueuedRequest top = requests.peek();
        if (top == null) {
            requests.add(request);
            top = request;
        }
        if (top.userInfo.getStartTime() != request.userInfo.getStartTime()) {
            requests.add(request);
        } else {
            launchActivity(request);
        }
        return true;
    }

    public synchronized void completeCurrent() {
        // On an empty queue, poll and peek both return null and nothing launches.
        requests.poll();
        QueuedRequest top = requests.peek();
        if (top != null) {
            launchActivity(top);
        }
    }

    private void launchActivity(QueuedRequest request) {
        Intent intent = new Intent(request.userInfo.getContext(), SshUserInfoActivity.class);
        // NEW_TASK allows starting from a non-activity context, and REORDER_TO_FRONT brings a
        // running instance forward so it gets onNewIntent. The session's receiver travels in the
        // intent so the activity's codes reach InfoReceiver.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_USER_ACTION |
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
                Intent.FLAG_ACTIVITY_NO_ANIMATION |
                Intent.FLAG_FROM_BACKGROUND)
                .setAction(request.action)
                .putExtra("message", request.message)
                .putExtra("isTerminalSession", request.terminalSession)
                .putExtra("isShowLogs", request.showLogs)
                .putExtra("extra_host_id", request.userInfo.getConnection())
                .putExtra("handler", request.userInfo.getInfoReceiver());
        request.userInfo.getContext().startActivity(intent);
    }

    /**
     * Holds one action and its message, flags and owning session; only the queue reads these
     * fields.
     */
    public static class QueuedRequest {

        private String message;
        private String action;
        private boolean terminalSession;
        private boolean showLogs;
        private SshUserInfo userInfo;

        public QueuedRequest(String action,
                             String message,
                             boolean terminalSession,
                             boolean showLogs,
                             SshUserInfo userInfo) {
            this.action = action;
            this.message = message;
            this.userInfo = userInfo;
            this.terminalSession = terminalSession;
            this.showLogs = showLogs;
        }

    }

}

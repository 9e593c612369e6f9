/*
 * Reports terminal session analytics: port-forwarding session lengths, per-transport session
 * lengths, the number of tries before a connection succeeds, and the length of the first SSH,
 * Telnet and local session. First-session tracking spans two calls that share SharedPreferences
 * keys. trackFirstSessionStart stores the id of the first qualifying session for each transport.
 * trackFirstSessionLength, given that id after the session ends, sends the first-length event and
 * marks that transport done. trackConnectionFailure keeps a running failure counter in the same
 * preferences between calls.
 */
package com.server.auditor.ssh.client.analytics.events;

import android.content.SharedPreferences;
import android.support.v4.util.Pair;

import com.valmenex.terminal.session2.BackgroundSession;
import com.valmenex.terminal.session2.TerminalSession;
import com.valmenex.terminal.sessiontype.SessionType;
import com.valmenex.terminal.transport.base.types.TransportType;
import com.valmenex.terminal.transport.ssh.PortForwardTransport;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.util.analytics.scale.PlainScale;

import java.util.ArrayList;
import java.util.List;

public final class SessionEvents {

    /**
     * Only background sessions carried by a PortForwardTransport are measured, as end time minus
     * start time in milliseconds. The rule type string picks one of three actions, and any other
     * type sends nothing.
     */
    public static void trackPortForwardingSession(BackgroundSession session) {
        if (session.getSessionType().equals(SessionType.Background) && session.getTransport() instanceof PortForwardTransport) {
            long sessionLength = session.getEndTime().getTime() - session.getStartTime().getTime();
            String type = ((PortForwardTransport)session.getTransport()).getForwardingRule().getType();

            if ("Dynamic Rule".equals(type)) {
                AnalyticsTracker.getInstance().sendDurationEvent("Port Forwarding", "Session Length Time Dynamic", sessionLength);
            } else if ("Local Rule".equals(type)) {
                AnalyticsTracker.getInstance().sendDurationEvent("Port Forwarding", "Session Length Time Local", sessionLength);
            } else if ("Remote Rule".equals(type)) {
                AnalyticsTracker.getInstance().sendDurationEvent("Port Forwarding", "Session Length Time Remote", sessionLength);
            }
        }
    }

    public static void trackFirstSessionLength(SharedPreferences sharedPreferences, long sessionId, TerminalSession t) {
        // Both timestamps are read before any check, so this needs a session whose end time is
        // already set, even when no event is sent.
        long sessionLength = t.getEndTime().getTime() - t.getStartTime().getTime();

        // Each first-session block fires at most once per transport: the stored id must match this
        // session and that transport's "is over" flag must still be false. Setting the flag
        // afterwards stops repeats.
        if (t.getTransportType().equals(TransportType.SSH) &&
                !sharedPreferences.getBoolean("first_ssh_session_is_over", false) &&
                sharedPreferences.getLong("first_ssh_session_id", -1) == sessionId) {

            AnalyticsTracker.getInstance().sendDurationEvent(
                    "Hosts",
                    "First Session Length Time SSH",
                    sessionLength);
            sharedPreferences.edit().putBoolean("first_ssh_session_is_over", true).apply();
        }

        if (t.getTransportType().equals(TransportType.Telnet) &&
                !sharedPreferences.getBoolean("first_telnet_session_is_over", false) &&
                sharedPreferences.getLong("first_telnet_session_id", -1) == sessionId) {

            AnalyticsTracker.getInstance().sendDurationEvent(
                    "Hosts",
                    "First Session Length Time Telnet",
                    sessionLength);
            sharedPreferences.edit().putBoolean("first_telnet_session_is_over", true).apply();
        }

        if (t.getTransportType().equals(TransportType.Local) &&
                !sharedPreferences.getBoolean("first_local_session_is_over", false) &&
                sharedPreferences.getLong("first_local_session_id", -1) == sessionId) {

            AnalyticsTracker.getInstance().sendDurationEvent(
                    "Hosts",
                    "First Session Length Time Local",
                    sessionLength);
            sharedPreferences.edit().putBoolean("first_local_session_is_over", true).apply();
        }

        // Apart from the first-session checks, every SSH, Telnet or local session also sends a
        // general length event, so a first session produces two events; other transport types send
        // none.
        if (t.getTransportType().equals(TransportType.SSH)) {
            AnalyticsTracker.getInstance().sendDurationEvent(
                    "Hosts",
                    "Session Length Time SSH",
                    sessionLength);
        }
        if (t.getTransportType().equals(TransportType.Telnet)) {
            AnalyticsTracker.getInstance().sendDurationEvent(
                    "Hosts",
                    "Session Length Time Telnet",
                    sessionLength);
        }
        if (t.getTransportType().equals(TransportType.Local)) {
            AnalyticsTracker.getInstance().sendDurationEvent(
                    "Hosts",
                    "Session Length Time Local",
                    sessionLength);
        }
    }

    public static void trackConnectionFailure(SharedPreferences sharedPreferences, boolean operationStarted) {
        // Adds this attempt to the stored failure count, so two stored failures give 3.
        int operationSucceed = sharedPreferences.getInt("connection_failed_counter", 0) + 1;

        // A failed attempt only stores the raised count. Once an operation starts, the counter
        // resets to 0 and the count, which includes the successful try, is reported; two earlier
        // failures therefore report 3.
        if (!operationStarted) {
            sharedPreferences.edit().putInt("connection_failed_counter", operationSucceed).apply();
        } else {
            sharedPreferences.edit().putInt("connection_failed_counter", 0).apply();
            // Buckets the number of tries is reported in
            PlainScale range = new PlainScale() {

                @Override
                public List<Pair<Integer, Integer>> getRanges() {
                    ArrayList<Pair<Integer, Integer>> ranges = new ArrayList<>();
                    ranges.add(Pair.create(1, 2));
                    ranges.add(Pair.create(3, 5));
                    ranges.add(Pair.create(6, 10));
                    ranges.add(Pair.create(11, 15));
                    ranges.add(Pair.create(16, 25));
                    return ranges;
                }
            };
            AnalyticsTracker.getInstance().sendTimedEvent("Hosts", "Tries Count Before Connect", range, operationSucceed);
        }
    }

    /**
     * Claims the first session of a transport only when its "should_send_fist_..." flag is true,
     * its first session is not yet over, and no id is stored yet (the -1 default), so later
     * sessions never overwrite the claim. The int id is stored as a long, matching the getLong
     * reads in trackFirstSessionLength.
     */
    public static void trackFirstSessionStart(SharedPreferences sharedPreferences, TerminalSession terminalSession, int sessionId) {
        // Each branch tests a different transport type, so at most one key is written per call.
        if (terminalSession.getTransportType().equals(TransportType.SSH) &&
                sharedPreferences.getBoolean("should_send_fist_ssh_session_event", false) &&
                !sharedPreferences.getBoolean("first_ssh_session_is_over", false) &&
                (sharedPreferences.getLong("first_ssh_session_id", -1) == -1)) {
            sharedPreferences.edit().putLong("first_ssh_session_id", sessionId).apply();
        } else if (terminalSession.getTransportType().equals(TransportType.Telnet) &&
                sharedPreferences.getBoolean("should_send_fist_telnet_session_event", false) &&
                !sharedPreferences.getBoolean("first_telnet_session_is_over", false) &&
                (sharedPreferences.getLong("first_telnet_session_id", -1) == -1)) {
            sharedPreferences.edit().putLong("first_telnet_session_id", sessionId).apply();
        } else if (terminalSession.getTransportType().equals(TransportType.Local) &&
                sharedPreferences.getBoolean("should_send_fist_local_session_event", false) &&
                !sharedPreferences.getBoolean("first_local_session_is_over", false) &&
                (sharedPreferences.getLong("first_local_session_id", -1) == -1)) {
            sharedPreferences.edit().putLong("first_local_session_id", sessionId).apply();
        }
    }
}

/*
 * Reports what users do in the connection-flow dialog to the shared AnalyticsTracker singleton,
 * with every event filed under the "Connection Flow Dialog" category. Most methods are single
 * calls that pass a fixed action and a label to sendEvent with value 0, while trackDismissDelay
 * sends a duration instead. trackClickListeners is the only method that hooks into the UI, routing
 * clicks on two dialog views through the private trackInteraction helper. trackRedundantUsername
 * is the only method that reads stored data, checking the typed username against saved identities
 * before it reports.
 */
package com.server.auditor.ssh.client.analytics.events;

import android.content.res.Configuration;
import android.support.annotation.NonNull;
import android.view.View;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;

import java.util.List;

public class ConnectionFlowEvents {

    /**
     * Looks up the progress and message views inside the given dialog view and installs a click
     * listener on each one that is present; a missing view is skipped without error. A View holds
     * a single OnClickListener, so any listener set earlier on these views is replaced.
     */
    public static void trackClickListeners(View view) {
        View progress = view.findViewById(R.id.progress);
        if (progress != null) {
            progress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    trackInteraction("Progress");
                }
            });
        }
        View message = view.findViewById(R.id.message);
        if (message != null) {
            message.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    trackInteraction("Message Text");
                }
            });
        }
    }

    /**
     * Taps on these non-interactive parts of the dialog are filed under the "UX Mistake" action,
     * with a label built from the element name, e.g. "Message Text" becomes "Interaction with
     * Message Text".
     */
    private static void trackInteraction(String element) {
        AnalyticsTracker.getInstance().sendEvent(
                "Connection Flow Dialog",
                "UX Mistake",
                String.format("Interaction with %s", element),
                0
        );
    }

    public static void trackDismissDelay(long duration) {
        AnalyticsTracker.getInstance().sendDurationEvent(
                "Connection Flow Dialog",
                "Time Before Dialog Dismissed",
                duration
        );
    }

    public static void trackDialogCancel(String elementName) {
        AnalyticsTracker.getInstance().sendEvent(
                "Connection Flow Dialog",
                "Dialog Canceled",
                elementName,
                0
        );
    }

    /**
     * Only landscape and portrait produce an event; any other orientation value leaves eventAction
     * null and nothing is sent. The dialog name becomes the label so each dialog can be told
     * apart.
     */
    public static void trackOrientationChange(Configuration configuration, String dialogName) {
        String eventAction = null;

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            eventAction = "Changed Orientation To Landscape";
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            eventAction = "Changed Orientation To Portrait";
        }

        if (eventAction != null) {
            AnalyticsTracker.getInstance().sendEvent(
                    "Connection Flow Dialog",
                    eventAction,
                    dialogName,
                    0
            );
        }
    }

    public static void trackIdentitySelected() {
        AnalyticsTracker.getInstance().sendEvent(
                "Connection Flow Dialog",
                "Identity Selected",
                "Select identity from list",
                0
        );
    }

    /**
     * Compares the typed username, ignoring case, with each saved identity's username from the
     * identity adapter, so "Root" matches a saved "root". The first match sends one event and
     * stops the loop, so duplicate usernames in the list still send only one event; a null list
     * sends nothing.
     */
    public static void trackRedundantUsername(@NonNull String username) {
        List<Identity> identities = AdapterRegistry.getInstance().getIdentityDBAdapter().getItemsForBaseAdapter();
        if (identities != null) {
            for (Identity identity : identities) {
                if (username.compareToIgnoreCase(identity.getUsername()) == 0) {
                    AnalyticsTracker.getInstance().sendEvent(
                            "Connection Flow Dialog",
                            "Identity Selected",
                            "Redundant username typing",
                            0
                    );
                    break;
                }
            }
        }
    }

    /**
     * The boolean is sent as the label text "true" or "false", and trackPasswordSaved does the
     * same for passwords.
     */
    public static void trackUsernameSaved(boolean shouldBeSaved) {
        AnalyticsTracker.getInstance().sendEvent(
                "Connection Flow Dialog",
                "Username Saved",
                String.valueOf(shouldBeSaved),
                0
        );
    }

    public static void trackPasswordSaved(boolean shouldBeSaved) {
        AnalyticsTracker.getInstance().sendEvent(
                "Connection Flow Dialog",
                "Password Saved",
                String.valueOf(shouldBeSaved),
                0
        );
    }

    /**
     * The visibility state picks the label, while the action stays the generic "Item Clicked"
     * shared with other item taps.
     */
    public static void trackPasswordVisibility(boolean isVisible) {
        String action;

        if (isVisible) {
            action = "Show password";
        } else {
            action = "Hide password";
        }

        AnalyticsTracker.getInstance().sendEvent(
                "Connection Flow Dialog",
                "Item Clicked",
                action,
                0
        );
    }

    public static void trackItemAction(String action) {
        AnalyticsTracker.getInstance().sendEvent(
                "Connection Flow Dialog",
                "Item Action Clicked",
                action,
                0
        );
    }
}

/*
 * Decides whether to ask a user who is not logged in to rate the app, using one of two dialog
 * variants chosen at random and kept in default SharedPreferences. initVariant fixes the static
 * variant, and incrementLaunchCount adds one to a stored launch counter. showIfNeeded shows the
 * enjoy dialog for variant 1 and the like dialog otherwise, only once the counter reaches 3 and
 * dontshowagain is not set. Rating, reporting or cancelling sets dontshowagain. Closing either
 * dialog by any route resets the counter to 0 through the dismiss listener.
 */
package com.server.auditor.ssh.client.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.util.AppUtils;
import com.server.auditor.ssh.client.util.MarketLinks;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;
import com.server.auditor.ssh.client.util.logging.AppLogger;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

public class AppRater {

    /**
     * This stays 0 until initVariant runs, and showIfNeeded treats 0 like variant 2.
     */
    public static int variant;

    /**
     * On the first call a random draw below 0.5 picks variant 1 and anything else picks 2. The
     * pick is committed synchronously so later launches read the same variant. The default of 1 in
     * getInt is never used because the key is known to exist.
     */
    public static void initVariant(SharedPreferences preferences) {
        if (!preferences.contains("A/B_rate_vs_like")) {
            double randomNumber = Math.random();
            AppLogger.d("AppRaterDialog", Double.toString(randomNumber));
            if (randomNumber < 0.5) {
                variant = 1;
                preferences.edit().putInt("A/B_rate_vs_like", 1).commit();
            } else {
                variant = 2;
                preferences.edit().putInt("A/B_rate_vs_like", 2).commit();
            }
        } else {
            variant = preferences.getInt("A/B_rate_vs_like", 1);
        }
    }

    /**
     * A missing counter reads as 0, so the first call stores 1.
     */
    public static void incrementLaunchCount(SharedPreferences preferences) {
        // Get current launch count from preferences.
        int launchCount = preferences.getInt("com.server.auditor.ssh.client.utils.dialog.AppRater.launch_count", 0) + 1;

        // Save new value to preferences.
        preferences.edit().putInt("com.server.auditor.ssh.client.utils.dialog.AppRater.launch_count", launchCount).commit();
    }

    /**
     * It does not change the launch counter itself; incrementLaunchCount must be called for the
     * threshold to be reached.
     */
    public static void showIfNeeded(Context mContext) {
        if (!SessionStorage.getInstance().isLoggedIn()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = preferences.edit();

            String review = preferences.getString("last_reviewed_version", "");
            String currentVersion = AppUtils.getAppVersion(mContext);

            // An empty stored version means this is the first check, so the current app version is
            // recorded.
            if ("".equals(review)) {
                editor.putString("last_reviewed_version", currentVersion);
                editor.commit();
            } else if (!review.equals(currentVersion)){
            }

            boolean dontShowAgain = preferences.getBoolean("dontshowagain", false);

            if (dontShowAgain == false) {
                // Any value but 1, including the unset 0, takes the like-dialog branch.
                if (variant == 1) {
                    showEnjoyDialogIfDue(mContext, editor, preferences);
                } else {
                    showLikeDialogIfDue(mContext, editor, preferences);
                }
            }
        }
    }

    private static void showEnjoyDialogIfDue(Context mContext, Editor editor, SharedPreferences preferences) {
        // Get current launch count from preferences.
        int launchCount = preferences.getInt("com.server.auditor.ssh.client.utils.dialog.AppRater.launch_count", 0);


        // For example, after three calls to incrementLaunchCount the counter is 3 and the dialog
        // appears; at 2 nothing is shown.
        if (launchCount >= 3) {
            showEnjoyDialog(mContext, editor);
        }

        // Commit pending editor changes.
        editor.commit();
    }

    private static void showLikeDialogIfDue(Context mContext, Editor editor, SharedPreferences preferences) {
        // Get current launch count from preferences.
        int launchCount = preferences.getInt("com.server.auditor.ssh.client.utils.dialog.AppRater.launch_count", 0);

        if (launchCount >= 3) {
            showLikeDialog(mContext, editor);
        }

        // Commit pending editor changes.
        editor.commit();
    }

    /**
     * The three buttons share one listener that switches on the clicked view's id. Each branch
     * sends its own analytics event before acting.
     */
    public static void showEnjoyDialog(final Context mContext, final Editor editor) {
        AnalyticsTracker.getInstance().sendEvent("A/B tests category", "#2: ENJOY_US",  "Show Enjoy Dialog", 0L);
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle(R.string.app_like_text);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainView = inflater.inflate(R.layout.app_rate_a, null);

        Button rateReviewButton = (Button) mainView.findViewById(R.id.rate_and_review_button);
        Button rateLaterButton = (Button) mainView.findViewById(R.id.rate_later_button);
        Button skipRateButton = (Button) mainView.findViewById(R.id.skip_rate_button);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.rate_and_review_button:
                        AnalyticsTracker.getInstance().sendEvent("A/B tests category", "#2: ENJOY_US", "Yes, Rate Clicked", 0L);

                        // The flag is committed before the market is opened, so the prompt stays
                        // off even if opening the market fails.
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();

                        dialog.dismiss();

                        try {
                            // If no app can handle the market URL, ActivityNotFoundException is
                            // caught and only printed.
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MarketLinks.getMarketUrl(mContext))));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                        // Nothing in this branch commits this value; it stays pending on the
                        // shared editor until its next commit.
                        editor.putString("last_reviewed_version", AppUtils.getAppVersion(mContext));
                        break;
                    case R.id.rate_later_button:
                        AnalyticsTracker.getInstance().sendEvent("A/B tests category", "#2: ENJOY_US", "Later Clicked", 0L);
                        // Setting the counter back to 0 means three more counted launches must
                        // happen before the dialog returns.
                        resetLaunchCount(editor);
                        break;
                    case R.id.skip_rate_button:
                        AnalyticsTracker.getInstance().sendEvent("A/B tests category", "#2: ENJOY_US", "No, Report Clicked", 0L);

                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }

                        // Sets up UserVoice with contact-us and post-idea hidden, then opens its
                        // contact screen.
                        Config config = new Config("support.example");
                        config.setShowContactUs(false);
                        config.setForumId(243650);
                        config.setShowPostIdea(false);
                        UserVoice.init(config, mContext);
                        UserVoice.launchContactUs(mContext);
                        break;
                    default:
                        break;
                }

                // Every button closes the dialog, which fires the dismiss listener and so resets
                // the counter.
                dialog.dismiss();
            }
        };

        rateReviewButton.setOnClickListener(listener);
        rateLaterButton.setOnClickListener(listener);
        skipRateButton.setOnClickListener(listener);

        dialog.setContentView(mainView);
        dialog.show();
        // The listener covers every way of closing, including back and outside touches. Each close
        // writes a counter of 0 and commits any edits still pending on the editor.
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                resetLaunchCount(editor);
            }
        });
    }

    /**
     * This variant has four buttons on one shared listener. Rate, report and cancel all set
     * dontshowagain, and only Later leaves the prompt able to return.
     */
    public static void showLikeDialog(final Context mContext, final Editor editor) {
        AnalyticsTracker.getInstance().sendEvent("A/B tests category", "#2: LIKE_US",  "Show Like Dialog", 0L);
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle(R.string.app_like_text);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainView = inflater.inflate(R.layout.app_rate_b, null);

        Button okBtn = (Button) mainView.findViewById(R.id.btnRate);
        Button reportBtn = (Button) mainView.findViewById(R.id.btnReport);
        Button cancelBtn = (Button) mainView.findViewById(R.id.btnCancel);
        Button laterBtn = (Button) mainView.findViewById(R.id.btnLater);

        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnRate:
                        AnalyticsTracker.getInstance().sendEvent("A/B tests category", "#2: LIKE_US", "Yes, Rate Clicked", 0L);

                        editor.putBoolean("dontshowagain", true);
                        editor.commit();

                        try {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MarketLinks.getMarketUrl(mContext))));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                        editor.putString("last_reviewed_version", AppUtils.getAppVersion(mContext));
                        break;
                    case R.id.btnReport:
                        AnalyticsTracker.getInstance().sendEvent("A/B tests category", "#2: LIKE_US", "No, Report Clicked", 0L);

                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }

                        Config config = new Config("support.example");
                        config.setShowContactUs(false);
                        config.setForumId(243650);
                        config.setShowPostIdea(false);
                        UserVoice.init(config, mContext);
                        UserVoice.launchContactUs(mContext);
                        break;
                    // Cancel also sets dontshowagain, so declining here ends the prompts just as
                    // rating does.
                    case R.id.btnCancel:
                        AnalyticsTracker.getInstance().sendEvent("A/B tests category", "#2: LIKE_US", "Cancel Clicked", 0L);

                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        break;
                    case R.id.btnLater:
                        AnalyticsTracker.getInstance().sendEvent("A/B tests category", "#2: LIKE_US", "Later Clicked", 0L);
                        // Later resets the counter, so the dialog comes back after three more
                        // counted launches.
                        resetLaunchCount(editor);
                        dialog.dismiss();
                    default:
                        break;
                }

                dialog.dismiss();
            }
        };

        okBtn.setOnClickListener(listener);
        reportBtn.setOnClickListener(listener);
        cancelBtn.setOnClickListener(listener);
        laterBtn.setOnClickListener(listener);

        dialog.setContentView(mainView);
        dialog.show();
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                resetLaunchCount(editor);
            }
        });
    }

    /**
     * The counter and date_firstlaunch are set to 0 and committed together. The commit also saves
     * anything else pending on the same editor.
     */
    private static void resetLaunchCount(Editor editor) {
        editor.putInt("com.server.auditor.ssh.client.utils.dialog.AppRater.launch_count", 0);
        editor.putLong("date_firstlaunch", 0);
        editor.commit();
    }
}

/*
 * Sends Google Analytics events, screen views and purchase hits through one lazily created
 * Tracker. Events and screen views carry two custom dimensions: time since install, bucketed by
 * TimeFormatter, and whether sync is enabled. Duration events build their labels with the same
 * TimeFormatter and TimeScale classes. The public send methods are synchronized on the single
 * instance, so the chain from sendDurationEvent through sendTimedEvent to sendEvent reenters the
 * same lock.
 */
package com.server.auditor.ssh.client.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.util.AppUtils;
import com.server.auditor.ssh.client.util.analytics.scale.TimeFormatter;
import com.server.auditor.ssh.client.util.analytics.scale.TimeScale;

public class AnalyticsTracker {
    private static AnalyticsTracker instance;

    private Tracker tracker;

    private AnalyticsTracker(TermiusApplication application) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(application);
        tracker = analytics.newTracker(application.getResources().getString(R.string.ga_trackingId));
    }

    public Tracker getTracker() {
        return tracker;
    }

    /**
     * Creates the instance on first call from the application context, which must be a
     * TermiusApplication or the cast fails; synchronized so that concurrent first calls build only
     * one tracker.
     */
    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker((TermiusApplication) TermiusApplication.getAppContext());
        }
        return instance;
    }

    public synchronized void sendEvent(String category, String action, String label, long value) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .setCustomDimension(1, getUsageDuration())
                .setCustomDimension(2, getProType())
                .build());
    }

    /**
     * Unlike sendEvent, attaches no install-age or Pro dimensions; the value is sent as the event
     * value, as custom metric 1 and, as text, as custom dimension 3, and the event name is
     * repeated in dimension 4.
     */
    public synchronized void sendCustomEvent(String event, int value) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Custom")
                .setAction(event)
                .setCustomMetric(1, value)
                .setCustomDimension(3, "" + value)
                .setCustomDimension(4, event)
                .setValue(value)
                .build());
    }

    public synchronized void sendScreen(String screen) {
        // The screen name is stored on the tracker, so later hits keep it until another screen
        // name is set.
        tracker.setScreenName(screen);
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, getUsageDuration())
                .setCustomDimension(2, getProType())
                .build());
    }

    private String getProType() {
        return SessionStorage.getInstance().isSyncEnabled() ? "Pro" : "Regular";
    }

    private String getUsageDuration() {
        String result;
        // Example: an install 10 days old gives 864,000,000 ms, pickScale selects DaysScale, and
        // the label reads "6 - 10 days"; with no install time known the label is "Undefined".
        Long initDate = AppUtils.getFirstInstallTime(TermiusApplication.getAppContext());
        if (initDate != null) {
            Long duration = System.currentTimeMillis() - initDate;
            TimeScale scale = TimeFormatter.pickScale(duration);
            TimeFormatter formatter = new TimeFormatter(scale);

            result = formatter.formatDuration(duration);
        } else {
            result = "Undefined";
        }

        return result;
    }

    public synchronized void sendTimedEvent(String category, String action, TimeScale scale, long duration) {
        // The label is the bucket string and the value is the whole-unit count, so 20 minutes on
        // MinutesScale sends "16 - 30 minutes" with value 20.
        TimeFormatter formatter = new TimeFormatter(scale);
        sendEvent(category, action, formatter.formatDuration(duration), formatter.toUnits(duration));
    }

    public synchronized void sendDurationEvent(String category, String action, long durationMillis) {
        TimeScale scale = TimeFormatter.pickScale(durationMillis);
        sendTimedEvent(category, action, scale, durationMillis);
    }

    public synchronized void sendPurchase(String sku, double price) {
        final Product product = new Product()
                .setPrice(price)
                .setId(sku);
        final ProductAction action = new ProductAction("purchase");

        final HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder().addProduct(product).setProductAction(action);

        // Sets "Purchase Flow" as the screen name, which later hits keep until sendScreen replaces
        // it.
        final Tracker tracker = getInstance().getTracker();
        tracker.setScreenName("Purchase Flow");
        tracker.send(builder.build());
    }
}

/*
 * Wires the support entries of the settings screen. The rate entry's summary carries the installed
 * version name. Clicks on the rate, email and site entries are each tracked and turned into an
 * Intent for another app. Only the rate click handles a missing target app; it shows a toast in
 * that case and otherwise records the app version as reviewed.
 */
package com.server.auditor.ssh.client.preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.widget.Toast;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.settings.SettingsCategoryHandler;
import com.server.auditor.ssh.client.util.AppUtils;
import com.server.auditor.ssh.client.util.MarketLinks;

public class SupportPreferences extends SettingsCategoryHandler implements Preference.OnPreferenceClickListener {

    private Preference rateItem;
    private Preference visitSiteItem;
    private Preference sendEmailItem;

    public SupportPreferences(Context context, PreferenceCategory category) {
        super(context, category);
    }

    @Override
    public void initPreferences() {
        setupRateItem();
        setupVisitSiteItem();
        setupSendEmailItem();
    }

    private void setupRateItem() {
        rateItem = findPreferenceByRes(R.string.settings_key_rate_it);
        // If the package lookup fails, the stack trace is printed and the summary keeps its
        // default text.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            rateItem.setSummary(String.format(context.getString(R.string.settings_rate_summary), info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        rateItem.setOnPreferenceClickListener(this);
    }

    private void setupVisitSiteItem() {
        visitSiteItem = findPreferenceByRes(R.string.settings_key_visit_site);
        visitSiteItem.setOnPreferenceClickListener(this);
    }


    private void setupSendEmailItem() {
        sendEmailItem = findPreferenceByRes(R.string.settings_key_send_email);
        sendEmailItem.setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == rateItem) {
            trackRateClick(context.getString(R.string.settings_label_rate_us));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MarketLinks.getMarketUrl(context.getApplicationContext())));
            try {
                // last_reviewed_version is saved only after startActivity returns, so a failed
                // launch leaves it unchanged.
                context.startActivity(intent);
                preferences.edit().putString("last_reviewed_version",
                        AppUtils.getAppVersion(context.getApplicationContext())).apply();
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                // When no app can open the store link, the user gets a long toast instead.
                Toast.makeText(context, context.getResources().getString(R.string.no_have_market), Toast.LENGTH_LONG).show();
            }
        } else if (preference == sendEmailItem) {
            trackRateClick(context.getString(R.string.settings_label_email_us));
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(context.getString(R.string.sa_mail_to)));
            // A chooser lets the user pick an email client for the mailto address taken from
            // resources.
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_email_client)));
        } else if (preference == visitSiteItem) {
            // Like the other branches, this reports its own label to trackRateClick before
            // launching.
            trackRateClick(context.getString(R.string.settings_label_visit_us));
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.termius_web_site)));
            context.startActivity(intent);
        }
        return false;
    }
}

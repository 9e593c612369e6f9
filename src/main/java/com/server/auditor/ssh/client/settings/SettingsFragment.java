/*
 * Hosts the settings screen. onCreate inflates the preferences XML and restores SessionStorage
 * from the saved state. It then builds one handler per category through CategoryFactory, which
 * finds each category by its key. Only the security handler is kept. It gets a launcher that
 * starts activities for result from this fragment, and results with codes 1001–1003 are routed
 * back to it.
 */
package com.server.auditor.ssh.client.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.support.v4.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;
import com.server.auditor.ssh.client.preferences.ConnectionPreferences;
import com.server.auditor.ssh.client.preferences.NotificationPreferences;
import com.server.auditor.ssh.client.preferences.SecurityPreferences;
import com.server.auditor.ssh.client.preferences.SupportPreferences;
import com.server.auditor.ssh.client.preferences.TerminalPreferences;
import com.server.auditor.ssh.client.settings.terminal.keys.ShakeActionPreferences;
import com.server.auditor.ssh.client.settings.terminal.keys.VolumeKeyPreferences;
import com.server.auditor.ssh.client.analytics.AnalyticsTracker;

public class SettingsFragment extends PreferenceFragment implements TitleIconProvider {
    private SecurityPreferences securityPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        SessionStorage.getInstance().restoreFromBundle(savedInstanceState);

        // Handlers other than security are not kept. Building them runs their initPreferences,
        // which sets up their preferences.
        CategoryFactory factory = new CategoryFactory();
        factory.createCategory(R.string.settings_key_category_terminal);
        factory.createCategory(R.string.settings_key_category_session);
        factory.createCategory(R.string.settings_key_notication_category);
        factory.createCategory(R.string.settings_key_volume_category);
        factory.createCategory(R.string.settings_key_shake_category);
        factory.createCategory(R.string.settings_key_about_category);
        securityPreferences = (SecurityPreferences)
                factory.createCategory(R.string.settings_key_security_category);
        // Routing through this fragment's startActivityForResult delivers the results to
        // onActivityResult below.
        securityPreferences.setLauncher(new SecurityPreferences.IntentLauncher() {
            @Override
            public void startForResult(Intent intent, int code) {
                startActivityForResult(intent, code);
            }
        });

        AnalyticsTracker.getInstance().sendScreen(getString(getTitleRes()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Paints the parent container white before the default preference view is created.
        container.setBackgroundColor(getResources().getColor(R.color.white));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Request code 1 calls onStart directly to refresh the screen.
                onStart();
                break;
            // requests started by the security category
            case 1001:
            case 1002:
            case 1003:
                securityPreferences.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private class CategoryFactory {
        public SettingsCategoryHandler createCategory(int categoryRes) {
            SettingsCategoryHandler category;
            // Each category is found by the key string behind its resource id.
            PreferenceCategory prefCategory = (PreferenceCategory)
                    findPreference(getString(categoryRes));
            switch (categoryRes) {
                case R.string.settings_key_category_terminal:
                    category = new TerminalPreferences(getActivity(), getFragmentManager(),
                            prefCategory);
                    break;
                case R.string.settings_key_volume_category:
                    category = new VolumeKeyPreferences(getActivity(), prefCategory);
                    break;
                case R.string.settings_key_shake_category:
                    category = new ShakeActionPreferences(getActivity(), prefCategory);
                    break;
                case R.string.settings_key_about_category:
                    category = new SupportPreferences(getActivity(), prefCategory);
                    break;
                case R.string.settings_key_category_session:
                    category = new ConnectionPreferences(getActivity(), prefCategory);
                    break;
                case R.string.settings_key_security_category:
                    category = new SecurityPreferences(getActivity(), prefCategory);
                    break;
                case R.string.settings_key_notication_category:
                    category = new NotificationPreferences(getActivity(), prefCategory);
                    break;
                default:
                    // An unknown resource id yields null. The security result is cast and then
                    // dereferenced, so its id must stay listed here.
                    category = null;
            }

            return category;
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.preferences;
    }

    @Override
    public int getIconRes() {
        return R.drawable.menu_settings;
    }
}

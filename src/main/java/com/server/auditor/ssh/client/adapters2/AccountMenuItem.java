/*
 * Shows the account row of a navigation menu: the signed-in user's name, a sync status subtitle
 * and an icon that changes with selection. Sync status lives in two places: the in-memory
 * syncInProgress flag and the "last_sync_datetime" preference. startSync and finishSync each
 * update both of these, but only while a session is logged in, and then redraw the subtitle.
 * setActive and setAccountVisible only restyle views that the constructor found once and kept.
 */
package com.server.auditor.ssh.client.adapters2;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.synchronization.SyncConstants;
import com.server.auditor.ssh.client.widget.CheckableRelativeLayout;

import java.util.Date;

public class AccountMenuItem {

    /**
     * Shared preferences from AdapterRegistry; the only key used is "last_sync_datetime", which
     * holds either the in-progress text or a formatted time.
     */
    private final SharedPreferences prefs;
    private final View view;

    private int inactiveColor;
    private int activeColor;

    private TextView titleView;
    private TextView subtitleView;
    private ImageView iconView;
    /**
     * Checked first by updateSubtitle, so while it is true the stored time is never shown.
     */
    private boolean syncInProgress;

    private Context context;

    public AccountMenuItem(Context context, View view) {
        syncInProgress = false;
        this.context = context;
        this.view = view;
        prefs = AdapterRegistry.getInstance().getSharedPreferences();
        subtitleView = (TextView) this.view.findViewById(R.id.subtitle);
        titleView = (TextView) this.view.findViewById(R.id.title);
        iconView = (ImageView) this.view.findViewById(R.id.icon);
        // Runs before the colors are read; it only needs prefs, context and subtitleView, which
        // are all assigned above.
        updateSubtitle();
        inactiveColor = context.getResources().getColor(R.color.primary_text);
        activeColor = context.getResources().getColor(R.color.primary_dark);
    }

    /**
     * The wrapped view must be a CheckableRelativeLayout, or this cast throws ClassCastException.
     */
    public void setActive(boolean active) {
        ((CheckableRelativeLayout)view).setChecked(active);
        if (active) {
            titleView.setTextColor(activeColor);
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.menu_profile_active));
        } else {
            titleView.setTextColor(inactiveColor);
            iconView.setImageDrawable(context.getResources().getDrawable(R.drawable.menu_profile));
        }
    }

    /**
     * Picks one of three texts: the in-progress string while syncing, no_sync when the preference
     * is missing or empty, otherwise the last_sync template filled with the stored string.
     */
    private void updateSubtitle() {
        if (isSyncInProgress()) {
            subtitleView.setText(R.string.sync_in_prog);
        } else {
            String lastSync = prefs.getString("last_sync_datetime", "");
            if (TextUtils.isEmpty(lastSync)) {
                subtitleView.setText(R.string.no_sync);
            } else {
                subtitleView.setText(context.getString(R.string.last_sync, lastSync));
            }
        }
    }

    public void startSync() {
        if (SessionStorage.getInstance().isLoggedIn()) {
            // The stored value is overwritten with the in-progress text itself, so until
            // finishSync replaces it, that text is what the preference holds.
            prefs.edit().putString("last_sync_datetime", context.getString(R.string.sync_in_prog)).commit();
            syncInProgress = true;
            updateSubtitle();
        }

    }

    public void finishSync() {
        if (SessionStorage.getInstance().isLoggedIn()) {
            // Formats the current time with the shared sync format, so the subtitle shows it
            // exactly as stored.
            String lastSync = SyncConstants.LastSyncTime.sLastSyncFormat.format(new Date());
            prefs.edit().putString("last_sync_datetime", lastSync).commit();
            syncInProgress = false;
            updateSubtitle();
        }
    }

    public boolean isSyncInProgress() {
        return syncInProgress;
    }

    /**
     * When shown with an API key present, the username is bottom-aligned above the subtitle. When
     * shown without a key, the title and subtitle are left as they are. The false branch leaves
     * the row's own visibility unchanged and only resets the title to the generic label and
     * removes the subtitle.
     */
    public void setAccountVisible(boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
            if (SessionStorage.getInstance().getApiKey() != null) {
                TextView titleText = (TextView) view.findViewById(R.id.title);
                titleText.setGravity(Gravity.BOTTOM);
                subtitleView.setVisibility(View.VISIBLE);
                titleText.setText(SessionStorage.getInstance().getApiKey().getUsername());
            }
        } else {
            TextView titleText = (TextView) view.findViewById(R.id.title);
            titleText.setText(R.string.account);
            titleText.setGravity(Gravity.CENTER_VERTICAL);
            subtitleView.setVisibility(View.GONE);
        }
    }
}

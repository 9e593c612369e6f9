/*
 * Sets the action bar title from a TitleIconProvider's string resource. When the user info title
 * is requested while logged in, the action bar shows the logged-in user's name instead.
 */
package com.server.auditor.ssh.client.navigation.actionbar;

import android.support.v7.app.ActionBar;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;

public class ActionBarTitleHelper {

    private ActionBar actionBar;

    public ActionBarTitleHelper(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void updateTitle(TitleIconProvider titleIconProvider) {
        if (titleIconProvider != null) {
            int title = titleIconProvider.getTitleRes();
            // A null action bar or a 0 resource leaves the current title as it is.
            if (actionBar != null && title != 0) {
                if (title == R.string.user_info_title && SessionStorage.getInstance().isLoggedIn()) {
                    actionBar.setTitle(SessionStorage.getInstance().getApiKey().getUsername());
                } else{
                    actionBar.setTitle(title);
                }
            }
        }
    }
}

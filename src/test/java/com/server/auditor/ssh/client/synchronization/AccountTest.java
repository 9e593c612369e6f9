package com.server.auditor.ssh.client.synchronization;

import android.app.AlertDialog;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.navigation.MainScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The account jobs through the app's own screens (main screen, account screen, password change,
 * master-password dialog, purchase dialog) against the sync server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends SyncTestBase {

    @Test
    public void aRefusedKeyAsksForThePasswordAndLogsInAgain() throws Exception {
        signUp(false);
        String key = server.getAccount(EMAIL).get("key").getAsString();
        // A key the server no longer takes: the next authenticated call gets a 401.
        AdapterRegistry.getInstance().getSharedPreferences().edit().putString("SA_KEY", "stale").commit();
        SessionStorage.getInstance().loadApiKey(AdapterRegistry.getInstance().getSharedPreferences());
        MainScreen screen = MainScreen.start();
        AdapterRegistry.getInstance().getSyncServiceHelper().getUserProfile();
        pump();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editForPassword)).setText(PASSWORD);
        dialog.findViewById(R.id.buttonOk).performClick();
        pump();

        assertFalse(dialog.isShowing());
        assertEquals(key, SessionStorage.getInstance().getApiKey().getKey());
        assertEquals(key, AdapterRegistry.getInstance().getSharedPreferences().getString("SA_KEY", null));
        assertTrue(SessionStorage.getInstance().isLoggedIn());
    }
}

/*
 * Runs the account features through the app's own activities and dialogs, and checks each result
 * on both sides: the device's state in SessionStorage, shared preferences and the local database,
 * and the account record the server keeps, read as JSON through server.getAccount and
 * server.getItems. Every test begins with signUp, acts on a screen, then calls pump so posted and
 * network work completes before any assertion. Helpers open the account screen from the drawer's
 * profile header, start the activity the app asked for last, fetch the shown purchase dialog, and
 * recompute the password hash kept on the device.
 */
package com.server.auditor.ssh.client.synchronization;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.google.gson.JsonObject;
import com.server.auditor.ssh.client.LoginActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.app.changepassword.ChangePasswordActivity;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.config.LocalConfigDBModel;
import com.server.auditor.ssh.client.encryption.BugReportingEncryptor;
import com.server.auditor.ssh.client.encryption.EncryptionUtils;
import com.server.auditor.ssh.client.fragments.dialogs.PurchaseDialogFragment;
import com.server.auditor.ssh.client.fragments.snippets.SnippetListFragment;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.sftp.SftpFragment;
import com.vending.billing.aidl.BillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs through the app's own screens (login, account screen, password change,
 * master-password dialog, purchase dialog) against the sync server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends SyncTestBase {

    @Test
    public void resetPasswordAsksTheServerToMailInstructions() throws Exception {
        signUp(false);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent(app, LoginActivity.class).setAction("sa_action_login")).setup().get();
        ((EditText) login.findViewById(R.id.editTextLogin)).setText(EMAIL);
        // The forgot-password dialog must be prefilled with the login field's email; confirming it
        // must produce a toast and exactly one password_reset entry in the account's mail log.
        login.findViewById(R.id.buttonForgotPassword).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(EMAIL, ((EditText) dialog.findViewById(R.id.editTextDialog)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();

        assertEquals(login.getString(R.string.toast_password_reset_instructions), ShadowToast.getTextOfLatestToast());
        assertEquals("[\"password_reset\"]", server.getAccount(EMAIL).get("mails").toString());
    }

    @Test
    public void aRefusedKeyAsksForThePasswordAndLogsInAgain() throws Exception {
        signUp(false);
        // The key the server issued at sign-up, to compare against after the new login.
        String key = server.getAccount(EMAIL).get("key").getAsString();
        // A key the server no longer takes: the next authenticated call gets a 401.
        preferences().edit().putString("SA_KEY", "stale").commit();
        SessionStorage.getInstance().loadApiKey(preferences());
        MainScreen.start();
        // The authenticated call whose 401 must bring up the password dialog.
        AdapterRegistry.getInstance().getSyncServiceHelper().getUserProfile();
        pump();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editForPassword)).setText(PASSWORD);
        dialog.findViewById(R.id.buttonOk).performClick();
        pump();

        assertFalse(dialog.isShowing());
        // After the password is accepted, the server's key is back both in memory and in SA_KEY,
        // and the session counts as logged in.
        assertEquals(key, SessionStorage.getInstance().getApiKey().getKey());
        assertEquals(key, preferences().getString("SA_KEY", null));
        assertTrue(SessionStorage.getInstance().isLoggedIn());
    }

    @Test
    public void accountScreenChangesUsernameAndAsksForEmailVerification() throws Exception {
        signUp(false);
        MainScreen screen = openAccount();
        screen.activity.findViewById(R.id.verifyEmailLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        // Confirming the verify-email dialog must leave exactly one email_confirm entry in the
        // account's mail log.
        assertEquals("[\"email_confirm\"]", server.getAccount(EMAIL).get("mails").toString());

        screen.activity.findViewById(R.id.buttonChangeUsername).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialog)).setText("new@example.com");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();

        // The account moves to the new name: the old email has no record, and username,
        // SA_USERNAME and SA_KEY follow the server's record under the new name.
        assertNull(server.getAccount(EMAIL));
        assertEquals(screen.activity.getString(R.string.username_change_succes), ShadowToast.getTextOfLatestToast());
        assertEquals("new@example.com", SessionStorage.getInstance().getApiKey().getUsername());
        assertEquals("new@example.com", preferences().getString("SA_USERNAME", null));
        assertEquals(server.getAccount("new@example.com").get("key").getAsString(), preferences().getString("SA_KEY", null));
    }

    @Test
    public void logoutDeactivatesTheDeviceAndForgetsTheAccount() throws Exception {
        signUp(false);
        MainScreen screen = openAccount();
        assertEquals(View.GONE, screen.activity.findViewById(R.id.buttonChangePassword).getVisibility());
        screen.activity.findViewById(R.id.buttonLogout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming logout starts ChangePasswordActivity, which is expected to finish by itself
        // once pump has run.
        Activity logout = startNext(ChangePasswordActivity.class);
        pump();

        assertTrue(logout.isFinishing());
        assertFalse(SessionStorage.getInstance().isLoggedIn());
        assertFalse(preferences().contains("SA_KEY"));
        // The first entry of the account's devices map is the device that logged out; it must be
        // inactive.
        JsonObject device = server.getAccount(EMAIL).getAsJsonObject("devices").entrySet().iterator().next()
                .getValue().getAsJsonObject();
        assertFalse(device.get("is_active").getAsBoolean());
    }

    @Test
    public void changePasswordReencryptsTheSyncedObjects() throws Exception {
        signUp(true);
        long hostId = AdapterRegistry.getInstance().getHostsDBAdapter().add(new HostDBModel("web", null, "web.example.com"));
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
        pump();
        // The address as the server holds it before the change, so the later value can be compared
        // with it.
        String before = server.getItems(EMAIL, "host_set").get(0).get("address").getAsString();
        assertKeptPasswordHash(PASSWORD);
        MainScreen screen = openAccount();
        screen.activity.findViewById(R.id.buttonChangePassword).performClick();
        Activity change = startNext(ChangePasswordActivity.class);
        ((EditText) change.findViewById(R.id.editTextOldPassword)).setText(PASSWORD);
        ((EditText) change.findViewById(R.id.editTextNewPassword)).setText("battery staple");
        ((EditText) change.findViewById(R.id.editTextConfirmPassword)).setText("battery staple");
        change.findViewById(R.id.buttonChangePassword).performClick();
        pump();

        assertTrue(change.isFinishing());
        JsonObject account = server.getAccount(EMAIL);
        // The server receives the bare SHA-256 of the new password, and its new salt must also be
        // the salt SessionStorage now holds.
        assertEquals(EncryptionUtils.sha256("battery staple"), account.get("password_hash").getAsString());
        assertEquals(account.get("salt").getAsString(), SessionStorage.getInstance().getApiKey().getBase64Salt());
        // The objects went out encrypted under the key of the new password and the server's new salt.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec("battery staple"
                .toCharArray(), Base64.getDecoder().decode(account.get("salt").getAsString()), 10000, 256)).getEncoded();
        assertArrayEquals(key, SessionStorage.getInstance().loadEncryptionKey().getEncoded());
        String after = server.getItems(EMAIL, "host_set").get(0).get("address").getAsString();
        // The server's copy must have changed and decrypt to the plain address, while the local
        // row keeps its address.
        assertNotEquals(before, after);
        assertEquals("web.example.com", new BugReportingEncryptor().decrypt(after));
        assertEquals("web.example.com", AdapterRegistry.getInstance().getHostsDBAdapter().getItemByLocalId(hostId).getAddress());
        assertKeptPasswordHash("battery staple");
    }

    @Test
    public void accountScreenSyncKeepsALocalHostsShell() throws Exception {
        signUp(true);
        AdapterRegistry registry = AdapterRegistry.getInstance();
        HostDBModel host = new HostDBModel("shell", null, "localhost");
        // The host points at a local config whose shell is /bin/bash, so its local config id must
        // survive the merge.
        host.setLocalConfigId(registry.getLocalConfigDBAdapter().add(
                new LocalConfigDBModel(null, null, null, null, "/bin/bash", new String[0])));
        long hostId = registry.getHostsDBAdapter().add(host);
        syncFromAccountScreen();

        HostDBModel merged = registry.getHostsDBAdapter().getItemByLocalId(hostId);
        // After the sync the local row must carry the server id of the first host_set item and
        // still keep its local config id.
        assertEquals(server.getItems(EMAIL, "host_set").get(0).get("id").getAsLong(), merged.getIdOnServer());
        assertEquals(host.getLocalConfigId(), merged.getLocalConfigId());
    }

    @Test
    public void accountScreenSyncKeepsAHostsInteractionDate() throws Exception {
        signUp(true);
        HostDBModel host = new HostDBModel("web", null, "web.example.com");
        host.setInteractionDate("2026-12-01 10:20:30");
        long hostId = AdapterRegistry.getInstance().getHostsDBAdapter().add(host);
        syncFromAccountScreen();

        HostDBModel merged = AdapterRegistry.getInstance().getHostsDBAdapter().getItemByLocalId(hostId);
        // Status 0 means the row is no longer pending; BulkApiAdapter sends only rows with status
        // 1, and the interaction date must survive the sync.
        assertEquals(0, merged.getStatus());
        assertEquals("2026-12-01 10:20:30", merged.getInteractionDate());
    }

    @Test
    public void withoutProThePurchaseDialogListsFeaturesAndBillingAnswersUnpaid() throws Exception {
        signUp(false);
        // The action_open_pro action makes the main screen open the purchase dialog.
        MainScreen screen = MainScreen.start(new Intent(app, SshNavigationDrawerActivity.class).setAction("action_open_pro"));
        PurchaseDialogFragment purchase = purchaseDialog(screen);
        ExpandableListView features = (ExpandableListView) purchase.getDialog().findViewById(R.id.in_app_billing_listView);
        assertEquals(11, features.getExpandableListAdapter().getGroupCount());
        // With no billing service bound in this test, buying yearly must show
        // purchase_not_supported and leave the account's subscription null.
        purchase.getDialog().findViewById(R.id.buttonYearly).performClick();
        pump();

        assertEquals(screen.activity.getString(R.string.purchase_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(server.getAccount(EMAIL).get("subscription").isJsonNull());
        // Pro-gated parts stay closed: the drawer offers no SFTP and no snippets.
        for (int i = 0; i < screen.drawerList().getCount(); i++) {
            Object item = screen.drawerList().getItemAtPosition(i);
            assertFalse(item instanceof SftpFragment || item instanceof SnippetListFragment);
        }
    }

    @Test
    public void aPurchaseIsPostedAsTheAccountsSubscription() throws Exception {
        signUp(false);
        // The test's own billing answer: the yearly subscription can be bought.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), new BillingService.Stub() {
                    @Override
                    public Bundle getSkuDetails(int version, String packageName, String type, Bundle skus) {
                        return new Bundle();
                    }

                    @Override
                    public Bundle getBuyIntent(int version, String packageName, String sku, String type, String payload) {
                        Bundle answer = new Bundle();
                        answer.putParcelable("BUY_INTENT", android.app.PendingIntent.getActivity(app, 0, new Intent(),
                                android.app.PendingIntent.FLAG_IMMUTABLE));
                        return answer;
                    }

                    @Override
                    public Bundle getPurchases(int version, String packageName, String type, String token) {
                        Bundle answer = new Bundle();
                        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                        return answer;
                    }
                });
        MainScreen screen = MainScreen.start(new Intent(app, SshNavigationDrawerActivity.class).setAction("action_open_pro"));
        PurchaseDialogFragment purchase = purchaseDialog(screen);
        purchase.getDialog().findViewById(R.id.buttonYearly).performClick();
        assertEquals(1001, shadowOf(screen.activity).getLastIntentSenderRequest().requestCode);
        // The purchase result is delivered as RESPONSE_CODE 0 with the purchase JSON; the server
        // must then store the token as user_id_in_shop and the product as subscription_id, and the
        // dialog must be gone.
        shadowOf(screen.activity).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"sa_production_yearly\",\"purchaseToken\":\"token-1\"}"));
        pump();

        JsonObject subscription = server.getAccount(EMAIL).getAsJsonObject("subscription");
        assertEquals("token-1", subscription.get("user_id_in_shop").getAsString());
        assertEquals("sa_production_yearly", subscription.get("subscription_id").getAsString());
        assertFalse(purchase.isAdded());
        // The purchase alone gives no Pro: the server decides.
        assertFalse(server.getAccount(EMAIL).get("pro_mode").getAsBoolean());
        assertFalse(SessionStorage.getInstance().isSyncEnabled());
    }

    private SharedPreferences preferences() {
        return AdapterRegistry.getInstance().getSharedPreferences();
    }

    /** Starts the main screen and opens the account screen from the drawer's profile header. */
    private MainScreen openAccount() throws Exception {
        // pump is called before the drawer is opened, so work posted at startup is done and the
        // header's subtitle can be found; frames() runs after the click so the account fragment is
        // shown.
        MainScreen screen = MainScreen.start();
        pump();
        screen.tapNavigation();
        ((View) screen.drawerList().findViewById(R.id.subtitle).getParent()).performClick();
        screen.frames();
        return screen;
    }

    private void syncFromAccountScreen() throws Exception {
        // The sync is started from the account screen's sync row, and pump lets it complete before
        // the caller asserts.
        openAccount().activity.findViewById(R.id.syncLinLay).performClick();
        pump();
    }

    private PurchaseDialogFragment purchaseDialog(MainScreen screen) throws Exception {
        pump();
        PurchaseDialogFragment purchase = (PurchaseDialogFragment) screen.activity.getSupportFragmentManager()
                .findFragmentByTag("dialog_purchase");
        // The dialog is found by its tag and must already be showing, so each caller can click it
        // directly.
        assertTrue(purchase.getDialog().isShowing());
        return purchase;
    }

    /** The device keeps the password as "salt:hash" in hex, PBKDF2 as for the keys, not as the bare SHA-256 the server gets. */
    private void assertKeptPasswordHash(String password) throws Exception {
        String[] kept = preferences().getString("master_password_hash", "").split(":");
        // The "01" prefix keeps leading zero bytes of the hex salt: "00ab…" becomes "0100ab…",
        // toByteArray yields 01, 00, ab, …, and bytes 1 to 17 are the 16 salt bytes.
        byte[] salt = Arrays.copyOfRange(new BigInteger("01" + kept[0], 16).toByteArray(), 1, 17);
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
        // Both sides are compared as unsigned numbers, so leading zeros in the kept hex hash do
        // not matter.
        assertEquals(new BigInteger(1, hash), new BigInteger(kept[1], 16));
    }

    /** Starts the activity the app asked for last, as Android would. */
    private <T extends Activity> T startNext(Class<T> type) {
        // Idling first runs any start the app posted, so it is recorded; its component must be the
        // expected class before the activity is built from it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}

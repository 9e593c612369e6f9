/*
 * Tests for registering, logging in and syncing. They drive the app's login screen and sync
 * service, then read the results both from the server's stored account and items and from the
 * local database. Sync tests fill linked local rows through the AdapterRegistry adapters, start a
 * full, partial or reload sync through the sync service helper, and call pump() before checking
 * anything. A change made "on another device" is posted straight to the server's bulk or settings
 * endpoints with secondDevice() credentials, and the next sync on this device is checked to apply
 * it. The tests share the SessionStorage and AdapterRegistry singletons and use the inherited
 * server, EMAIL, PASSWORD and app.
 */
package com.server.auditor.ssh.client.synchronization;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.preference.PreferenceFragment;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.server.auditor.ssh.client.LoginActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.config.SshRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.config.TelnetRemoteConfigDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.encryption.BugReportingEncryptor;
import com.server.auditor.ssh.client.encryption.EncryptionUtils;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.synchronization.api.models.ssh.config.SshConfigFullData;
import com.server.auditor.ssh.client.synchronization.api.models.telnet.config.TelnetConfigFullData;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeSshConfigs;
import com.server.auditor.ssh.client.synchronization.merge.BulkMergeTelnetConfigs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Account and sync against the sync server stand-in (stubs/.../syncserver/SyncServer), which each
 * test starts on a free port of 127.0.0.1 and points the app at through "sync.server.url". The app
 * runs its own LoginActivity and SyncIntentService; results are read on the server and in the
 * app's database.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncAccountTest extends SyncTestBase {

    @Test
    public void registrationMakesTheAccountAndLogsIn() throws Exception {
        // Registration goes through the login screen with the registration action, and a finishing
        // activity is the sign of success.
        LoginActivity activity = submit("sa_action_registration", EMAIL, PASSWORD).get();

        assertTrue(activity.isFinishing());
        JsonObject account = server.getAccount(EMAIL);
        assertNotNull(account);
        // The server stores the SHA-256 hash of the password, not the password itself, so the
        // stored value must equal sha256(PASSWORD) computed here.
        assertEquals(EncryptionUtils.sha256(PASSWORD), account.get("password_hash").getAsString());
        // A new account starts with pro_mode false and an empty-or-filled settings object, never a
        // missing or primitive one.
        assertFalse(account.get("pro_mode").getAsBoolean());
        assertTrue(account.get("settings").isJsonObject());
        SessionStorage session = SessionStorage.getInstance();
        // Registration logs the session in but leaves sync disabled.
        assertTrue(session.isLoggedIn());
        assertFalse(session.isSyncEnabled());
        // The session's API key must match the server account field by field: the username is the
        // email, and the key, salt and HMAC salt equal the server's stored strings.
        assertEquals(EMAIL, session.getApiKey().getUsername());
        assertEquals(account.get("key").getAsString(), session.getApiKey().getKey());
        assertEquals(account.get("salt").getAsString(), session.getApiKey().getBase64Salt());
        assertEquals(account.get("hmac_salt").getAsString(), session.getApiKey().getBase64HMacSalt());
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneLogsIn() throws Exception {
        String hash = EncryptionUtils.sha256(PASSWORD);
        // The account is created directly on the v2 user endpoint with both password fields set to
        // the hash, so the logins below run against an existing account; 201 is the created
        // status.
        assertEquals(201, call("POST", "api/v2/user/", null,
                "{\"username\":\"" + EMAIL + "\",\"password1\":\"" + hash + "\",\"password2\":\"" + hash + "\"}")[0]);

        ActivityController<LoginActivity> first = submit("sa_action_login", EMAIL, "wrong password");
        LoginActivity refused = first.get();
        EditText passwordField = (EditText) refused.findViewById(R.id.editTextPassword);
        // A wrong password puts the wrong-login error on the password field, keeps the activity
        // open and leaves the session logged out.
        assertEquals(refused.getString(R.string.error_wrong_login_password), String.valueOf(passwordField.getError()));
        assertFalse(refused.isFinishing());
        assertFalse(SessionStorage.getInstance().isLoggedIn());
        // The refused activity is torn down so that the second submit starts from a new
        // LoginActivity.
        first.pause().stop().destroy();

        LoginActivity accepted = submit("sa_action_login", EMAIL, PASSWORD).get();
        assertTrue(accepted.isFinishing());
        assertTrue(SessionStorage.getInstance().isLoggedIn());
        // The accepted login is checked by the session key equalling the key the server stored for
        // the account.
        assertEquals(server.getAccount(EMAIL).get("key").getAsString(), SessionStorage.getInstance().getApiKey().getKey());
    }

    @Test
    public void fullSyncSendsLocalRowsAndMergesTheAnswer() throws Exception {
        // A graph of linked rows is built: a group, an SSH key, an identity using that key, SSH
        // and telnet configs using the identity, a host that refers to the group and both configs,
        // and a forwarding rule, a tag link and a snippet.
        signUp(true);
        AdapterRegistry registry = AdapterRegistry.getInstance();
        long groupId = registry.getGroupDBAdapter().add(new GroupDBModel("Servers"));
        long keyId = registry.getSshKeyDBAdapter().add(new SshKeyDBModel("laptop", null, "PRIVATE", "ssh-ed25519 AAAA"));
        long identityId = registry.getIdentityDBAdapter().add(new IdentityDBModel("deploy", "deploy", "s3cret", keyId, true));
        long sshConfigId = registry.getSshConfigDBAdapter().add(new SshRemoteConfigDBModel(
                14, 2022, false, true, false, true, 10, 0, null, null, identityId, null));
        long telnetConfigId = registry.getTelnetConfigDBAdapter().add(new TelnetRemoteConfigDBModel(
                14, 2323, true, identityId, null, null));
        HostDBModel host = new HostDBModel("web", null, "web.example.com");
        host.setGroupId(groupId);
        host.setSshConfigId(sshConfigId);
        host.setTelnetConfigId(telnetConfigId);
        long hostId = registry.getHostsDBAdapter().add(host);
        registry.getPFRulesDBAdapter().add(new RuleDBModel(hostId, "L", "127.0.0.1", 8080, "localhost", 80));
        long tagId = registry.getTagDBAdapter().add(new TagDBModel("prod"));
        registry.getTagHostDBAdapter().add(new TagHostDBModel(tagId, hostId));
        registry.getSnippetDBAdapter().add(new SnippetDBModel("uptime", "uptime -p"));

        // The server items are read only after pump(), so the sync started here has had its turn
        // to post and merge.
        registry.getSyncServiceHelper().startFullSync();
        pump();

        List<JsonObject> hosts = server.getItems(EMAIL, "host_set");
        // Exactly one host must reach the server, with no duplicate from the merge.
        assertEquals(1, hosts.size());
        JsonObject sent = hosts.get(0);
        // @Encrypted fields travel encrypted and read back as entered.
        assertNotEquals("web.example.com", sent.get("address").getAsString());
        assertEquals("web.example.com", new BugReportingEncryptor().decrypt(sent.get("address").getAsString()));
        JsonObject group = server.getItems(EMAIL, "group_set").get(0);
        // The host's group reference carries the id the server gave the group row, not its local
        // id.
        assertEquals(group.get("id"), sent.getAsJsonObject("group").get("id"));
        JsonObject tag = server.getItems(EMAIL, "tag_set").get(0);
        JsonObject link = server.getItems(EMAIL, "taghost_set").get(0);
        // The tag-host link names both the tag and the host by their server ids.
        assertEquals(tag.get("id"), link.getAsJsonObject("tag").get("id"));
        assertEquals(sent.get("id"), link.getAsJsonObject("host").get("id"));
        assertEquals("uptime -p", new BugReportingEncryptor().decrypt(
                server.getItems(EMAIL, "snippet_set").get(0).get("script").getAsString()));
        // References between sent objects arrive as the server ids of the objects they name.
        JsonObject key = server.getItems(EMAIL, "sshkeycrypt_set").get(0);
        JsonObject identity = server.getItems(EMAIL, "identity_set").get(0);
        JsonObject sshConfig = server.getItems(EMAIL, "sshconfig_set").get(0);
        assertEquals(key.get("id"), identity.getAsJsonObject("ssh_key").get("id"));
        // A field with no value (the key's passphrase) travels as null, not as an encrypted "null".
        assertEquals(JsonNull.INSTANCE, key.get("passphrase"));
        // The identity password is sent encrypted and decrypts back to the entered value.
        assertEquals("s3cret", new BugReportingEncryptor().decrypt(identity.get("password").getAsString()));
        assertEquals(identity.get("id"), sshConfig.getAsJsonObject("identity").get("id"));
        assertEquals(identity.get("id"), server.getItems(EMAIL, "telnetconfig_set").get(0).getAsJsonObject("identity").get("id"));
        // The host points at the SSH config by the config's server id, and the forwarding rule
        // points back at the host by the host's server id.
        assertEquals(sshConfig.get("id"), sent.getAsJsonObject("ssh_config").get("id"));
        assertEquals(sent.get("id"), server.getItems(EMAIL, "pfrule_set").get(0).getAsJsonObject("host").get("id"));

        // After the answer is merged, the same local row holds the server id, status 0, the
        // decrypted address and its original local group id.
        HostDBModel merged = registry.getHostsDBAdapter().getItemByLocalId(hostId);
        assertEquals(sent.get("id").getAsLong(), merged.getIdOnServer());
        assertEquals(0, merged.getStatus());
        assertEquals("web.example.com", merged.getAddress());
        assertEquals(Long.valueOf(groupId), merged.getGroupId());
        // The group row is also updated in place with its server id.
        assertEquals(group.get("id").getAsLong(), registry.getGroupDBAdapter().getItemByLocalId(groupId).getIdOnServer());
        // The merge must update the existing host rather than insert a copy, so one undeleted host
        // remains.
        assertEquals(1, registry.getHostsDBAdapter().getItemListWhichNotDeleted().size());
    }

    @Test
    public void aRuleOnANewHostWhoseLocalIdIsAnotherHostsServerIdStaysOnItsHost() throws Exception {
        signUp(true);
        AdapterRegistry registry = AdapterRegistry.getInstance();
        long syncedId = registry.getHostsDBAdapter().add(new HostDBModel("web", null, "web.example.com"));
        long groupId = registry.getGroupDBAdapter().add(new GroupDBModel("Servers"));
        registry.getSyncServiceHelper().startFullSync();
        pump();
        // syncedServerId is the id the server gave the first host after the first full sync.
        long syncedServerId = registry.getHostsDBAdapter().getItemByLocalId(syncedId).getIdOnServer();

        // A new host in the synced group takes, as its local id, the server id of the synced host;
        // a rule on each.
        HostDBModel host = new HostDBModel("db", null, "db.example.com");
        host.setGroupId(groupId);
        long hostId;
        // Copies of the host are added until a local id reaches the synced host's server id. For
        // example, if the server gave id 3 and new rows get local ids 2 and then 3, the loop stops
        // after the second add. Rows added on earlier passes stay and are synced too.
        do {
            hostId = registry.getHostsDBAdapter().add(host);
        } while (hostId < syncedServerId);
        // The equality check makes sure the loop stopped exactly on that id and did not pass it.
        assertEquals(syncedServerId, hostId);
        // One rule is attached by the synced host's local id, the other by the new host's local
        // id, which numerically equals the synced host's server id. The sync must tell the two
        // apart, or both rules would land on one host.
        registry.getPFRulesDBAdapter().add(new RuleDBModel(syncedId, "L", "127.0.0.1", 8080, "localhost", 80));
        registry.getPFRulesDBAdapter().add(new RuleDBModel(hostId, "L", "127.0.0.1", 5432, "localhost", 5432));
        registry.getSyncServiceHelper().startFullSync();
        pump();

        long hostServerId = registry.getHostsDBAdapter().getItemByLocalId(hostId).getIdOnServer();
        // Any sent host carrying the new host's server id must refer to the group by the group's
        // server id.
        for (JsonObject sent : server.getItems(EMAIL, "host_set")) {
            if (sent.get("id").getAsLong() == hostServerId) {
                assertEquals(registry.getGroupDBAdapter().getItemByLocalId(groupId).getIdOnServer(),
                        sent.getAsJsonObject("group").get("id").getAsLong());
            }
        }
        // The port-8080 rule must stay on the synced host, and every other rule must sit on the
        // new host.
        for (JsonObject rule : server.getItems(EMAIL, "pfrule_set")) {
            assertEquals(rule.get("local_port").getAsInt() == 8080 ? syncedServerId : hostServerId,
                    rule.getAsJsonObject("host").get("id").getAsLong());
        }
        // Exactly two rules exist on the server, so the second full sync added no duplicates.
        assertEquals(2, server.getItems(EMAIL, "pfrule_set").size());
    }

    @Test
    public void secondDeviceChangesArriveByPartialAndFirstSync() throws Exception {
        signUp(true);
        AdapterRegistry registry = AdapterRegistry.getInstance();
        registry.getHostsDBAdapter().add(new HostDBModel("web", null, "web.example.com"));
        registry.getSyncServiceHelper().startFullSync();
        pump();

        BugReportingEncryptor encryptor = new BugReportingEncryptor();
        // The second device posts a host with an encrypted label and address and a tag with a
        // plain label, as a non-first sync.
        Object[] answer = call("POST", "api/v3/terminal/bulk/", secondDevice(), "{\"is_first_sync\":false,\"last_synced\":\"\","
                + "\"host_set\":[{\"local_id\":1,\"label\":\"" + encryptor.encrypt("db") + "\",\"address\":\""
                + encryptor.encrypt("db.example.com") + "\",\"os_name\":null,\"icon\":null,\"group\":null,"
                + "\"ssh_config\":null,\"telnet_config\":null,\"interaction_date\":null,\"updated_at\":null}],"
                + "\"tag_set\":[{\"local_id\":2,\"label\":\"staging\",\"updated_at\":null}],\"delete_sets\":{}}");
        assertEquals(200, answer[0]);
        long dbServerId = -1;
        // Items with a null local_id are skipped, and the one with a local_id is taken as the new
        // host's server id. dbServerId stays -1 if none matches.
        for (JsonElement item : ((JsonObject) answer[1]).getAsJsonArray("host_set")) {
            if (!item.getAsJsonObject().get("local_id").isJsonNull()) {
                dbServerId = item.getAsJsonObject().get("id").getAsLong();
            }
        }

        // The partial sync pulls the other device's host, found by its server id, with title and
        // address decrypted, and its tag.
        registry.getSyncServiceHelper().startPartialSync();
        pump();
        HostDBModel arrived = registry.getHostsDBAdapter().getItemByRemoteId(dbServerId);
        assertNotNull(arrived);
        assertEquals("db", arrived.getTitle());
        assertEquals("db.example.com", arrived.getAddress());
        assertEquals(1, registry.getTagDBAdapter().getItemListWhichNotDeleted().size());

        // Reloading all data must keep the two hosts, one each, with no duplicate of either.
        registry.getSyncServiceHelper().reloadAllData();
        pump();
        List<HostDBModel> reloaded = registry.getHostsDBAdapter().getItemListWhichNotDeleted();
        assertEquals(2, reloaded.size());
        assertEquals("db.example.com", registry.getHostsDBAdapter().getItemByRemoteId(dbServerId).getAddress());
    }

    @Test
    public void deletionsTravelBothWays() throws Exception {
        signUp(true);
        AdapterRegistry registry = AdapterRegistry.getInstance();
        long webId = registry.getHostsDBAdapter().add(new HostDBModel("web", null, "web.example.com"));
        long dbId = registry.getHostsDBAdapter().add(new HostDBModel("db", null, "db.example.com"));
        // These configs use default values and are linked to no host, so only their own deletion
        // can remove them.
        long sshConfigId = registry.getSshConfigDBAdapter().add(new SshRemoteConfigDBModel());
        long telnetConfigId = registry.getTelnetConfigDBAdapter().add(new TelnetRemoteConfigDBModel());
        registry.getSyncServiceHelper().startFullSync();
        pump();
        long telnetServerId = registry.getTelnetConfigDBAdapter().getItemByLocalId(telnetConfigId).getIdOnServer();
        long webServerId = registry.getHostsDBAdapter().getItemByLocalId(webId).getIdOnServer();
        long dbServerId = registry.getHostsDBAdapter().getItemByLocalId(dbId).getIdOnServer();
        assertEquals(2, server.getItems(EMAIL, "host_set").size());

        // Deleted here: the server drops it and the local row goes once the server confirms.
        registry.getHostsDBAdapter().setStatusByLocalId(webId, 2);
        registry.getSyncServiceHelper().startFullSync();
        pump();
        List<JsonObject> left = server.getItems(EMAIL, "host_set");
        assertEquals(1, left.size());
        assertEquals(dbServerId, left.get(0).get("id").getAsLong());
        // The local row is gone whether it is looked up by its local id or by its former server
        // id.
        assertNull(registry.getHostsDBAdapter().getItemByLocalId(webId));
        assertNull(registry.getHostsDBAdapter().getItemByRemoteId(webServerId));

        // Deleted on another device: the partial sync removes the local row.
        assertEquals(200, call("POST", "api/v3/terminal/bulk/", secondDevice(),
                "{\"last_synced\":\"\",\"delete_sets\":{\"host_set\":[" + dbServerId + "],\"telnetconfig_set\":["
                        + telnetServerId + "]}}")[0]);
        // The partial sync applies the other device's delete sets: the db host and the telnet
        // config go locally.
        registry.getSyncServiceHelper().startPartialSync();
        pump();
        assertTrue(server.getItems(EMAIL, "host_set").isEmpty());
        assertNull(registry.getHostsDBAdapter().getItemByLocalId(dbId));
        assertNull(registry.getTelnetConfigDBAdapter().getItemByLocalId(telnetConfigId));
        // The SSH config was in no delete set, so it must survive, which shows deletes apply per
        // set and per id.
        assertNotNull(registry.getSshConfigDBAdapter().getItemByLocalId(sshConfigId));
    }

    @Test
    public void aChangeToAnObjectDeletedElsewhereShowsTheMergeIssueAndReloads() throws Exception {
        signUp(true);
        AdapterRegistry registry = AdapterRegistry.getInstance();
        long hostId = registry.getHostsDBAdapter().add(new HostDBModel("web", null, "web.example.com"));
        registry.getSyncServiceHelper().startFullSync();
        pump();
        long serverId = registry.getHostsDBAdapter().getItemByLocalId(hostId).getIdOnServer();
        // The host is deleted on the server by the second device, and then the local copy gets
        // status 1 before this device syncs again.
        assertEquals(200, call("POST", "api/v3/terminal/bulk/", secondDevice(),
                "{\"last_synced\":\"\",\"delete_sets\":{\"host_set\":[" + serverId + "]}}")[0]);
        registry.getHostsDBAdapter().setStatusByLocalId(hostId, 1);

        // The main screen is started before the sync so there is an activity to show the merge
        // dialog.
        MainScreen screen = MainScreen.start();
        registry.getSyncServiceHelper().startFullSync();
        pump();
        // The newest alert dialog must be showing and titled with the merge-issue string.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.activity.getString(R.string.merge_issue_title), shadowOf(dialog).getTitle().toString());
        // Pressing the positive button and pumping ends with the local host removed, so the reload
        // takes the server's state.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();

        assertNull(registry.getHostsDBAdapter().getItemByLocalId(hostId));
        assertTrue(registry.getHostsDBAdapter().getItemListWhichNotDeleted().isEmpty());
    }

    @Test
    public void withoutIdentitySyncAConfigWhoseLocalRowIsGoneStillMerges() throws Exception {
        signUp(true);
        // Identity sync is switched off and committed before the merges below, so they run with
        // that setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.settings_key_sync_identities), false).commit();
        AdapterRegistry registry = AdapterRegistry.getInstance();

        // The server answers with the local ids this device sent; the rows were removed here meanwhile.
        new BulkMergeSshConfigs().mergeDefaultTime(new Gson().fromJson("{\"id\":5,\"local_id\":999,\"port\":22}", SshConfigFullData.class));
        new BulkMergeTelnetConfigs().mergeDefaultTime(new Gson().fromJson("{\"id\":6,\"local_id\":999,\"port\":23}", TelnetConfigFullData.class));
        assertNull(registry.getSshConfigDBAdapter().getItemByLocalId(999));
        assertNull(registry.getTelnetConfigDBAdapter().getItemByLocalId(999));
    }

    @Test
    public void mobileSettingsAreSentFromTheSettingsScreenAndFetchedBySync() throws Exception {
        signUp(true);
        MainScreen screen = MainScreen.start();
        pump();
        // The preferences screen is opened from the drawer. The sync-identities preference's
        // change listener is called directly with false, which is the path that sends the setting
        // to the server.
        screen.openFromDrawer(R.string.preferences);
        Preference syncKeys = ((PreferenceFragment) screen.content()).findPreference(app.getString(R.string.settings_key_sync_identities));
        syncKeys.getOnPreferenceChangeListener().onPreferenceChange(syncKeys, false);
        pump();
        // The server's mobile settings then hold synchronize_key false.
        assertFalse(server.getAccount(EMAIL).getAsJsonObject("settings").get("synchronize_key").getAsBoolean());

        // Another device changes the settings; the next sync brings them here.
        assertEquals(200, call("PUT", "api/v2/setting/mobile/", secondDevice(),
                "{\"color_scheme\":\"solarized dark\",\"synchronize_key\":true,\"agent_forwarding\":true}")[0]);
        // The full sync fetches the settings that the other device wrote.
        AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
        pump();
        SharedPreferences preferences = AdapterRegistry.getInstance().getSharedPreferences();
        // "solarized dark" arrives as "Solarized Dark" under color_scheme_settings,
        // agent_forwarding sets use_ssh_agent_forwarding, and synchronize_key true turns identity
        // sync back on.
        assertEquals("Solarized Dark", preferences.getString("color_scheme_settings", null));
        assertTrue(preferences.getBoolean("use_ssh_agent_forwarding", false));
        assertTrue(SyncServiceHelper.isIdentitySynced());
    }

    @Test
    public void aPushThatTerminalDataChangedStartsAPartialSync() throws Exception {
        signUp(true);
        AdapterRegistry registry = AdapterRegistry.getInstance();
        registry.getSyncServiceHelper().startFullSync();
        pump();
        BugReportingEncryptor encryptor = new BugReportingEncryptor();
        // The second device adds a host on the server, which this device has not fetched yet.
        assertEquals(200, call("POST", "api/v3/terminal/bulk/", secondDevice(), "{\"last_synced\":\"\",\"host_set\":[{"
                + "\"local_id\":1,\"label\":\"" + encryptor.encrypt("db") + "\",\"address\":\""
                + encryptor.encrypt("db.example.com") + "\"}]}")[0]);

        // The push service delivers what the server sent to this device's push token.
        JsonObject device = server.getAccount(EMAIL).getAsJsonObject("devices").entrySet().iterator().next()
                .getValue().getAsJsonObject();
        // The first entry of the account's devices supplies the token, and takePushes returns the
        // messages the server queued for it.
        List<String> pushes = server.takePushes(device.get("push_token").getAsString());
        // Exactly one push is queued, with the text "Terminal data updated!".
        assertEquals(Collections.singletonList("Terminal data updated!"), pushes);
        // The push is replayed as the receive broadcast for this package, with the message under
        // "info", as the push service would deliver it.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("info", pushes.get(0)));
        pump();

        // After pump the other device's host is the only local host, so the push alone led to a
        // sync that fetched it.
        List<HostDBModel> hosts = registry.getHostsDBAdapter().getItemListWhichNotDeleted();
        assertEquals(1, hosts.size());
        assertEquals("db.example.com", hosts.get(0).getAddress());
    }
}

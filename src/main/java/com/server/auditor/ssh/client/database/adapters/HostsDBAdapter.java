/*
 * Reads hosts through the content resolver and turns them into application Host objects or sync
 * payloads. getItemsSearch queries the "host_app" view with rows of status 2 filtered out, and
 * associateCursorToList walks the cursor row by row, decrypting secrets with the shared static
 * cryptor and building identity, SSH, local and telnet properties. Several rows with the same _id
 * are merged into one Host. getApplicationModel reuses that mapper for a single id, while
 * getModelForApi reads the "host_api" view into a HostWithForeign. Group-filtered lists and counts
 * go through the base adapter's queries against the table that getTable names.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.valmenex.terminal.logging.ExceptionReporter;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.encryption.ContextEncryptor;
import com.server.auditor.ssh.client.keygen.callback.Cryptor;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.util.AppUtils;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;
import com.server.auditor.ssh.client.synchronization.api.models.host.HostWithForeign;

import java.util.ArrayList;
import java.util.List;

public class HostsDBAdapter extends DbAdapterAbstract<HostDBModel> {
    /**
     * One cryptor is shared by every adapter instance and is used for the password, private key
     * and passphrase columns.
     */
    private static final Cryptor sCryptor = new ContextEncryptor();
    /**
     * These fields are mutable statics: getTable returns TABLE, and APP_VIEW is the view used by
     * both getItemsSearch and getApplicationModel.
     */
    public static String TABLE = "hosts";
    public static String APP_VIEW = "host_app";

    public HostsDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    /**
     * The group id is formatted straight into the clause, so group 5 gives "group_id=5", which is
     * handed to the base getItemList.
     */
    public List<HostDBModel> getItemsListByGroupId(long group_id) {
        String condition = String.format("%s=%s", "group_id", group_id);
        return getItemList(condition);
    }

    /**
     * For group 5 the clause becomes "group_id=5 and status!=2", so rows with status 2 are left
     * out of the count.
     */
    public int getItemsCountWhichNotDeleted(long group_id) {
        String condition = String.format("%s=%s and %s!=%s",
                "group_id", group_id,
                "status", 2);
        return getItemCount(condition);
    }

    /**
     * The caller's clause is wrapped in parentheses so that an "or" inside it cannot bypass the
     * status filter: a where of "a or b" becomes "status!=2 and (a or b)". selectionArguments fill
     * any "?" placeholders in that clause.
     */
    private List<Host> getItemsSearch(String where, String[] selectionArguments) {
        Cursor cursor = mContentResolver.query(getViewContentUri(APP_VIEW),
                null,
                String.format("%s!=%s and (%s)",
                        "status", 2,
                        where),
                selectionArguments,
                null);

        // The mapper reads every row before the cursor is closed, so the close has to stay after
        // this call.
        List<Host> list = associateCursorToList(cursor);

        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Maps a host-view cursor to Hosts, returning an empty list for a null cursor or a cursor with
     * no rows. Each row carries one host plus one identity, and rows sharing an _id are folded
     * into the Host created from the first such row.
     */
    private List<Host> associateCursorToList(Cursor cursor) {
        List<Host> list = new ArrayList<Host>();

        if (cursor != null) {
            // Column positions are resolved once here, outside the loop, and reused for every row.
            int id = cursor.getColumnIndex("_id");
            int address = cursor.getColumnIndex("address");
            int label = cursor.getColumnIndex("title");
            int hostOs = cursor.getColumnIndex("host_os");
            int icon = cursor.getColumnIndex("icon");
            int sshFontSize = cursor.getColumnIndex("ssh_config_font_size");
            int localFontSize = cursor.getColumnIndex("local_config_font_size");
            int telnetFontSize = cursor.getColumnIndex("telnet_config_font_size");
            int sshPort = cursor.getColumnIndex("ssh_port");
            int telnetPort = cursor.getColumnIndex("telnet_port");
            int strictHostKeyChecking = cursor.getColumnIndex("strict_check_host_key");
            int useSshKey = cursor.getColumnIndex("use_ssh_key");
            int isForwardPort = cursor.getColumnIndex("is_forward_port");
            int isCursorBlinkSsh = cursor.getColumnIndex("ssh_is_cursor_blink");
            int isCursorBlinkTelnet = cursor.getColumnIndex("telnet_is_cursor_blink");
            int timeout = cursor.getColumnIndex("timeout");
            int keepAlive = cursor.getColumnIndex("keep_alive_packages");
            int sshColorScheme = cursor.getColumnIndex("ssh_color_scheme");
            int localColorScheme = cursor.getColumnIndex("local_color_scheme");
            int telnetColorScheme = cursor.getColumnIndex("telnet_color_scheme");
            int sshCharset = cursor.getColumnIndex("ssh_charset");
            int localCharset = cursor.getColumnIndex("local_charset");
            int telnetCharset = cursor.getColumnIndex("telnet_charset");
            int privateKeyColumn = cursor.getColumnIndex("privateKey");
            int passphrase = cursor.getColumnIndex("passPhrase");
            int sshConfigId = cursor.getColumnIndex("ssh_config_id");
            int localConfigId = cursor.getColumnIndex("local_config_id");
            int telnetConfigId = cursor.getColumnIndex("telnet_config_id");
            int sshIdentityId = cursor.getColumnIndex("ssh_identity_id");
            int telnetIdentityId = cursor.getColumnIndex("telnet_identity_id");
            int identityId = cursor.getColumnIndex("identity_id");
            int identityLabel = cursor.getColumnIndex("identity_title");
            int username = cursor.getColumnIndex("username");
            int password = cursor.getColumnIndex("password");
            int isIdentityVisible = cursor.getColumnIndex("identity_is_visible");
            int keyId = cursor.getColumnIndex("ssh_key_id");
            int keyLabel = cursor.getColumnIndex("ssh_key_title");
            int groupId = cursor.getColumnIndex("group_id");
            int recentConnectionDate = cursor.getColumnIndex("recent_connection_date");
            int interaction_date = cursor.getColumnIndex("interaction_date");
            int sshSnippetId = cursor.getColumnIndex("ssh_snippet_id");
            int localSnippetId = cursor.getColumnIndex("local_snippet_id");
            int startUpSnippetTitle = cursor.getColumnIndex("start_up_snippet_title");
            int startUpSnippetExpression = cursor.getColumnIndex("start_up_snippet_expression");
            int localShellPath = cursor.getColumnIndex("local_shell_path");
            int localShellArgc = cursor.getColumnIndex("local_shell_argc");

            // moveToFirst is false on an empty cursor, which skips the loop and leaves the list
            // empty.
            if (cursor.moveToFirst()) {
                do {
                    String label_ = cursor.getString(label);
                    String address_ = cursor.getString(address);
                    String icon_ = cursor.getString(icon);
                    String hostOs_ = cursor.getString(hostOs);
                    long id_ = cursor.getLong(id);
                    Long groupId_ = cursor.getLong(groupId);
                    String connectionDate = cursor.getString(recentConnectionDate);
                    String interactionDate = cursor.getString(interaction_date);

                    long identityId_ = cursor.getLong(identityId);
                    String identityLabel_ = cursor.getString(identityLabel);
                    String username_ = cursor.getString(username);
                    // A NULL password column is turned into an empty string by nullToEmpty before
                    // it reaches decrypt.
                    String password_ = sCryptor.decrypt(AppUtils.nullToEmpty(cursor.getString(password)));
                    boolean isVisible = cursor.getInt(isIdentityVisible) == 1;

                    //create and bind ssh key to identity
                    SshKeyDBModel sshKey = null;
                    // A key is built only when ssh_key_id is set, and its private key and
                    // passphrase are decrypted the same way as the password.
                    if (!cursor.isNull(keyId)) {
                        String privateKey = sCryptor.decrypt(AppUtils.nullToEmpty(cursor.getString(privateKeyColumn)));
                        String passphrase_ = sCryptor.decrypt(AppUtils.nullToEmpty(cursor.getString(passphrase)));
                        String keyLabel_ = cursor.getString(keyLabel);

                        // If the SshKeyDBModel constructor throws a NullPointerException, sshKey
                        // stays null and the identity below is built without a key.
                        try {
                            sshKey = new SshKeyDBModel(keyLabel_, passphrase_, privateKey, "");
                            sshKey.setIdInDatabase(cursor.getLong(keyId));
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    }

                    // The identity is built on every row, but it is attached below only to the
                    // connection configs whose identity id matches it.
                    Identity identity = new Identity(
                            identityLabel_,
                            username_,
                            password_,
                            sshKey,
                            identityId_,
                            isVisible
                    );

                    SshProperties sshProps = null;
                    boolean isBoundToSshIdentity = false;

                    // SSH properties exist only when the row has an ssh_config_id, so a host
                    // without one gets null SSH properties.
                    if (!cursor.isNull(sshConfigId)) {
                        Integer fontSize = cursor.getInt(sshFontSize);
                        Integer port = cursor.getInt(sshPort);
                        boolean checkHostKey = cursor.getInt(strictHostKeyChecking) == 1;
                        boolean useKey = cursor.getInt(useSshKey) == 1;
                        boolean forwardPort = cursor.getInt(isForwardPort) == 1;
                        boolean blinkCursor = cursor.getInt(isCursorBlinkSsh) == 1;
                        int timeout_ = cursor.getInt(timeout);
                        int keepAlive_ = cursor.getInt(keepAlive);
                        String colorScheme = cursor.getString(sshColorScheme);
                        String charset = cursor.getString(sshCharset);
                        long id_config = cursor.getLong(sshConfigId);

                        // the identity is attached to the ssh config only when it belongs to it
                        Identity sshIdentity = null;
                        // For example, a row with identity_id 7 and ssh_identity_id 7 attaches the
                        // identity. With ssh_identity_id 9 or NULL, sshIdentity stays null and
                        // isBoundToSshIdentity is false, which the merge step relies on.
                        isBoundToSshIdentity = !cursor.isNull(sshIdentityId) && identityId_ == cursor.getLong(sshIdentityId);
                        if (isBoundToSshIdentity)
                            sshIdentity = identity;

                        SnippetItem startUpSnippet = null;

                        // A start-up snippet needs both its id and its expression, while a NULL
                        // title is allowed. The SSH and local branches read the same title and
                        // expression columns and differ only in the snippet id column.
                        if (!cursor.isNull(sshSnippetId) && !cursor.isNull(startUpSnippetExpression)) {
                            long id_snippet = cursor.getLong(sshSnippetId);
                            String snippetExpression = cursor.getString(startUpSnippetExpression);
                            String snippetTitle = cursor.isNull(startUpSnippetTitle) ? null : cursor.getString(startUpSnippetTitle);
                            startUpSnippet = new SnippetItem(snippetTitle, snippetExpression, id_snippet);
                        }
                        sshProps = new SshProperties(
                                port,
                                colorScheme,
                                fontSize,
                                charset,
                                sshIdentity,
                                id_config,
                                startUpSnippet
                        );
                    }

                    LocalProperties localProperties = null;

                    // Local-terminal properties are built only when local_config_id is set. The
                    // shell path and argument columns are passed through as raw strings.
                    if (!cursor.isNull(localConfigId)) {
                        Integer fontSize = cursor.getInt(localFontSize);
                        String colorScheme = cursor.getString(localColorScheme);
                        String charset = cursor.getString(localCharset);
                        String shellPath = cursor.getString(localShellPath);
                        String shellArgc = cursor.getString(localShellArgc);
                        long id_config = cursor.getLong(localConfigId);

                        SnippetItem startUpSnippet = null;

                        if (!cursor.isNull(localSnippetId) && !cursor.isNull(startUpSnippetExpression)) {
                            long id_snippet = cursor.getLong(localSnippetId);
                            String snippetExpression = cursor.getString(startUpSnippetExpression);
                            String snippetTitle = cursor.isNull(startUpSnippetTitle) ? null : cursor.getString(startUpSnippetTitle);
                            startUpSnippet = new SnippetItem(snippetTitle, snippetExpression, id_snippet);
                        }
                        localProperties = new LocalProperties(
                                id_config,
                                colorScheme,
                                fontSize,
                                charset,
                                startUpSnippet,
                                shellPath,
                                shellArgc);
                    }

                    TelnetProperties telnetProp = null;
                    boolean isBoundToTelnetIdentity = false;

                    // Telnet properties are built only when telnet_config_id is set, with the same
                    // identity-matching rule as SSH.
                    if (!cursor.isNull(telnetConfigId)) {
                        long id_config = cursor.getLong(telnetConfigId);

                        Integer port = cursor.getInt(telnetPort);
                        Integer fontSize = cursor.getInt(telnetFontSize);
                        String colorScheme = cursor.getString(telnetColorScheme);
                        String charset = cursor.getString(telnetCharset);
                        boolean blinkCursor = cursor.getInt(isCursorBlinkTelnet) == 1;
                        isBoundToTelnetIdentity = !cursor.isNull(telnetIdentityId) && identityId_ == cursor.getLong(telnetIdentityId);

                        // The identity variable is cleared rather than given a separate telnet
                        // copy. This is harmless only because the SSH block above has already
                        // taken its own reference, so moving the SSH block after this point would
                        // lose the SSH identity.
                        if (!isBoundToTelnetIdentity)
                            identity = null;

                        telnetProp = new TelnetProperties(
                                id_config,
                                colorScheme,
                                fontSize,
                                charset,
                                port,
                                identity);
                    }

                    // The group is fetched through the registry's group adapter with one lookup
                    // per row, including rows that end up merged into an existing host.
                    GroupDBModel group = AdapterRegistry.getInstance().getGroupDBAdapter().getItemByLocalId(groupId_);

                    // For a repeated _id, only the properties of the connection whose identity
                    // matched on this row are reapplied, and telnet wins when both match. The
                    // local properties and group from later rows are dropped. Each row scans the
                    // whole list, so the cost grows with the square of the row count.
                    boolean alreadyExist = false;
                    try {
                        // one host may come in several rows, one per bound identity
                        for (Host item : list) {
                            if (item.getLocalId() == id_) {
                                if (isBoundToTelnetIdentity) {
                                    item.applyProperties(ConnectionType.telnet, telnetProp);
                                } else if (isBoundToSshIdentity) {
                                    item.applyProperties(ConnectionType.ssh, sshProps);
                                }
                                alreadyExist = true;
                            }
                        }


                        // The first row seen for an _id creates the Host with whatever SSH, telnet
                        // and local properties that row produced.
                        if (!alreadyExist) {
                            list.add(
                                    new Host(
                                            address_,
                                            label_,
                                            sshProps,
                                            telnetProp,
                                            localProperties,
                                            group,
                                            hostOs_,
                                            id_,
                                            connectionDate,
                                            interactionDate
                                    ));
                        }
                    } catch (Exception e) {
                        // A failure while merging or adding a row is printed and reported, that
                        // row is skipped, and the loop moves on to the next one.
                        e.printStackTrace();
                        ExceptionReporter.getDefaultInstance().getCallback().logException(e);
                    }

                } while (cursor.moveToNext());
            }
        }

        return list;
    }

    /**
     * The base adapter uses this name for its generic queries, such as the group-filtered list and
     * count above.
     */
    @Override
    protected String getTable() {
        return TABLE;
    }

    @Override
    public HostDBModel createItemFromCursor(Cursor cursor) {
        return new HostDBModel(cursor);
    }

    /**
     * Unlike createItemFromCursor, this goes through HostDBModel's factory that also resolves
     * referenced records from the cursor.
     */
    @Override
    public HostDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        return HostDBModel.getHostDBModelWithExternalReferences(cursor);
    }

    /**
     * A where of "1" makes the clause "status!=2 and (1)", which returns every host whose status
     * is not 2. The null arguments mean there are no placeholders to fill.
     */
    public List<Host> getItemsForBaseAdapter() {
        return getItemsSearch("1", null);
    }

    /**
     * Builds the sync payload for one host by appending its database id to the "host_api" view URI
     * and reading only the first row. Returns null when the cursor is null or empty.
     */
    public HostWithForeign getModelForApi(HostDBModel host) {
        HostWithForeign result = null;
        Uri uri = getViewContentUri("host_api");
        uri = ContentUris.withAppendedId(uri, host.getIdInDatabase());
        Cursor cursor = mContentResolver.query(uri,
                null,
                null,
                null,
                null);

        if (cursor != null && cursor.moveToFirst()) {
            int addressColumn = cursor.getColumnIndex("address");
            int labelColumn = cursor.getColumnIndex("title");
            int hostosColumn = cursor.getColumnIndex("host_os");
            int iconColumn = cursor.getColumnIndex("icon");
            int interactionDate = cursor.getColumnIndex("interaction_date");
            int sshConfigIdColumn = cursor.getColumnIndex("ssh_config_id");
            int tlnConfigIdColumn = cursor.getColumnIndex("telnet_config_id");
            int groupIdColumn = cursor.getColumnIndex("group_id");

            String hostname = cursor.getString(addressColumn);
            String label = cursor.getString(labelColumn);
            String hostos = cursor.getString(hostosColumn);
            String icon = cursor.getString(iconColumn);
            String interactionDateString = cursor.getString(interactionDate);
            // A NULL column becomes a null Long rather than 0, so the payload can tell "no SSH
            // config, telnet config or group" apart from an id of 0.
            Long sshConfigId = !cursor.isNull(sshConfigIdColumn) ?
                    cursor.getLong(sshConfigIdColumn) : null;
            Long telnetConfigId = !cursor.isNull(tlnConfigIdColumn) ?
                    cursor.getLong(tlnConfigIdColumn) : null;
            Long groupId = !cursor.isNull(groupIdColumn) ?
                    cursor.getLong(groupIdColumn) : null;
            // The cursor is closed as soon as the values are read, and the else branch closes it
            // when there is no row, so it is closed on every non-null path.
            cursor.close();

            result = new HostWithForeign(hostname, label, hostos, icon, sshConfigId, telnetConfigId,
                    groupId, interactionDateString);
        } else if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Loads a single host by appending its local id to the "host_app" view URI and passing the
     * result through the shared mapper. Unlike getItemsSearch, no status condition is added.
     */
    public Host getApplicationModel(long localId) {
        Host host = null;
        Uri uri = getViewContentUri(APP_VIEW);
        uri = ContentUris.withAppendedId(uri, localId);
        Cursor cursor = mContentResolver.query(uri,
                null,
                null,
                null,
                null);

        if(cursor != null){
            List<Host> result = associateCursorToList(cursor);
            cursor.close();
            // Rows with the same _id are merged by the mapper, so the host is the first and
            // usually only element. An empty result leaves the return value null.
            if(!result.isEmpty()) {
                host = result.get(0);
            }
        }
        return host;
    }
}

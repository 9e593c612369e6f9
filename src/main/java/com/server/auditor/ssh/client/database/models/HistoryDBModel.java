/*
 * Maps one connection history entry between a SQLite row, a live Connection and the rest of the
 * app, using the same column names when reading in HistoryDBModel(Cursor) and when writing in
 * toContentValues. The Connection constructor first fills the shared fields through the main
 * constructor. It then sets the type-specific ones (port, user name, password, startup snippet,
 * SSH key, local shell settings) by switching on the connection type. Passwords from a Connection
 * or from setPassword go through the shared sCryptor before they are kept, while the cursor
 * constructor loads the stored column unchanged. getURI rebuilds a connection URI from the stored
 * type name, host, user and port.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.encryption.ContextEncryptor;
import com.server.auditor.ssh.client.keygen.callback.Cryptor;
import com.server.auditor.ssh.client.interfaces.DatabaseModel;
import com.server.auditor.ssh.client.interfaces.SyncableModel;
import com.server.auditor.ssh.client.util.AppUtils;
import com.server.auditor.ssh.client.util.LocalUriHolder;
import com.server.auditor.ssh.client.util.UriUtils;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;

import java.net.URI;

public class HistoryDBModel implements DatabaseModel, SyncableModel {

    private long mId;

    private String mTitle;

    private String mUserName;

    private String mHost;

    private Integer mPort;

    private String mPassword;

    private Long mSshKeyId;

    /**
     * Holds a ConnectionType constant's name. getURI parses it back with ConnectionType.valueOf,
     * so it must match a constant name exactly or be empty.
     */
    private String mConnectionType;

    private Long mStartupSnippetId;

    private Integer mFontSize;

    private String mColorScheme;

    private String mCharset;

    private String mLocalShellPath;

    /**
     * Holds local shell arguments joined with commas, or null when there are none.
     */
    private String mLocalShellArgc;

    /**
     * One cryptor is shared by every instance and applied to each password set from a Connection
     * or through setPassword.
     */
    private static final Cryptor sCryptor = new ContextEncryptor();

    public HistoryDBModel(String title, String userName, String host, Integer port, String password, Long sshKeyId,
                          String connectionType, Long startupSnippetId, Integer fontSize, String colorScheme,
                          String charset, String localShellPath, String localShellArgc) {
        mTitle = title;
        // A null or empty title is stored as "", so this constructor never leaves the title null.
        // The user name gets the same treatment below, though setUsername or the Connection
        // constructor can later assign another value.
        if (TextUtils.isEmpty(mTitle)) {
            mTitle = "";
        }
        mUserName = userName;
        if (TextUtils.isEmpty(mUserName)) {
            mUserName = "";
        }
        mHost = host;
        mPort = port;
        mPassword = password;
        mSshKeyId = sshKeyId;
        mConnectionType = connectionType;
        mStartupSnippetId = startupSnippetId;
        mFontSize = fontSize;
        mColorScheme = colorScheme;
        mCharset = charset;
        mLocalShellPath = localShellPath;
        mLocalShellArgc = localShellArgc;
    }

    /**
     * Reads a row using the column names that toContentValues writes, plus _id. The key and
     * snippet ids are passed as null here and filled in below.
     */
    public HistoryDBModel(Cursor cursor) {
        this(cursor.getString(cursor.getColumnIndex("title")),
                cursor.getString(cursor.getColumnIndex("username")),
                cursor.getString(cursor.getColumnIndex("host")),
                cursor.getInt(cursor.getColumnIndex("port")),
                cursor.getString(cursor.getColumnIndex("password")),
                null,
                cursor.getString(cursor.getColumnIndex("history_type")),
                null,
                cursor.getInt(cursor.getColumnIndex("font_size")),
                cursor.getString(cursor.getColumnIndex("color_schema")),
                cursor.getString(cursor.getColumnIndex("charset")),
                cursor.getString(cursor.getColumnIndex("local_shell_path")),
                cursor.getString(cursor.getColumnIndex("local_shell_argc"))
        );

        // Checking isNull first keeps a SQL NULL as a null Long instead of turning it into a
        // numeric id.
        if (!cursor.isNull(cursor.getColumnIndex("ssh_key_id")))
            mSshKeyId = cursor.getLong(cursor.getColumnIndex("ssh_key_id"));
        if (!cursor.isNull(cursor.getColumnIndex("start_up_snippet_id")))
            mStartupSnippetId = cursor.getLong(cursor.getColumnIndex("start_up_snippet_id"));
        // _id is not among the columns toContentValues writes, so mId comes only from this column
        // or from setIdInDatabase.
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
    }

    /**
     * Title, address, font size, color scheme and charset apply to every type, and the other
     * fields start null and are filled per type below. For a local connection, the user name stays
     * "" from the main constructor, and the port and password stay null.
     */
    public HistoryDBModel(Connection connection) {
        this(
                connection.getTitle(),
                null,
                connection.getAddress(),
                null,
                null,
                null,
                null,
                null,
                connection.getFontSize(),
                connection.getColorScheme(),
                connection.getCharset(),
                null,
                null);
        // Stores the enum constant's name, which is the form getURI parses back.
        mConnectionType = connection.getItem().name();
        switch (connection.getItem()) {
            case local:
                // The argument string stays null unless there is at least one argument.
                mLocalShellArgc = null;
                mLocalShellPath = connection.getLocalProperties().getWorkingDirectory();
                if (connection.getLocalProperties().getArguments() != null
                        && connection.getLocalProperties().getArguments().length > 0) {
                    // For example, arguments {"-l", "-i"} are stored as "-l,-i".
                    mLocalShellArgc = TextUtils.join(",", connection.getLocalProperties()
                            .getArguments());
                }
                SnippetItem startupSnippet = connection.getLocalProperties().getSnippet();
                if (startupSnippet != null) {
                    mStartupSnippetId = startupSnippet.getId();
                }
                break;
            case telnet:
                mUserName = connection.getRemoteTelnetProperties().getIdentityUsername();
                mPort = connection.getRemoteTelnetProperties().getRemotePort();
                mPassword = AppUtils.nullToEmpty(connection.getRemoteTelnetProperties().getIdentityPassword());
                // The password is kept only as sCryptor's output, with null turned into "" first.
                // The SSH branch does the same.
                mPassword = sCryptor.encrypt(mPassword);
                break;
            case ssh:
                mUserName = connection.getRemoteSshProperties().getIdentityUsername();
                mPort = connection.getRemoteSshProperties().getRemotePort();
                mPassword = AppUtils.nullToEmpty(connection.getRemoteSshProperties().getIdentityPassword());
                mPassword = sCryptor.encrypt(mPassword);
                SnippetItem snippet = connection.getRemoteSshProperties().getSnippet();
                if (snippet != null) {
                    mStartupSnippetId = snippet.getId();
                }
                if (connection.getRemoteSshProperties().getSshKeyModel() != null) {
                    // Stores the selected key's local database id, not the key itself.
                    mSshKeyId = connection.getRemoteSshProperties().getSshKeyModel().getIdInDatabase();
                }
                break;
            // Any other connection type keeps only the shared fields and its type name.
            default:
                break;
        }
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getUserName() {
        return mUserName;
    }

    public String getHost() {
        return mHost;
    }

    public Integer getPort() {
        return mPort;
    }

    public String getPassword() {
        return mPassword;
    }

    public Long getSshKeyId() {
        return mSshKeyId;
    }

    public String getConnectionType() {
        return mConnectionType;
    }

    public Long getStartupSnippetId() {
        return mStartupSnippetId;
    }

    public Integer getFontSize() {
        return mFontSize;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public String getCharset() {
        return mCharset;
    }

    public String getLocalShellPath() {
        return mLocalShellPath;
    }

    public String getLocalShellArgc() {
        return mLocalShellArgc;
    }

    @Nullable
    public URI getURI() {
        // Returns null when no type is stored. A type name that is not a ConnectionType constant
        // makes valueOf throw IllegalArgumentException.
        if (!TextUtils.isEmpty(mConnectionType)) {
            switch (ConnectionType.valueOf(mConnectionType)) {
                case local:
                    return LocalUriHolder.getLocalUri();
                case telnet:
                    return UriUtils.makeTelnetUri2(mHost, mUserName, mPort);
                // ssh, none and both_ssh_telnet all produce an SSH URI. Any constant not listed
                // here falls through to return null.
                case ssh:
                case none:
                case both_ssh_telnet:
                    return UriUtils.makeSshUri2(mUserName, mHost, mPort);
            }
        }
        return null;
    }

    public void setPort(Integer port) {
        mPort = port;
    }

    public void setUsername(String username) {
        mUserName = username;
    }

    /**
     * Unlike the other setters, this one stores the cryptor's output for the given password, with
     * null treated as "".
     */
    public void setPassword(String password) {
        mPassword = sCryptor.encrypt(AppUtils.nullToEmpty(password));
    }

    public void setConnectionType(String connectionType) {
        mConnectionType = connectionType;
    }

    public void setCharset(String charset) {
        mCharset = charset;
    }

    public void setFontSize(Integer fontSize) {
        mFontSize = fontSize;
    }

    public void setColorScheme(String schemeName) {
        mColorScheme = schemeName;
    }

    @Override
    public ContentValues toContentValues() {
        // Writes every field, including nulls, which become NULL columns. mId is left out.
        ContentValues values = new ContentValues();

        values.put("title", mTitle);
        values.put("username", mUserName);
        values.put("host", mHost);
        values.put("port", mPort);
        values.put("password", mPassword);
        values.put("ssh_key_id", mSshKeyId);
        values.put("history_type", mConnectionType);
        values.put("start_up_snippet_id", mStartupSnippetId);
        values.put("font_size", mFontSize);
        values.put("color_schema", mColorScheme);
        values.put("charset", mCharset);
        values.put("local_shell_path", mLocalShellPath);
        values.put("local_shell_argc", mLocalShellArgc);

        return values;
    }

    @Override
    public long getIdInDatabase() {
        return mId;
    }

    @Override
    public void setIdInDatabase(long id) {
        mId = id;
    }

    /**
     * The sync side is fixed: the server id is -1, the status is 1, there is no update time, and
     * the matching setters ignore their arguments.
     */
    @Override
    public long getIdOnServer() {
        return -1;
    }

    public void setIdOnServer(long idOnServer) {

    }

    public int getStatus() {
        return 1;
    }

    @Override
    public void setStatus(int status) {

    }

    public String getUpdatedAtTime() {
        return null;
    }

    public void setUpdatedAtTime(String updatedAtTime) {

    }
}

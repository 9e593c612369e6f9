/*
 * Reads and matches rows of the "history" table through the content resolver. Lists come back with
 * the highest _id first, and getLastItem takes the first row of that same order.
 * getItemByConnection compares a connection only against that newest row, using different fields
 * for each connection type. A match is therefore found only when the same connection is used again
 * with no other entry added in between. getTable supplies the table name to the inherited adapter
 * logic.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;
import android.text.TextUtils;

import com.server.auditor.ssh.client.database.models.HistoryDBModel;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.models.connections.ConnectionType;
import com.server.auditor.ssh.client.models.properties.LocalProperties;
import com.server.auditor.ssh.client.models.properties.TelnetProperties;

import java.util.ArrayList;
import java.util.List;

public class HistoryDBAdapter extends DbAdapterAbstract<HistoryDBModel> {

    /**
     * Table name returned by getTable.
     */
    public static String TABLE = "history";

    public HistoryDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public HistoryDBModel createItemFromCursor(Cursor cursor) {
        return new HistoryDBModel(cursor);
    }

    @Override
    public HistoryDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        // No references here
        return new HistoryDBModel(cursor);
    }

    /**
     * Unlike a plain query, rows are sorted by _id descending, so the highest ids come first.
     */
    @Override
    public List<HistoryDBModel> getItemList(String selection, String[] selectionArgs) {
        List<HistoryDBModel> itemList = new ArrayList<>();

        Cursor cursor = mContentResolver.query(getContentUri(), null,
                selection,
                selectionArgs,
                String.format("%s desc", "_id"));

        // A null cursor or an empty result gives an empty list rather than null.
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    HistoryDBModel item = createItemFromCursor(cursor);
                    itemList.add(item);
                } while (cursor.moveToNext());

            }
            cursor.close();
        }

        return itemList;
    }

    /**
     * Scans the whole table in _id descending order and keeps only the first row, so this is the
     * row with the highest _id, or null when the table is empty or the query returns no cursor.
     */
    public HistoryDBModel getLastItem() {
        String sortOrder = String.format("%s desc", "_id");
        HistoryDBModel historyDBModel = null;

        Cursor cursor = mContentResolver.query(getContentUri(),
                null, null, null, sortOrder);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                historyDBModel = createItemFromCursor(cursor);
            }
            cursor.close();
        }

        return historyDBModel;
    }

    /**
     * Returns the most recent history item if it describes the same connection, otherwise null.
     */
    public HistoryDBModel getItemByConnection(Connection connection) {
        // The entry's title is the connection's title; an empty or null one becomes "" so the
        // equals calls below never run on null.
        String title = TextUtils.isEmpty(connection.getTitle()) ? "" : connection.getTitle();
        // Only this newest row is ever compared, so an older entry for the same connection is
        // never returned.
        HistoryDBModel lastItemInHistoryStack = getLastItem();
        HistoryDBModel historyDBModel = null;

        // For SSH, an empty or null identity username becomes "" and a null port becomes 22, so a
        // connection with no port set matches a stored entry whose port is 22.
        if (connection.getItem() == ConnectionType.ssh) {
            String userName = connection.getSshProperties().getIdentityUsername();
            if (TextUtils.isEmpty(userName)) {
                userName = "";
            }
            String hostName = connection.getAddress();
            Integer port = connection.getSshProperties().getRemotePort();
            if(port == null) {
                port = 22;
            }

            // Title, username, host and port must all match; the port check uses Integer.equals,
            // so it compares values rather than references.
            if (lastItemInHistoryStack != null
                    && title.equals(lastItemInHistoryStack.getTitle())
                    && userName.equals(lastItemInHistoryStack.getUserName())
                    && hostName.equals(lastItemInHistoryStack.getHost())
                    && port.equals(lastItemInHistoryStack.getPort())) {
                historyDBModel = lastItemInHistoryStack;
            }
        } else if (connection.getItem() == ConnectionType.telnet) {
            // Without telnet properties, the username stays "" and the port stays 23.
            String hostName = connection.getAddress();
            String userName = "";
            Integer port = 23;
            TelnetProperties p = connection.getTelnetProperties();
            if (p != null) {
                userName = p.getIdentityUsername();
                if (TextUtils.isEmpty(userName)) {
                    userName = "";
                }
                port = p.getRemotePort();
                if(port == null) {
                    port = 23;
                }
            }

            if (lastItemInHistoryStack != null
                    && title.equals(lastItemInHistoryStack.getTitle())
                    && userName.equals(lastItemInHistoryStack.getUserName())
                    && hostName.equals(lastItemInHistoryStack.getHost())
                    && port.equals(lastItemInHistoryStack.getPort())) {
                historyDBModel = lastItemInHistoryStack;
            }

        } else if (connection.getItem() == ConnectionType.both_ssh_telnet ||
                connection.getItem() == ConnectionType.none) {
            // Only title and host are compared here, and an entry stored as ssh or telnet is
            // rejected, so a plain-host connection never reuses an SSH or Telnet entry.
            String hostName = connection.getAddress();
            if (lastItemInHistoryStack != null
                    && !lastItemInHistoryStack.getConnectionType().equals(ConnectionType.ssh.name())
                    && !lastItemInHistoryStack.getConnectionType().equals(ConnectionType.telnet.name())
                    && title.equals(lastItemInHistoryStack.getTitle())
                    && hostName.equals(lastItemInHistoryStack.getHost())) {
                historyDBModel = lastItemInHistoryStack;
            }

        } else if (connection.getItem() == ConnectionType.local) {
            // The path defaults to "" and the arguments stay null when the connection has no local
            // properties.
            String localShellPath = "";
            String localShellArgc = null;
            LocalProperties localProperties = connection.getLocalProperties();
            if (localProperties != null) {
                localShellPath = localProperties.getWorkingDirectory();
                if (localProperties.getArguments() != null) {
                    // Arguments are joined with commas, so ["-l","x"] becomes "-l,x" to match the
                    // stored string.
                    localShellArgc = TextUtils.join(",", localProperties.getArguments());
                }
            }

            // TextUtils.equals counts two nulls as equal, so a null working directory matches a
            // stored null path.
            if (lastItemInHistoryStack != null
                    && title.equals(lastItemInHistoryStack.getTitle())
                    && TextUtils.equals(localShellPath, lastItemInHistoryStack.getLocalShellPath())) {

                // The empty branch rejects the match when the arguments differ: one side is null
                // and the other is not, or both are set but unequal. For example, stored "-l" with
                // no current arguments is rejected, while both null or both "-l" fall through to
                // the match.
                if ((localShellArgc != null || lastItemInHistoryStack.getLocalShellArgc() != null) && (localShellArgc == null || !localShellArgc.equals(lastItemInHistoryStack.getLocalShellArgc()))) {
                } else {
                    historyDBModel = lastItemInHistoryStack;
                }
            }
        }

        // Null when nothing matched or the connection type has no branch above.
        return historyDBModel;
    }

    @Override
    protected String getTable() {
        return TABLE;
    }
}

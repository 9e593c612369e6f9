/*
 * Records each connection launch as a row in "history_dates" that links to a history entry by
 * history_id, and groups those rows for display. createItemByConnection asks HistoryDBAdapter for
 * a matching newest entry, then refreshes it or inserts a new one, and always adds a new date row.
 * getItemsForBaseAdapter pairs each history entry with its newest date row that is still eligible.
 * Reads go through getCursorForAdapter, so rows arrive newest first by created_at.
 */
package com.server.auditor.ssh.client.database.adapters;

import android.content.ContentResolver;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.HistoryDBModel;
import com.server.auditor.ssh.client.database.models.HistoryDatesDBModel;
import com.server.auditor.ssh.client.models.UsedHost;
import com.server.auditor.ssh.client.models.connections.Connection;
import com.server.auditor.ssh.client.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class HistoryDatesDBAdapter extends DbAdapterAbstract<HistoryDatesDBModel> {

    public static String TABLE = "history_dates";

    public HistoryDatesDBAdapter(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @Override
    public HistoryDatesDBModel createItemFromCursor(Cursor cursor) {
        return new HistoryDatesDBModel(cursor);
    }

    @Override
    public HistoryDatesDBModel createItemFromCursorWithExternalReferences(Cursor cursor) {
        // No references here
        return new HistoryDatesDBModel(cursor);
    }

    /**
     * Because of the created_at descending order, this returns the most recent date row for the
     * entry, or null when the entry has none.
     */
    public HistoryDatesDBModel getItemByHistoryId(long historyId) {
        HistoryDatesDBModel historyDatesDBModel = null;

        String selection = "history_id=?";
        String selectionArgs[] = {String.valueOf(historyId)};
        Cursor cursor = getCursorForAdapter(selection, selectionArgs);

        if (cursor.moveToFirst()) {
            historyDatesDBModel = new HistoryDatesDBModel(cursor);
        }
        cursor.close();
        return historyDatesDBModel;
    }

    public long createItemByConnection(Connection connection) {
        HistoryDBAdapter historyDBAdapter = AdapterRegistry.getInstance().getHistoryDBAdapter();
        // A non-null result means the newest history entry describes this same connection.
        HistoryDBModel historyDBModel = historyDBAdapter.getItemByConnection(connection);
        String hostOsName = null;

        long historyId;
        // The id returned by add becomes the history_id of the new date row.
        if (historyDBModel == null) {
            HistoryDBModel newHistoryDBModel = new HistoryDBModel(connection);
            historyId = historyDBAdapter.add(newHistoryDBModel);
        } else {
            // The existing entry is rewritten with the connection's current values under the same
            // id. Its host OS name is copied from its newest date row so the new date row keeps
            // it.
            historyId = historyDBModel.getId();
            HistoryDBModel newHistoryDBModel = new HistoryDBModel(connection);
            newHistoryDBModel.setIdInDatabase(historyId);
            historyDBAdapter.editByLocalId(historyId, newHistoryDBModel.toContentValues());

            HistoryDatesDBModel historyDatesDBModel = getItemByHistoryId(historyId);
            if (historyDatesDBModel != null) {
                hostOsName = historyDatesDBModel.getHostOsName();
            }
        }

        // A new date row is added on every call, and the id returned is that date row's id, not
        // the history id.
        HistoryDatesDBModel newHistoryDatesDBModel = new HistoryDatesDBModel(historyId,
                connection.getLocalId(),
                hostOsName);
        return add(newHistoryDatesDBModel);
    }

    /**
     * If includeFilteredHosts is false, date rows whose id is among the session ids are skipped.
     * Example: rows 9, 7, 4 with session 9 open pair the entry with row 7 and add 4 to its date
     * ids. An entry with no eligible row is left out.
     */
    public List<UsedHost> getItemsForBaseAdapter(List<HistoryDBModel> historyDBModelList, boolean includeFilteredHosts) {
        String selection = "history_id=?";
        // A single array is reused, and its only element is replaced with each entry's id.
        String selectionArgs[] = {"0"};
        Cursor cursor = null;
        List<UsedHost> usedHostList = new ArrayList<>();
        // These ids are compared against date row ids after casting them to int.
        List<Integer> filteredDistances = SessionManager.getInstance().getSessionIds();

        for (HistoryDBModel hostModel : historyDBModelList) {
            try {
                selectionArgs[0] = String.valueOf(hostModel.getId());
                cursor = getCursorForAdapter(selection, selectionArgs);

                HistoryDatesDBModel dateModel = null;

                if (cursor.moveToFirst()) {
                    do {
                        dateModel = new HistoryDatesDBModel(cursor);

                        if (!includeFilteredHosts && filteredDistances.contains((int) dateModel.getId())) {
                            dateModel = null;
                        }
                    } while (dateModel == null && cursor.moveToNext());
                }

                if (dateModel != null) {
                    UsedHost usedHost = new UsedHost(hostModel, dateModel);
                    // The entry's older date rows are its other connections.
                    while (cursor.moveToNext()) {
                        usedHost.getDateIds().add(new HistoryDatesDBModel(cursor).getId());
                    }
                    usedHostList.add(usedHost);
                }

            } finally {
                // Closes each entry's cursor before the next query replaces it.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return usedHostList;
    }

    /**
     * Returns rows newest first by created_at; the caller must close the cursor.
     */
    public Cursor getCursorForAdapter(String selection, String selectionArgs[]) {
        String sortOrder = String.format("%s desc", "created_at");
        return mContentResolver.query(getContentUri(), null, selection, selectionArgs, sortOrder);
    }

    /**
     * Table name for the inherited adapter logic.
     */
    @Override
    protected String getTable() {
        return TABLE;
    }
}

/*
 * Maps content URIs onto the app's SQLite database. Every operation first checks the name in the
 * URI against the two lists. For a row URI it then narrows the caller's selection to that id
 * before calling SQLite through the open helper. An unknown name throws IllegalArgumentException.
 */
package com.server.auditor.ssh.client.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Gives the DB adapters their tables and views: content://AUTHORITY/name for a table or view,
 * content://AUTHORITY/name/id for one row of it. Views are read only.
 */
public class DatabaseContentProvider extends ContentProvider {

    public static final String AUTHORITY = "com.server.auditor.ssh.client.provider";

    /**
     * Only these names can be written; reads accept these and the views.
     */
    private static final List<String> TABLES = Arrays.asList(Table.HOSTS, Table.GROUP, Table.HISTORY,
            Table.PORT_FORWARDING, Table.HISTORY_DATES, Table.TAG, Table.TAG_HOST, Table.SNIPPET, Table.IDENTITY,
            Table.SHORTCUT_TRAINS, Table.SSH.CONFIG, Table.SSH.KEY, Table.TELNET.CONFIG, Table.LOCAL.CONFIG);

    private static final List<String> VIEWS = Arrays.asList(View.HOST_APP_MODEL, View.HOST_API, View.TAG_HOST,
            View.GROUP_API, View.CONFIG_API, "telnet_config_api", View.IDENTITY_API, View.TAG_HOST_API, "rule_api");

    private DatabaseOpenHelper mOpenHelper;

    public static Uri getUri(String tableOrView) {
        return Uri.parse("content://" + AUTHORITY + "/" + tableOrView);
    }

    @Override
    public boolean onCreate() {
        // The helper is created here, but the database file is opened only on the first
        // getReadableDatabase or getWritableDatabase call.
        mOpenHelper = new DatabaseOpenHelper(getContext());
        return true;
    }

    private static String getName(Uri uri, boolean writable) {
        // A URI with no path gives null, which is in neither list and so throws.
        String name = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (!TABLES.contains(name) && (writable || !VIEWS.contains(name))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return name;
    }

    /**
     * Adds "_id=?" for a row URI to the caller's selection and its arguments.
     */
    private static String whereWithId(Uri uri, String selection, List<String> args) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        // The id goes first among the arguments because its placeholder comes first in the clause.
        // For .../hosts/5 with selection "title=?" and ["a"], the result is "_id=? AND (title=?)"
        // with ["5", "a"]. The parentheses keep an OR in the caller's selection inside the id
        // condition.
        args.add(0, uri.getPathSegments().get(1));
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static List<String> toList(String[] selectionArgs) {
        // A null array becomes an empty mutable list, so whereWithId can insert into it.
        List<String> args = new ArrayList<>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String name = getName(uri, false);
        List<String> args = toList(selectionArgs);
        String where = whereWithId(uri, selection, args);
        return mOpenHelper.getReadableDatabase().query(name, projection, where,
                args.toArray(new String[args.size()]), null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // For example, .../hosts gives the dir type ending in ".hosts" and .../hosts/5 gives the
        // item type with the same ending.
        return "vnd.android.cursor." + (uri.getPathSegments().size() < 2 ? "dir" : "item")
                + "/vnd." + AUTHORITY + "." + getName(uri, false);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String name = getName(uri, true);
        // Only the first path segment is used, so an id in the URI is ignored and SQLite assigns
        // the row id unless the values carry _id.
        long id = mOpenHelper.getWritableDatabase().insert(name, null, values);
        // SQLite reports a failed insert as -1, and the caller then gets null instead of a row
        // URI.
        if (id == -1) {
            return null;
        }
        return ContentUris.withAppendedId(getUri(name), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String name = getName(uri, true);
        List<String> args = toList(selectionArgs);
        String where = whereWithId(uri, selection, args);
        // Returns the number of rows deleted; with no selection and no id in the URI, every row of
        // the table goes.
        return mOpenHelper.getWritableDatabase().delete(name, where, args.toArray(new String[args.size()]));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String name = getName(uri, true);
        List<String> args = toList(selectionArgs);
        String where = whereWithId(uri, selection, args);
        return mOpenHelper.getWritableDatabase().update(name, values, where, args.toArray(new String[args.size()]));
    }
}

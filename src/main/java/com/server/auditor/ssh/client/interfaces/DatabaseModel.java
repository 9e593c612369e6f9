/*
 * A single method converts the model into ContentValues keyed by column.
 */
package com.server.auditor.ssh.client.interfaces;

import android.content.ContentValues;

/**
 * A row model that can be written to its table.
 */
public interface DatabaseModel {

    ContentValues toContentValues();
}

/*
 * Base for SFTP background tasks that adds an execute overload taking an explicit executor.
 */
package com.server.auditor.ssh.client.transfer;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * AsyncTask run on a caller-supplied executor: doInBackground runs there, progress and result
 * come back on the main thread.
 */
public abstract class SftpAsyncTask<P, Pr, R> extends AsyncTask<P, Pr, R> {

    @SafeVarargs
    public final void execute(Executor executor, P... params) {
        executeOnExecutor(executor, params);
    }
}

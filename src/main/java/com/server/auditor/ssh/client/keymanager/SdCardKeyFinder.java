/*
 * Recursively walks external storage on a background thread and collects the paths of files that
 * JSch accepts as identities. startSearch launches FileScanTask, whose scan fills foundKeyPaths;
 * onPostExecute then hands that list to the listener on the main thread. The list and the JSch
 * instance live on the finder, so a second search with the same instance adds to the earlier
 * results.
 */
package com.server.auditor.ssh.client.keymanager;

import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.Nullable;

import com.jcraft.jsch.JSch;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SdCardKeyFinder {
    private final List<String> foundKeyPaths = new ArrayList<>();
    private final JSch jsch = new JSch();

    private SdSearchListener listener;

    /**
     * Null is rejected, so once set the listener can be replaced but never cleared.
     */
    public void setListener(SdSearchListener listener) {
        if (listener == null)
            throw new NullPointerException("IOnSDSearchFinished listener is null");
        this.listener = listener;
    }

    public void startSearch() {
        new FileScanTask().execute();
    }

    public class FileScanTask extends AsyncTask<Void, Void, Void> {

        @Nullable
        @Override
        protected Void doInBackground(Void... params) {
            return searchInBackground(params);
        }

        @Nullable
        protected Void searchInBackground(Void... params) {
            File sdDir = Environment.getExternalStorageDirectory().getAbsoluteFile();
            scanDirectory(sdDir);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            deliverResult(result);
        }

        protected void deliverResult(Void result) {
            super.onPostExecute(result);
            if (listener != null)
                listener.onSearchFinished(foundKeyPaths);
        }

        private void scanDirectory(final File directory) {
            // listFiles returns null for an unreadable directory, which is then skipped.
            File[] content = directory.listFiles();
            if (content != null) {
                for (final File file : content) {
                    if (!file.isDirectory()) {
                        String fileName = file.getAbsolutePath();
                        // Only readable files over 200 bytes and up to 10000 bytes are tried. For
                        // example, a 150-byte or a 20000-byte file is skipped without being
                        // opened.
                        if (file.length() > 200 && file.length() <= 10000 && file.canRead()){
                            // A file is taken as a key if JSch accepts it as an identity
                            try {
                                jsch.addIdentity(fileName);
                                foundKeyPaths.add(fileName);
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        scanDirectory(file);
                    }
                }
            }
        }
    }
}

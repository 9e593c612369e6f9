/*
 * Collects the target host, port, user and password, and takes the key's public part, either
 * stored or parsed from the key. It hands everything to ExportTask, which connects with JSch on a
 * background thread and runs one shell command that creates ~/.ssh and appends the key.
 * startExport shows the progress dialog and onPostExecute dismisses it. The outcome is reported to
 * KeyExporter, and on success the activity finishes with RESULT_OK.
 */
package com.server.auditor.ssh.client.keymanager;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.keymanager.keyformat.KeyExporter;
import com.server.auditor.ssh.client.keymanager.keyformat.SshKeyInfo;

/**
 * Appends a stored key's public part to ~/.ssh/authorized_keys of a host reached over SSH with
 * the address, port, user and password typed on this screen.
 */
public class SshKeyExpActivity extends SshBaseFragmentActivity {

    private SshKeyDBModel key;
    private EditText hostInput;
    private EditText portInput;
    private EditText usernameInput;
    private EditText passwordInput;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContentLayout(R.layout.ssh_key_export_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.export_key_to_host_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The key comes as a parcelable extra, or else is looked up by local id, with -1 when no
        // id is given. A null key makes startExport refuse to run.
        key = getIntent().getParcelableExtra("ssh_key_extra");
        if (key == null) {
            key = AdapterRegistry.getInstance().getSshKeyDBAdapter()
                    .getItemByLocalId((int) getIntent().getLongExtra("idOfKeyOfDataBase", -1));
        }

        hostInput = (EditText) findViewById(R.id.export_host);
        portInput = (EditText) findViewById(R.id.export_port);
        usernameInput = (EditText) findViewById(R.id.export_username);
        passwordInput = (EditText) findViewById(R.id.export_password);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.export_key_to_host_progress));
        progressDialog.setCancelable(false);

        findViewById(R.id.export_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startExport();
            }
        });
    }

    /**
     * Host and user name are trimmed and required; the password is taken untrimmed and may be
     * empty. An empty port means 22, and text that is not a number stops the export with an error
     * toast.
     */
    private void startExport() {
        String host = hostInput.getText().toString().trim();
        String username = usernameInput.getText().toString().trim();
        String port = portInput.getText().toString().trim();
        if (key == null || TextUtils.isEmpty(host) || TextUtils.isEmpty(username)) {
            Toast.makeText(this, R.string.required_field, Toast.LENGTH_LONG).show();
            return;
        }
        String publicKey = key.getPublicKey();
        if (TextUtils.isEmpty(publicKey)) {
            try {
                SshKeyInfo info = new SshKeyInfo(key);
                info.parse();
                publicKey = info.getPublicKey();
            } catch (Exception e) {
                Toast.makeText(this, R.string.error_invalid_key, Toast.LENGTH_LONG).show();
                return;
            }
        }
        int portNumber;
        try {
            portNumber = TextUtils.isEmpty(port) ? 22 : Integer.parseInt(port);
        } catch (NumberFormatException e) {
            Toast.makeText(this, R.string.error_incorrect_port, Toast.LENGTH_LONG).show();
            return;
        }
        progressDialog.show();
        // The public key is trimmed so no trailing whitespace or line break ends up inside the
        // appended line.
        new ExportTask(host, portNumber, username,
                passwordInput.getText().toString(), publicKey.trim()).execute();
    }

    private class ExportTask extends AsyncTask<Void, Void, String> {
        private final String host;
        private final int port;
        private final String username;
        private final String password;
        private final String publicKey;

        ExportTask(String host, int port, String username, String password, String publicKey) {
            this.host = host;
            this.port = port;
            this.username = username;
            this.password = password;
            this.publicKey = publicKey;
        }

        /**
         * Returns null on success, else the error text.
         */
        @Override
        protected String doInBackground(Void... params) {
            Session session = null;
            try {
                JSch jsch = new JSch();
                jsch.setKnownHosts(AdapterRegistry.getInstance().getKnownHostsFile().getAbsolutePath());
                session = jsch.getSession(username, host, port);
                session.setPassword(password);
                // A host seen for the first time is added to the app's known hosts; a changed key is refused.
                HostKey[] known = jsch.getHostKeyRepository().getHostKey(port == 22 ? host : "[" + host + "]:" + port, null);
                session.setConfig("StrictHostKeyChecking", known.length == 0 ? "no" : "yes");
                // The connect timeout is 30000 ms. Any exception from here on is caught and
                // becomes the returned message.
                session.connect(30000);

                ChannelExec channel = (ChannelExec) session.openChannel("exec");
                // The key is single-quoted for the remote shell, and each ' in it becomes '\''
                // (close quote, escaped quote, reopen), so the key is echoed literally. For
                // example, ab'c turns into 'ab'\''c'.
                String quotedKey = "'" + publicKey.replace("'", "'\\''") + "'";
                // The && chain stops at the first failing step, and that step's nonzero exit
                // status becomes the reported error.
                channel.setCommand("mkdir -p ~/.ssh && chmod 700 ~/.ssh && echo " + quotedKey
                        + " >> ~/.ssh/authorized_keys && chmod 600 ~/.ssh/authorized_keys");
                channel.connect(30000);
                // Polls every 100 ms, because the exit status is only known once the remote
                // command has finished and the channel has closed.
                while (!channel.isClosed()) {
                    Thread.sleep(100);
                }
                int status = channel.getExitStatus();
                channel.disconnect();
                return status == 0 ? null : "exit status " + status;
            } catch (Exception e) {
                // Some exceptions carry no message, so toString() is used for the error text
                // instead.
                return e.getMessage() == null ? e.toString() : e.getMessage();
            } finally {
                // Runs on every path, including after the success return.
                if (session != null) {
                    session.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(String error) {
            // The result is reported to KeyExporter either way. On failure the screen stays open
            // with the error in a toast, so the input can be corrected and the export run again.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            KeyExporter.reportExport(error == null);
            if (error == null) {
                Toast.makeText(SshKeyExpActivity.this, R.string.export_key_to_host_succeed, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(SshKeyExpActivity.this,
                        getString(R.string.export_key_to_host_failed, error), Toast.LENGTH_LONG).show();
            }
        }
    }
}

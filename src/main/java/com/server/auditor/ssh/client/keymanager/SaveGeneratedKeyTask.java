/*
 * Generates a new SSH key pair off the main thread and saves it as a key record. generateKeys
 * builds the pair with KeyGenerator from the constructor's values, stamps it with the current
 * local time, posts it through the API adapter and starts a full sync. If generation throws or
 * returns false, the task cancels itself and nothing is posted.
 */
package com.server.auditor.ssh.client.keymanager;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.valmenex.terminal.logging.ExceptionReporter;
import com.valmenex.terminal.transport.ssh.keys.KeyGenerator;
import com.valmenex.terminal.transport.ssh.keys.KeyType;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveGeneratedKeyTask extends AsyncTask<Void, Void, Void> {
    private String label;
    private String passphrase;
    private KeyType transport;
    private Integer port;
    private boolean savePassphrase;

    @SuppressLint("SimpleDateFormat")
    @Override
    protected Void doInBackground(Void... params) {
        return generateKeys(params);
    }

    public SaveGeneratedKeyTask(String label, String passphrase, Integer port, KeyType transport, boolean savePassphrase) {
        this.label = label;
        this.passphrase = passphrase;
        this.port = port;
        this.transport = transport;
        this.savePassphrase = savePassphrase;
    }

    @SuppressLint("SimpleDateFormat")
    protected Void generateKeys(Void... params) {
        StringBuffer publicKeyBuffer = new StringBuffer();
        StringBuffer privateKeyBuffer = new StringBuffer();

        String label = this.label;
        String passphrase = this.passphrase;
        // The port field is unboxed here as the key size, so a null value throws before the try
        // block is reached.
        int keySize = this.port;
        KeyType transport = this.transport;

        KeyGenerator keyGenerator;
        boolean result;
        try {
            keyGenerator = new KeyGenerator(keySize, transport, passphrase);
            result = keyGenerator.generate(publicKeyBuffer, privateKeyBuffer);
        } catch (Exception e) {
            ExceptionReporter.getDefaultInstance().getCallback().logException(e);
            result = false;
            // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute. result is
            // set to false, so the else branch below cancels again and nothing is saved.
            cancel(true);
        }

        if (result) {
            String privateKey = privateKeyBuffer.toString();
            String publicKey = publicKeyBuffer.toString();
            String dateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            // When savePassphrase is false, the record stores a null passphrase, although
            // KeyGenerator still received it.
            SshKeyDBModel key = new SshKeyDBModel(label, !savePassphrase ? null : passphrase, privateKey, publicKey, dateTime);

            AdapterRegistry.getInstance().getSshKeyApiAdapter().postItem(key);
            AdapterRegistry.getInstance().getSyncServiceHelper().startFullSync();
        } else {
            cancel(true);
        }
        return null;
    }
}

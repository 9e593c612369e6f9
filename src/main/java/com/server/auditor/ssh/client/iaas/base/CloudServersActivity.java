/*
 * Sets up the toolbar container. When the intent asks for AWS it opens the AWS import fragment;
 * otherwise it returns RESULT_CANCELED at once.
 */
package com.server.auditor.ssh.client.iaas.base;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.iaas.aws.AwsImportFragment;

/**
 * Hosts the import screens of the cloud providers; the intent action names the provider
 * ("action_aws"). The result screen sets the "message" result that the caller shows.
 */
public class CloudServersActivity extends SshBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbar_scroll_activity_container);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Any other or missing action finishes before a fragment is added, so the caller sees a
        // cancel.
        if (!"action_aws".equals(getIntent().getAction())) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // After a recreation the fragment manager restores the fragment itself, so the fragment is
        // only added on a fresh start. The title is set from the new fragment's getTitleRes only
        // here.
        if (savedInstanceState == null) {
            AwsImportFragment fragment = new AwsImportFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(fragment.getTitleRes());
            }
        }
    }
}

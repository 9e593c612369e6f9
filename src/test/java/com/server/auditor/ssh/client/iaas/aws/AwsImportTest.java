/*
 * Runs the AWS import against a local EC2 server. The test signs up an account, points the
 * loader's endpoint setting at the server, opens the import form through the account screen, and
 * submits the form twice: once with a wrong key and once with the right one. Background loading is
 * awaited by polling with UiSupport.await. The result passed back to the main activity is checked
 * as snackbar text. Of the three instances added, only the two in us-east-1 become hosts.
 */
package com.server.auditor.ssh.client.iaas.aws;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.ec2server.Ec2Server;
import com.server.auditor.ssh.client.iaas.aws.loaders.AwsHostsLoader;
import com.server.auditor.ssh.client.iaas.base.CloudServersActivity;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.navigation.MainScreen;
import com.server.auditor.ssh.client.synchronization.SyncTestBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A Pro account opens the AWS import from its account screen (UserInfoFragment → CloudServersActivity →
 * AwsImportFragment); AwsHostsLoader asks EC2 (the stand-in Ec2Server, named by the setting "aws_ec2_endpoint") for
 * the instances of the default region: a wrong access key shows the code's message, the right one imports each
 * instance as a host in group "aws" tagged with its id, zone and addresses, and the account screen reports the count.
 */
@RunWith(AwsImportTest.Runner.class)
public class AwsImportTest extends SyncTestBase {

    /**
     * Android's framework carries a few old org.apache.http classes, which would hide those of the HttpClient the AWS
     * SDK brings (as on a device): the SDK's own are used. One is also named as a class, since Robolectric tells
     * sandboxes apart by the classes not acquired, not by the packages.
     */
    public static class Runner extends RobolectricTestRunner {
        /**
         * Passes the test class straight to RobolectricTestRunner.
         */
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            // Starts from the default configuration for the method, so every other sandbox setting
            // is kept.
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotAcquirePackage("org.apache.http.")
                    .doNotAcquireClass("org.apache.http.conn.ssl.AllowAllHostnameVerifier").build();
        }
    }

    /**
     * Created in the test and stopped in stopEc2.
     */
    private Ec2Server ec2;

    @After
    public void stopEc2() {
        // In @After, so the server is stopped even when an assertion fails.
        ec2.stop();
    }

    @Test
    public void instancesOfTheRegionBecomeHostsInGroupAws() throws Exception {
        // The server is created with the access key it accepts; the import below fails with any
        // other.
        ec2 = new Ec2Server("AKIDEXAMPLE").start();
        // Arguments: region, instance id, zone, private address, public address, public DNS name
        // and name. The asserts below map the name to the title, the DNS name to the address, and
        // the next four to tags.
        ec2.addInstance("us-east-1", "i-0a1", "us-east-1a", "10.0.0.5", "54.1.2.3", "ec2-54-1-2-3.compute-1.amazonaws.com", "web");
        ec2.addInstance("us-east-1", "i-0b2", "us-east-1b", "10.0.0.6", "54.1.2.4", "ec2-54-1-2-4.compute-1.amazonaws.com", "db");
        ec2.addInstance("eu-west-1", "i-0c3", "eu-west-1a", "10.1.0.7", "34.1.2.5", "ec2-34-1-2-5.eu-west-1.amazonaws.com", "eu");
        signUp(true);
        // Set before MainScreen.start, and committed synchronously, so the loader finds the
        // server's URL.
        AdapterRegistry.getInstance().getSharedPreferences().edit().putString(AwsHostsLoader.ENDPOINT_SETTING, ec2.getUrl()).commit();
        MainScreen screen = MainScreen.start();
        pump();
        // Opens the drawer. The next line clicks the parent of the drawer's subtitle view, which
        // leads to the account screen.
        screen.tapNavigation();
        ((View) screen.drawerList().findViewById(R.id.subtitle).getParent()).performClick();
        screen.frames();
        screen.content().getView().findViewById(R.id.importAWSLinLay).performClick();
        // The import is started for a result. Its intent is used to build CloudServersActivity,
        // and the same intent is later handed to receiveResult.
        ShadowActivity.IntentForResult request = shadowOf(screen.activity).getNextStartedActivityForResult();
        CloudServersActivity cloud = Robolectric.buildActivity(CloudServersActivity.class, request.intent).setup().get();
        final AwsImportFragment form = (AwsImportFragment) cloud.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        final MaterialEditText accessKey = (MaterialEditText) form.getView().findViewById(R.id.editForAccessKey);
        accessKey.setText("AKIDWRONG");
        ((TextView) form.getView().findViewById(R.id.editForSecretKey)).setText("secret");
        form.getView().findViewById(R.id.import_button).performClick();
        // The import runs off the main thread, so the test polls for up to 60 seconds until the
        // access key field shows an error.
        UiSupport.await("the credentials refused", 60000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return accessKey.getError() != null;
            }
        });
        assertEquals(cloud.getString(R.string.error_wrong_access_secret), accessKey.getError().toString());

        // Only the key changes; the secret typed above stays in its field.
        accessKey.setText("AKIDEXAMPLE");
        form.getView().findViewById(R.id.import_button).performClick();
        UiSupport.await("the result screen", 60000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // On success the form in content_frame is replaced by another fragment, compared
                // by identity.
                return form.getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame) != form;
            }
        });
        AwsImportResultFragment result = (AwsImportResultFragment)
                cloud.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Two hosts, because the eu-west-1 instance is outside the region that is queried.
        assertEquals("2 hosts imported", ((TextView) result.getView().findViewById(R.id.import_result_title)).getText().toString());
        List<Host> hosts = AdapterRegistry.getInstance().getHostsDBAdapter().getItemsForBaseAdapter();
        assertEquals(2, hosts.size());
        for (Host host : hosts) {
            assertEquals("aws", host.getGroup().getTitle());
            boolean web = "web".equals(host.getTitle());
            // The host address is the public DNS name; the title picks which instance's values are
            // expected.
            assertEquals(web ? "ec2-54-1-2-3.compute-1.amazonaws.com" : "ec2-54-1-2-4.compute-1.amazonaws.com", host.getAddress());
            // Tags come in the order instance id, zone, private address, public address.
            assertEquals(web ? Arrays.asList("i-0a1", "us-east-1a", "10.0.0.5", "54.1.2.3")
                            : Arrays.asList("i-0b2", "us-east-1b", "10.0.0.6", "54.1.2.4"),
                    AdapterRegistry.getInstance().getTagDBAdapter().getTagsByHostId(host.getLocalId()));
        }

        // Done: the account screen shows the message the import returned
        result.getView().findViewById(R.id.import_result_done).performClick();
        // The done button sets RESULT_OK on the cloud activity.
        assertEquals(Activity.RESULT_OK, shadowOf(cloud).getResultCode());
        // The two activities were built separately, so the result is handed back by hand with the
        // intent that started the import.
        shadowOf(screen.activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(cloud).getResultIntent());
        screen.frames();
        // The snackbar repeats the result title.
        assertEquals("2 hosts imported", ((TextView) screen.activity.findViewById(android.support.design.R.id.snackbar_text))
                .getText().toString());
    }
}

/*
 * Checks, through Robolectric, that secrets saved via the app's adapters are stored transformed
 * and read back as typed after a simulated restart. It also checks that a local key saved in an
 * older text form is rewritten at start without changing its bytes. setUp drops the singletons,
 * and startApp drops them again, launches the main screen and polls the default preferences until
 * the local key appears there as hex text. The registry must be fetched again after every start,
 * because the restart replaces it.
 */
package com.server.auditor.ssh.client.database;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.encryption.EncryptionUtils;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.SshProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Secrets written through the app's adapters are kept encrypted with the local key that the main
 * screen's start prepares (DataLoadingHelper, SecretKeyProvider, KeyCreator, KeyStorage), and they
 * read back as entered after a restart of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    /**
     * Preference name under which the test expects the app to keep its local key as hex text; an
     * empty value means no key has been made yet.
     */
    private static final String LOCAL_KEY = "local_secret_key";

    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        Store.restart();
        preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the main screen, as after a (re)start of the app, and waits for its local key. */
    private String startApp() throws Exception {
        Store.restart();
        Store.startMainScreen();
        // Polls every 10 ms for up to 20 seconds, idling the main looper each time so the work the
        // start posted can run. If the key never appears, the empty string is returned and the
        // caller's length check fails.
        long deadline = System.currentTimeMillis() + 20000;
        while (preferences.getString(LOCAL_KEY, "").isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return preferences.getString(LOCAL_KEY, "");
    }

    @Test
    public void secretsAreStoredEncryptedAndReadBackAfterARestart() throws Exception {
        String localKey = startApp();
        // 64 hex characters are the 32 bytes of the key.
        assertEquals(64, localKey.length());

        AdapterRegistry registry = AdapterRegistry.getInstance();
        long keyId = registry.getSshKeyApiAdapter().postItem(new SshKeyDBModel("laptop", "key phrase", "PRIVATE", "pub"));
        long identityId = registry.getIdentityApiAdapter().postItem(new IdentityDBModel("Ops", "ops", "s3cret", keyId, true));
        Host host = new Host("10.9.9.9", "box", new SshProperties(null, null, null, null,
                new Identity("root", "host pass", null, false)));
        registry.getHistoryDatesDBAdapter().createItemByConnection(host);
        // Each row names table, column and the plain secret. The four secrets are at most 10
        // characters long, so a stored value over 40 characters that does not contain the plain
        // text shows it was not written as entered.
        for (String[] secret : new String[][]{{"identity", "password", "s3cret"}, {"ssh_key", "passPhrase", "key phrase"},
                {"ssh_key", "privateKey", "PRIVATE"}, {"history", "password", "host pass"}}) {
            String stored = Store.column(secret[0], secret[1], null).get(0);
            assertTrue(secret[1], stored.length() > 40);
            assertFalse(secret[1], stored.contains(secret[2]));
        }

        // The second start must find and keep the key made by the first rather than make a new
        // one, and the session's key must be the same bytes as the hex in the preferences.
        assertEquals(localKey, startApp());
        assertEquals(localKey, EncryptionUtils.keyToHex(SessionStorage.getInstance().getLocalKey(RuntimeEnvironment.getApplication())));
        // Fetched again because the restart dropped the instance held before it.
        registry = AdapterRegistry.getInstance();
        Identity identity = registry.getIdentityDBAdapter().getApplicationModel(identityId);
        assertEquals("s3cret", identity.getPassword());
        assertEquals("key phrase", identity.getSshKey().getPassphrase());
        assertEquals("PRIVATE", identity.getSshKey().getPrivateKey());
        assertEquals("host pass", registry.getHistoryDatesDBAdapter().getItemsForBaseAdapter(
                registry.getHistoryDBAdapter().getItemList(null), true).get(0).getSshProperties().getIdentityPassword());
    }

    @Test
    public void aKeyStoredTheOldWayIsConvertedAtStart() throws Exception {
        // Every byte is 0x5A except the first, 0xC3. Its top bit is set, so read as a signed
        // number the key is negative, which is the case where the old signed form and plain hex
        // differ.
        byte[] bytes = new byte[32];
        Arrays.fill(bytes, (byte) 0x5A);
        bytes[0] = (byte) 0xC3;
        // The old conversion wrote the key as a signed BigInteger in hex.
        preferences.edit().putString(LOCAL_KEY, EncryptionUtils.bytesToHex(bytes, true)).commit();

        // The preference is already non-empty here, so the poll in startApp ends at once and the
        // conversion must be done by the time the main screen's start has idled. The key then
        // reads as the plain hex of the same bytes, with use_new_algorithm set.
        assertEquals(EncryptionUtils.bytesToHex(bytes, false), startApp());
        assertTrue(preferences.getBoolean("use_new_algorithm", false));
        assertTrue(Arrays.equals(bytes, SessionStorage.getInstance().getLocalKey(RuntimeEnvironment.getApplication()).getEncoded()));
        // A password containing a space round-trips through the converted key.
        long id = AdapterRegistry.getInstance().getIdentityApiAdapter().postItem(new IdentityDBModel("u", "p w", "t", false));
        assertEquals("p w", AdapterRegistry.getInstance().getIdentityDBAdapter().getItemByLocalId(id).getPassword());
    }
}

/*
 * Gives the account and sync tests a fresh local sync server for each test, plus the app wiring to
 * reach it. startServer runs before each test: it resets the app's singletons, starts the server,
 * publishes its URL in the sync.server.url system property and migrates keys; stopServer undoes
 * the property and stops the server. signUp goes through submit, which fills LoginActivity's form
 * and then calls pump to run everything the app queued, so results are already on the server and
 * in SessionStorage when it returns. secondDevice and call reach the same server over raw HTTP,
 * apart from the app's own client.
 */
package com.server.auditor.ssh.client.synchronization;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.server.auditor.ssh.client.LoginActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.UiSupport;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.encryption.EncryptionUtils;
import com.server.auditor.ssh.client.syncserver.SyncServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the account and sync tests share: the sync server stand-in (stubs/.../syncserver/SyncServer),
 * started on a free port of 127.0.0.1 for each test, with the app pointed at it through
 * "sync.server.url"; sign-up through the app's LoginActivity; running what the app started; and
 * plain HTTP calls to the stand-in as another device.
 */
public abstract class SyncTestBase {

    /**
     * Shared by signUp and secondDevice; secondDevice logs in with EncryptionUtils.sha256 of
     * PASSWORD, so both must describe the same account.
     */
    protected static final String EMAIL = "user@example.com";
    protected static final String PASSWORD = "correct horse";

    /**
     * Made anew in startServer for each test, so nothing one test stores on the server reaches the
     * next.
     */
    protected SyncServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        UiSupport.resetSingletons();
        // Port 0 lets the server take any free port, so getUrl is the only way the app and call
        // learn where it listens.
        server = new SyncServer(0).start();
        // Set before anything in the app reads it; stopServer clears it again so a later test
        // never reaches a stopped server.
        System.setProperty("sync.server.url", server.getUrl());
        app = RuntimeEnvironment.getApplication();
        // What the main screen's first start does before any account exists (it would take keys
        // made later for keys of the old algorithm).
        EncryptionUtils.migrateKeys(app);
    }

    @After
    public void stopServer() {
        // Cleared before the server stops, so the property never names a server that is gone.
        System.clearProperty("sync.server.url");
        server.stop();
    }

    /** Registers and logs in through LoginActivity; with pro, the server then gives the account Pro. */
    protected void signUp(boolean pro) throws Exception {
        // submit has already pumped, so a finishing activity means registration and login
        // completed rather than the form staying open on an error.
        ActivityController<LoginActivity> login = submit("sa_action_registration", EMAIL, PASSWORD);
        assertTrue(login.get().isFinishing());
        // Takes the activity through the rest of its lifecycle so it does not stay alive into the
        // test body.
        login.pause().stop().destroy();
        if (pro) {
            // Pro is set on the server only after the account exists; fetching the profile and
            // pumping then lets the app learn of it, which the SessionStorage check confirms.
            server.setProMode(EMAIL, true);
            AdapterRegistry.getInstance().getSyncServiceHelper().getUserProfile();
            pump();
            assertTrue(SessionStorage.getInstance().isSyncEnabled());
        }
    }

    protected ActivityController<LoginActivity> submit(String action, String email, String password) throws Exception {
        Intent intent = new Intent(app, LoginActivity.class).setAction(action);
        // setup() drives the activity through create, start and resume, so the form's views exist
        // before they are filled.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        LoginActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.editTextLogin)).setText(email);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        // The login work runs on other threads and services; pump runs it to the end before the
        // controller is returned.
        activity.attemptLogin();
        pump();
        return controller;
    }

    /**
     * Runs what the app started until nothing is left: main-thread messages, the intents of its
     * IntentServices (SyncIntentService, GcmIntentService: handled here, on the main thread, as
     * Robolectric does not run services by itself) and the key derivations on AsyncTask threads.
     */
    protected void pump() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // onHandleIntent is protected in IntentService, so it is looked up once and called through
        // reflection for every started service.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // A 30-second cap ends the loop even if the app keeps posting work; pump then returns
        // without failing.
        long deadline = System.currentTimeMillis() + 30000;
        // Counts passes in a row with nothing to do; 40 such passes with 25 ms sleeps, about one
        // second, ends the loop. For example, an AsyncTask posting its result after 300 ms makes
        // the next pass busy and resets this to 0.
        int quiet = 0;
        while (quiet < 40 && System.currentTimeMillis() < deadline) {
            // Read before idle() runs, so messages handled in this pass count as activity.
            boolean busy = !main.isIdle();
            main.idle();
            Intent intent;
            // Each started intent is taken off the queue; intents with no component or for a
            // service that is not an IntentService are dropped without running.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Class.forName throws if the named service class is not on the classpath, which
                // makes pump fail.
                Class<?> type = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
                if (type != null && IntentService.class.isAssignableFrom(type)) {
                    IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent)
                            .create().get();
                    handle.invoke(service, intent);
                    busy = true;
                }
            }
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                // Sleeps only on quiet passes, giving AsyncTask threads time to post back.
                Thread.sleep(25);
            }
        }
    }

    /** Logs the same account in from another device; gives its Authorization header. */
    protected String secondDevice() throws Exception {
        // HTTP Basic with EMAIL and EncryptionUtils.sha256(PASSWORD), not the plain password; call
        // adds the second-device token.
        Object[] key = call("GET", "api/v1/token/auth/", "Basic " + java.util.Base64.getEncoder().encodeToString(
                (EMAIL + ":" + EncryptionUtils.sha256(PASSWORD)).getBytes(StandardCharsets.UTF_8)), null);
        assertEquals(200, key[0]);
        // The header is built from the JSON answer's key field; a missing field makes this throw.
        return "ApiKey " + EMAIL + ":" + ((JsonObject) key[1]).get("key").getAsString();
    }

    /** A plain HTTP call to the stand-in as another client; gives {code, JSON answer or null}. */
    protected Object[] call(String method, String path, String authorization, String body) throws Exception {
        // path is appended directly to getUrl, as in secondDevice's api/v1/token/auth/.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + path).openConnection();
        connection.setRequestMethod(method);
        // Every call carries the same device token, so the server sees all of them as one device.
        connection.setRequestProperty("X-SA-DEVICE-TOKEN", "second-device");
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        // A body is sent only when given, always as JSON; GET calls pass null.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
        }
        int code = connection.getResponseCode();
        // getInputStream throws on codes of 400 and up, so the error body comes from
        // getErrorStream, which can be null when there is none.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, n);
            }
            in.close();
        }
        String answer = new String(text.toByteArray(), StandardCharsets.UTF_8);
        // An empty body becomes null instead of a parse error; anything else must be JSON or
        // parseString throws. The code is boxed to an Integer, which is why assertEquals(200,
        // key[0]) matches.
        return new Object[]{code, answer.isEmpty() ? null : JsonParser.parseString(answer)};
    }
}

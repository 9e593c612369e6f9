/*
 * Runs sync-server REST calls on the IntentService worker thread, one call per incoming Intent,
 * choosing the call by the Intent's action string. onHandleIntent reads the extras and stores the
 * result receiver, the action and an optional API key in fields. It then dispatches to a rest*
 * method, which executes a Retrofit call synchronously, puts any result and a "bundle_action" tag
 * into a Bundle, and sends the HTTP status code to the receiver. The bulk sync paths first send
 * code 1000 to the receiver and hand the response to BulkResponseHandler, which writes into the
 * preferences passed to it. The fields are overwritten per intent, which works because
 * IntentService handles intents one at a time on a single thread.
 */
package com.server.auditor.ssh.client.synchronization;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.util.AppUtils;
import com.server.auditor.ssh.client.util.logging.AppLogger;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUserName;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoSpec;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.SASettingsFullData;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.RegistrationBadRequest;
import com.server.auditor.ssh.client.synchronization.api.models.user.RestoreSubscription;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserProfile;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserSubscription;
import com.server.auditor.ssh.client.synchronization.api.request.DeviceChangeStatus;
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.HttpURLConnection;

import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Response;

/**
 * Each rest* method reads the per-intent fields set by onHandleIntent, so they must only be called
 * from there, after those fields are assigned.
 */
public class SyncIntentService extends IntentService {

    @SuppressWarnings("unused")
    public enum MergeType {
        FirstMerge, DefaultMerge
    }

    /**
     * Passed to the IntentService superclass, which uses it to name the worker thread, and also
     * used as the log tag when an intent arrives without extras.
     */
    private static final String sNameSyncIntentService = "SyncIntentService";
    public static final String TAG_SYNC = "Synchronization";


    /**
     * Assigned in onCreate before any intent is handled. The bulk methods read "Last Synced Time
     * for bulk" from it, and subscription and profile results are written back to it.
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Per-intent state shared by the rest* methods. It is replaced on every call to
     * onHandleIntent.
     */
    private String mAction;
    private ResultReceiver mResultReceiver;
    /**
     * Only overwritten when the incoming bundle carries "bundle_api_key". Otherwise the key from
     * an earlier intent in the same service instance stays in use, and before any such intent it
     * is null.
     */
    private ApiKey mApiKey;


    public SyncIntentService() {
        super(sNameSyncIntentService);
    }

    public SyncIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle data = null;
        if (intent != null) {
            data = intent.getExtras();
        }
        if (data == null) {
            AppLogger.logError(sNameSyncIntentService, "Bundle is null");
            return;
        }

        // May be null if the caller supplied none. Most rest* methods check for null before
        // reporting a result.
        mResultReceiver = intent.getParcelableExtra("bundle_result_receiver");

        mAction = intent.getAction();

        // With no network the intent is dropped without any message to the receiver, even though
        // the receiver was already read.
        if (!AppUtils.isNetworkAvailable(this)) {
            return;
        }

        if (data.containsKey("bundle_api_key")) {
            mApiKey = data.getParcelable("bundle_api_key");
        }

        // Actions that match no branch fall through and do nothing. Login and relogin share one
        // handler, and so do device activation and deactivation.
        try {
            if (mAction.equals("action_login") ||
                    mAction.equals("action_relogin")) {

                restLogin(data);

            } else if (mAction.equals("action_check_username")) {
                restCheckUsername(data);

            } else if (mAction.equals("action_registration")) {

                restRegistration(data);

            } else if (mAction.equals("action_get_user_profile")) {
                restGetUserProfile(data);

            } else if (mAction.equals("action_activate_current_mobile_device") ||
                    mAction.equals("action_deactivate_current_mobile_device")) {
                restSendDevice(mAction);

            } else if (mAction.equals("action_get_user_subscription_info")) {
                restGetSubscription();

            } else if (mAction.equals("action_change_password")) {
                restChangePassword(data);

            } else if (mAction.equals("action_reset_password")) {
                restResetPassword(data);

            } else if (mAction.equals("action_get_bulk_with_last_synced")) {
                restSendBulkGetWithLastSynced(data);

            } else if (mAction.equals("action_first_sync")) {
                restStartFirstSync(data);

            } else if (mAction.equals("action_full_sync")) {
                restSendBulkPut(true, data);

            } else if (mAction.equals("action_reload_all_data")) {
                restReloadAllData(data);

            } else if (mAction.equals("action_verify_email")) {
                restVerifyEmail(data);

            } else if (mAction.equals("action_change_username")) {
                restChangeUsername(data);

            } else if (mAction.equals("action_get_settings")) {
                restGetSettings(data);

            } else if (mAction.equals("action_put_settings")) {
                restPutSettings(data);

            } else if (mAction.equals("action_regenerate_crypto_specs")) {
                restRegenerateCryptoSpecs(data);

            } else if (mAction.equals("action_restore_subscription")) {
                restRestoreSubscription(data);

            }
        } catch (IOException e) {
            // IOExceptions are only reported to Crashlytics while the network still looks
            // available, so failures caused by a lost connection go unlogged. In both cases the
            // receiver gets no status code for this intent.
            if (AppUtils.isNetworkAvailable(this)) {
                Crashlytics.logException(e);
            }
        }
    }


    /**
     * Builds the credentials from the bundle and authenticates with username, password and push
     * token instead of an API key. On a successful response with a body, the returned ApiKey is
     * added to the same bundle, so the receiver gets it together with the status code. Failure
     * codes are still sent, just without the key.
     */
    private void restLogin(Bundle data) throws IOException {
        User user = new User(data);

        Response<ApiKey> response = RetrofitHelper.getAuthSyncRestInterface(user.getUsername(),
                user.getPassword2(), user.getPushToken()).auth().execute();
        if (response.isSuccessful() && response.body() != null) {
            ApiKey resultObj = response.body();
            data.putParcelable("bundle_api_key", resultObj);
        }
        if (mResultReceiver != null) {
            data.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), data);
        }
    }

    /**
     * Performs an unauthenticated username lookup. The parsed result goes into "bundle_result"
     * only on success, while the status code is reported in every case.
     */
    private void restCheckUsername(Bundle data) throws IOException {
        String userName = data.getString("bundle_username");

        Response<CheckUserName> response = RetrofitHelper.getRegularSyncRestInterface().checkUserName(userName).execute();
        if (response.isSuccessful() && response.body() != null) {
            CheckUserName result = response.body();
            data.putParcelable("bundle_result", result);
        }

        if (mResultReceiver != null) {
            data.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), data);
        }
    }

    /**
     * On a failed response, the error body is run through Retrofit's registered converter to parse
     * it as RegistrationBadRequest. This lets the receiver read the server's field errors from
     * "bundle_result" alongside the error code.
     */
    private void restRegistration(Bundle data) throws IOException {
        User user = data.getParcelable("bundle_user_object");

        Response response = RetrofitHelper.getRegularSyncRestInterface().postUser(user).execute();

        if (!response.isSuccessful() && response.errorBody() != null) {
            Converter<ResponseBody, RegistrationBadRequest> converter = RetrofitHelper.getRetrofit().
                    responseBodyConverter(RegistrationBadRequest.class, new Annotation[0]);
            RegistrationBadRequest item = converter.convert(response.errorBody());
            if (item != null) {
                data.putParcelable("bundle_result", item);
            }
        }

        if (mResultReceiver != null) {
            data.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), data);
        }
    }

    /**
     * handleUserProfile only runs for a successful response with a body. As a result, its non-200
     * branch is reached only by other success codes: a 201 carrying a profile would disable sync.
     */
    private void restGetUserProfile(Bundle data) throws IOException {
        Response<UserProfile> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getUserProfile().execute();
        if (response.isSuccessful() && response.body() != null) {
            UserProfile userProfile = response.body();
            handleUserProfile(response.code(), userProfile);
        }
        if (mResultReceiver != null) {
            data.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), data);
        }
    }

    /**
     * The parameter shadows the field of the same name and receives the same value. Only the
     * activate action yields true, so deactivation sends false, and a fresh Bundle is used because
     * the caller's data is not passed in.
     */
    private void restSendDevice(String mAction) throws IOException {
        boolean activate = false;
        if (mAction.equals("action_activate_current_mobile_device")) {
            activate = true;
        }
        DeviceChangeStatus changeStatus = new DeviceChangeStatus(activate);

        Response<Void> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).putDeviceActivationStatus(changeStatus).execute();
        if (mResultReceiver != null) {
            Bundle data = new Bundle();
            data.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), data);
        }
    }

    /**
     * On success, stores the subscription's valid-until and server-time strings in preferences
     * under "SA_SUB_VALID" and "SA_SERV_TIME". The result is reported in a new Bundle.
     */
    private void restGetSubscription() throws IOException {
        Response<UserSubscription> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getUserSubscription().execute();
        if (response.isSuccessful() && response.body() != null) {
            UserSubscription userSubscription = response.body();
            if (userSubscription != null) {
                mSharedPreferences.edit().
                        putString("SA_SUB_VALID", userSubscription.getmValidUntil()).
                        putString("SA_SERV_TIME", userSubscription.getmServerTime()).apply();
            }
        }
        if (mResultReceiver != null) {
            Bundle data = new Bundle();
            data.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), data);
        }
    }

    /**
     * The change-password payload arrives as a JSON string and is parsed with Gson into
     * ChangePasswordModel before it is posted.
     */
    private void restChangePassword(Bundle data) throws IOException {
        String stringItem = data.getString("bundle_change_password_object");
        ChangePasswordModel item = new Gson().fromJson(stringItem, ChangePasswordModel.class);
        Response<Void> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).postUserChangePassword(item).execute();
        if (mResultReceiver != null) {
            data.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), data);
        }
    }

    /**
     * Uses the unauthenticated interface, so no API key is needed for a password reset.
     */
    private void restResetPassword(Bundle data) throws IOException {
        User user = data.getParcelable("bundle_user_object");
        Response<Void> response = RetrofitHelper.getRegularSyncRestInterface().postPasswordReset(user).execute();
        if (mResultReceiver != null) {
            data.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), data);
        }
    }

    /**
     * Code 1000 reaches the receiver before any request. If the stored last-synced time is empty
     * or there is no API key, that is the only message sent.
     */
    private void restSendBulkGetWithLastSynced(Bundle data) throws IOException {
        mResultReceiver.send(1000, data);
        String lastSyncedTime = mSharedPreferences.getString("Last Synced Time for bulk", "");
        if (!lastSyncedTime.isEmpty()) {
            // The stored time is sent with its date and time parts joined by "T" instead of a
            // space. BulkResponseHandler then processes the response under this action and may add
            // entries to the bundle before the status code is sent.
            lastSyncedTime = lastSyncedTime.replace(" ", "T");
            if (mApiKey != null) {

                Response<BulkModelFullData> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).fullDataLastSynced(lastSyncedTime).execute();

                BulkResponseHandler bulkResponseHandler = new BulkResponseHandler(mSharedPreferences);
                bulkResponseHandler.handleBulkResponse(mAction, response, data);

                if (mResultReceiver != null) {
                    data.putString("bundle_action", mAction);
                    mResultReceiver.send(response.code(), data);
                }
            }
        }
    }

    /**
     * A first sync is a bulk get with no last-synced time, so the server is asked for all data
     * rather than changes since a timestamp.
     */
    private void restStartFirstSync(Bundle data) throws IOException {
        mResultReceiver.send(1000, data);
        sendBulkGet("action_get_first_bulk", data);
    }

    /**
     * Nothing is sent, not even code 1000, when no session is logged in. Otherwise
     * BulkModelCreator builds the upload from every adapter in the registry, using checkFirstSync
     * and the stored last-synced time.
     */
    private void restSendBulkPut(boolean checkFirstSync, Bundle data) throws IOException {
        if (SessionStorage.getInstance().isLoggedIn()) {
            mResultReceiver.send(1000, data);
            AdapterRegistry adapterRegistry = AdapterRegistry.getInstance();
            BulkModelCreator bulkModelCreator = new BulkModelCreator();
            String lastSyncedTime = mSharedPreferences.getString("Last Synced Time for bulk", "");
            BulkModel bulkModel = bulkModelCreator.getBulkModel(checkFirstSync, adapterRegistry, lastSyncedTime);

            Response<BulkModelFullData> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).postFullBulk(bulkModel).execute();

            BulkResponseHandler bulkResponseHandler = new BulkResponseHandler(mSharedPreferences);
            bulkResponseHandler.handleBulkResponse(mAction, response, data);

            if (mResultReceiver != null) {
                data.putString("bundle_action", mAction);
                mResultReceiver.send(response.code(), data);
            }
        }
    }

    /**
     * The local tables are emptied whether or not the following sync succeeds. If the user is not
     * logged in, or the request throws, they stay empty until a later sync fills them.
     */
    private void restReloadAllData(Bundle data) throws IOException {
        AdapterRegistry adapterRegistry = AdapterRegistry.getInstance();

        /* clear all local data before running the first sync again */
        adapterRegistry.getSshKeyDBAdapter().remove(null);
        adapterRegistry.getIdentityDBAdapter().remove(null);
        adapterRegistry.getSshConfigDBAdapter().remove(null);
        adapterRegistry.getHostsDBAdapter().remove(null);
        adapterRegistry.getGroupDBAdapter().remove(null);
        adapterRegistry.getTagDBAdapter().remove(null);
        adapterRegistry.getTagHostDBAdapter().remove(null);
        adapterRegistry.getSnippetDBAdapter().remove(null);
        adapterRegistry.getTelnetConfigDBAdapter().remove(null);

        restStartFirstSync(data);
    }

    private void restVerifyEmail(Bundle data) throws IOException {
        // Authenticated call with no body. Only the status code is reported back.
        Response<Void> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getEmailConfirmation().execute();
        if (mResultReceiver != null) {
            data.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), data);
        }
    }

    private void restChangeUsername(Bundle data) throws IOException {
        User user = data.getParcelable("bundle_user_object");
        Response<Void> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).postChangeUsername(user).execute();
        if (mResultReceiver != null) {
            data.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), data);
        }
    }

    /**
     * Skipped entirely, with no receiver message, when not logged in. On success the settings
     * returned by the server are applied to the running application.
     */
    private void restGetSettings(Bundle data) throws IOException {
        if (SessionStorage.getInstance().isLoggedIn()) {
            Response<SASettingsFullData> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getMobileSettings().execute();
            if (response.isSuccessful()) {
                SASettingsFullData saSettingsFullData = response.body();
                saSettingsFullData.apply(TermiusApplication.getInstance());
            }
            if (mResultReceiver != null) {
                data.putString("bundle_action", mAction);
                mResultReceiver.send(response.code(), data);
            }
        }
    }

    /**
     * Uploads the SASettings parcel from "bundle_sa_settings" and reports only the resulting
     * status code.
     */
    private void restPutSettings(Bundle data) throws IOException {
        SASettings saSettings = data.getParcelable("bundle_sa_settings");
        Response<Void> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).putSettings(saSettings).execute();
        if (mResultReceiver != null) {
            data.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), data);
        }
    }

    /**
     * On success, the new HMAC salt and salt from the server replace the ones held in
     * SessionStorage, and the status code is reported either way.
     */
    private void restRegenerateCryptoSpecs(Bundle data) throws IOException {
        Response<CryptoSpec> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).getCryptoRegenerate().execute();
        if (response.isSuccessful() && response.body() != null) {
            CryptoSpec cryptoSpec = response.body();
            if (cryptoSpec != null) {
                SessionStorage.getInstance()
                        .setBase64HmacSalt(cryptoSpec.getBase64HMacSalt())
                        .setBase64Salt(cryptoSpec.getBase64Salt());
            }
        }
        if (mResultReceiver != null) {
            data.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), data);
        }
    }

    private void restRestoreSubscription(Bundle data) throws IOException {
        RestoreSubscription restoreSubscription = data.getParcelable("bundle_restore_subscription");
        // Unlike the other authenticated calls, this one builds its interface through
        // getAuthSyncRestInterfaceWithoutSerializeNulls.
        Response<Void> response = RetrofitHelper.getAuthSyncRestInterfaceWithoutSerializeNulls(mApiKey).postSubscription(restoreSubscription)
                .execute();
        if (mResultReceiver != null) {
            data.putString("bundle_action", mAction);
            mResultReceiver.send(response.code(), data);
        }
    }


    /**
     * Derives the sync and keep-logged-in flags from the profile. A non-200 code forces sync off.
     * A 200 with a profile sets sync from pro mode and keep-logged-in from email verification, and
     * a 200 with no profile leaves both unchanged.
     */
    private void handleUserProfile(int responseStatusCode, UserProfile userProfile) {
        boolean wasSyncEnabled = SessionStorage.getInstance().isSyncEnabled();

        if (responseStatusCode != HttpURLConnection.HTTP_OK) {
            SessionStorage.getInstance().setSyncEnabled(false);
        } else {
            if (userProfile != null) {
                SessionStorage.getInstance().setSyncEnabled(userProfile.isProMode());
                SessionStorage.getInstance().setKeepLoggedIn(userProfile.isEmailVerified());
            }
        }

        // The "is_widget_enabled" preference always mirrors the sync flag after the update,
        // whether or not the flag changed.
        mSharedPreferences.edit().putBoolean("is_widget_enabled",
                SessionStorage.getInstance().isSyncEnabled()).apply();

        // The broadcast fires only on a change. For example, if sync was off and the profile
        // reports pro mode, the flag goes from false to true and "action_send_connections" is
        // sent; if it was already on, nothing is sent.
        if (wasSyncEnabled != SessionStorage.getInstance().isSyncEnabled()) {
            Intent intent = new Intent("action_send_connections");
            TermiusApplication.getInstance().sendBroadcast(intent);
        }
    }

    /**
     * The action argument is what BulkResponseHandler processes, for example
     * "action_get_first_bulk" during a first sync. The bundle is still tagged with mAction, and
     * the code sent is the one the handler returns, not the raw HTTP code.
     */
    private void sendBulkGet(String action, Bundle data) throws IOException {
        if (SessionStorage.getInstance().isLoggedIn()) {
            // A null last-synced time requests the full data set rather than changes since a
            // timestamp.
            Response<BulkModelFullData> response = RetrofitHelper.getAuthSyncRestInterface(mApiKey).fullDataLastSynced(null).execute();

            BulkResponseHandler bulkResponseHandler = new BulkResponseHandler(mSharedPreferences);
            int responseCode = bulkResponseHandler.handleBulkResponse(action, response, data);

            if (mResultReceiver != null) {
                data.putString("bundle_action", mAction);
                mResultReceiver.send(responseCode, data);
            }
        }
    }


}

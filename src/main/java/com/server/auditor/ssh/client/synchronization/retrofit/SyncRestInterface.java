/*
 * Declares the sync server's REST endpoints for Retrofit: account creation, password and user name
 * changes, bulk upload and download of terminal data, device status, settings, subscriptions and
 * token authentication. Paths are resolved against the base URL of whichever RetrofitHelper
 * factory built the instance. That factory's interceptor supplies the authorization and device
 * headers. Calls returning Call<Void> keep only the HTTP status and discard any body.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.CheckUserName;
import com.server.auditor.ssh.client.synchronization.api.models.CryptoSpec;
import com.server.auditor.ssh.client.synchronization.api.models.SASettings;
import com.server.auditor.ssh.client.synchronization.api.models.SASettingsFullData;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModel;
import com.server.auditor.ssh.client.synchronization.api.models.bulk.BulkModelFullData;
import com.server.auditor.ssh.client.synchronization.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.synchronization.api.models.user.RestoreSubscription;
import com.server.auditor.ssh.client.synchronization.api.models.user.User;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserProfile;
import com.server.auditor.ssh.client.synchronization.api.models.user.UserSubscription;
import com.server.auditor.ssh.client.synchronization.api.request.DeviceChangeStatus;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface SyncRestInterface {

    @POST("api/v2/user/")
    Call<Void> postUser(@Body User user);

    @POST("api/v2/password_reset/")
    Call<Void> postPasswordReset(@Body User user);

    @POST("api/v2/username/change/")
    Call<Void> postChangeUsername(@Body User user);

    @POST("api/v3/user_change_password/")
    Call<Void> postUserChangePassword(@Body ChangePasswordModel changePasswordModel);

    /**
     * Uploads a BulkModel and receives BulkModelFullData as the response of the same call.
     */
    @POST("api/v3/terminal/bulk/")
    Call<BulkModelFullData> postFullBulk(@Body BulkModel bulkModel);

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path in
     * the base URL, whereas the other paths are appended to it.
     */
    @POST("/api/v2/subscription/")
    Call<Void> postSubscription(@Body RestoreSubscription restoreSubscription);

    @PUT("api/v2/mobile_device/current/")
    Call<Void> putDeviceActivationStatus(@Body DeviceChangeStatus isActive);

    @PUT("api/v2/setting/mobile/")
    Call<Void> putSettings(@Body SASettings settings);

    /**
     * Sends no body or parameters, so authentication rests entirely on the Authorization header
     * added by the building factory's interceptor.
     */
    @GET("api/v1/token/auth/")
    Call<ApiKey> auth();

    @GET("api/v1/account/profile/")
    Call<UserProfile> getUserProfile();

    @GET("api/v2/account/email/confirm/")
    Call<Void> getEmailConfirmation();

    @GET("api/v1/crypto/regenerate/")
    Call<CryptoSpec> getCryptoRegenerate();

    @GET("api/v3/terminal/bulk/")
    Call<BulkModelFullData> fullDataLastSynced(@Query("last_synced__gte") String date);

    @GET("api/v1/check_username/")
    Call<CheckUserName> checkUserName(@Query("username") String username);

    @GET("api/v1/last_subscription/")
    Call<UserSubscription> getUserSubscription();

    @GET("api/v2/setting/mobile/")
    Call<SASettingsFullData> getMobileSettings();

}

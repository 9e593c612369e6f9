/*
 * Builds Retrofit clients for the sync server's REST API. Each factory method creates its own
 * OkHttpClient with one interceptor that copies the outgoing request and adds the device headers
 * from a fresh MobileDevice. The authenticated factories also set an Authorization header, either
 * HTTP Basic from a user name and password or an ApiKey scheme. All clients share one base URL and
 * a Gson converter; only the last factory leaves null fields out of request bodies.
 */
package com.server.auditor.ssh.client.synchronization.retrofit;

import android.util.Base64;

import com.google.gson.GsonBuilder;
import com.server.auditor.ssh.client.synchronization.api.models.ApiKey;
import com.server.auditor.ssh.client.synchronization.api.models.MobileDevice;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitHelper {
    /**
     * Header names sent to the sync server; the device header values are read anew for each
     * request.
     */
    private static final String sAuthorizationHeader = "Authorization";
    private static final String sXDeviceTokenHeader = "X-SA-DEVICE-TOKEN";
    private static final String sXDeviceOsVersion = "X-SA-DEVICE-OS-VERSION";
    private static final String sXDeviceType = "X-SA-DEVICE-TYPE";
    private static final String sXDeviceAppVersion = "X-SA-DEVICE-APP-VERSION";
    private static final String sXDevicePushToken = "X-SA-DEVICE-PUSH-TOKEN";
    /**
     * Formats for the Authorization header value; %s takes the Base64 credentials or the key's
     * authorization string.
     */
    private static final String BASIC_FORMAT = "Basic %s";
    private static final String API_KEY_FORMAT = "ApiKey %s";

    /**
     * Creates a basic Retrofit object.
     * Default {@link GsonConverterFactory} will be added.
     *
     * @return Retrofit object
     */
    public static Retrofit getRetrofit() {
        // No OkHttpClient is set, so requests made through this object carry neither device nor
        // authorization headers.
        return RetrofitHelper.getRetrofitBuilder().build();
    }

    /**
     * Creates {@link SyncRestInterface} rest interface
     * with basic headers (device headers)
     */
    public static SyncRestInterface getRegularSyncRestInterface() {
        final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                // newBuilder starts from the original request, and re-setting the same method and
                // body leaves both unchanged, so only the headers differ.
                Request.Builder request = original.newBuilder()
                        .method(original.method(), original.body());
                addDeviceHeaders(request);
                return chain.proceed(request.build());
            }
        });
        addLoggingInterceptors(httpClientBuilder);
        return createRetrofitInterface(httpClientBuilder);
    }

    /**
     * Creates {@link SyncRestInterface} rest interface
     * with auth interceptor
     *
     * @param userName  API User Name
     * @param password  API User Password
     * @param pushToken push token of the device, may be null
     */
    public static SyncRestInterface getAuthSyncRestInterface(String userName, String password, final String pushToken) {
        // Example: user "a" with password "b" gives the bytes of "a:b", Base64 "YTpi", and the
        // header "Basic YTpi". NO_WRAP keeps the value on one line, since a line break is not
        // allowed in a header. getBytes uses the platform default charset.
        final String FINAL_AUTH_HEADER_VALUE = String.format(BASIC_FORMAT, Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP));

        final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder request = original.newBuilder()
                        .header(sAuthorizationHeader, FINAL_AUTH_HEADER_VALUE)
                        .method(original.method(), original.body());
                // OkHttp rejects null header values, so the push token header is only added when a
                // token was given.
                if (pushToken != null) {
                    request.header(sXDevicePushToken, pushToken);
                }
                addDeviceHeaders(request);
                return chain.proceed(request.build());
            }
        });
        addLoggingInterceptors(httpClientBuilder);
        return createRetrofitInterface(httpClientBuilder);
    }

    /**
     * Creates {@link SyncRestInterface} rest interface
     * with auth interceptor
     *
     * @param apiKey An API key, which is used to create a auth header for all api requests
     */
    public static SyncRestInterface getAuthSyncRestInterface(ApiKey apiKey) {
        // The header value is "ApiKey " followed by the key's authorization string; apiKey must be
        // non-null.
        final String FINAL_AUTH_HEADER_VALUE = String.format(API_KEY_FORMAT, apiKey.getAuthorization());

        final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder request = original.newBuilder()
                        .header(sAuthorizationHeader, FINAL_AUTH_HEADER_VALUE)
                        .method(original.method(), original.body());
                addDeviceHeaders(request);
                return chain.proceed(request.build());
            }
        });
        addLoggingInterceptors(httpClientBuilder);
        return createRetrofitInterface(httpClientBuilder);
    }

    /**
     * Creates {@link SyncRestInterface} rest interface
     * with auth interceptor. Returned interface will not serialize null values of params.
     *
     * @param apiKey An API key, which is used to create a auth header for all api requests
     */
    public static SyncRestInterface getAuthSyncRestInterfaceWithoutSerializeNulls(ApiKey apiKey) {
        final String FINAL_AUTH_HEADER_VALUE = String.format(API_KEY_FORMAT, apiKey.getAuthorization());

        final OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                Request.Builder request = original.newBuilder()
                        .header(sAuthorizationHeader, FINAL_AUTH_HEADER_VALUE)
                        .method(original.method(), original.body());
                addDeviceHeaders(request);
                return chain.proceed(request.build());
            }
        });
        addLoggingInterceptors(httpClientBuilder);
        // Same interceptor as the ApiKey factory above; only the converter differs, so null fields
        // are omitted from JSON bodies.
        return createRetrofitInterfaceWithoutSerializeNulls(httpClientBuilder);
    }

    private static SyncRestInterface createRetrofitInterface(OkHttpClient.Builder httpClientBuilder) {
        // A new OkHttpClient is built on every factory call, so interfaces made by separate calls
        // share no connections.
        OkHttpClient client = httpClientBuilder.build();
        return getRetrofitBuilder().client(client).build().create(SyncRestInterface.class);
    }

    private static SyncRestInterface createRetrofitInterfaceWithoutSerializeNulls(OkHttpClient.Builder httpClientBuilder) {
        OkHttpClient client = httpClientBuilder.build();
        return getRetrofitBuilderWithoutSerializeNulls().client(client).build().create(SyncRestInterface.class);
    }

    private static void addLoggingInterceptors(OkHttpClient.Builder httpClientBuilder) {
    }

    private static void addDeviceHeaders(Request.Builder requestBuilder) {
        // A new MobileDevice is created for every request; OkHttp rejects null header values, so
        // each of its four getters must return non-null here.
        MobileDevice mobileDevice = new MobileDevice();
        requestBuilder.addHeader(sXDeviceTokenHeader, mobileDevice.getToken())
                .addHeader(sXDeviceOsVersion, mobileDevice.getOsVersion())
                .addHeader(sXDeviceType, mobileDevice.getType())
                .addHeader(sXDeviceAppVersion, mobileDevice.getAppVersion());
    }

    /**
     * The sync server's base URL: the system property "sync.server.url" when set (runs and tests
     * point it at a local server), else the default.
     */
    public static String getBaseUrl() {
        return System.getProperty("sync.server.url", "https://api.sync-service.example/");
    }

    private static Retrofit.Builder getRetrofitBuilder() {
        // serializeNulls makes Gson write null fields as JSON null instead of leaving them out,
        // which is Gson's default and what the builder below keeps.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeNulls();
        // getBaseUrl is read each time a builder is made, so a changed system property only
        // affects clients built afterwards; Retrofit requires the URL to end with a slash.
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()));
    }

    private static Retrofit.Builder getRetrofitBuilderWithoutSerializeNulls() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()));
    }
}

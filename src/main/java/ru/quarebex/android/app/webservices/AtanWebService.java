/*
 * Wraps the server's REST API for the app. Each instance builds its own OkHttp client and Retrofit
 * proxy of IAtanApi from the installation id and access token given at construction, so a changed
 * token needs a new instance. Every public method creates a call and enqueues it, returning at
 * once. The result arrives in the callback: onFailure for network errors, and onResponse for any
 * HTTP reply, successful or not.
 */
package ru.quarebex.android.app.webservices;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.quarebex.android.app.helpers.string;
import ru.quarebex.android.app.model.domain.User;
import ru.quarebex.android.app.model.dto.AccessTokenDto;
import ru.quarebex.android.app.model.dto.DatabaseDto;
import ru.quarebex.android.app.model.dto.HotlineAnonymousMessageDto;
import ru.quarebex.android.app.model.dto.HotlineMessageDto;
import ru.quarebex.android.app.model.dto.LogoutDetailsDto;
import ru.quarebex.android.app.model.dto.PushDeliveryReportDto;
import ru.quarebex.android.app.model.dto.PushTokenRegistrationRequestDto;
import ru.quarebex.android.app.model.dto.ReadNewsDto;

public class AtanWebService {

    private IAtanApi api;
    private String installationId;
    private String accessToken;

    public AtanWebService(String installationId, String accessToken) {
        this.installationId = installationId;
        this.accessToken = accessToken;
        this.initialize();
    }

    public void getDatabase(Callback<ApiDataResult<DatabaseDto>> onCompleted) {
        Call<ApiDataResult<DatabaseDto>> call = api.getDatabase();
        call.enqueue(onCompleted);
    }

    /**
     * Sends a form-encoded password grant; the reply is a bare AccessTokenDto, not wrapped in
     * ApiDataResult.
     */
    public void getAccessToken(String login, String password, Callback<AccessTokenDto> onCompleted) {
        Call<AccessTokenDto> call = api.getAccessToken("password", login, password);
        call.enqueue(onCompleted);
    }

    public void getUser(Callback<ApiDataResult<User>> onCompleted) {
        Call<ApiDataResult<User>> call = api.getUser();
        call.enqueue(onCompleted);
    }

    public void login(Callback<ApiDataResult<User>> onCompleted)
    {
        Call<ApiDataResult<User>> call = api.login();
        call.enqueue(onCompleted);
    }

    public void logout(LogoutDetailsDto logoutDetails, Callback<ApiResult> onCompleted)
    {
        Call<ApiResult> call = api.logout(logoutDetails);
        call.enqueue(onCompleted);
    }

    /**
     * The multipart body reports upload progress to its own listener on the main thread, apart
     * from this callback.
     */
    public void uploadProfileImage(ProgressRequestBody multipartBody, Callback<ApiDataResult<String>> onCompleted) {
        Call<ApiDataResult<String>> call = api.uploadProfileImage(multipartBody);
        call.enqueue(onCompleted);
    }

    public void sendHotlineMessage(HotlineMessageDto messageDto, Callback<ApiResult> onCompleted) {
        Call<ApiResult> call = api.sendHotlineMessage(messageDto);
        call.enqueue(onCompleted);
    }

    public void sendHotlineAnonymousMessage(HotlineAnonymousMessageDto messageDto, Callback<ApiResult> onCompleted) {
        Call<ApiResult> call = api.sendHotlineAnonymousMessage(messageDto);
        call.enqueue(onCompleted);
    }

    public void registerPushToken(PushTokenRegistrationRequestDto registrationRequest, Callback<ApiResult> onCompleted) {
        Call<ApiResult> call = api.registerPushToken(registrationRequest);
        call.enqueue(onCompleted);
    }

    public void markNewsAsRead(ReadNewsDto readNewsDto, Callback<ApiResult> onCompleted) {
        Call<ApiResult> call = api.markNewsAsRead(readNewsDto);
        call.enqueue(onCompleted);
    }

    public void logPushDelivery(PushDeliveryReportDto deliveryReport, Callback<ApiResult> onCompleted) {
        Call<ApiResult> call = api.logPushDelivery(deliveryReport);
        call.enqueue(onCompleted);
    }

    public void ping(Callback<ApiResult> onCompleted) {
        Call<ApiResult> call = api.ping();
        call.enqueue(onCompleted);
    }

    /**
     * Must run before any call method; the constructor does it, so api is never null after
     * construction.
     */
    private void initialize() {
        OkHttpClient httpClient = createOkHttpClient();
        Retrofit client = createRetrofit(httpClient);
        api = client.create(IAtanApi.class);
    }

    /**
     * Retrofit needs a base URL ending in "/", and the relative paths in IAtanApi, such as
     * "v1/ping", resolve beneath it; a property value without the slash makes build throw.
     */
    private Retrofit createRetrofit(OkHttpClient httpClient) {
        // The "api.server.address" system property points the app at another server.
        String apiServerAddress = System.getProperty("api.server.address", "https://api-service.example");
        Retrofit retrofit = new Retrofit.Builder()
                .client(httpClient)
                .baseUrl(apiServerAddress)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit;
    }

    private OkHttpClient createOkHttpClient() {

        // Runs for every request from this client and adds the key and installation id each time.
        // Authorization is added only for a non-empty token: "abc" gives "Bearer abc", while null
        // or "" sends the request without it.
        Interceptor requestInterceptor = new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder requestBuilder = chain.request().newBuilder();
                requestBuilder.header("api-key", "YOUR_API_KEY");
                requestBuilder.header("installation-id", installationId);
                if (!string.isNullOrEmpty(accessToken))
                    requestBuilder.header("Authorization", "Bearer " + accessToken);
                return chain.proceed(requestBuilder.build());
            }
        };
        // A server that accepts the connection but sends nothing for 60 seconds ends in onFailure;
        // connecting gets 30 seconds.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(requestInterceptor)
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(30, TimeUnit.SECONDS)
                .build();
        return httpClient;
    }
}

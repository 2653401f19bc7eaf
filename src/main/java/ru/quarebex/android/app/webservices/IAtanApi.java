/*
 * Declares the server endpoints as a Retrofit interface; Retrofit builds the implementation, and
 * paths are relative to the base URL chosen in AtanWebService. Bodies marked @Body are sent as
 * JSON by the Gson converter.
 */
package ru.quarebex.android.app.webservices;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import ru.quarebex.android.app.model.domain.User;
import ru.quarebex.android.app.model.dto.AccessTokenDto;
import ru.quarebex.android.app.model.dto.DatabaseDto;
import ru.quarebex.android.app.model.dto.HotlineAnonymousMessageDto;
import ru.quarebex.android.app.model.dto.HotlineMessageDto;
import ru.quarebex.android.app.model.dto.LogoutDetailsDto;
import ru.quarebex.android.app.model.dto.PushDeliveryReportDto;
import ru.quarebex.android.app.model.dto.PushTokenRegistrationRequestDto;
import ru.quarebex.android.app.model.dto.ReadNewsDto;

public interface IAtanApi {

    @GET("v1/database")
    Call<ApiDataResult<DatabaseDto>> getDatabase();

    /**
     * Form fields, not JSON: as AtanWebService calls it, the body is
     * grant_type=password&username=...&password=..., URL-encoded.
     */
    @FormUrlEncoded
    @POST("v1/login")
    Call<AccessTokenDto> getAccessToken(
            @Field("grant_type") String grantType,
            @Field("username") String username,
            @Field("password") String password);

    @GET("v1/user")
    Call<ApiDataResult<User>> getUser();

    /**
     * No body is sent; the only identity in the request is the headers the client adds.
     */
    @POST("v1/user/login")
    Call<ApiDataResult<User>> login();

    @POST("v1/user/logout")
    Call<ApiResult> logout(@Body LogoutDetailsDto logoutDetails);

    @Multipart
    @POST("v1/user/uploadImage")
    Call<ApiDataResult<String>> uploadProfileImage(@Part("file") ProgressRequestBody image);

    @POST("v1/hotline")
    Call<ApiResult> sendHotlineMessage(@Body HotlineMessageDto messageDto);

    @POST("v1/hotline/sendAnonymousMessage")
    Call<ApiResult> sendHotlineAnonymousMessage(@Body HotlineAnonymousMessageDto messageDto);

    @POST("v1/push/registerToken")
    Call<ApiResult> registerPushToken(@Body PushTokenRegistrationRequestDto pushToken);

    @POST("v1/database/markNewsAsRead")
    Call<ApiResult> markNewsAsRead(@Body ReadNewsDto readNewsDto);

    @POST("v1/push/logPushDelivery")
    Call<ApiResult> logPushDelivery(@Body PushDeliveryReportDto deliveryReport);

    @GET("v1/ping")
    Call<ApiResult> ping();
}

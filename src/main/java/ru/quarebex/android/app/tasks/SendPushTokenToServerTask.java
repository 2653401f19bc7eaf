/*
 * Registers a device push token with the server and keeps the stored token in step with the
 * outcome. run clears the stored token at once when the token is null or empty; otherwise it sends
 * the token through AtanWebService. A successful reply stores the token, and any other reply or a
 * network failure clears it. Every path updates AppData, starts a background save of the app
 * state, and then calls the optional onCompleted callback.
 */
package ru.quarebex.android.app.tasks;

import android.content.Context;
import android.os.AsyncTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.quarebex.android.app.AtanApplication;
import ru.quarebex.android.app.helpers.string;
import ru.quarebex.android.app.model.AppData;
import ru.quarebex.android.app.model.dto.PushTokenRegistrationRequestDto;
import ru.quarebex.android.app.webservices.ApiResult;
import ru.quarebex.android.app.webservices.AtanWebService;

public class SendPushTokenToServerTask {

    private Runnable onCompleted;
    private Context context;
    private AtanApplication application;
    private String token;

    public SendPushTokenToServerTask(Context context, AtanApplication application, String token, Runnable onCompleted) {
        this.onCompleted = onCompleted;
        this.context = context;
        this.application = application;
        this.token = token;
    }

    /**
     * With an empty token the callback runs before run returns and there is no network call;
     * otherwise run returns at once and the callback comes later from the web request.
     */
    public void run() {

        if(string.isNullOrEmpty(token))
        {
            clearPushToken();
            if(onCompleted != null)
                onCompleted.run();
            return;
        }

        sendRegistrationToServer(token);
    }

    /**
     * The installation id goes both in the body and, through AtanWebService, in a request header;
     * the access token, when present, becomes the bearer header.
     */
    private void sendRegistrationToServer(final String token) {
        AppData appData = application.getAppData();

        PushTokenRegistrationRequestDto registerDeviceRequest = new PushTokenRegistrationRequestDto();
        registerDeviceRequest.InstallationId = appData.getInstallationId();
        registerDeviceRequest.Token = token;

        AtanWebService atanWebService = new AtanWebService(appData.getInstallationId(), appData.getAccessToken());
        atanWebService.registerPushToken(registerDeviceRequest, new Callback<ApiResult>() {
            @Override
            public void onResponse(Call<ApiResult> call, Response<ApiResult> response) {

                ApiResult result = response.body();

                // A null body covers non-2xx replies, for which Retrofit gives no parsed body, so
                // a server error clears the token just as IsSuccess false does.
                if(result != null && result.IsSuccess)
                    storePushToken(token);
                else
                    clearPushToken();

                if(onCompleted != null)
                    onCompleted.run();
            }

            @Override
            public void onFailure(Call<ApiResult> call, Throwable t) {

                clearPushToken();

                if(onCompleted != null)
                    onCompleted.run();
            }
        });
    }

    /**
     * AsyncTask moves the work off the calling thread; nothing waits for it, so the caller gets no
     * result or error from the save.
     */
    private void runInBackground(final Runnable runnable) {
        new AsyncTask<Void, Void, Void >() {
            @Override
            protected Void doInBackground(Void... params) {
                runnable.run();
                return null;
            }
        }.execute();
    }

    /**
     * Save application state to database.
     * Must call runInBackground
     */
    private void saveStateToDatabase() {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                application.saveCurrentState();
            }
        });
    }

    /**
     * Memory is updated at once but the save only starts, so onCompleted can run before the state
     * reaches the database.
     */
    private void storePushToken(String token)
    {
        application.getAppData().setPushToken(token);
        saveStateToDatabase();
    }

    private void clearPushToken()
    {
        application.getAppData().setPushToken(null);
        saveStateToDatabase();
    }
}

/*
 * Receives Firebase instance-ID token refreshes and stores each new token in the application's
 * shared app data, where other code can read it.
 */
package ru.quarebex.android.app.push;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ru.quarebex.android.app.AtanApplication;

public class AtanFirebaseInstanceIDService extends FirebaseInstanceIdService
{
    private static final String TAG = "MyFirebaseIIDService";
    private Context context;
    private AtanApplication application;


    @Override
    public void onCreate()
    {
        super.onCreate();

        context = this;
        // The cast requires the application class to be AtanApplication. onTokenRefresh depends on
        // this field, which the service lifecycle sets before any callback runs.
        application = (AtanApplication) getApplication();
    }


    @Override
    public void onTokenRefresh()
    {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Store it in the app data
        application.getAppData().setPushToken(refreshedToken);
    }
}

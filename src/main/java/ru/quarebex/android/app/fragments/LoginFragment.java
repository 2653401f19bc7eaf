/*
 * Signs a user in with phone and password and can remember them, with the password encrypted, in
 * shared preferences. The sign-in button runs getAuthToken to request an access token.
 * onAccessTokenReceived stores the token, saves app state on a background task, saves or clears
 * the remembered credentials according to the checkbox, and calls login. login fetches the user;
 * onLoggedIn stores it, saves state again, runs onLoggedInCallback and makes MainActivity reload
 * its database. One progressDialog spans the whole chain, opened in getAuthToken and closed by
 * hideProgress on every end path. Registration, forgotten password and connection errors go to the
 * host through ILoginInteractionListener.
 */
package ru.quarebex.android.app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.UnknownHostException;

import javax.crypto.SecretKey;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.quarebex.android.app.AtanApplication;
import ru.quarebex.android.app.MainActivity;
import ru.quarebex.android.app.R;
import ru.quarebex.android.app.helpers.AndroidUtils;
import ru.quarebex.android.app.helpers.string;
import ru.quarebex.android.app.model.IBackBehaviour;
import ru.quarebex.android.app.model.domain.User;
import ru.quarebex.android.app.model.dto.AccessTokenDto;
import ru.quarebex.android.app.services.Crypto;
import ru.quarebex.android.app.ui.Fonts;
import ru.quarebex.android.app.webservices.ApiDataResult;
import ru.quarebex.android.app.webservices.AtanWebService;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link LoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LoginFragment extends Fragment implements IBackBehaviour {
    /**
     * Keys for the remembered credentials in shared preferences; the password entry holds
     * ciphertext from Crypto.encrypt, not plain text.
     */
    private static final String PREFERENCE_PASSWORD = "password";
    private static final String PREFERENCE_USERNAME = "username";
    private ViewGroup layout;
    private ILoginInteractionListener listener;
    private Context context;
    private AtanApplication application;
    /**
     * Both callbacks are optional and set by whoever shows the fragment; each use checks for null
     * first.
     */
    private Runnable onLoggedInCallback;
    private Runnable onCancelCallback;
    /**
     * Non-null only between showProgress and hideProgress. onLoggedIn and onAccessTokenReceived
     * call setMessage on it without a null check, so they must run while it is showing.
     */
    private ProgressDialog progressDialog;

    public LoginFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // context and application come from onAttach, which runs before this, and
        // loadSavedCredentials depends on both.
        layout = (ViewGroup) inflater.inflate(R.layout.fragment_login, container, false);
        setCustomFonts();
        handleClicks();

        loadSavedCredentials();
        setupCheckbox();
        return layout;
    }

    private void handleClicks() {
        Button button = (Button) layout.findViewById(R.id.btnSignIn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAuthToken();
            }
        });

        Button btnRegistration = (Button) layout.findViewById(R.id.btnRegistration);
        btnRegistration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRegistrationPressed();
            }
        });

        TextView lblForgotPassword = (TextView) layout.findViewById(R.id.lblForgotPassword);
        lblForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onForgotPasswordPressed();
            }
        });
    }

    /**
     * Used after a token is received, so that loadSavedCredentials alone decides what the fields
     * show next.
     */
    private void clearCredentialsForm() {
        ((TextView)layout.findViewById(R.id.txtPhone)).setText("");
        ((TextView)layout.findViewById(R.id.txtPassword)).setText("");
    }

    private void setCustomFonts() {
        ((TextView)layout.findViewById(R.id.lblTitle)).setTypeface(Fonts.BEBAS_NEUE_REGULAR);
        ((TextView)layout.findViewById(R.id.lblPhone)).setTypeface(Fonts.BEBAS_NEUE_REGULAR);
        ((TextView)layout.findViewById(R.id.lblPassword)).setTypeface(Fonts.BEBAS_NEUE_REGULAR);
    }

    public void setOnLoggedInCallback(Runnable onLoggedInCallback) {
        this.onLoggedInCallback = onLoggedInCallback;
    }

    public void setOnCancelCallback(Runnable onCancelCallback) {
        this.onCancelCallback = onCancelCallback;
    }

    private void onLoggedIn(User user) {
        // The user is put into app data before the background save so that saveCurrentState writes
        // it.
        progressDialog.setMessage("Сохранение данных");
        application.getAppData().setUser(user);
        final Runnable onUserProfileSaved = new Runnable() {
            @Override
            public void run() {
                // The reload is asked for first: the login callback may show another view, which
                // detaches this fragment from the activity.
                ((MainActivity)context).loadFreshDatabaseInBackground(true);
                if (onLoggedInCallback != null)
                    onLoggedInCallback.run();

                // onPostExecute runs on the UI thread, so the callback and the view updates are
                // done there. The login callback runs before the dialog closes, and the cast
                // requires the host to be MainActivity.
                hideProgress();
            }
        };

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The fields from onAttach, as the fragment may be detached by now.
                application.saveCurrentState();
                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                onUserProfileSaved.run();
            }
        }.execute();
    }

    private void setupCheckbox() {
        // The checkbox is an ImageView whose state lives in its tag: "checked" or "". A click
        // swaps the drawable and the tag together. getTag() is dereferenced, so the view must
        // carry a tag before the first click.
        final ImageView cbxRememberCredentials = (ImageView)layout.findViewById(R.id.cbxRememberCredentials);

        cbxRememberCredentials.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cbxRememberCredentials.getTag().equals("checked")) {
                    Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.checkbox, null);
                    cbxRememberCredentials.setImageDrawable(drawable);
                    cbxRememberCredentials.setTag("");
                } else {
                    Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.checkbox_pressed, null);
                    cbxRememberCredentials.setImageDrawable(drawable);
                    cbxRememberCredentials.setTag("checked");
                }
            }
        });
    }

    private void onAccessTokenReceived(String accessToken) {
        // The token must be in app data before login(), because login builds its client from
        // getAccessToken().
        application.getAppData().setAccessToken(accessToken);

        progressDialog.setMessage("Сохранение данных");
        final Runnable onAccessTokenSaved = new Runnable() {
            @Override
            public void run() {
                // saveCredentials reads the form fields, so it has to run before
                // clearCredentialsForm. Clearing and then reloading means a remembered login
                // refills the phone and decrypted password, and an unremembered one leaves both
                // fields empty.
                if (((ImageView) layout.findViewById(R.id.cbxRememberCredentials)).getTag().equals("checked")) {
                    saveCredentials();
                } else {
                    clearSavedCredentials();
                }

                clearCredentialsForm();
                loadSavedCredentials();
                login();
            }
        };

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                application.saveCurrentState();
                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                onAccessTokenSaved.run();
            }
        }.execute();
    }

    private void login() {
        // Unlike the other steps, this guards against a missing dialog.
        if (progressDialog != null)
            progressDialog.setMessage("Загрузка информации");

        final AtanWebService atanWebService =
                new AtanWebService(
                        application.getAppData().getInstallationId(),
                        application.getAppData().getAccessToken());
        atanWebService.login(new Callback<ApiDataResult<User>>() {
            @Override
            public void onResponse(Call<ApiDataResult<User>> call, Response<ApiDataResult<User>> response) {
                ApiDataResult<User> apiDataResult = response.body();
                // A null body, meaning any non-2xx reply, or IsSuccess false is shown as a generic
                // login failure.
                if (apiDataResult == null || !apiDataResult.IsSuccess) {
                    onLoginFailed();
                } else {
                    onLoggedIn(apiDataResult.Data);
                }
            }

            @Override
            public void onFailure(Call<ApiDataResult<User>> call, Throwable t) {
                // UnknownHostException means the server name could not be resolved, typically with
                // no network, and is reported to the host instead of shown as a toast.
                if (t instanceof UnknownHostException) {
                    onConnectionError();
                } else {
                    onLoginFailed();
                }
            }
        });
    }

    private void onIncorrectUsernameOrPassword() {
        hideProgress();

        // This is reached whenever the token response has no body, i.e. for any non-2xx reply, not
        // only wrong credentials. Touching outside does not close the alert.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setTitle("Не удалось войти")
                .setMessage("Неверный номер телефона или пароль")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void onConnectionError() {
        // The host decides how to present the connection error; progress is hidden first so the
        // form is usable again.
        hideProgress();
        if (listener != null)
            listener.onLoginConnectionError();
    }

    private void loadSavedCredentials() {
        final String username = AndroidUtils.getSharedPreference(context, PREFERENCE_USERNAME);
        final String password = AndroidUtils.getSharedPreference(context, PREFERENCE_PASSWORD);

        // If either value is missing, both are removed, so a half-saved pair never stays in
        // preferences.
        if (string.isNullOrEmpty(username) || string.isNullOrEmpty(password)) {
            clearSavedCredentials();
            return;
        }

        ((TextView)layout.findViewById(R.id.txtPhone)).setText(username);

        final String encodeKey = application.getAppData().getEncodeKey();
        if (string.isNullOrEmpty(encodeKey))
            return;

        try {
            SecretKey secretKey = Crypto.decodeSecretKey(encodeKey);
            String passwordDecrypted = Crypto.decrypt(password, secretKey);

            ((TextView)layout.findViewById(R.id.txtPassword)).setText(passwordDecrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearSavedCredentials() {
        AndroidUtils.removeSharedPreference(context, PREFERENCE_USERNAME);
        AndroidUtils.removeSharedPreference(context, PREFERENCE_PASSWORD);
    }

    private void saveCredentials() {
        final String encodeKey = application.getAppData().getEncodeKey();
        // Without a key nothing is written, and any previously saved preferences stay as they
        // were.
        if (string.isNullOrEmpty(encodeKey))
            return;

        try {
            SecretKey secretKey = Crypto.decodeSecretKey(encodeKey);

            // The phone is stored exactly as typed, not in the digits-only form sent to the
            // server.
            String username = ((TextView)layout.findViewById(R.id.txtPhone)).getText().toString();
            // Encryption happens before either preference is written, so an exception here leaves
            // both keys unchanged.
            String passwordEncrypted = Crypto.encrypt(((TextView)layout.findViewById(R.id.txtPassword)).getText().toString(), secretKey);

            AndroidUtils.setSharedPreference(context, PREFERENCE_USERNAME, username);
            AndroidUtils.setSharedPreference(context, PREFERENCE_PASSWORD, passwordEncrypted);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onLoginFailed() {
        hideProgress();
        Toast.makeText(context, "Не удалось выполнить вход", Toast.LENGTH_LONG).show();
    }

    private void onAuthorizationFailed() {
        // Token request failures other than an unresolved host are shown like any other login
        // failure.
        onLoginFailed();
    }

    private void showProgress(){
        // The disabled button and non-cancelable dialog keep a second sign-in from starting until
        // hideProgress runs.
        layout.findViewById(R.id.btnSignIn).setEnabled(false);

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle("Выполняется вход");
        progressDialog.setMessage("Пожалуйста, подождите");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void hideProgress(){
        if (progressDialog != null)
            progressDialog.dismiss();
        progressDialog = null;
        layout.findViewById(R.id.btnSignIn).setEnabled(true);
    }

    private void getAuthToken(){
        // The phone goes through string.removeNonNumericChars before sending. Nothing is
        // validated, so empty fields still produce a request.
        final String phone = string.removeNonNumericChars(((TextView)layout.findViewById(R.id.txtPhone)).getText().toString());
        final String password = ((TextView)layout.findViewById(R.id.txtPassword)).getText().toString();
        // No access token exists yet, so the client is built with null.
        final AtanWebService webService = new AtanWebService(application.getAppData().getInstallationId(), null);
        showProgress();
        webService.getAccessToken(phone, password, new Callback<AccessTokenDto>() {
            @Override
            public void onResponse(Call<AccessTokenDto> call, Response<AccessTokenDto> response) {
                AccessTokenDto accessTokenDto = response.body();
                // Any body is taken as success; a null body means the server rejected the request.
                if (accessTokenDto != null){
                    onAccessTokenReceived(accessTokenDto.access_token);
                } else {
                    onIncorrectUsernameOrPassword();
                }
            }

            @Override
            public void onFailure(Call<AccessTokenDto> call, Throwable t) {
                if (t instanceof UnknownHostException){
                    onConnectionError();
                } else {
                    onAuthorizationFailed();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.application = (AtanApplication) getActivity().getApplication();
        // Throws ClassCastException when the host does not implement ILoginInteractionListener.
        listener = (ILoginInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onBackPressed() {
        // Without a cancel callback, back does nothing here.
        if (onCancelCallback != null)
            onCancelCallback.run();
    }

    /**
     * Implemented by the host activity to handle navigation away from the login form and
     * connection errors.
     */
    public interface ILoginInteractionListener {
        void onForgotPasswordPressed();

        void onRegistrationPressed();

        void onLoginConnectionError();
    }
}

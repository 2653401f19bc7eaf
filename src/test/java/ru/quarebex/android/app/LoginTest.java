/*
 * Signs in from the user profile entry after the first sync and checks the session, the remembered
 * credentials, error alerts and a sign-in that goes on after its screen was left. With the
 * remember box ticked, the phone is stored as typed and the password is stored in a form that
 * differs from the typed text. Both stored values fill the next login form. An unticked sign-in
 * removes them.
 */
package ru.quarebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import org.junit.Test;

import ru.quarebex.android.app.fragments.HomeFragment;
import ru.quarebex.android.app.fragments.LoginFragment;
import ru.quarebex.android.app.fragments.UserProfileFragment;

public class LoginTest extends AppTestBase {

    /**
     * Reads a string from the default shared preferences, or null when the key is absent.
     */
    private String preference(String key) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(key, null);
    }

    private void openLogin() {
        startApp();
        waitForFirstSync();
        activity.onUserProfilePressed();
        assertTrue(currentView() instanceof LoginFragment);
    }

    /**
     * Logs out through the action bar and its confirmation alert, then waits for the home screen.
     */
    private void logOut() {
        find(R.id.actionbar_btn_logout).performClick();
        waitForAlert("Выйти из личного кабинета?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForView(HomeFragment.class);
    }

    @Test
    public void rememberedCredentialsFillTheNextLoginAndUntickedClearsThem() {
        openLogin();
        signIn("+7 (916) 123-45-67", "secret", true);
        waitForView(UserProfileFragment.class);
        assertEquals("user-1", app().getAppData().getUser().getId());
        assertEquals("+7 (916) 123-45-67", preference("username"));
        // The stored password differs from the typed text, yet the form shown after logout
        // displays it again.
        assertNotEquals("secret", preference("password"));

        logOut();
        activity.onUserProfilePressed();
        assertEquals("+7 (916) 123-45-67", text(R.id.txtPhone));
        assertEquals("secret", text(R.id.txtPassword));

        // An unformatted phone reaches the same account, and an unticked sign-in removes both
        // stored values.
        signIn("79161234567", "secret", false);
        waitForView(UserProfileFragment.class);
        assertNull(preference("username"));
        assertNull(preference("password"));
    }

    @Test
    public void wrongPasswordShowsAlert() {
        openLogin();
        signIn("79161234567", "wrong", false);
        waitForAlert("Неверный номер телефона или пароль");
        // A refused sign-in leaves no access token behind.
        assertNull(app().getAppData().getAccessToken());
        assertTrue(currentView() instanceof LoginFragment);
    }

    @Test
    public void unknownHostShowsConnectionErrorDialog() {
        openLogin();
        // A host under .invalid cannot be resolved, so the request fails before it reaches any
        // server.
        System.setProperty("api.server.address", "http://unknown-host.invalid/");
        signIn("79161234567", "secret", false);
        waitForAlert("Пожалуйста, проверьте подключение к интернету и повторите попытку.");
        // The sign-in button is enabled again after the failure, so the user can retry.
        assertTrue(find(R.id.btnSignIn).isEnabled());
    }

    @Test
    public void loginGoesOnWhenTheScreenIsLeftMeanwhile() {
        openLogin();
        signIn("79161234567", "secret", false);
        // The map screen comes in without a transition, so the form is gone at once.
        activity.onStationsMapPressed();
        // The sign-in completes and stores the user even though the login screen is already gone.
        waitFor(new Condition() {
            public boolean holds() {
                return app().getAppData().getUser() != null;
            }
        });
    }
}

/*
 * Covers the hotline screen opened from the action bar after the first sync: a confirmed call,
 * mail sent through a chooser, form checks and sending a message. Sending without a login leads to
 * the login screen. Cancelling that login keeps the filled form, and signing in sends the same
 * message, clears its text and shows the sent alert. A server error shows a toast, and leaving the
 * screen during a send must not bring up the login screen.
 */
package ru.quarebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import ru.quarebex.android.app.fragments.HomeFragment;
import ru.quarebex.android.app.fragments.HotlineFragment;
import ru.quarebex.android.app.fragments.LoginFragment;
import ru.quarebex.android.app.fragments.StationsMapFragment;

public class HotlineTest extends AppTestBase {

    private void openHotline() {
        startApp();
        waitForFirstSync();
        find(R.id.actionbar_btn_hotline).performClick();
        assertTrue(currentView() instanceof HotlineFragment);
    }

    /**
     * Sets the three form fields; the tests pass values that fail or pass each check in turn.
     */
    private void fill(String name, String phone, String message) {
        ((TextView) find(R.id.txtContactName)).setText(name);
        ((TextView) find(R.id.txtContactPhone)).setText(phone);
        ((TextView) find(R.id.txtMessage)).setText(message);
    }

    @Test
    public void callAfterConfirmationAndMailThroughAChooser() {
        openHotline();
        find(R.id.lblContactPhone).performClick();
        // The call starts only after the positive button of the confirmation alert is pressed.
        waitForAlert("Позвонить в горячую линию?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(10);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:88000000000", call.getDataString());

        ((TextView) find(R.id.txtMessage)).setText("Добрый день");
        find(R.id.lblContactEmail).performClick();
        // The mail intent reaches the host wrapped in a chooser, so it is read back from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("hotline@company.example", mail.getData().getSchemeSpecificPart());
        // The text typed into the message field is carried as the mail body.
        assertEquals("Добрый день", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void invalidFormShowsItsAlertInOrder() {
        openHotline();
        // A one-letter name is refused, and the name is checked before the phone and the message.
        fill("И", "1234567", "Текст");
        find(R.id.btnSendMessage).performClick();
        waitForAlert("Пожалуйста, введите имя");
        // Six phone digits are refused; the seven digits used next pass.
        fill("Иван", "123456", "Текст");
        find(R.id.btnSendMessage).performClick();
        waitForAlert("Пожалуйста, введите номер телефона");
        // A message of one letter padded with spaces still counts as no message.
        fill("Иван", "1234567", "  я ");
        find(R.id.btnSendMessage).performClick();
        waitForAlert("Пожалуйста, введите сообщение");
        // None of the invalid forms reached the server.
        assertTrue(server.hotlineMessages.isEmpty());
    }

    @Test
    public void unauthorizedSendLeadsToLoginThenTheSameMessageIsSent() {
        openHotline();
        fill("Иван", "+79161234567", "Не работает колонка №3");
        find(R.id.btnSendMessage).performClick();
        waitForView(LoginFragment.class);

        // Cancelling the login returns to the form, still filled.
        activity.onBackPressed();
        assertTrue(currentView() instanceof HotlineFragment);
        assertEquals("Не работает колонка №3", ((TextView) find(R.id.txtMessage)).getText().toString());
        // Back from the form still goes to the screen it was opened from.
        activity.onBackPressed();
        assertTrue(currentView() instanceof HomeFragment);
        // The form is reopened and sent without refilling it, so its fields kept their values.
        find(R.id.actionbar_btn_hotline).performClick();

        find(R.id.btnSendMessage).performClick();
        waitForView(LoginFragment.class);
        // After sign-in the pending message is sent without another press of the send button.
        signIn("+7 (916) 123-45-67", "secret", false);
        waitForAlert("Ваше сообщение отправлено");
        assertTrue(currentView() instanceof HotlineFragment);
        assertEquals("", ((TextView) find(R.id.txtMessage)).getText().toString());
        assertEquals("Не работает колонка №3", server.hotlineMessages.get(0).get("MessageText").getAsString());
        assertEquals("Иван", server.hotlineMessages.get(0).get("Name").getAsString());
        // The login screen is not left behind, so back from the form returns home.
        activity.onBackPressed();
        assertTrue(currentView() instanceof HomeFragment);
    }

    @Test
    public void serverFailureShowsToast() throws Exception {
        openHotline();
        fill("Иван", "+79161234567", "Сообщение");
        // The send goes to a server that answers with status 500, so it fails; that server is
        // stopped once the toast is seen.
        HttpServer fake = startFakeServer(500, "{}");
        find(R.id.btnSendMessage).performClick();
        waitForToast("Не удалось отправить сообщение");
        fake.stop(0);
    }

    @Test
    public void screenLeftWhileTheMessageIsSentAsksForNoLogin() {
        openHotline();
        fill("Иван", "+79161234567", "Сообщение");
        find(R.id.btnSendMessage).performClick();
        // The map screen comes in without a transition, so the form is gone at once.
        activity.onStationsMapPressed();
        // A second lets the send finish, and no login screen may replace the map screen.
        runFor(1000);
        assertTrue(currentView() instanceof StationsMapFragment);
    }
}

/*
 * Checks the settings screen's manual database update. One test reads the last-update label before
 * and after a successful update that picks up a changed server price. The others check that an
 * HTTP 500, an unsuccessful reply body and an unreachable host each end with the failure toast,
 * the last one after a connection alert is acknowledged.
 */
package ru.quarebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ru.quarebex.android.app.fragments.SettingsFragment;
import ru.quarebex.android.app.helpers.DateTimeHelper;

public class SettingsTest extends AppTestBase {

    private void openSettings() {
        startApp();
        waitForFirstSync();
        find(R.id.actionbar_btn_settings).performClick();
        assertTrue(currentView() instanceof SettingsFragment);
    }

    @Test
    public void updateDatabaseAppliesNewDataAndDate() {
        startApp();
        find(R.id.actionbar_btn_settings).performClick();
        // Before the first sync the label shows the bundled database's fixed day plus the time
        // part of its last-updated date, formatted the same way here.
        assertEquals("01.12.2026 " + DateTimeHelper.toString(app().getDatabase().getLastUpdatedDate(), "HH:mm"),
                ((TextView) find(R.id.lblDatabaseUpdated)).getText().toString());
        // The sync is awaited only after the label check, so the label still reflects the bundled
        // data.
        waitForFirstSync();

        setServerPrice(1, 53.5);
        find(R.id.btnUpdateDatabase).performClick();
        waitForToast("База данных обновлена");

        assertEquals(53.5, app().getDatabase().getFuelType(1).getPrice(), 0.001);
        // Only the first ten characters, the dd.MM.yyyy part, are compared with today's UTC date,
        // since the minutes can differ.
        assertEquals(DateTimeHelper.toString(DateTimeHelper.utcNow(), "dd.MM.yyyy"),
                ((TextView) find(R.id.lblDatabaseUpdated)).getText().toString().substring(0, 10));
    }

    @Test
    public void serverErrorOrUnsuccessfulReplyShowsFailureToast() throws Exception {
        openSettings();
        // Two failing replies must give the same toast: an HTTP 500 and a 200 whose body has
        // IsSuccess false.
        for (HttpServer fake : new HttpServer[] { startFakeServer(500, "{}"), startFakeServer(200, "{\"IsSuccess\":false}") }) {
            // Resetting toasts keeps the previous round's toast from satisfying this round's wait.
            ShadowToast.reset();
            find(R.id.btnUpdateDatabase).performClick();
            waitForToast("Не удалось обновить базу данных");
            // Each server is stopped at once (delay 0) before the next round.
            fake.stop(0);
        }
    }

    @Test
    public void unknownHostShowsConnectionErrorThenFailureToast() {
        openSettings();
        // The reserved .invalid domain never resolves, so the request fails before reaching any
        // server.
        System.setProperty("api.server.address", "http://unknown-host.invalid/");
        find(R.id.btnUpdateDatabase).performClick();
        // The connection alert comes first, and the failure toast follows only after its OK button
        // is pressed.
        waitForAlert("Пожалуйста, проверьте подключение к интернету и повторите попытку.")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Не удалось обновить базу данных");
    }
}

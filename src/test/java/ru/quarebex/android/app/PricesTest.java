/*
 * Drives the fuel-prices screen through the shared test base. The first test opens the screen
 * after the first sync and checks its five rows, their order and the date note. It then changes a
 * price on the test server and checks that a push broadcast makes the shown row update. The second
 * test feeds the app database objects built from the server's data: identical data must raise no
 * dialog, while changed data does, and destroying the activity must dismiss that dialog.
 */
package ru.quarebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.quarebex.android.app.fragments.PricesFragment;
import ru.quarebex.android.app.model.Database;

public class PricesTest extends AppTestBase {

    /**
     * The rows sit one level below the container, inside its first child, so index counts rows of
     * that inner list and not the container's own children.
     */
    private String row(int index, int id) {
        ViewGroup list = (ViewGroup) ((ViewGroup) find(R.id.fuelTypesListContainer)).getChildAt(0);
        return ((TextView) list.getChildAt(index).findViewById(id)).getText().toString();
    }

    @Test
    public void pricesListBySortOrderAndRefreshedOnDatabaseUpdate() {
        startApp();
        waitForFirstSync();
        find(R.id.home_btn_prices).performClick();

        assertTrue(currentView() instanceof PricesFragment);
        // Five fuel types are listed, and the name checks below fix the order: "АИ-92" is first
        // and "Газ" is last.
        assertEquals(5, ((ViewGroup) ((ViewGroup) find(R.id.fuelTypesListContainer)).getChildAt(0)).getChildCount());
        assertEquals("АИ-92", row(0, R.id.lblPriceItemFuelName));
        assertEquals("56.10", row(1, R.id.lblPriceItemFuelPrice));
        assertEquals("Газ", row(4, R.id.lblPriceItemFuelName));
        assertTrue(((TextView) find(R.id.lblFuelPricesDate)).getText().toString()
                .startsWith("*Стоимость топлива по состоянию на "));

        // A price changes on the server and a push makes the app reload while the screen is shown.
        setServerPrice(2, 57.25);
        // The broadcast carries the same "action" extra a push uses, so the screen's reload path
        // runs without a real push message.
        activity.sendBroadcast(new Intent("ATAN_PUSH_INTENT").putExtra("action", "prices-updated"));
        waitFor(new Condition() {
            public boolean holds() {
                // Each check moves the clock by 100 ms so that the reload and the screen refresh
                // queued after it get to run.
                advance(100);
                return row(1, R.id.lblPriceItemFuelPrice).equals("57.25");
            }
        });
    }

    @Test
    public void sameDataShowsNoUpdateAndAClosedScreenDropsItsPendingOne() {
        startApp();
        waitForFirstSync();
        find(R.id.home_btn_prices).performClick();
        // The same prices, read again from the server's data, are no update.
        app().updateDatabase(new Database(serverDatabase()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Only after the price of fuel 2 differs does the rebuilt database count as new, so a
        // dialog now appears over the open screen.
        setServerPrice(2, 57.25);
        app().updateDatabase(new Database(serverDatabase()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Destroying the activity must dismiss the pending dialog, and the clock is then moved so
        // that any delayed work it queued runs after the screen is gone.
        controller.pause().stop().destroy();
        assertFalse(dialog.isShowing());
        advance(1000);
    }
}

/*
 * Works the fuel cost calculator, where distance, average consumption and the chosen fuel give an
 * estimated cost. The inputs survive leaving the screen, and prices updated by a push are used at
 * once. A long press on the map opens a menu that picks a start point, then an end point or a
 * reset. The road distance between the two points fills the distance field; a route that cannot be
 * found shows a toast and clears the points. A shorter price list keeps the selected fuel.
 */
package ru.quarebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.quarebex.android.app.model.domain.FuelType;

public class FuelCalculatorScreenTest extends AppTestBase {

    private void openCalculator() {
        find(R.id.home_btn_calculator).performClick();
    }

    /**
     * Selects each position whose FuelType id matches, so with no match the selection stays as it
     * was; the short advance lets the change be handled.
     */
    private void selectFuel(int fuelTypeId) {
        Spinner spinner = (Spinner) find(R.id.ddlFuelType);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (((FuelType) spinner.getItemAtPosition(i)).getId() == fuelTypeId)
                spinner.setSelection(i);
        }
        advance(10);
    }

    /** Long-presses the map and returns the titles of the context menu that opens. */
    private List<String> longPress(double latitude, double longitude) {
        // true makes touchMap a long press, and the latest alert dialog is then read as the menu
        // it opened.
        touchMap(latitude, longitude, true);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> titles = new ArrayList<>();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(items.getItem(i).toString());
        return titles;
    }

    private void choose(String title, List<String> titles) {
        // indexOf gives -1 for a title that is not on the menu, so callers pass titles read from
        // that same menu.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(titles.indexOf(title));
        advance(10);
    }

    @Test
    public void costIsRecomputedAndInputsAreRemembered() {
        startApp();
        waitForFirstSync();
        openCalculator();
        ((EditText) find(R.id.txtDistance)).setText("250");
        ((EditText) find(R.id.txtAverageConsuming)).setText("8");
        selectFuel(2);
        // 250 km at 8 per 100 km is 20 units of fuel, and 1122 / 20 = 56.1, the price of fuel 2.
        assertEquals("1122", text(R.id.lblEstimatedCost));

        ((EditText) find(R.id.txtAverageConsuming)).setText("");
        // Clearing the field puts "0" back into it, and zero consumption gives a zero cost.
        assertEquals("0", text(R.id.txtAverageConsuming));
        assertEquals("0", text(R.id.lblEstimatedCost));

        activity.onBackPressed();
        openCalculator();
        // Reopening the calculator after back shows the consumption and fuel chosen before.
        assertEquals("8", text(R.id.txtAverageConsuming));
        assertEquals(2, ((FuelType) ((Spinner) find(R.id.ddlFuelType)).getSelectedItem()).getId());

        // Prices that change in the database are used at once.
        ((EditText) find(R.id.txtDistance)).setText("100");
        setServerPrice(2, 60);
        // The prices-updated broadcast makes the app take the server's new price of 60: 100 km at
        // 8 per 100 km is 8 units, and 8 * 60 = 480.
        activity.sendBroadcast(new Intent("ATAN_PUSH_INTENT").putExtra("action", "prices-updated"));
        waitFor(new Condition() {
            public boolean holds() {
                return text(R.id.lblEstimatedCost).equals("480");
            }
        });
    }

    @Test
    public void contextMenuPicksPointsAndTheRoadDistanceFillsTheField() {
        startApp();
        openCalculator();
        List<String> menu = longPress(44.950, 34.080);
        // With no start point set yet, the menu holds only the start item.
        assertEquals(Arrays.asList("Отсюда"), menu);
        choose("Отсюда", menu);

        // Once a start point is set, the menu offers the end point and a reset.
        menu = longPress(44.950, 34.120);
        assertEquals(Arrays.asList("Сюда", "Сбросить"), menu);
        choose("Сюда", menu);
        waitFor(new Condition() {
            public boolean holds() {
                return !text(R.id.txtDistance).equals("0");
            }
        });
        // The two points are 0.04 degrees of longitude apart at latitude 44.95, about 3.15 km, and
        // the field must be within 0.03 of that.
        assertEquals(3.15, Double.parseDouble(text(R.id.txtDistance)), 0.03);
        assertEquals(1, routes());

        menu = longPress(44.960, 34.100);
        choose("Сбросить", menu);
        assertEquals("0", text(R.id.txtDistance));
        assertEquals(0, routes());
        // After a reset the menu is back to the start item alone.
        assertEquals(Arrays.asList("Отсюда"), longPress(44.960, 34.100));
    }

    @Test
    public void routeThatCannotBeFoundShowsToastAndResets() {
        startApp();
        openCalculator();
        List<String> menu = longPress(44.950, 34.080);
        choose("Отсюда", menu);
        // No route is found to this end point, so the calculator reports the failure and drops
        // both points.
        menu = longPress(44.600, 33.700);
        choose("Сюда", menu);
        waitForToast("Не удалось рассчитать маршрут");
        assertEquals(Arrays.asList("Отсюда"), longPress(44.950, 34.080));
    }

    @Test
    public void aShorterPriceListKeepsTheChosenFuel() {
        startApp();
        waitForFirstSync();
        openCalculator();
        selectFuel(5);
        // Removing the first server fuel type shifts the spinner positions, yet the selected fuel
        // 5 must stay selected.
        server.getDatabase().getAsJsonArray("FuelTypes").remove(0);
        activity.sendBroadcast(new Intent("ATAN_PUSH_INTENT").putExtra("action", "prices-updated"));
        waitFor(new Condition() {
            public boolean holds() {
                return ((Spinner) find(R.id.ddlFuelType)).getCount() == 4;
            }
        });
        assertEquals(5, ((FuelType) ((Spinner) find(R.id.ddlFuelType)).getSelectedItem()).getId());
    }
}

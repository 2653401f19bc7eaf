/*
 * Opens a station's information panel from the map and checks its content, the navigator hand-off,
 * the legend popup and switching stations. openStation grants location, waits for the first sync,
 * opens the map and touches the station's stored coordinates. The last test repeats the coordinate
 * check under a Russian default locale and restores the original locale afterwards.
 */
package ru.quarebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

import org.junit.Test;

import ru.quarebex.android.app.fragments.StationsMapFragment;
import ru.quarebex.android.app.model.domain.Station;

public class StationInfoTest extends AppTestBase {

    private void openStation(int id) {
        grantLocation();
        startApp();
        waitForFirstSync();
        find(R.id.home_btn_stationsMap).performClick();
        Station station = app().getDatabase().getStation(id);
        touchMap(station.getLatitude(), station.getLongitude(), false);
    }

    @Test
    public void panelShowsTheStationAndNavigatorGetsItsCoordinates() {
        openStation(3);
        assertEquals("№3", text(R.id.lblNumber));
        assertEquals("Симферополь", text(R.id.lblCity));
        assertEquals("пр. Победы, 101", text(R.id.lblAddress));
        // Coordinates show six decimals each, joined by a comma with no space.
        assertEquals("GPS: 44.950500,34.130001", text(R.id.lblGps));
        // Station 3 lists three fuels and three services.
        assertEquals(3, ((ViewGroup) find(R.id.fuelsList)).getChildCount());
        assertEquals(3, ((ViewGroup) find(R.id.servicesList)).getChildCount());
        assertEquals("АЗС №3", text(R.id.actionbar_lbl_title));

        find(R.id.btnOpenInNavigator).performClick();
        // The navigator button starts an ACTION_VIEW intent whose data carries the station
        // latitude as the daddr destination.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().contains("daddr=44.9505"));
    }

    @Test
    public void legendOpensFromButtonAndIconAndClosesOnOutsideTapAndFirstBack() {
        openStation(3);
        View popup = find(R.id.conventionsPopup);
        // The legend lists five fuel types, the same count as the prices screen.
        assertEquals(5, ((ViewGroup) find(R.id.conventionsFuelTypesList)).getChildCount());

        find(R.id.btnShowConventions).performClick();
        assertEquals(View.VISIBLE, popup.getVisibility());
        // A tap inside the legend's list does not close it; only a tap on the popup's own
        // background does.
        find(R.id.conventionsList).performClick();
        assertEquals(View.VISIBLE, popup.getVisibility());
        popup.performClick();
        assertEquals(View.GONE, popup.getVisibility());

        ((ViewGroup) find(R.id.servicesList)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, popup.getVisibility());
        // The first back press only closes the legend; the second one leaves the panel for the
        // map.
        activity.onBackPressed();
        assertEquals(View.GONE, popup.getVisibility());
        activity.onBackPressed();
        assertTrue(currentView() instanceof StationsMapFragment);
    }

    @Test
    public void tappingAnotherMarkerSwitchesTheStation() {
        openStation(3);
        Station other = app().getDatabase().getStation(2);
        touchMap(other.getLatitude(), other.getLongitude(), false);
        assertEquals("№2", text(R.id.lblNumber));
        assertEquals("ул. Гагарина, 5", text(R.id.lblAddress));
    }

    @Test
    public void coordinatesKeepTheirDotsInARussianLocale() {
        Locale locale = Locale.getDefault();
        // The Russian locale writes decimals with a comma, so unchanged dots show the coordinates
        // are formatted independently of the default locale.
        Locale.setDefault(new Locale("ru", "RU"));
        try {
            openStation(3);
            assertEquals("GPS: 44.950500,34.130001", text(R.id.lblGps));
        } finally {
            // Restoring the locale in finally keeps other tests from running under ru_RU even if
            // an assertion fails.
            Locale.setDefault(locale);
        }
    }
}

/*
 * Covers the stations map: markers and tapping one, the fuel filter, nearest-first search, the
 * find-me button and fitting the closest stations, location-permission and GPS dialogs, rebuilding
 * the activity, and fitting an empty marker set. Device positions are set with moveDeviceTo, and
 * onScreen maps coordinates to screen points. The expected ids and counts, such as seven markers,
 * two sellers of fuel 3 and closest stations 2, 4 and 1, come from the test database the server
 * serves. Most tests grant location first. The permission test does not, and its map asks for it.
 */
package ru.quarebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.quarebex.android.app.adapters.StationsAutocompleteAdapter;
import ru.quarebex.android.app.fragments.HomeFragment;
import ru.quarebex.android.app.fragments.StationInfoFragment;
import ru.quarebex.android.app.model.domain.FuelType;
import ru.quarebex.android.app.model.domain.Station;
import ru.quarebex.android.app.model.maps.DataObjectOverlayItem;
import ru.quarebex.android.app.model.maps.MapOptions;
import ru.quarebex.android.app.model.maps.YandexMap;
import ru.quarebex.android.app.ui.DelayedAutoCompleteTextView;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class StationsMapTest extends AppTestBase {

    private void openMap() {
        startApp();
        waitForFirstSync();
        find(R.id.home_btn_stationsMap).performClick();
    }

    @Test
    public void mapShowsEveryStationAndTapOpensItsInfo() {
        grantLocation();
        openMap();
        // Seven markers, one for each station in the test data.
        assertEquals(7, stationMarkers().size());

        // Each marker's data object is its Station, so its coordinates can be tapped and its id
        // checked on the panel.
        Station station = (Station) stationMarkers().get(0).getDataObject();
        touchMap(station.getLatitude(), station.getLongitude(), false);

        assertTrue(currentView() instanceof StationInfoFragment);
        assertEquals("№" + station.getId(), ((TextView) find(R.id.lblNumber)).getText().toString());
    }

    @Test
    public void fuelFilterLeavesStationsSellingItAndResetShowsAll() {
        grantLocation();
        openMap();
        find(R.id.btnFilterByFuelType).performClick();
        Spinner filter = (Spinner) find(R.id.ddlFuelType);
        // Spinner position 0 is a pseudo fuel type whose selection resets the filter.
        assertEquals("Сбросить фильтр", ((FuelType) filter.getItemAtPosition(0)).getName());

        filter.setSelection(3); // АИ-98
        // The clock advance lets the selection be applied before the markers are counted.
        advance(100);
        // Two stations sell fuel 3, and every remaining marker must list it.
        assertEquals(2, stationMarkers().size());
        for (DataObjectOverlayItem marker : stationMarkers())
            assertTrue(((Station) marker.getDataObject()).getFuelIds().contains(3));
        // The filter button's icon switches to the small icon of the chosen fuel.
        assertEquals(R.drawable.icon_fuel_s_3,
                shadowOf(((ImageButton) find(R.id.btnFilterByFuelType)).getDrawable()).getCreatedFromResId());

        filter.setSelection(0);
        advance(100);
        // Resetting brings back all seven markers.
        assertEquals(7, stationMarkers().size());
    }

    @Test
    public void searchSuggestsNearestFirstAndChoosingOneOpensItsInfo() {
        grantLocation();
        // GPS must be enabled so that the device positions set below reach the map.
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openMap();
        moveDeviceTo(45.0300, 34.6000);
        waitFor(new Condition() {
            public boolean holds() {
                // Station distances are filled in once the position arrives; a positive distance
                // for station 6 shows they have been computed.
                return app().getDatabase().getStation(6).getDistance() > 0;
            }
        });

        DelayedAutoCompleteTextView search = (DelayedAutoCompleteTextView) find(R.id.txtSearch);
        search.setText("бел");
        // The clock advance lets the delayed text box start filtering.
        advance(200);
        final StationsAutocompleteAdapter adapter = (StationsAutocompleteAdapter) search.getAdapter();
        waitFor(new Condition() {
            public boolean holds() {
                return adapter.getCount() == 2;
            }
        });
        // Both stations match "бел", and station 6 comes first because it is nearer to the device
        // position set above.
        assertEquals(6, ((Station) adapter.getItem(0)).getId());
        assertEquals(5, ((Station) adapter.getItem(1)).getId());

        search.showDropDown();
        advance(10);
        search.setListSelection(1);
        // Completing with list position 1 chooses station 5 and opens its panel.
        search.performCompletion();
        assertTrue(currentView() instanceof StationInfoFragment);
        assertEquals("№5", ((TextView) find(R.id.lblNumber)).getText().toString());
    }

    @Test
    public void findMeZoomsToUserAndReturnZoomsToClosestStations() {
        grantLocation();
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        openMap();
        find(R.id.ymk_find_me).performClick();
        // The progress indicator stays visible until a location fix arrives.
        assertEquals(View.VISIBLE, find(R.id.findMeProgress).getVisibility());

        moveDeviceTo(44.9450, 34.1000);
        assertEquals(View.GONE, find(R.id.findMeProgress).getVisibility());
        // The fix hides the progress, zooms to level 13 and centres on the user's latitude.
        assertEquals(13, mapView().getMapController().getZoomCurrent(), 0.01);
        assertEquals(44.945, mapView().getMapController().getMapCenter().getLat(), 0.0001);

        // Back from a station's info, the map fits the 3 closest stations and the user.
        activity.onStationSelected(7);
        // Going back from a panel opened by id 7 makes the map fit the closest stations and the
        // user; the advance lets the fit finish.
        activity.onBackPressed();
        advance(200);
        // For the position (44.945, 34.100), stations 2, 4 and 1 are the closest, and each must
        // fall within the map view's bounds.
        int[] closest = { 2, 4, 1 };
        for (int id : closest) {
            Station station = app().getDatabase().getStation(id);
            ScreenPoint point = onScreen(station.getLatitude(), station.getLongitude());
            assertTrue(point.getX() >= 0 && point.getX() <= mapView().getWidth());
            assertTrue(point.getY() >= 0 && point.getY() <= mapView().getHeight());
        }
        Station far = app().getDatabase().getStation(5);
        // Station 5 is farther away and lies beyond the right edge after the fit.
        assertTrue(onScreen(far.getLatitude(), far.getLongitude()).getX() > mapView().getWidth());
    }

    @Test
    public void withoutPermissionItIsAskedFor() {
        openMap();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without a grant, opening the map requests fine location.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    }

    @Test
    public void gpsOffShowsDialogThatOpensLocationSettings() {
        grantLocation();
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openMap();
        // With GPS off, the map shows this alert, and its OK button opens the system location
        // settings.
        waitForAlert("GPS отключен. Для корректной работы приложения необходимо включить GPS.")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(10);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.getAction());
    }

    @Test
    public void mapScreenRebuiltByTheSystemStartsAgainAtHome() {
        openMap();
        // After recreate the test must take the new activity from the controller, and the rebuilt
        // app goes back to the home screen.
        controller.recreate();
        activity = controller.get();
        waitForView(HomeFragment.class);
    }

    @Test
    public void fittingNoMarkersKeepsTheMapWhereItIs() {
        // A standalone map with no markers is built so that zoomToFitAllMarkers has nothing to fit
        // and must leave the centre as it was.
        YandexMap map = new YandexMap(RuntimeEnvironment.getApplication(), new MapOptions());
        GeoPoint center = ((MapView) map.getView()).getMapController().getMapCenter();
        map.zoomToFitAllMarkers();
        assertEquals(center.getLat(), ((MapView) map.getView()).getMapController().getMapCenter().getLat(), 0.0001);
    }
}

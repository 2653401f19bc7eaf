/*
 * Opens the closest-station screen from home with a chosen GPS state, then moves the emulated
 * device so a station is picked by road distance. It checks the station's number, its address, the
 * route drawn and the map buttons. It also covers a route that cannot be built, a location
 * permission refused once or for good, leaving the screen mid-calculation and the GPS-off dialog.
 * GpsHelper.findClosestPlace is also called directly on two far-off stations.
 */
package ru.quarebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import ru.quarebex.android.app.fragments.HomeFragment;
import ru.quarebex.android.app.fragments.StationsMapFragment;
import ru.quarebex.android.app.helpers.GpsHelper;
import ru.quarebex.android.app.model.IGeoLocatable;
import ru.quarebex.android.app.model.domain.FuelType;
import ru.quarebex.android.app.model.domain.LatLon;
import ru.quarebex.android.app.model.domain.Service;
import ru.quarebex.android.app.model.domain.Station;
import ru.quarebex.android.app.model.dto.StationDto;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class ClosestStationTest extends AppTestBase {

    /**
     * The GPS provider state is set before startApp, so the screen opens with it already in place;
     * false leads to the GPS-off alert.
     */
    private void openClosestStation(boolean gpsOn) {
        locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        startApp();
        waitForFirstSync();
        find(R.id.home_btn_closestStation).performClick();
    }

    /**
     * Passes only once the distance label differs from previous and reads like "(~3.2км)": digits,
     * a dot and one decimal.
     */
    private void waitForDistance(final String previous) {
        waitFor(new Condition() {
            public boolean holds() {
                return !text(R.id.lblDistance).equals(previous) && text(R.id.lblDistance).matches("\\(~\\d+\\.\\dкм\\)");
            }
        });
    }

    @Test
    public void closestStationByRoadIsShownWithItsRouteAndATappedOneGetsARoute() {
        grantLocation();
        openClosestStation(true);
        // The progress indicator is visible before any device position has been sent.
        assertEquals(View.VISIBLE, find(R.id.findMeProgress).getVisibility());

        moveDeviceTo(44.9450, 34.1000);
        // An empty string is the label's value before any distance is shown.
        waitForDistance("");
        assertEquals("№2", text(R.id.lblNumber));
        assertEquals("ул. Гагарина, 5", text(R.id.lblAddress));
        assertEquals(1, routes());
        assertEquals(View.VISIBLE, find(R.id.ymk_fuel).getVisibility());

        // "Find me" centres the map on the user; the fuel button fits the route again.
        mapView().getMapController().setZoomCurrent(17);
        // The zoom is raised to 17 first, so the fit done later by the fuel button is a real
        // change of view.
        find(R.id.ymk_find_me).performClick();
        waitForDistance("");
        assertEquals(44.945, mapView().getMapController().getMapCenter().getLat(), 0.0001);
        assertEquals(34.100, mapView().getMapController().getMapCenter().getLon(), 0.0001);
        find(R.id.ymk_fuel).performClick();
        Station closest = app().getDatabase().getStation(2);
        // The fit is checked by projecting station 2 to screen coordinates and requiring it to lie
        // within the map view's width and height.
        ScreenPoint point = onScreen(closest.getLatitude(), closest.getLongitude());
        assertTrue(point.getX() >= 0 && point.getX() <= mapView().getWidth());
        assertTrue(point.getY() >= 0 && point.getY() <= mapView().getHeight());

        String distance = text(R.id.lblDistance);
        Station other = app().getDatabase().getStation(4);
        // false makes this a short tap, not a long press; the tapped station 4 replaces the shown
        // one and gets its own single route.
        touchMap(other.getLatitude(), other.getLongitude(), false);
        waitForDistance(distance);
        assertEquals("№4", text(R.id.lblNumber));
        assertEquals(1, routes());
    }

    @Test
    public void withoutARouteTheStraightLineChoiceIsShown() {
        grantLocation();
        openClosestStation(true);
        // No route can be built from here, so station 4 is shown with the distance label left
        // empty.
        moveDeviceTo(44.9000, 34.0000);
        waitForToast("Не удалось проложить маршрут");
        assertEquals("№4", text(R.id.lblNumber));
        assertEquals("", text(R.id.lblDistance));
    }

    private void setRationale(boolean shown) {
        // The shadow package manager sets whether the host asks for a rationale for fine location;
        // false is how a refusal for good shows up.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, shown);
    }

    @Test
    public void refusedPermissionShowsToastAndAsksAgainUnlessRefusedForGood() {
        openClosestStation(true);
        setRationale(true);
        // The request made when the screen opened without a grant is answered here with a denial.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        waitForToast("Для корректой работы приложения, необходимо разрешить доступ к GPS координатам устройства.");
        // After 2100 ms the app has asked again, which shows up as a different request object.
        advance(2100);
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());

        // The host refuses each new request at once; refused for good, it is not asked again.
        setRationale(false);
        advance(2100);
        // Records the request made after the last denial with the rationale off; a further 2100 ms
        // must bring no newer one.
        request = shadowOf(activity).getLastRequestedPermission();
        advance(2100);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void leavingWhileTheRouteIsCalculatedShowsNothingLater() {
        grantLocation();
        openClosestStation(true);
        moveDeviceTo(44.9450, 34.1000);
        // The map screen comes in without a transition, so this one is gone at once.
        activity.onStationsMapPressed();
        // 1500 ms gives the route calculation time to finish, and the map screen must still be the
        // current one.
        runFor(1500);
        assertTrue(currentView() instanceof StationsMapFragment);
    }

    /**
     * Builds a station with only its position set and with empty fuel and service maps, which is
     * enough for distance checks.
     */
    private static Station stationAt(float latitude, float longitude) {
        StationDto dto = new StationDto();
        dto.Latitude = latitude;
        dto.Longitude = longitude;
        return new Station(dto, new HashMap<Integer, FuelType>(), new HashMap<Integer, Service>());
    }

    @Test
    public void closestPlaceIsTheNearestEvenWhenAllAreFarAway() {
        List<IGeoLocatable> places = new ArrayList<>();
        places.add(stationAt(45.85f, 34.10f)); // about 100 km north
        places.add(stationAt(45.40f, 34.10f)); // about 50 km north
        // The latitudes differ from 44.95 by 0.90 and 0.45 degrees, so the second place, at index
        // 1, is the nearer one.
        assertSame(places.get(1), GpsHelper.findClosestPlace(new LatLon(44.95, 34.10), places));
    }

    @Test
    public void gpsOffDialogCancelGoesBackHome() {
        grantLocation();
        openClosestStation(false);
        waitForAlert("GPS отключен. Для корректной работы приложения необходимо включить GPS.")
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // 10 ms lets the navigation that follows the cancel click take place.
        advance(10);
        assertTrue(currentView() instanceof HomeFragment);
    }
}

/*
 * Shows the fuel station nearest to the device on the inherited map and details panel. onResume
 * subscribes to the application's shared GpsTracker and asks for a location. Each fix goes through
 * onDeviceLocationDefined to findClosestStation. That method runs a background task which takes up
 * to five stations nearest in a straight line, asks the route calculator for a route from the
 * device, and maps the route's end point back to a station. onClosestStationFound draws the
 * result; when no route is found, the straight-line nearest station is shown without a route. The
 * isPaused flag, set in onPause, makes late async results, retries and dialogs do nothing while
 * the screen is not shown.
 */
package ru.quarebex.android.app.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.quarebex.android.app.AtanApplication;
import ru.quarebex.android.app.R;
import ru.quarebex.android.app.helpers.GpsHelper;
import ru.quarebex.android.app.model.Database;
import ru.quarebex.android.app.model.IBackBehaviour;
import ru.quarebex.android.app.model.domain.FuelType;
import ru.quarebex.android.app.model.domain.LatLon;
import ru.quarebex.android.app.model.domain.Service;
import ru.quarebex.android.app.model.domain.Station;
import ru.quarebex.android.app.model.domain.StationRoute;
import ru.quarebex.android.app.model.routing.RouteCalculationResult;
import ru.quarebex.android.app.services.GpsTracker;

public class ClosestStationInfoFragment extends StationInfoFragmentBase implements IBackBehaviour {

    /* === Instance ==================================================================== */
    public static ClosestStationInfoFragment newInstance() {
        return new ClosestStationInfoFragment();
    }

    /* === Fields ===================================================================== */
    private Station previousStation;

    private ProgressDialog gpsProgressDialog;
    private IClosestStationInfoInteractionListener listener;
    /**
     * Application-wide tracker, taken in onResume and released in onDetach; null means this screen
     * is not subscribed.
     */
    private GpsTracker gpsTracker;
    private Database database;
    /**
     * Route to the current station, or null when the station was chosen by straight-line distance
     * only; onFuelButtonPressed zooms to it.
     */
    private RouteCalculationResult lastRoute;

    /**
     * Runs the delayed permission retry on the thread that created the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Last known device position. It stays null until the first fix, and whether it is set decides
     * how marker taps and the fuel button behave.
     */
    private LatLon userLocation = null;
    /**
     * Set in onPause and cleared in onResume. The async callbacks, the retry runnable, the
     * location listener and the GPS dialog check it before touching the UI.
     */
    private boolean isPaused = false;
    private boolean centerToStation = true;
    private AlertDialog gpsDisabledDialog;
    /**
     * Set when the user goes to the system location settings from the dialog, so that onResume
     * closes the dialog on return.
     */
    private boolean gpsSettingsOpened = false;


    /* === Lifecycle =================================================================== */
    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;

        if (gpsSettingsOpened) {
            if (gpsDisabledDialog != null) {
                gpsDisabledDialog.dismiss();
                gpsSettingsOpened = false;
            }
        }

        centerToStation = true;

        // Guarded so that repeated resumes add the listener only once.
        if (gpsTracker == null) {
            gpsTracker = application.getGpsTracker();
            gpsTracker.addListener(locationListener);
        }
        // Runs on each resume, so a fix is requested again whenever the screen comes back.
        defineDeviceLocation();
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    public void onDetach() {
        // The tracker outlives this screen; onResume subscribes again if it is shown anew.
        if (gpsTracker != null) {
            gpsTracker.removeListener(locationListener);
            gpsTracker = null;
        }
        super.onDetach();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity must implement IClosestStationInfoInteractionListener, or this cast throws
        // ClassCastException.
        this.listener = (IClosestStationInfoInteractionListener) getActivity();
        this.application = (AtanApplication) getActivity().getApplication();

        Database database = application.getDatabase();
        // The inherited stations, fuels and services lists are loaded from the application's
        // database at attach time.
        this.stations = database.getStations();
        this.fuels = database.getFuelTypes();
        this.services = database.getServices();
        this.database = database;

        // Сортировка по sort порядку
        Collections.sort(fuels, new Comparator<FuelType>() {
            @Override
            public int compare(FuelType a, FuelType b) {
                return a.getSortOrder() - b.getSortOrder();
            }
        });
        Collections.sort(services, new Comparator<Service>() {
            @Override
            public int compare(Service a, Service b) {
                return a.getSortOrder() - b.getSortOrder();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // An open conventions popup consumes the back press; only the next press leaves the
        // screen.
        if (isConventionsPopupOpen) {
            hideConventionsPopup();
            return;
        }
        if (gpsProgressDialog != null && gpsProgressDialog.isShowing()) {
            gpsProgressDialog.dismiss();
        }
        // The host activity decides what leaving the screen means.
        listener.onClosestStationInfoBackPressed();
    }

    @Override
    protected void onStationMarkerTapped(int stationId) {
        // До получения местоположения что-то нажали
        if (userLocation == null) {
            super.onStationMarkerTapped(stationId);
            return;
        }

        // Read on the main thread, before the background task uses it.
        final Station selectedStation = application.getDatabase().getStation(stationId);

        // The route from the device to the tapped station is computed off the main thread. A null
        // result still shows the station, with no route line and an empty distance.
        new AsyncTask<Void, Void, RouteCalculationResult>() {
            @Override
            protected RouteCalculationResult doInBackground(Void... params) {
                List<LatLon> selectedStations = new ArrayList<>();
                selectedStations.add(selectedStation.getGpsLocation());

                return application.getRouteCalculator()
                        .calculateRouteFromSelected(userLocation, selectedStations);
            }

            @Override
            protected void onPostExecute(RouteCalculationResult result) {
                // A result that arrives after onPause is dropped.
                if (isPaused) {
                    return;
                }
                onClosestStationFound(selectedStation, result);
            }
        }.execute();
    }

    /* === Private methods ============================================================= */
    private void zoomToMeLocation(LatLon meLocation) {
        map.setCenter(meLocation);
        map.setCenter(map.getCenter());
    }

    /**
     * Fits the map to the device point followed by the route or station points.
     */
    private void zoomToRoutePath(LatLon meLocation, List<LatLon> selectedLocations) {
        List<LatLon> path = new ArrayList<>();
        path.add(meLocation);
        path.addAll(selectedLocations);
        map.zoomToFitSelectedLocations(path);
    }

    private void onClosestStationFound(Station station, RouteCalculationResult route) {
        showFuelButton();

        this.station = station;
        this.lastRoute = route;

        // Reference comparison: the details are rebuilt only when a different Station object
        // arrives.
        if (previousStation != station) {
            updateStationDetails(station, false);
        }

        // Показываем маршрут до АЗС
        List<LatLon> destinationPath = null;
        TextView distanceText = (TextView) layout.findViewById(R.id.lblDistance);
        // With a route, old routes are cleared and the new path is drawn. The distance is divided
        // by 1000 and shown with one decimal, so 1500 appears as ~1.5. Without a route, the label
        // is emptied and the zoom target is just the station's point.
        if (route != null) {
            map.clearRoutes();
            map.drawRoutePath(route.getRoutePath());
            map.setCenter(map.getCenter());
            double distance = route.getDistance() / 1000.0;
            distanceText.setText(String.format(Locale.US, "(~%.1fкм)", distance));
            destinationPath = route.getRoutePath();
        } else {
            distanceText.setText("");
            destinationPath = new ArrayList<>();
            destinationPath.add(station.getGpsLocation());
        }

        // Zooms to fit only for the first station found since the view was created, so later fixes
        // do not reset the map view.
        if (previousStation == null) {
            zoomToRoutePath(userLocation, destinationPath);
        }

        previousStation = station;
    }

    private void onClosestStationNotFound() {
        Toast.makeText(context, "Не удалось определить ближайшую АЗС", Toast.LENGTH_LONG).show();
    }

    /* === Lifecycle =================================================================== */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset so that the first station found on the new view fills in the details and zooms to
        // fit.
        previousStation = null;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /* === Inherited methods =========================================================== */
    @Override
    protected void updateActionbarTitle(String stationName) {
        // Для ближайших АЗС заголовок не используется
    }

    @Override
    protected void onFindMeButtonPressed() {
        // Shows the spinner and marks the press, so the next fix zooms to the device before the
        // closest station is searched again.
        showFindMeProgress();
        isFindMeClicked = true;
        centerToStation = false;
        defineDeviceLocation();
    }

    @Override
    protected void onFuelButtonPressed() {
        super.onFuelButtonPressed();
        isFindMeClicked = false;
        centerToStation = true;

        // Four cases. With a station and a known position, the map zooms to the route or to the
        // station point. With a station but no position, it centres on the station. With no
        // station, a known position starts a search. Otherwise the button is hidden until a fix
        // arrives, and locating starts.
        if (station != null) {
            if (userLocation != null) {
                List<LatLon> destinationPath = new ArrayList<>();
                if (lastRoute != null) {
                    destinationPath = lastRoute.getRoutePath();
                } else {
                    destinationPath.add(station.getGpsLocation());
                }
                zoomToRoutePath(userLocation, destinationPath);
            } else {
                map.setCenter(station.getGpsLocation());
            }
        } else {
            if (userLocation != null) {
                findClosestStation(userLocation);
            } else {
                hideFuelButton();
                defineDeviceLocation();
            }
        }
    }

    private void showFuelButton() {
        // Does nothing if the layout has no such view.
        ImageButton btn = (ImageButton) layout.findViewById(R.id.ymk_fuel);
        if (btn != null) {
            btn.setVisibility(View.VISIBLE);
        }
    }

    private void hideFuelButton() {
        ImageButton btn = (ImageButton) layout.findViewById(R.id.ymk_fuel);
        if (btn != null) {
            btn.setVisibility(View.GONE);
        }
    }

    /**
     * While locating, the spinner replaces the find-me button; hideFindMeProgress swaps them back.
     */
    private void showFindMeProgress() {
        ProgressBar progress = (ProgressBar) layout.findViewById(R.id.findMeProgress);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        ImageButton btn = (ImageButton) layout.findViewById(R.id.ymk_find_me);
        if (btn != null) {
            btn.setVisibility(View.GONE);
        }
    }

    private void hideFindMeProgress() {
        ProgressBar progress = (ProgressBar) layout.findViewById(R.id.findMeProgress);
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }
        ImageButton btn = (ImageButton) layout.findViewById(R.id.ymk_find_me);
        if (btn != null) {
            btn.setVisibility(View.VISIBLE);
        }
    }

    /* === Gps Logic =================================================================== */

    @Override
    protected void defineDeviceLocation() {
        // Without permission, this asks for it and stops; onRequestPermissionsResult handles the
        // answer.
        if (!gpsTracker.isLocationPermissionsGranted()) {
            requestLocationAccessPermissions();
            return;
        }

        // Используем последние известные координаты, если они есть
        Location lastLocation = gpsTracker.getLastDefinedLocation();
        // A cached fix is shown at once, before fresh tracking starts; it also sets userLocation.
        if (lastLocation != null) {
            userLocation = new LatLon(lastLocation.getLatitude(), lastLocation.getLongitude());
            onDeviceLocationDefined(userLocation);
        }

        // Если GPS выключен, то выведем диалог приглашения включить его
        if (gpsTracker.isGpsProviderExists() && !gpsTracker.isGpsProviderEnabled()) {
            showGpsDisabledAlert();
            return;
        }

        // Попытаемся определить координаты устройства.
        if (!gpsTracker.startTracking()) {
            requestLocationAccessPermissions();
        } else {
            if (lastLocation == null) {
                showFindMeProgress();
            }
        }
    }

    /**
     * Returns true only when both permissions are already granted. The request codes are
     * GpsTracker's and are matched in onRequestPermissionsResult. Both branches request
     * ACCESS_FINE_LOCATION.
     */
    private boolean requestLocationAccessPermissions() {
        // Проверить разрешения и запросить при необходимости

        boolean isFineAccessGranted = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!isFineAccessGranted) {
            int requestCode = GpsTracker.PERMISSION_REQUEST_FINE_LOCATION;
            String[] permissions = new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION };
            requestPermissions(permissions, requestCode);
            return false;
        }

        boolean isCoarseAccessGranted = ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!isCoarseAccessGranted) {
            int requestCode = GpsTracker.PERMISSION_REQUEST_COARSE_LOCATION;
            String[] permissions = new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION };
            requestPermissions(permissions, requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is read, since each request asks for a single permission. An empty
        // array, as from a cancelled request, counts as declined.
        boolean isPermissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        // Доступ к GPS координатам
        if (requestCode == GpsTracker.PERMISSION_REQUEST_FINE_LOCATION) {
            if (!isPermissionGranted) {
                onLocationPermissionDeclined();
                return;
            }
        } else if (requestCode == GpsTracker.PERMISSION_REQUEST_COARSE_LOCATION) {
            if (!isPermissionGranted) {
                onLocationPermissionDeclined();
                return;
            }
        }
    }

    private void onLocationPermissionDeclined() {
        String msg = "Для корректой работы приложения, необходимо разрешить доступ к GPS координатам устройства.";
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        // A refusal for good is not asked again. After another refusal, locating is retried after
        // 2 seconds, which asks for the permission again, while the screen is still shown.
        if (!shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            return;
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isPaused) {
                    defineDeviceLocation();
                }
            }
        }, 2000);
    }

    private void onDeviceLocationDefined(LatLon location) {
        // Ситуация когда приложение свернуто, а GPS Tracker
        // своими заморочками класс дергает на событие
        if (isPaused) {
            return;
        }

        hideFindMeProgress();
        // Zooms to the device only after a find-me press; a plain fix only refreshes the closest
        // station.
        if (isFindMeClicked) {
            zoomToMeLocation(location);
        }
        findClosestStation(location);
    }

    /**
     * Attached to the shared tracker in onResume and removed in onDetach.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Enabling or disabling a provider restarts tracking and reruns the location flow,
            // which shows the GPS dialog again if GPS is now off.
            gpsTracker.startTracking();
            defineDeviceLocation();
        }

        @Override
        public void onProviderDisabled(String provider) {
            gpsTracker.startTracking();
            defineDeviceLocation();
        }

        @Override
        public void onLocationChanged(Location location) {
            LatLon point = new LatLon(location.getLatitude(), location.getLongitude());
            // Stored even while paused, so a marker tap after returning can route from it; the UI
            // update waits until the screen is shown.
            userLocation = point;
            if (!isPaused) {
                onDeviceLocationDefined(point);
            }
        }
    };

    private void moveMeMarker(LatLon point) {
        if (point == null) {
            return;
        }
        Drawable img = ResourcesCompat.getDrawable(getResources(), R.drawable.ymk_user_location_lbs, null);
        map.updateMyLocationMarker(point, img);
    }

    private void showGpsDisabledAlert(){
       if (isPaused) {
            return;
        }

        // Built once and reused, so repeated calls never stack dialogs; the show below is skipped
        // if the dialog is already visible.
        if (gpsDisabledDialog == null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setMessage("GPS отключен. Для корректной работы приложения необходимо включить GPS.")
                    .setCancelable(false)
                    .setPositiveButton("Включить GPS",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    gpsSettingsOpened = true;
                                    dialog.dismiss();
                                    Intent callGPSSettingIntent = new Intent(
                                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(callGPSSettingIntent);
                                }
                            });
            alertDialogBuilder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    dialog.dismiss();
                    // Отмена нажатия на кнопку ближайшая АЗС
                    if (isFindMeClicked) {
                        hideFindMeProgress();
                    } else {
                        // Otherwise, declining GPS leaves the screen through the normal back path.
                        onBackPressed();
                    }
                }
            });
            gpsDisabledDialog = alertDialogBuilder.create();
        }

        if (!gpsDisabledDialog.isShowing()) {
            gpsDisabledDialog.show();
        }
    }

    /**
     * Fallback when no route could be built: a copy of the station list is sorted by straight-line
     * distance and the first one is taken. An empty list makes get(0) throw.
     */
    private void findClosestStationByGpsCoordinates(final LatLon point) {
        // Если не удалось рассчитать маршрут до АЗС,
        // то возьмем АЗС определенную по GPS координатам
        onClosestStationFound(sortedByDistanceFrom(point).get(0), null);
    }

    /**
     * A copy of the station list sorted by straight-line distance from the point, nearest first;
     * a copy, as the main thread uses the shared list while the route search sorts.
     */
    private List<Station> sortedByDistanceFrom(final LatLon point) {
        List<Station> sortedStations = new ArrayList<>(stations);
        Collections.sort(sortedStations, new Comparator<Station>() {
            @Override
            public int compare(Station a, Station b) {
                int distA = GpsHelper.calculateDistance(point, a.getGpsLocation());
                int distB = GpsHelper.calculateDistance(point, b.getGpsLocation());
                // Ascending by the distance from GpsHelper.calculateDistance. Equal distances keep
                // their list order, because Collections.sort is stable.
                return distA - distB;
            }
        });
        return sortedStations;
    }

    private void findClosestStationByRoute(final LatLon point) {
        new AsyncTask<Void, Void, StationRoute>() {
            @Override
            protected StationRoute doInBackground(Void... params) {
                // Keyed by station id so the route's end point can be traced back to a station; a
                // repeated id keeps a single entry.
                Map<Integer, LatLon> stationPointMap = new HashMap<>();
                // With 3 stations size is 3; with 12, only the 5 nearest in a straight line are
                // sent to the calculator.
                int size = Math.min(5, stations.size()); // Возьмем 5 ближайших АЗС
                List<Station> sortedStations = sortedByDistanceFrom(point);

                for (int idx = 0; idx < size; idx++) {
                    Station station = sortedStations.get(idx);
                    stationPointMap.put(station.getId(), station.getGpsLocation());
                }

                List<LatLon> selectedPoints = new ArrayList<>(stationPointMap.values());
                RouteCalculationResult result = application.getRouteCalculator()
                        .calculateRouteFromSelected(point, selectedPoints);

                Station closestStation = null;
                if (result != null) {
                    for (int id : stationPointMap.keySet()) {
                        // The station whose point equals the result's end point is taken. With no
                        // match, or a null result, the station stays null.
                        if (stationPointMap.get(id).equals(result.getToPoint())) {
                            closestStation = database.getStation(id);
                            break;
                        }
                    }
                }
                return new StationRoute(closestStation, result);
            }

            @Override
            protected void onPostExecute(StationRoute result) {
                super.onPostExecute(result);
                // A screen left meanwhile shows nothing; onResume looks again.
                if (isPaused) {
                    return;
                }

                Station station = result.getStation();
                // A null station means no usable route; the straight-line nearest station is shown
                // instead, without a route line.
                if (station != null) {
                    onClosestStationFound(station, result.getRoute());
                    moveMeMarker(point);
                } else {
                    Toast.makeText(context, "Не удалось проложить маршрут", Toast.LENGTH_LONG).show();
                    findClosestStationByGpsCoordinates(point);
                }
                moveMeMarker(point);

            }
        }.execute();
    }

    private void findClosestStation(LatLon point) {
        // A null point shows a message and starts no search.
        if (point == null) {
            onClosestStationNotFound();
            return;
        }

        findClosestStationByRoute(point);
    }


    /* === Interface =================================================================== */
    public interface IClosestStationInfoInteractionListener {
        void onClosestStationInfoBackPressed();
    }
}

// End of file

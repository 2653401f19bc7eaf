package ru.quarebex.android.app.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import ru.quarebex.android.app.AppSettings;
import ru.quarebex.android.app.AtanApplication;
import ru.quarebex.android.app.R;
import ru.quarebex.android.app.adapters.FuelSpinnerAdapter;
import ru.quarebex.android.app.adapters.StationsAutocompleteAdapter;
import ru.quarebex.android.app.helpers.GpsHelper;
import ru.quarebex.android.app.model.IBackBehaviour;
import ru.quarebex.android.app.model.IMapContainer;
import ru.quarebex.android.app.model.domain.FuelType;
import ru.quarebex.android.app.model.domain.LatLon;
import ru.quarebex.android.app.model.domain.Station;
import ru.quarebex.android.app.model.maps.DataObjectOverlayItem;
import ru.quarebex.android.app.model.maps.IMarkerTapListener;
import ru.quarebex.android.app.model.maps.IStationsMap;
import ru.quarebex.android.app.model.maps.MapOptions;
import ru.quarebex.android.app.model.maps.YandexMap;
import ru.quarebex.android.app.services.GpsTracker;
import ru.quarebex.android.app.ui.DelayedAutoCompleteTextView;

public class StationsMapFragment extends Fragment implements IBackBehaviour, IMapContainer {

	// Intefaces --------------

	public interface IStationsMapInteractionListener {
		void onStationsMapBackPressed();
	}

	public interface IMapInteractionListener {
		void onStationSelected(int stationId);
	}


	// Local vars -----------
	
	private AtanApplication application;
	private Context context;
	private ViewGroup layout;
	private IMapInteractionListener mapInteractionListener;
	private IStationsMapInteractionListener listener;
	
	/** Map with available petrol stations. Key is id, value is object itself */
	private HashMap<Integer, Station> filteredStations;
	
	/** Flag to store 'Find me' action was clicked [True] or not [False] */
	private boolean isFindMeClicked = false;
	
	/** GPS location of the user */
	private LatLon userLocation = null;
	
	private StationsAutocompleteAdapter adapter;
	private DelayedAutoCompleteTextView stationsAutocomplete;
	private boolean isPaused = false;

	/** GPS tracking engine */
	private GpsTracker gpsTracker;

	/** Flag to store that map view should be zoomed to fit closest stations and user location */
	private boolean zoomToClosestStations = false;
	private Handler handler = new Handler();
	private AlertDialog gpsDisabledDialog;

	/** Map panel to show maps UI */
	private IStationsMap map;

	/** Flag to store that GPS settings screen was opened */
	private boolean gpsSettingsOpened = false;

	/** List of all available fuel types */
	private List<FuelType> fuelTypesFilterOptions;

	/** Button to display applied filter */
	private ImageButton btnFilterByFuelType;

	/** Index of currently selected fuel type */
	private int filterFuelTypeIndex = 0;

	/** Listener to get events from GPS tracker */
	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			LatLon gpsLocation = new LatLon(location.getLatitude(), location.getLongitude());
			userLocation = gpsLocation;

			// The latest fix is always stored, even while paused, so onResume can show it without
			// a new request.
			if (!isPaused) {
				onDeviceLocationDefined(gpsLocation);
			}
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle b) {
			// Do nothing. This event is not handled at all
		}

		@Override
		public void onProviderEnabled(String s) {
			gpsTracker.startTracking();
			defineDeviceLocation();
		}

		@Override
		public void onProviderDisabled(String s) {
			// Disabling a provider is handled the same as enabling it: tracking restarts and the
			// location is requested again.
			gpsTracker.startTracking();
			defineDeviceLocation();
		}
	};

	private final IMarkerTapListener onMarkerTapListener = new IMarkerTapListener() {
		@Override
		public void onSingleTap(DataObjectOverlayItem tappedMarker) {
			Object data = tappedMarker.getDataObject();
			if (data instanceof Station) {
				Station station = (Station) data;
				mapInteractionListener.onStationSelected(station.getId());
			}
		}
	};


	// Constructors -------------

	public static StationsMapFragment newInstance(List<Station> stations) {
		StationsMapFragment fragment = new StationsMapFragment();

		// The initial stations are set directly on the field, not through arguments, so they do
		// not survive the fragment being recreated by the system.
		fragment.filteredStations = toHashMap(stations);
		
		return fragment;
	}
	

	// Life cycle ---------

	@Override
	public void onResume() {
		super.onResume();

		isPaused = false;

		// Returning from the settings screen opened by the alert closes the dialog left behind it.
		if (gpsSettingsOpened && gpsDisabledDialog != null) {
			gpsDisabledDialog.dismiss();
			gpsSettingsOpened = false;
		}

		// Every time we return to this screen we need to zoom to 3 station & our location
		zoomToClosestStations = true;

		// Get GPS tracker and subscribe to its location updates if not done yet
		if (gpsTracker == null) {
			gpsTracker = application.getGpsTracker();
			gpsTracker.addListener(locationListener);
		}

		// If we know where user is at the moment, just show stations & this location
		if(userLocation != null) {
			onDeviceLocationDefined(userLocation);
		} else {
			// If no locations are known, just center maps around default location for now
			showClosestStations(AppSettings.DEFAULT_MAP_CENTER);

			// And then try to request current device's location
			defineDeviceLocation();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isPaused = true;
		// Cleared so a location arriving while away does not trigger the closest-stations zoom;
		// onResume sets it again.
		zoomToClosestStations = false;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		this.context = context;
		this.application = (AtanApplication) getActivity().getApplication();
		// The hosting activity must implement both listener interfaces, otherwise the casts throw.
		this.mapInteractionListener = (IMapInteractionListener) getActivity();
		this.listener = (IStationsMapInteractionListener) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = (ViewGroup) inflater.inflate(R.layout.fragment_stations_map, container, false);

		// Forces the next resume to run the no-location path: default center, then a fresh
		// location request.
		userLocation = null; // try to reset it to null so know that device location is not defined

		// A fragment the system rebuilt has not been given its stations; it shows all of them.
		if (filteredStations == null) {
			filteredStations = toHashMap(application.getDatabase().getStations());
		}

		// The map survives view recreation; it is built and filled only the first time the view is
		// created.
		if(map == null) {
			// Map to display points of stations
			map = createMap();
			showStationsOnMap();

			// Default zoom & center to see all stations
			map.setCenter(AppSettings.DEFAULT_MAP_CENTER);
		}
		
    	// The kept map view moves out of an old placeholder first, since a view can have one
    	// parent only.
    	if (map.getView().getParent() != null) {
			((ViewGroup) map.getView().getParent()).removeView(map.getView());
		}
		ViewGroup mapPlaceHolder = (ViewGroup) layout.findViewById(R.id.map_placeholder);
		mapPlaceHolder.addView(map.getView(), 0);

		// Setup autocomplete UI
		initAutocomplete();
		
		// Hide keyboard on tap on map
		ensureMapTouchHidesKeyboard();

		// Handler for 'Find me' button
		ImageButton btnFindMe = (ImageButton) layout.findViewById(R.id.ymk_find_me);
		if (btnFindMe != null) {
			btnFindMe.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onFindMeButtonPressed();
				}
			});
		}

		// Setup filter by fuel type UI
		this.fuelTypesFilterOptions = new ArrayList<>(application.getDatabase().getFuelTypes());
		// Position 0 is a reset entry with id 0; applyFilter treats ids of 0 or less as showing
		// all stations.
		this.fuelTypesFilterOptions.add(0, new FuelType(0, "Сбросить фильтр", 0.0));
		setupFuelTypesFilter();

		this.btnFilterByFuelType = (ImageButton) layout.findViewById(R.id.btnFilterByFuelType);
		btnFilterByFuelType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Spinner ddlFuelType = (Spinner) layout.findViewById(R.id.ddlFuelType);
				ddlFuelType.performClick();
			}
		});

		return layout;
	}

	@Override
	public void onBackPressed() {
		listener.onStationsMapBackPressed();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		ViewGroup mapPlaceHolder = (ViewGroup) layout.findViewById(R.id.map_placeholder);
		mapPlaceHolder.removeView(map.getView());
		// The tracker outlives this screen; onResume subscribes again if it is shown anew.
		if (gpsTracker != null) {
			gpsTracker.removeListener(locationListener);
			gpsTracker = null;
		}
	}


	// Event handlers ------------

	/**
	 * 'Find me' button event handler: defines device location and zooms map to it.
	 */
	private void onFindMeButtonPressed() {
		showFindMeProgress();
		this.isFindMeClicked = true;

		defineDeviceLocation();
	}

	private void setupFuelTypesFilter() {
		Spinner ddlFuelType = (Spinner) layout.findViewById(R.id.ddlFuelType);
		ddlFuelType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
				FuelType fuelType = fuelTypesFilterOptions.get(position);
				filterFuelTypeIndex = position;
				applyFilter(fuelType);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		ddlFuelType.setAdapter(new FuelSpinnerAdapter(context, R.id.lblFuelName, fuelTypesFilterOptions));
		// Restores a previously chosen filter after the view is recreated; index 0 is left to the
		// spinner's default selection.
		if (filterFuelTypeIndex > 0)
			ddlFuelType.setSelection(filterFuelTypeIndex);
	}

	private void applyFilter(FuelType fuelType) {
		// Apply image filter to the button first
		Drawable fuelIcon = fuelType.getId() > 0 ? getFuelImageById(fuelType.getId()) : ResourcesCompat.getDrawable(getResources(), R.drawable.btn_filter, null);
		ImageButton btnFilterFuelType = (ImageButton) layout.findViewById(R.id.btnFilterByFuelType);
		btnFilterFuelType.setImageDrawable(fuelIcon);

		// Then filter petrol stations & show them on a map
		List<Station> allStations = application.getDatabase().getStations();
		// The filter is always applied to the full station list from the database, not to the
		// previous result.
		List<Station> filteredStations = fuelType.getId() > 0
				? filterStationsByFuelType(allStations, fuelType)
				: allStations;

		this.filteredStations = toHashMap(filteredStations);
		showStationsOnMap();

		// We need to filter autocomplete vars too, so recreate it again
		updateAutocompleteStations();
	}

	private List<Station> filterStationsByFuelType(List<Station> allStations, FuelType fuelType) {
		List<Station> filteredStations = new ArrayList<>();
		for (Station station : allStations) {
			// A station passes if its fuel ids contain the selected id.
			if (station.getFuelIds().contains(fuelType.getId()))
				filteredStations.add(station);
		}
		return filteredStations;
	}

	private Drawable getFuelImageById(int fuelTypeId) {
		Resources resources = context.getResources();
		String iconName = String.format("icon_fuel_s_%d", fuelTypeId);
		int resourceId = resources.getIdentifier(iconName, "drawable", context.getPackageName());
		return ResourcesCompat.getDrawable(resources, resourceId, null);
	}

	/**
	 * Keeps the first station for each id; later duplicates are dropped.
	 */
	private static HashMap<Integer, Station> toHashMap(List<Station> stations) {
		HashMap<Integer, Station> hashMap = new HashMap<>();
		for (Station station : stations) {
			if (!hashMap.containsKey(station.getId())) {
				hashMap.put(station.getId(), station);
			}
		}
		return hashMap;
	}


	// Helpers -----------

	/**
	 * Creates and initializes instance of {@link YandexMap} panel to show map
	 */
	private YandexMap createMap() {
		// Map to display points of stations
		MapOptions options = new MapOptions();
		options.center = AppSettings.DEFAULT_MAP_CENTER;
		options.showFindMeButton = true;
		options.showZoomButtons = true;
		options.zoom = 16;
		options.showScaleLine = false;

		YandexMap map = new YandexMap(context, options);
		map.setOnMarkerTapListener(onMarkerTapListener);

		return map;
	}
	
	private void ensureMapTouchHidesKeyboard() {
		layout.findViewById(R.id.map_shadow).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Just request focus on field/map when user taps on map
				map.getView().requestFocus();
				// Returns false so the map still receives the touch after focus moves off the
				// search field.
				return false;
			}
		});
	}

	/**
	 * Shows stations on a map. This method draws pins for filtered stations,
	 * should be invoked only if screen/activity should refresh stations.
	 */
	private void showStationsOnMap() {
		map.clearAllMarkers();

		for (Station station : filteredStations.values()) {
			addStationMarker(station);
		}

		// Refresh map by re-applying its current center
		map.setCenter(map.getCenter());
	}

	/** Zooms map view to 3 closest stations and to the user */
	private void showClosestStations(final LatLon userLocation) {
		List<Station> sortedStations = new ArrayList<>(filteredStations.values());
		Collections.sort(sortedStations, new Comparator<Station>() {
			@Override
			public int compare(Station first, Station second) {
				// Orders stations by ascending distance from the given point, taking the
				// difference of the two distances as the comparison result.
				return GpsHelper.calculateDistance(userLocation, first.getGpsLocation()) - GpsHelper.calculateDistance(userLocation, second.getGpsLocation());
			}
		});

		// We need to show only 3 closest stations. In case of much less of total stations count,
		// we show just total number of stations
		final List<LatLon> pointsToShow = new ArrayList<>();
		// Fewer than 3 stations after filtering are all shown; with no stations only the user
		// point is fitted.
		int closestStationsCount = Math.min(3, filteredStations.size());
		for(int i = 0; i < closestStationsCount; i++) {
			pointsToShow.add(sortedStations.get(i).getGpsLocation());
		}

		// Also at user's location
		pointsToShow.add(userLocation);

		// The zoom runs about 100 ms later on the handler rather than right away, so it acts after
		// the marker and center updates made in the same pass.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				map.zoomToFitSelectedLocations(pointsToShow);
			}
		}, 100);
	}

	/**
	 * Adds/moves user's location marker on a map.
	 * This method defines pin drawable/icon used to show current location.
	 */
	private void updateUserLocationMarker(LatLon userLocation) {
		Drawable pin = ResourcesCompat.getDrawable(getResources(), R.drawable.ymk_user_location_lbs, null);
		map.updateMyLocationMarker(userLocation, pin);

		// Refresh map by re-applying its current center
		map.setCenter(map.getCenter());
	}

	/**
	 * Adds station's marker on a map.
	 * This method defines pin drawable/icon used to show a station.
	 */
	private void addStationMarker(Station station) {
		Drawable pin = ResourcesCompat.getDrawable(getResources(), R.drawable.pin, null);

		map.addStationMarker(station, pin, 0, 0);
	}

	// Methods for autocomplete -----------------------

	/**
	 * Hides soft keyboard if it is displayed
	 */
    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(stationsAutocomplete.getWindowToken(), 0);
    }
	
	/**
	 * Initializes autocomplete UI
	 */
	private void initAutocomplete() {
		stationsAutocomplete = (DelayedAutoCompleteTextView) layout.findViewById(R.id.txtSearch);
		// Suggestions start after one typed character, about 100 ms after typing pauses.
		stationsAutocomplete.setThreshold(1);
		stationsAutocomplete.setAutoCompleteDelay(100);
		
		stationsAutocomplete.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) { // Lost focus
					// Hide keyboard again
					hideSoftKeyboard();
				} else { // Set focus
					// Reopens suggestions on focus only when there is text to match.
					if (stationsAutocomplete.getText().length() > 0) {
						stationsAutocomplete.showDropDown();
					}
				}
			}
		});
		
		stationsAutocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Remove focus from text box
				stationsAutocomplete.clearFocus();

				// Process autocomplete value set event
				Station station = (Station) adapterView.getItemAtPosition(position);
				onAutocompleteSelectedStation(station.getId());
			}
		});
		
		// Initial set of stations to aucomplete. Will be changed later
		// when stations will be filtered
		updateAutocompleteStations();

		// Setup 'Clear search' button
		View btnClearSearch = layout.findViewById(R.id.btnClearSearch);
		btnClearSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				stationsAutocomplete.setText("");
			}
		});
	}

	/**
	 * Force update of autocomplete stations where filtered stations are shown
	 */
	private void updateAutocompleteStations() {
		adapter = new StationsAutocompleteAdapter(context, new ArrayList<>(filteredStations.values()));
		stationsAutocomplete.setAdapter(adapter);
	}
	
	/**
	 * Event handler for AutocompleteTextView on item select
	 * @param stationId Id of station selected in autocomplete
	 */
	private void onAutocompleteSelectedStation(int stationId) {
		mapInteractionListener.onStationSelected(stationId);
	}

	/** Shows message box with suggestion to turn on GPS in user devices settings */
	private void showGpsDisabledAlert() {
		// Dialogs are not shown for a screen the user has left.
		if(isPaused) return; // Do not try to display alert if user already left this screen

		// The dialog is built once and reused, so repeated calls show the same dialog at most
		// once.
		if(gpsDisabledDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("GPS отключен. Для корректной работы приложения необходимо включить GPS.")
					.setCancelable(false);
			builder.setPositiveButton("Включить GPS", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Marks the settings trip so onResume dismisses the dialog on return.
					gpsSettingsOpened = true;

					dialog.dismiss();
					Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(callGPSSettingIntent);
				}
			});

			builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener () {
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();
					dialog.dismiss();

					// Turn off progressbar if user don't want to turn on GPS just now
					if(isFindMeClicked) {
						isFindMeClicked = false;
						hideFindMeProgress();
					}
				}
			});
			gpsDisabledDialog = builder.create();
		}

		if(!gpsDisabledDialog.isShowing()) {
			gpsDisabledDialog.show();
		}
	}

	/** Shows progressbar in UI due to GPS processing */
	private void showFindMeProgress() {
		ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.findMeProgress);
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);

		ImageButton btnFindMe = (ImageButton) layout.findViewById(R.id.ymk_find_me);
		if (btnFindMe != null)
			btnFindMe.setVisibility(View.GONE);
	}

	/** Hides progressbar from UI due to GPS processing */
	private void hideFindMeProgress() {
		ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.findMeProgress);
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);

		ImageButton btnFindMe = (ImageButton) layout.findViewById(R.id.ymk_find_me);
		if (btnFindMe != null)
			btnFindMe.setVisibility(View.VISIBLE);
	}

	// GPS location helpers -------

	/** Obtains device's current location */
	protected void defineDeviceLocation() {
		// Without location permission nothing else runs; the tracker is neither queried nor
		// started.
		if(gpsTracker.isLocationPermissionsGranted() == false) {
			requestLocationAccessPermissions();
			return;
		}

		// First try to get location data from last location obtained by somebody else
		Location gpsLocation = gpsTracker.getLastDefinedLocation();
		// A cached fix is shown at once, but tracking still starts below unless GPS is off.
		if(gpsLocation != null) {
			this.userLocation = new LatLon(gpsLocation.getLatitude(), gpsLocation.getLongitude());
			onDeviceLocationDefined(userLocation);
		}

		// If device has GPS chip and it is disabled, ask user to enable it
		if (gpsTracker.isGpsProviderExists() && !gpsTracker.isGpsProviderEnabled()) {
			showGpsDisabledAlert();
			return;
		}

		// In any case tell gps tracker to start loop it's location detection
		// to be able to detect location in future without user interaction
		boolean ok = gpsTracker.startTracking();
		// A failed start is treated as missing permission; progress is shown only when tracking
		// started and no cached fix was found.
		if(!ok) {
			requestLocationAccessPermissions();
		} else if(gpsLocation == null) {
			showFindMeProgress();
		}
	}

	private boolean requestLocationAccessPermissions() {
		boolean result = true;
		int permissionCheck = PackageManager.PERMISSION_GRANTED;

		permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
		result &= (permissionCheck == PackageManager.PERMISSION_GRANTED);
		if(!result) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, GpsTracker.PERMISSION_REQUEST_FINE_LOCATION);
			return false;
		}

		permissionCheck = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
		result &= (permissionCheck == PackageManager.PERMISSION_GRANTED);
		if(!result) {
			// The second check asks for the fine permission again under its own request code; a
			// granted fine permission here already made the first check pass.
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, GpsTracker.PERMISSION_REQUEST_COARSE_LOCATION);
			return false;
		}

		return true;
	}

	/**
	 * Processes event when user's current location becomes available. This event is called after
	 * activity started and device's GPS location was obtained
	 * @param gpsLocation GPS location of device
	 */
	private void onDeviceLocationDefined(LatLon gpsLocation) {
		// Location can arrive from the tracker or from onResume after the screen left the
		// foreground; no UI work is done while paused.
		if(isPaused) return; // If user has already left screen, lets do not do anything

		// Update distance to all stations using these coordinates
		updateStationsDistance(new Runnable() {
			@Override
			public void run() {
				// Recreate autocomplete adapter with filtered stations
				adapter = new StationsAutocompleteAdapter(context, new ArrayList<Station>(filteredStations.values()));
				stationsAutocomplete.setAdapter(adapter);
			}
		});

		hideFindMeProgress();
		updateUserLocationMarker(gpsLocation);

		// The closest-stations zoom is skipped when 'Find me' was pressed, so the zoom to the user
		// below wins and the flag stays set for the next fix.
		if(zoomToClosestStations && !isFindMeClicked) {
			// Zoom to closest stations only once after returning to this screen
			zoomToClosestStations = false;
			showClosestStations(gpsLocation);
		}

		if(isFindMeClicked) {
			isFindMeClicked = false;
			zoomToUser(gpsLocation);
		}
	}

	/** Moves map's viewport to GPS location of user */
	private void zoomToUser(LatLon gpsLocation) {
		map.setCenter(gpsLocation);
		// Zoom 13 is used for the user view, wider than the initial zoom of 16 set in createMap.
		map.setZoom(13);
	}

	/**
	 * Calculates road distance from user location to all filtered petrol stations
	 * in background and runs the callback when done.
	 *
	 * @param onSorted Callback to run after distances are updated, may be null
	 */
	private void updateStationsDistance(final Runnable onSorted) {
		// Keyed by location, so two stations at the same coordinates collapse to one entry and
		// only the last one put receives a distance.
		final HashMap<LatLon, Integer> points = new HashMap<>();
		// The stations of the filter that started this update, which applyFilter may swap out
		// while it runs.
		final HashMap<Integer, Station> stations = filteredStations;

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// Prepare list of locations to query for
				for(Station station : stations.values()) {
					points.put(station.getGpsLocation(), station.getId());
				}

				// Now call calculator to get distances for all locations we organized above
				LatLon[] targets = new LatLon[points.size()];
				points.keySet().toArray(targets);
				// Routes start from the userLocation field as read on the background thread, which
				// may differ from the location that started this update.
				HashMap<LatLon, Double> distances = application.getRouteCalculator().calculateRouteDistance(userLocation, targets);

				// Finally map result of above distances to our key-value map of stations we've filtered for
				for(LatLon distancePoint : distances.keySet()) {
					// Only points that were asked for are mapped back; extra keys in the result
					// are ignored and stations missing from the result keep their old distance.
					if(points.containsKey(distancePoint)) {
						int stationId = points.get(distancePoint);
						float distance = (float) distances.get(distancePoint).doubleValue();
						Station station = stations.get(stationId);
						station.setDistance(distance);
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);

				if(onSorted != null)
					onSorted.run();
			}

		}.execute();
	}


}

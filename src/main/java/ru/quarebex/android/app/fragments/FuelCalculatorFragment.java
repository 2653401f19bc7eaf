package ru.quarebex.android.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.quarebex.android.app.AtanApplication;
import ru.quarebex.android.app.R;
import ru.quarebex.android.app.adapters.FuelSpinnerAdapter;
import ru.quarebex.android.app.helpers.AndroidUtils;
import ru.quarebex.android.app.helpers.Utils;
import ru.quarebex.android.app.helpers.string;
import ru.quarebex.android.app.model.IBackBehaviour;
import ru.quarebex.android.app.model.IMapContainer;
import ru.quarebex.android.app.model.domain.FuelCalculator;
import ru.quarebex.android.app.model.domain.FuelType;
import ru.quarebex.android.app.model.domain.LatLon;
import ru.quarebex.android.app.model.maps.IOnMapTouchListener;
import ru.quarebex.android.app.model.maps.IStationsMap;
import ru.quarebex.android.app.model.maps.MapOptions;
import ru.quarebex.android.app.model.maps.YandexMap;
import ru.quarebex.android.app.model.routing.RouteCalculationResult;
import ru.quarebex.android.app.model.routing.RouteCalculator;
import ru.quarebex.android.app.ui.Fonts;

/**
 * Fragment for estimating trip fuel cost: the user picks start and end points on a map by long
 * press, the route distance fills the distance field, and cost is recomputed from distance,
 * average consumption and the selected fuel's price.
 */
public class FuelCalculatorFragment extends Fragment implements IMapContainer, IBackBehaviour {
  /**
   * Initial map center used both when the map is created and whenever no points are selected.
   */
  private final static LatLon DEFAULT_LOCATION = new LatLon(45.028995, 34.587578);
  private static final int DEFAULT_ZOOM = 7;
  private static final String AVERAGE_CONSUMING_PREFERENCE_KEY = "averageConsuming";
  private static final String FUEL_TYPE_PREFERENCE_KEY = "fuelTypeId";
  private final int MENU_SET_FROM = 1;
  private final int MENU_SET_TO = 2;
  private final int MENU_RESET = 3;
  private ViewGroup layout;
  private Context context;
  /**
   * Recomputed in place on every edit; holds only the last inputs, no history.
   */
  private FuelCalculator fuelCalculator = new FuelCalculator();
  private IStationsMap map;
  private AtanApplication application;
  private Spinner fuelTypesSpinner;
  private List<FuelType> fuelTypes;
  private double defaultAverageConsumingValue = 7;
  private double lastTappedPointLat;
  private double lastTappedPointLon;
  private LatLon fromPoint;
  private LatLon toPoint;
  private Drawable routePin;
  private String toMarkerId;
  private String fromMarkerId;
  private RouteCalculator routeCalculator;
  private IFuelCalculatorInteractionListener listener;
  /**
   * True only while the view exists and the fragment is resumed; updatePrices ignores new price
   * lists while this is false.
   */
  private boolean isLayoutExists = false;
  /**
   * Kept across view recreation so a rebuilt view zooms back to the last route instead of the
   * default location.
   */
  private List<LatLon> routePath;
  private Handler handler = new Handler();
  /**
   * The dialog of a price update still waiting on the handler; closed with the view.
   */
  private ProgressDialog progressDialog;

  /**
   * Sorts the given list in place by sort order before storing it, so the caller's list is
   * reordered too.
   */
  public static FuelCalculatorFragment newInstance(RouteCalculator routeCalculator, List<FuelType> fuelTypes) {
    FuelCalculatorFragment result = new FuelCalculatorFragment();
    result.setFuelTypes(fuelTypes);
    result.routeCalculator = routeCalculator;
    return result;
  }

  @Override
  public void onResume() {
    super.onResume();
    this.isLayoutExists = true;
  }

  @Override
  public void onPause() {
    super.onPause();
    this.isLayoutExists = false;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
    this.application = (AtanApplication) getActivity().getApplication();
    this.listener = (IFuelCalculatorInteractionListener) context;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    layout = (ViewGroup) inflater.inflate(R.layout.fragment_fuel_calculator, container, false);

    // The map and pin are built once per fragment and reused when the view is recreated, which
    // keeps markers and routes on the map.
    if (map == null) {
      map = createMap();
      routePin = ResourcesCompat.getDrawable(getResources(), R.drawable.route_pin, null);
    }

    // A reused map view may still be attached to the old placeholder; it moves to the new one.
    if (map.getView().getParent() != null) {
      ((ViewGroup) map.getView().getParent()).removeView(map.getView());
    }
    ViewGroup placeholder = (ViewGroup) layout.findViewById(R.id.map_placeholder);
    placeholder.addView(map.getView(), 0);

    // Long press on the map opens this context menu; see createMap.
    registerForContextMenu(map.getView());

    if (routePath == null) showDefaultLocation();
    else map.zoomToFitSelectedLocations(routePath);

    setCustomFonts();

    fuelTypesSpinner = (Spinner) layout.findViewById(R.id.ddlFuelType);
    initFuelTypesSpinner();
    // Must run after the spinner exists, since it may select the saved fuel type in it.
    setDefaults();
    // Listeners are added after setDefaults, so restoring the saved consumption text does not
    // trigger a cost update here.
    handleTextInput();

    // Set before updateFuelTypesList so a price update arriving during view setup is not dropped.
    isLayoutExists = true;
    updateFuelTypesList();
    return layout;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // A pending update has no view left to fill; it is dropped and its dialog closed.
    handler.removeCallbacksAndMessages(null);
    if (progressDialog != null) progressDialog.dismiss();
  }

  @Override
  public void onDetach() {
    // Detaches the shared map view so the next onCreateView can add it to a fresh placeholder.
    ViewGroup placeholder = (ViewGroup) layout.findViewById(R.id.map_placeholder);
    placeholder.removeView(map.getView());
    super.onDetach();
  }

  @Override
  public void onBackPressed() {
    listener.onFuelCalculatorBackPressed();
  }

  private void hideSoftKeyboard(View view) {
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  private void setDefaults() {
    String averageConsumingSavedValue = AndroidUtils.getSharedPreference(context, AVERAGE_CONSUMING_PREFERENCE_KEY);
    String savedFuelTypeId = AndroidUtils.getSharedPreference(context, FUEL_TYPE_PREFERENCE_KEY);

    // A missing, unparsable or zero saved value falls back to 7.
    double averageConsumingDouble = averageConsumingSavedValue != null ? Utils.tryParseDouble(averageConsumingSavedValue) : 0;
    if (averageConsumingDouble == 0) averageConsumingDouble = defaultAverageConsumingValue;

    EditText txtAverageConsuming = (EditText) layout.findViewById(R.id.txtAverageConsuming);
    txtAverageConsuming.setText(Utils.formatDecimalNumber(averageConsumingDouble, true));

    // The saved fuel type is restored only if its id is positive and still present in the current
    // list; otherwise the spinner keeps its default position.
    if (!string.isNullOrEmpty(savedFuelTypeId)) {
      int fuelTypeId = Utils.tryParseInt(savedFuelTypeId);
      int index = fuelIndexById(fuelTypeId);
      if (fuelTypeId > 0 && index > -1) {
        Spinner ddlFuelType = (Spinner) layout.findViewById(R.id.ddlFuelType);
        ddlFuelType.setSelection(index);
      }
    }
  }

  /**
   * Returns the list position of the fuel with this id, or -1 when absent.
   */
  private int fuelIndexById(int fuelTypeId) {
    for (int i = 0; i < fuelTypes.size(); i++) {
      if (fuelTypes.get(i).getId() == fuelTypeId) return i;
    }

    return -1;
  }

  private void handleTextInput() {
    final EditText txtDistance = (EditText) layout.findViewById(R.id.txtDistance);
    final EditText txtAverageConsuming = (EditText) layout.findViewById(R.id.txtAverageConsuming);

    TextWatcher distanceTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateEstimatedCost();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };

    TextWatcher averageConsumingTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An emptied consumption field is replaced with "0"; the watcher is removed first so
        // setText does not re-enter it recursively.
        if (s != null && s.toString().equals("")) {
          txtAverageConsuming.removeTextChangedListener(this);
          txtAverageConsuming.setText("0");
          txtAverageConsuming.addTextChangedListener(this);
        }

        // A zero consumption is not saved, so the stored value stays the last positive one.
        updateEstimatedCost();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };

    TextView.OnEditorActionListener onDecimalActionListener = new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // On Done an empty field becomes "0" before the keyboard is hidden. Returning false lets
        // default action handling also run.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          String txtValue = v.getText().toString();
          if (txtValue != null && txtValue.equals("")) {
            v.setText("0");
          }
          v.clearFocus();
          hideSoftKeyboard(v);
        }

        return false;
      }
    };

    txtDistance.addTextChangedListener(distanceTextWatcher);
    txtDistance.setOnEditorActionListener(onDecimalActionListener);
    txtAverageConsuming.addTextChangedListener(averageConsumingTextWatcher);
    txtAverageConsuming.setOnEditorActionListener(onDecimalActionListener);
  }

  private void showDefaultLocation() {
    map.setZoom(DEFAULT_ZOOM);
    map.setCenterSmooth(DEFAULT_LOCATION);
  }

  private YandexMap createMap() {
    MapOptions mapOptions = new MapOptions();
    mapOptions.center = DEFAULT_LOCATION;
    mapOptions.showFindMeButton = false;
    mapOptions.showZoomButtons = true;
    mapOptions.zoom = DEFAULT_ZOOM;
    mapOptions.showScaleLine = false;

    final YandexMap map = new YandexMap(context, mapOptions);

    map.setOnMapTouchListener(new IOnMapTouchListener() {
      @Override
      public void onLongPress(LatLon position) {
        lastTappedPointLat = position.getLatitude();
        lastTappedPointLon = position.getLongitude();
        getActivity().openContextMenu(map.getView());
      }

      @Override
      public void onSingleTapUp(LatLon position) {
      }
    });

    return map;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    // Before a start point exists only "from" is offered; after that only "to" and reset, so a
    // destination always has a start.
    if (fromPoint == null) menu.add(Menu.NONE, MENU_SET_FROM, Menu.NONE, "Отсюда");
    if (fromPoint != null) menu.add(Menu.NONE, MENU_SET_TO, Menu.NONE, "Сюда");
    if (fromPoint != null) menu.add(Menu.NONE, MENU_RESET, Menu.NONE, "Сбросить");
  }

  private void setCustomFonts() {
    ((TextView) layout.findViewById(R.id.lblDistance)).setTypeface(Fonts.BEBAS_NEUE_REGULAR);
    ((TextView) layout.findViewById(R.id.lblDistance2)).setTypeface(Fonts.BEBAS_NEUE_REGULAR);
    ((TextView) layout.findViewById(R.id.lblAverageConsuming1)).setTypeface(Fonts.BEBAS_NEUE_REGULAR);
    ((TextView) layout.findViewById(R.id.lblAverageConsuming2)).setTypeface(Fonts.BEBAS_NEUE_REGULAR);
    ((TextView) layout.findViewById(R.id.lblFuelType)).setTypeface(Fonts.BEBAS_NEUE_REGULAR);
    ((TextView) layout.findViewById(R.id.lblEstimatedValue1)).setTypeface(Fonts.BEBAS_NEUE_BOLD);
    ((TextView) layout.findViewById(R.id.lblEstimatedValue2)).setTypeface(Fonts.BEBAS_NEUE_BOLD);
    ((TextView) layout.findViewById(R.id.lblEstimatedCost)).setTypeface(Fonts.BEBAS_NEUE_BOLD);
  }

  /**
   * Route lookup runs off the UI thread. Any failure yields null, which shows a toast and clears
   * both points.
   */
  private void updateRouteData(final LatLon from, final LatLon to) {
    new AsyncTask<Void, Void, RouteCalculationResult>() {
      @Override
      protected RouteCalculationResult doInBackground(Void... params) {
        try {
          return routeCalculator.calculateRoutePath(from, to);
        } catch (Exception e) {
          e.printStackTrace();
          return null;
        }
      }

      @Override
      protected void onPostExecute(RouteCalculationResult result) {
        if (result != null) {
          // Distance from the result is divided by 1000 for display, e.g. 12500 becomes 12.5.
          String distance = Utils.formatDecimalNumber(result.getDistance() / 1000.0, true);
          EditText txtDistance = (EditText) layout.findViewById(R.id.txtDistance);
          txtDistance.setText(distance);

          map.clearRoutes();
          map.drawRoutePath(result.getRoutePath());
          map.zoomToFitSelectedLocations(result.getRoutePath());
          // Saved so the route can be refit when the view is rebuilt.
          routePath = result.getRoutePath();
        } else {
          Toast.makeText(context, "Не удалось рассчитать маршрут", Toast.LENGTH_LONG).show();
          resetSelectedPoints();
        }
      }
    }.execute();
  }

  /**
   * Reads all inputs from the current view, so it must only be called while the layout exists.
   * Unparsable fields are taken as whatever Utils.tryParseDouble returns.
   */
  private void updateEstimatedCost() {
    FuelType fuelType = fuelTypes.get(fuelTypesSpinner.getSelectedItemPosition());
    double fuelPrice = fuelType.getPrice();
    EditText txtDistance = (EditText) layout.findViewById(R.id.txtDistance);
    double distance = Utils.tryParseDouble(txtDistance.getText().toString());
    EditText txtAverageConsuming = (EditText) layout.findViewById(R.id.txtAverageConsuming);
    double averageConsuming = Utils.tryParseDouble(txtAverageConsuming.getText().toString());

    // Only positive consumption is persisted, so a transient "0" never overwrites the saved value.
    if (averageConsuming > 0) {
      AndroidUtils.setSharedPreference(context, AVERAGE_CONSUMING_PREFERENCE_KEY, Utils.formatDecimalNumber(averageConsuming, true));
    }

    fuelCalculator.setFuelPrice(fuelPrice);
    fuelCalculator.setDistance(distance);
    fuelCalculator.setAverageConsuming(averageConsuming);
    String estimatedCost = Utils.formatDecimalNumber(fuelCalculator.calculateCost(), true);

    TextView lblEstimatedCost = (TextView) layout.findViewById(R.id.lblEstimatedCost);
    lblEstimatedCost.setText(estimatedCost);
  }

  private void sortFuelTypes(List<FuelType> fuelTypes) {
    Collections.sort(fuelTypes, new Comparator<FuelType>() {
      @Override
      public int compare(FuelType o1, FuelType o2) {
        // Ascending by sort order; subtraction could overflow for sort orders far apart in
        // magnitude.
        return o1.getSortOrder() - o2.getSortOrder();
      }
    });
  }

  private void setFuelTypes(List<FuelType> fuelTypes) {
    sortFuelTypes(fuelTypes);
    this.fuelTypes = fuelTypes;
  }

  private void initFuelTypesSpinner() {
    fuelTypesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Selecting a fuel type also saves its id so it is restored on the next visit.
        FuelType fuelType = fuelTypes.get(position);
        updateEstimatedCost();
        AndroidUtils.setSharedPreference(context, FUEL_TYPE_PREFERENCE_KEY, Integer.toString(fuelType.getId()));
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  private void updateFuelTypesList() {
    // Keeps the selected fuel across adapter replacement, found by id in the new list; before the
    // first adapter the position set by setDefaults is kept. Otherwise it falls back to 0.
    FuelType selectedFuelType = (FuelType) fuelTypesSpinner.getSelectedItem();
    int selectedItemIndex = Math.max(selectedFuelType != null ? fuelIndexById(selectedFuelType.getId())
        : fuelTypesSpinner.getSelectedItemPosition(), 0);
    FuelSpinnerAdapter adapter = new FuelSpinnerAdapter(context, R.id.lblFuelName, fuelTypes);
    fuelTypesSpinner.setAdapter(adapter);
    fuelTypesSpinner.setSelection(selectedItemIndex);
  }

  /**
   * Sorts the incoming list before comparing so order differences alone do not count as fresh
   * prices. Applies the update only if prices differ and the view is live.
   */
  public void updatePrices(final List<FuelType> fuelTypes, boolean fromUserRequest) {
    sortFuelTypes(fuelTypes);

    if (hasFreshPrices(fuelTypes) && isLayoutExists) {
      final Runnable doUpdate = new Runnable() {
        @Override
        public void run() {
          setFuelTypes(fuelTypes);
          updateFuelTypesList();
          updateEstimatedCost();
        }
      };

      // For a user-initiated refresh a progress dialog is shown and the update is applied one
      // second later; automatic updates apply at once.
      if (fromUserRequest) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        this.progressDialog = progressDialog;
        progressDialog.setMessage("обновление цен");
        progressDialog.show();

        handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            doUpdate.run();
            progressDialog.dismiss();
          }
        }, 1000);
      } else {
        doUpdate.run();
      }
    }
  }

  /**
   * The lists are compared position by position, so both must already be sorted the same way.
   */
  private boolean hasFreshPrices(List<FuelType> newFuelTypes) {
    if (fuelTypes.size() != newFuelTypes.size()) return true;

    for (int i = 0; i < fuelTypes.size(); i++) {
      FuelType item1 = fuelTypes.get(i);
      FuelType item2 = newFuelTypes.get(i);
      if (!item1.isSame(item2)) return true;
    }

    return false;
  }

  /**
   * Null means everything was reset. With both points set the route is recalculated; with one set
   * the map centers on it.
   */
  private void onPointsSelectionChanged(String selectedPointTypeStr) {
    if (selectedPointTypeStr == null) {
      showDefaultLocation();
    } else if (selectedPointTypeStr.equals("from")) {
      if (fromPoint != null && toPoint != null) updateRouteData(fromPoint, toPoint);
      else if (fromPoint != null && toPoint == null) map.setCenterSmooth(fromPoint);
      else if (toPoint != null) map.setCenterSmooth(toPoint);
      else showDefaultLocation();
    } else if (selectedPointTypeStr.equals("to")) {
      if (toPoint != null && fromPoint != null) updateRouteData(fromPoint, toPoint);
      else if (toPoint != null && fromPoint == null) map.setCenterSmooth(toPoint);
      else if (fromPoint != null) map.setCenterSmooth(fromPoint);
      else showDefaultLocation();
    }
  }

  private void selectFromPoint(LatLon point) {
    fromPoint = point;
    if (fromMarkerId != null) {
      map.removeMarker(fromMarkerId);
      fromMarkerId = null;
    }
    // The old marker is removed first so each endpoint has at most one marker.
    fromMarkerId = map.addMarker(fromPoint, routePin, 0, 0);
    onPointsSelectionChanged("from");
  }

  private void selectToPoint(LatLon point) {
    toPoint = point;
    if (toMarkerId != null) {
      map.removeMarker(toMarkerId);
      toMarkerId = null;
    }
    toMarkerId = map.addMarker(toPoint, routePin, 0, 0);
    onPointsSelectionChanged("to");
  }

  private void resetSelectedPoints() {
    fromPoint = null;
    toPoint = null;

    if (fromMarkerId != null) {
      map.removeMarker(fromMarkerId);
      fromMarkerId = null;
    }

    if (toMarkerId != null) {
      map.removeMarker(toMarkerId);
      toMarkerId = null;
    }


    ((EditText)layout.findViewById(R.id.txtDistance)).setText("0");

    map.clearRoutes();
    routePath = null;
    onPointsSelectionChanged(null);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case MENU_SET_FROM: {
        selectFromPoint(new LatLon(lastTappedPointLat, lastTappedPointLon));
        return true;
      }
      case MENU_SET_TO: {
        selectToPoint(new LatLon(lastTappedPointLat, lastTappedPointLon));
        return true;
      }
      case MENU_RESET: {
        resetSelectedPoints();
        return true;
      }
    }

    return super.onContextItemSelected(item);
  }

  public interface IFuelCalculatorInteractionListener {
    void onFuelCalculatorBackPressed();
  }
}

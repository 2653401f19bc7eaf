/*
 * Shows a map of stations with the selected one highlighted, a sliding panel with its details and
 * a popup legend of fuel and service icons. A subclass factory must set station, stations, fuels
 * and services before the view is built. Then onAttach stores the context, onCreateView inflates
 * the layout, builds or reuses the map, draws markers and fills the panel, and onStart fills the
 * legend. The map object outlives view recreation: it is created once, put into each new
 * placeholder and taken out again in onDetach. Marker taps and updateStationDetails both refresh
 * the shared station through fillStationDetails and reDrawStations.
 */
package ru.quarebex.android.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.quarebex.android.app.AppSettings;
import ru.quarebex.android.app.AtanApplication;
import ru.quarebex.android.app.MainActivity;
import ru.quarebex.android.app.R;
import ru.quarebex.android.app.model.IImageGallery;
import ru.quarebex.android.app.model.IMapContainer;
import ru.quarebex.android.app.model.domain.FuelType;
import ru.quarebex.android.app.model.domain.LatLon;
import ru.quarebex.android.app.model.domain.Service;
import ru.quarebex.android.app.model.domain.Station;
import ru.quarebex.android.app.model.domain.WebImage;
import ru.quarebex.android.app.model.maps.DataObjectOverlayItem;
import ru.quarebex.android.app.model.maps.IMarkerTapListener;
import ru.quarebex.android.app.model.maps.IStationsMap;
import ru.quarebex.android.app.model.maps.MapOptions;
import ru.quarebex.android.app.model.maps.YandexMap;
import ru.quarebex.android.app.ui.Fonts;


abstract public class StationInfoFragmentBase extends Fragment implements IMapContainer {
    /**
     * Zoom used when jumping to a station: on the first highlighted station after a view is built,
     * or when updateStationDetails is asked to move there.
     */
    protected static final int STATION_ZOOM = 13;

    protected AtanApplication application;
    protected ViewGroup layout;
    protected Station station;
    protected List<Station> stations;
    protected List<FuelType> fuels;
    protected List<Service> services;
    protected IStationsMap map;
    protected boolean isMapLayoutCreated;
    protected boolean isFindMeClicked = false;
    protected boolean isStationInfoExpanded = false;
    protected LinearLayout pnlStationDetails;
    /**
     * Panel height in pixels, recorded by the one-shot layout listener in fillStationDetails. It
     * stays 0 until the first layout pass, so any slide before then uses 0.
     */
    protected int stationDetailsHeightInPx = 0;
    /**
     * Set on every onCreateView so that the first highlighted station drawn afterwards gets
     * STATION_ZOOM once. updateStationDetails clears it so later selections keep the current zoom.
     */
    protected boolean isFirstTime = false;
    protected Context context;
    protected Resources resources;
    protected float screenDensity;
    /**
     * Kept in step with the popup's visibility by showConventionsPopup and hideConventionsPopup,
     * so back handling can close the popup before leaving.
     */
    protected boolean isConventionsPopupOpen;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Stored because onCreateView, the legend and the icon builders all take resources, the
        // package name and inflaters from it.
        this.context = context;
        application = (AtanApplication)getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layout = (ViewGroup) inflater.inflate(R.layout.fragment_station_info, container, false);

        resources = context.getResources();
        screenDensity = resources.getDisplayMetrics().density;

        // initialize map view on the first start
        isFirstTime = true;
        // The map stays in this field when the view is rebuilt, so createMap runs only once,
        // centered on whatever station is set at that moment.
        if(map == null)
        {
            map = createMap();
        }

        // Adding the map to the placeholder, moving it out of an old one first
        if (map.getView().getParent() != null)
            ((ViewGroup)map.getView().getParent()).removeView(map.getView());
        ((ViewGroup)layout.findViewById(R.id.map_placeholder)).addView(map.getView(), 0);

        // Needs map and resources set above; markers are drawn before the details panel is filled.
        reDrawStations();

        // Find Me button
        ImageButton btnFindMe = (ImageButton)layout.findViewById(R.id.ymk_find_me);
        if(btnFindMe != null) {
            btnFindMe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFindMeButtonPressed();
                }
            });
        }

        // fuel button
        ImageButton btnFuelMenu = (ImageButton)layout.findViewById(R.id.ymk_fuel);
        if(btnFuelMenu != null) {
            btnFuelMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onFuelButtonPressed();
                }
            });
        }

        layout.findViewById(R.id.btnToggleStationInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleStationDetails();
            }
        });

        layout.findViewById(R.id.btnOpenInNavigator).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the station field at click time, so the navigator gets whichever station
                // is selected when the button is tapped.
                openNavigator(station.getGpsLocation());
            }
        });

        // Runs last because it may start the expand animation, which looks up the toggle row and
        // the bottom spacer in the inflated layout.
        fillStationDetails();

        return layout;
    }

    /**
     * Called by the subclass on resume; the layout may lack the button, hence the null check.
     */
    protected void hideFindMeButton() {
        // Find Me button
        ImageButton btnFindMe = (ImageButton)layout.findViewById(R.id.ymk_find_me);
        if(btnFindMe != null)
            btnFindMe.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Rebuilt on every start; both legend lists are emptied before filling, so repeated starts
        // do not duplicate rows.
        fillConventions();
    }

    protected void defineDeviceLocation() {
    }

    /**
     * Takes the reused map view out of this layout's placeholder so the next onCreateView can
     * insert it again. Relies on onCreateView having set layout.
     */
    @Override
    public void onDetach() {
        ((ViewGroup)layout.findViewById(R.id.map_placeholder)).removeView(map.getView());

        super.onDetach();
    }

    /**
     * Replaces the selection from outside the fragment. Clearing isFirstTime stops reDrawStations
     * from resetting the zoom, so zoom and center change only when moveToStation is true.
     */
    public void updateStationDetails(Station newStation, boolean moveToStation) {
        station = newStation;
        isFirstTime = false;

        fillStationDetails();
        reDrawStations();

        if(moveToStation)
        {
            map.setCenter(newStation.getGpsLocation());
            map.setZoom(STATION_ZOOM);
            map.setCenter(map.getCenter());
            map.getView().invalidate();
        }
    }

    public Station getStation() {
        return station;
    }

    /**
     * Loads the tapped station from the application's database by id rather than from the stations
     * list, then refreshes the panel and the markers.
     */
    protected void onStationMarkerTapped(int stationId) {
        station = application.getDatabase().getStation(stationId);

        fillStationDetails();
        reDrawStations();
    }

    protected void onFindMeButtonPressed() {
    }

    protected void onFuelButtonPressed() {
    }


    /**
     * The expanded flag is passed as isCollapsing, so an open panel collapses and a closed one
     * opens.
     */
    private void toggleStationDetails()
    {
        slideStationDetails(isStationInfoExpanded);
    }

    private void slideStationDetails(boolean isCollapsing)
    {
        // The panel moves by its height minus the toggle row, so the toggle row stays visible. For
        // a 300 px panel and a 48 px row it moves 252 px.
        float height = layout.findViewById(R.id.btnToggleStationInfo).getMeasuredHeight();
        slideStationDetailsPanel(stationDetailsHeightInPx - height, isCollapsing);

        // The flag flips as soon as the animation is set up, not when it ends.
        isStationInfoExpanded = !isStationInfoExpanded;
    }

    private void toggleArrow(boolean isCollapsing)
    {
        ImageView arrow = (ImageView)layout.findViewById(R.id.imgArrowCollapseExpand);

        // Collapsing shows the expand arrow and expanding shows the collapse arrow, so the icon
        // offers the next action.
        int arrowResource = isCollapsing ? R.drawable.arrow_expand :  R.drawable.arrow_collapse;

        Drawable img = ResourcesCompat.getDrawable(resources, arrowResource, null);
        arrow.setImageDrawable(img);
    }

    private void slideStationDetailsPanel(final float height, final boolean isCollapsing)
    {
        final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) pnlStationDetails.getLayoutParams();

        final View mapBottomSpace = layout.findViewById(R.id.mapBottomSpace);
        final LinearLayout.LayoutParams bottomSpaceParams = (LinearLayout.LayoutParams) mapBottomSpace.getLayoutParams();


        Animation slideAnimation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                // The bottom margin goes from 0 to -height when collapsing and from -height to 0
                // when expanding. With height 252 at interpolatedTime 0.25 that gives -63 when
                // collapsing and -189 when expanding.
                int newBottomMargin =
                        isCollapsing ?
                            Math.round(height * -1 * interpolatedTime) :
                            Math.round(height * -1 + height * interpolatedTime );

                layoutParams.bottomMargin = newBottomMargin;
                pnlStationDetails.setLayoutParams(layoutParams);

                // The arrow swaps near the halfway point. Several frames may fall in this window,
                // and each repeat sets the same drawable.
                if( interpolatedTime > 0.4 && interpolatedTime < 0.6f)
                    toggleArrow(isCollapsing);
            }
        };
        slideAnimation.setDuration(300); // in ms


        final float arrowLineHeight = layout.findViewById(R.id.btnToggleStationInfo).getMeasuredHeight();

        slideAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // When collapsing, the spacer under the map shrinks to the toggle row height at
                // once, so the map reaches behind the panel as it slides away.
                if (isCollapsing) {

                    bottomSpaceParams.height = Math.round(arrowLineHeight);
                    mapBottomSpace.setLayoutParams(bottomSpaceParams);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // When expanding, the spacer grows to the full panel height only after the slide
                // ends, so the map then stops above the opened panel.
                if (!isCollapsing) {

                    bottomSpaceParams.height = stationDetailsHeightInPx;
                    mapBottomSpace.setLayoutParams(bottomSpaceParams);
                }
            }
        });

        pnlStationDetails.startAnimation(slideAnimation);
    }

    /**
     * Starts an ACTION_VIEW intent with a maps directions URI. The destination is the LatLon's
     * toString output, formatted with Locale.US.
     */
    private void openNavigator(LatLon gps) {
        //Create the URI...
        Uri uriInfo = Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?daddr=%s", gps.toString()));
        // Create the Intent...
        Intent intent = new Intent(Intent.ACTION_VIEW, uriInfo);

        // Start the Activity...
        startActivity(intent);
    }

    /**
     * Fills the panel texts and icons for the current station, opens the panel if it is closed and
     * hides it when there is no station. isStationInfoExpanded ends up true exactly when a station
     * is set. Each call adds a layout listener that removes itself after its first callback and
     * records the panel's measured height.
     */
    private void fillStationDetails() {

        pnlStationDetails = (LinearLayout) layout.findViewById(R.id.pnlStationDetails);


        if (station != null) {
            // Station id 42 gives "№42" here and the action bar title "АЗС №42".
            String stationName = "№" + station.getId();

            ((TextView) layout.findViewById(R.id.lblNumber)).setText(stationName);
            ((TextView) layout.findViewById(R.id.lblCity)).setText(station.getCity());
            ((TextView) layout.findViewById(R.id.lblAddress)).setText(station.getAddress());


            // Locale.US keeps the decimal separator a dot, so the comma only parts the two numbers.
            String gps = String.format(Locale.US, "GPS: %.6f,%.6f", station.getLatitude(), station.getLongitude());
            ((TextView) layout.findViewById(R.id.lblGps)).setText(gps);

            fillIcons();

            // Expands using the last recorded panel height, which is 0 before the layout listener
            // below has run.
            if (!isStationInfoExpanded) {
                // expand details panel when a station is shown
                slideStationDetails(false);
            }

            updateActionbarTitle("АЗС " + stationName);

        }

        pnlStationDetails.setVisibility(station == null ? View.GONE : View.VISIBLE);
        // Also set directly for the no-station case, where the hidden panel must count as
        // collapsed.
        isStationInfoExpanded = station != null;

        // Ensure you call it only once :
        pnlStationDetails.getViewTreeObserver().addOnGlobalLayoutListener(

            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Before API 16 only the older removeGlobalOnLayoutListener name exists.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        pnlStationDetails.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        pnlStationDetails.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    stationDetailsHeightInPx = pnlStationDetails.getMeasuredHeight();

                    // Only reached with no station; the hidden panel then leaves no gap, so the
                    // spacer under the map is set to 0.
                    if (!isStationInfoExpanded) {
                        ensureMapBottomSpaceHeight();
                    }
                }
            });
    }

    /**
     * Sizes the spacer below the map to the recorded panel height when expanded and to 0
     * otherwise.
     */
    private void ensureMapBottomSpaceHeight() {

        View mapBottomSpace = layout.findViewById(R.id.mapBottomSpace);
        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mapBottomSpace.getLayoutParams();
        layoutParams.height = isStationInfoExpanded ? stationDetailsHeightInPx : 0;
        mapBottomSpace.setLayoutParams(layoutParams);
    }



    /**
     * Both gallery methods require the host activity to implement IImageGallery.
     */
    private void closeImageGallery() {
        ((IImageGallery)getActivity()).closeImageGallery();
    }

    private void showImageGallery() {
        List<WebImage> images = Arrays.asList(station.getImages());

        // A station with no images opens no gallery.
        if(images.size() == 0)
            return;


        ((IImageGallery)getActivity()).showImageGallery(images);
    }

    /**
     * Throws ClassCastException if the host activity is not a MainActivity.
     */
    protected void updateActionbarTitle(String title) {
        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.setActionbarTitle(title);
    }

    /**
     * Clears markers and routes, adds plain pins for the other stations, then adds the highlighted
     * pin for the selected one last.
     */
    protected void reDrawStations() {
        // Add station pins
        map.clear();

        map.clearRoutes();

        // With no station, 0 is passed, so no station is skipped unless one has id 0.
        int selectedStationId = (station != null) ? station.getId() : 0;
        showAllStationsOnMap(selectedStationId);

        if(station != null)
            showSelectedStationOnMap();

        map.getView().invalidate();
    }

    private void showAllStationsOnMap(int selectedStationId) {
        Drawable stationIcon = ResourcesCompat.getDrawable(resources, R.drawable.pin, null);

        for (Station station : stations) {
            if(station.getId() == selectedStationId)
                continue;

            map.addStationMarker(station, stationIcon, 0, 0);
        }
    }


    /**
     * Zoom is set only for the first selection after a view is built; every call moves the center
     * smoothly to the station.
     */
    private void showSelectedStationOnMap() {
        Drawable stationIcon = ResourcesCompat.getDrawable(resources, R.drawable.pin_highlight, null);

        map.addStationMarker(station, stationIcon, 0, 0);

        if(isFirstTime) {
            isFirstTime = false;
            map.setZoom(STATION_ZOOM);
        }

        map.setCenterSmooth(station.getGpsLocation());
    }

    /**
     * Wires the legend popup and fills its fuel and service rows in the order of the fuels and
     * services lists. The legend button opens it, taps on its background close it, and taps on the
     * list are swallowed.
     */
    private void fillConventions() {
        // For fuel types
        ViewGroup fuelsList = (ViewGroup)layout.findViewById(R.id.conventionsFuelTypesList);
        ViewGroup servicesList = (ViewGroup)layout.findViewById(R.id.conventionsServicesList);

        final LayoutInflater inflater = LayoutInflater.from(context);

        final String packageName = context.getPackageName();

        final View conventionsPopup = layout.findViewById(R.id.conventionsPopup);
        conventionsPopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any click on the popup outside the list closes it.
                hideConventionsPopup();
            }});

        ImageButton showConventionsButton = (ImageButton)layout.findViewById(R.id.btnShowConventions);
        showConventionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConventionsPopup();
            }});

        // swallow clicks on the list so they don't close the popup
        View content = layout.findViewById(R.id.conventionsList);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }});

        TextView lblConventions = (TextView)layout.findViewById(R.id.lblConventions);
        lblConventions.setTypeface(Fonts.BEBAS_NEUE_BOLD);

        fuelsList.removeAllViews();

        for(FuelType fuel : fuels)
        {
            View item = inflater.inflate(R.layout.station_info_fuels_list_item, fuelsList, false);

            TextView lblName = (TextView)item.findViewById(R.id.lblFuelName);
            lblName.setTypeface(Fonts.BEBAS_NEUE_REGULAR);
            lblName.setText(fuel.getName());

            ImageView img = (ImageView)item.findViewById(R.id.imgFuelIcon);
            // Icons are found by name, so fuel id 3 needs a drawable named icon_fuel_s_3;
            // getIdentifier returns 0 when no such drawable exists.
            String iconResourceName = String.format("icon_fuel_s_%d",fuel.getId());
            img.setImageResource( resources.getIdentifier( iconResourceName, "drawable", packageName ) );

            fuelsList.addView(item);
        }

        servicesList.removeAllViews();

        for(Service service : services)
        {
            View item = inflater.inflate(R.layout.station_info_services_list_item, servicesList, false);

            TextView lblName = (TextView)item.findViewById(R.id.lblServiceName);
            lblName.setTypeface(Fonts.BEBAS_NEUE_REGULAR);
            lblName.setText(service.getName());

            ImageView img = (ImageView)item.findViewById(R.id.imgServiceIcon);
            // Service icons follow the same naming, so service id 5 needs icon_service_5.
            String iconResourceName = String.format("icon_service_%d",service.getId());
            img.setImageResource( resources.getIdentifier( iconResourceName, "drawable", packageName ) );

            servicesList.addView(item);
        }
    }


    /**
     * Shows icons only for the fuels and services in the station's id sets, in the order of the
     * sorted fuels and services lists. Tapping any icon opens the legend.
     */
    private void fillIcons() {

        Set<Integer> stationFuels = station.getFuelIds();
        Set<Integer> stationServices = station.getServiceIds();

        ViewGroup fuelsList = (ViewGroup) layout.findViewById(R.id.fuelsList);
        ViewGroup servicesList = (ViewGroup) layout.findViewById(R.id.servicesList);


        final String packageName = context.getPackageName();

        // The icon size dimension sets both width and height; the 2dp of iconGap is only a
        // right-hand gap.
        float iconSize = resources.getDimension(R.dimen.station_details_icon_size);
        // Converts 2 dp to pixels for the current density, for example 4 px at density 2.0.
        int iconGap = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                2,
                resources.getDisplayMetrics()
        );

        // The dimension is truncated to whole pixels, so 36.7 px becomes 36.
        int pxSizeWidth = (int) iconSize ;
        int pxSizeHeight = (int) iconSize ;

        // This single params object is shared by every icon view added below.
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pxSizeWidth, pxSizeHeight);
        params.setMargins(0, 0, iconGap, 0);


        final View.OnClickListener onIconClicked = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showConventionsPopup();
            }};


        fuelsList.removeAllViews();

        for(FuelType fuel : fuels) {
            if (!stationFuels.contains(fuel.getId()))
                continue;

            ImageView imgFuel = new ImageView(context);

            String iconResourceName = String.format("icon_fuel_s_%d", fuel.getId());
            imgFuel.setImageResource(resources.getIdentifier(iconResourceName, "drawable", packageName));
            imgFuel.setLayoutParams(params);
            imgFuel.setAdjustViewBounds(true);
            imgFuel.setScaleType(ImageView.ScaleType.FIT_XY );
            imgFuel.setOnClickListener(onIconClicked);

            fuelsList.addView(imgFuel);
        }


        servicesList.removeAllViews();

        for(Service service : services) {
            if (!stationServices.contains(service.getId()))
                continue;

            ImageView imgService = new ImageView(context);

            String iconResourceName = String.format("icon_service_%d", service.getId());
            imgService.setImageResource(resources.getIdentifier(iconResourceName, "drawable", packageName));
            imgService.setLayoutParams(params);
            imgService.setAdjustViewBounds(true);
            imgService.setScaleType(ImageView.ScaleType.FIT_XY );
            imgService.setOnClickListener(onIconClicked);

            servicesList.addView(imgService);


        }
    }


    /**
     * Centers on the current station if there is one, otherwise on the app default. It opens at
     * zoom 16 and routes marker taps to onMarkerTapListener.
     */
    private YandexMap createMap() {
        LatLon latLon = (station != null) ?
                            new LatLon(station.getLatitude(), station.getLongitude()) :
                            AppSettings.DEFAULT_MAP_CENTER;

        MapOptions options = new MapOptions();

        options.center = latLon;

        options.showFindMeButton = true;
        options.showZoomButtons = true;
        options.zoom = 16.0f;
        options.showScaleLine = false;

        YandexMap map = new YandexMap(context, options);
        // The listener field is set during construction, before onCreateView can call createMap,
        // so it is already assigned here.
        map.setOnMarkerTapListener(onMarkerTapListener);

        return map;
    }

    protected void showConventionsPopup() {
        layout.findViewById(R.id.conventionsPopup).setVisibility(View.VISIBLE);
        isConventionsPopupOpen = true;
    }

    protected void hideConventionsPopup() {
        layout.findViewById(R.id.conventionsPopup).setVisibility(View.GONE);
        isConventionsPopupOpen = false;
    }

    // Listener for marker taps
    protected final IMarkerTapListener onMarkerTapListener = new IMarkerTapListener() {
        @Override
        public void onSingleTap(DataObjectOverlayItem marker) {
           Object data = marker.getDataObject();

            // Markers whose data object is not a Station are ignored.
            if(!(data instanceof Station))
                return;

            Station station = (Station) data;

            onStationMarkerTapped(station.getId());
        }
    };

    /**
     * The view must sit in a LinearLayout, or the cast of its layout params throws.
     */
    private static void setMargin(View view, int left, int top, int right, int bottom ) {
        LinearLayout.LayoutParams originalLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        originalLayoutParams.setMargins(left, top, right, bottom);
        view.setLayoutParams(originalLayoutParams);
    }
}

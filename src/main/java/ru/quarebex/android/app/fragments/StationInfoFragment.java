/*
 * Builds the station-info screen with fuel and service lists sorted by their sort order. It hides
 * the find-me button on resume. Back presses close an open legend popup first and otherwise go to
 * the hosting activity.
 */
package ru.quarebex.android.app.fragments;

import android.content.Context;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.quarebex.android.app.model.IBackBehaviour;
import ru.quarebex.android.app.model.domain.FuelType;
import ru.quarebex.android.app.model.domain.Service;
import ru.quarebex.android.app.model.domain.Station;

public class StationInfoFragment extends StationInfoFragmentBase implements IBackBehaviour {

    /**
     * The hosting activity must implement this, because onAttach casts the activity to it.
     */
    public interface IStationInfoInteractionListener {
        void onStationInfoBackPressed();
    }

    private IStationInfoInteractionListener listener;


    public static StationInfoFragment newInstance(List<Station> stations, Station selectedStation, List<FuelType> fuels, List<Service> services) {
        StationInfoFragment fragment = new StationInfoFragment();

        // Sorts the caller's own lists in place, lowest sort order first. This sets the order of
        // the legend rows and of the station icons in the base class.
        Collections.sort(fuels, new Comparator<FuelType>() {
            @Override
            public int compare(FuelType a, FuelType b)
            {
                return a.getSortOrder() - b.getSortOrder();
            }
        });
        fragment.fuels = fuels;

        Collections.sort(services, new Comparator<Service>() {
            @Override
            public int compare(Service a, Service b)
            {
                return a.getSortOrder() - b.getSortOrder();
            }
        });

        fragment.services = services;
        fragment.stations = stations;
        fragment.station = selectedStation;

        return fragment;
    }


    @Override
    public void onResume() {
        super.onResume();

        hideFindMeButton();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the hosting activity does not implement
        // IStationInfoInteractionListener.
        listener = (IStationInfoInteractionListener)getActivity();
    }

    @Override
    public void onBackPressed() {
        // While the legend popup is open, a back press only closes it and the listener is not
        // told.
        if(isConventionsPopupOpen)
        {
            hideConventionsPopup();
            return;
        }

        listener.onStationInfoBackPressed();
    }
}

/*
 * Feeds an autocomplete field with stations matching typed text. The constructor sorts the given
 * stations in place by city; the Filter runs filterStations on a worker thread and its
 * publishResults swaps the result into searchResults, which backs getCount, getItem and getView.
 * Matches are grouped as city, then address, then number, with the first two groups ordered by
 * distance.
 */
package ru.quarebex.android.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ru.quarebex.android.app.R;
import ru.quarebex.android.app.model.domain.Station;

public class StationsAutocompleteAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final List<Station> stations;
    /**
     * Null until a filter publishes values, so the list reports no rows before the first non-empty
     * query.
     */
    private List<Station> searchResults;

    public StationsAutocompleteAdapter(Context context, List<Station> stations) {
        this.context = context;
        this.stations = stations;

        // Sorts the caller's list, not a copy, by lower-cased city; this order is what the
        // number-match group keeps later.
        if (this.stations.size() > 0) {
            Collections.sort(stations, new Comparator<Station>() {
                @Override
                public int compare(Station station1, Station station2) {
                    String city1 = station1.getCity().toLowerCase();
                    String city2 = station2.getCity().toLowerCase();
                    return city1.compareTo(city2);
                }
            });
        }
    }

    @Override
    public int getCount() {
        if (searchResults == null)
            return 0;
        return searchResults.size();
    }

    @Override
    public Object getItem(int position) {
        return searchResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are station ids, which the row also shows as its number.
        return ((Station)getItem(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.autocomplete_stations_item, parent, false);

        final Station station = (Station)getItem(position);

        ((TextView)convertView.findViewById(R.id.lblNumber)).setText(Integer.toString(station.getId()));
        ((TextView)convertView.findViewById(R.id.lblCity)).setText(station.getCity());
        ((TextView)convertView.findViewById(R.id.lblAddress)).setText(station.getAddress());

        TextView lblDistance = (TextView)convertView.findViewById(R.id.lblDistance);
        // Distance is divided by 1000 for display, e.g. 2345 becomes 2.345 and shows as "2.35 км";
        // Locale.US keeps a dot as the decimal separator. A value of -1000 gives exactly -1 and
        // shows "-", while zero and other negatives leave the label empty.
        float distanceKm = station.getDistance() / 1000.0f;
        if (distanceKm > 0.0f) {
            lblDistance.setText(String.format(Locale.US, "%.2f км", distanceKm));
        } else if (distanceKm == -1.0f) {
            lblDistance.setText("-");
        } else{
            lblDistance.setText("");
        }

        return convertView;
    }

    @Override
    public Filter getFilter() {
        Filter stationsFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence stationName) {
                FilterResults results = new FilterResults();
                // A null or empty query leaves values null and count 0.
                if (stationName != null && stationName.length() > 0) {
                    // Filtering runs on a worker thread; only publishResults, on the UI thread,
                    // hands the list to the adapter.
                    List<Station> filteredStations = filterStations(stationName.toString());
                    results.values = filteredStations;
                    results.count = filteredStations.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence stationName, FilterResults results) {
                // For an empty query values stay null, so the old searchResults are kept, yet
                // count 0 still invalidates the list; a query with no matches sets an empty list
                // and also invalidates.
                if (results != null && results.values != null) {
                    searchResults = (List<Station>)results.values;
                }
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };

        return stationsFilter;
    }

    private List<Station> filterStations(String name) {
        List<Station> filteredStations = new ArrayList<Station>();
        // A query of only spaces reaches here with length 1 and yields no matches.
        if (name == null || name.trim().length() == 0)
            return filteredStations;

        String filterName = name.trim().toLowerCase();
        List<Station> stationsMatchByCity = new ArrayList<Station>();
        List<Station> stationsMatchByAddress = new ArrayList<Station>();
        List<Station> stationsMatchById = new ArrayList<Station>();

        for (Station station : stations) {
            boolean nameMatchByCity = false;
            boolean nameMatchByAddress = false;
            boolean nameMatchById = false;
            // Later criteria are only checked when the earlier ones did not match
            if (filterName.length() > 1) {
                // A one-character query matches only at the start of city, address or number, e.g.
                // "1" finds numbers 1, 12 and 105 but not 21; longer queries match anywhere, so
                // "21" also finds 121.
                nameMatchByCity = station.getCity().toLowerCase().contains(filterName);
                nameMatchByAddress = !nameMatchByCity && station.getAddress().toLowerCase().contains(filterName);
                nameMatchById = !nameMatchByCity && !nameMatchByAddress && Integer.toString(station.getId()).contains(filterName);
            } else {
                nameMatchByCity = station.getCity().toLowerCase().startsWith(filterName);
                nameMatchByAddress = !nameMatchByCity && station.getAddress().toLowerCase().startsWith(filterName);
                nameMatchById = !nameMatchByCity && !nameMatchByAddress && Integer.toString(station.getId()).startsWith(filterName);
            }

            // Each station lands in exactly one group, the first criterion it matched.
            if (nameMatchByCity)
                stationsMatchByCity.add(station);
            else if (nameMatchByAddress)
                stationsMatchByAddress.add(station);
            else if (nameMatchById)
                stationsMatchById.add(station);
        }

        sortByDistance(stationsMatchByCity);
        filteredStations.addAll(stationsMatchByCity);
        sortByDistance(stationsMatchByAddress);
        filteredStations.addAll(stationsMatchByAddress);
        // Number matches are not re-sorted, so they keep the city order of the full list.
        filteredStations.addAll(stationsMatchById);

        return filteredStations;
    }

    private void sortByDistance(List<Station> list) {
        Collections.sort(list, new Comparator<Station>() {
            @Override
            public int compare(Station station1, Station station2) {
                // Distances are rounded before comparing, so 1200.4 and 1199.6 both count as 1200
                // and, since the sort is stable, keep their city order.
                return Math.round(station1.getDistance()) - Math.round(station2.getDistance());
            }
        });
    }
}

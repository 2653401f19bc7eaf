package ru.quarebex.android.app.adapters;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.quarebex.android.app.model.domain.FuelType;
import ru.quarebex.android.app.model.domain.Service;
import ru.quarebex.android.app.model.domain.Station;
import ru.quarebex.android.app.model.dto.StationDto;

@RunWith(RobolectricTestRunner.class)
public class StationsAutocompleteAdapterTest {

    private static Station station(int id, String city, String address, float distance) {
        StationDto dto = new StationDto();
        dto.Id = id;
        dto.City = city;
        dto.Address = address;
        Station station = new Station(dto, new HashMap<Integer, FuelType>(), new HashMap<Integer, Service>());
        station.setDistance(distance);
        return station;
    }

    private final StationsAutocompleteAdapter adapter = new StationsAutocompleteAdapter(RuntimeEnvironment.getApplication(),
            new ArrayList<>(Arrays.asList(
                    station(12, "Симферополь", "ул. Белая, 1", 500),
                    station(5, "Белогорск", "ул. Луговая, 3", 3000),
                    station(6, "Белогорск", "ул. Нижняя, 7", 1000),
                    station(71, "Зуя", "трасса, 35 км", 0))));

    private List<Integer> search(String query) {
        final boolean[] done = { false };
        adapter.getFilter().filter(query, new Filter.FilterListener() {
            public void onFilterComplete(int count) {
                done[0] = true;
            }
        });
        while (!done[0]) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
            ids.add(((Station) adapter.getItem(i)).getId());
        return ids;
    }

    @Test
    public void cityMatchesComeFirstNearestFirstThenAddressThenNumber() {
        assertEquals(Arrays.asList(6, 5, 12), search("бел"));
        assertEquals(Arrays.asList(12), search("12"));
    }

    @Test
    public void oneLetterQueriesMatchOnlyAtTheStart() {
        assertEquals(Arrays.asList(6, 5), search("б"));
        assertEquals(Arrays.asList(71), search("7"));
    }
}

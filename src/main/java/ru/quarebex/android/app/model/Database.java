/*
 * Builds the in-memory reference data from a DatabaseDto. Fuel types, services, stations and news
 * are held in HashMaps keyed by id, with the load time. Fuel types and services are filled first,
 * because each Station is built against those two maps. List getters return fresh copies in no
 * particular order, and id lookups return null for unknown ids.
 */
package ru.quarebex.android.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ru.quarebex.android.app.model.domain.FuelType;
import ru.quarebex.android.app.model.domain.News;
import ru.quarebex.android.app.model.domain.Service;
import ru.quarebex.android.app.model.domain.Station;
import ru.quarebex.android.app.model.dto.DatabaseDto;
import ru.quarebex.android.app.model.dto.NewsDto;
import ru.quarebex.android.app.model.dto.StationDto;

public class Database implements Serializable {

    private long lastUpdatedDate = 0;
    private HashMap<Integer, Station> stations = new HashMap<>();
    private HashMap<Integer, FuelType> fuelTypes = new HashMap<>();
    private HashMap<Integer, Service> services = new HashMap<>();
    private HashMap<Integer, News> newsAndSales = new HashMap<>();

    /**
     * A null dto leaves all four maps empty and lastUpdatedDate at 0. Each list inside the dto is
     * iterated directly, so none may be null.
     */
    public Database(DatabaseDto dto) {

        if (dto == null)
            return;

        for (FuelType item : dto.FuelTypes) {
            // For duplicate ids the first item wins: fuel types with ids 3, 5, 3 leave two
            // entries, and the later 3 is ignored.
            if (!fuelTypes.containsKey(item.getId())) {
                fuelTypes.put(item.getId(), item);
            }
        }

        for (Service item : dto.Services) {
            if (!services.containsKey(item.getId())) {
                services.put(item.getId(), item);
            }
        }

        for (StationDto item : dto.Stations) {
            if (!stations.containsKey(item.Id)) {
                // The fuel type and service maps must already be complete here, which is why their
                // loops come first.
                Station station = new Station(item, fuelTypes, services);
                stations.put(item.Id, station);
            }
        }

        for (NewsDto item : dto.News) {
            if (!newsAndSales.containsKey(item.Id)) {
                News itemNews = new News(item);
                newsAndSales.put(item.Id, itemNews);
            }
        }

        // This is assigned only after all maps are filled, so a failure part-way leaves no object
        // at all.
        this.lastUpdatedDate = dto.LoadedDate;
    }

    public long getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public List<Station> getStations() {
        // This is a copy, so adding to or removing from the list does not change the database.
        return new ArrayList<Station>(stations.values());
    }

    public Station getStation(int id) {
        return stations.get(id);
    }

    public List<FuelType> getFuelTypes() {
        return new ArrayList<FuelType>(fuelTypes.values());
    }

    public List<News> getNews() {
        return new ArrayList<News>(newsAndSales.values());
    }

    public News getNews(int id) {
        return newsAndSales.get(id);
    }

    public FuelType getFuelType(int id) {
        return fuelTypes.get(id);
    }

    public List<Service> getServices() {
        return new ArrayList<Service>(services.values());
    }

    public Service getService(int id) {
        return services.get(id);
    }
}

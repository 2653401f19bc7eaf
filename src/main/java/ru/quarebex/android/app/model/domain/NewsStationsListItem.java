/*
 * Carries one station linked to a news item, its id, city and address, copied from a
 * NewsStationsListItemDto when News is built.
 */
package ru.quarebex.android.app.model.domain;

import java.io.Serializable;

import ru.quarebex.android.app.model.dto.NewsStationsListItemDto;

public class NewsStationsListItem implements Serializable {
    public int getStationId() {
        return StationId;
    }

    public void setStationId(int stationId) {
        StationId = stationId;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getAddress() {
        return Address;
    }

    public void setAddress(String address) {
        Address = address;
    }

    private int StationId;
    private String City;
    private String Address;

    /**
     * dto must be non-null; the strings are copied as references and may be null.
     */
    public NewsStationsListItem(NewsStationsListItemDto dto) {
        this.StationId = dto.StationId;
        this.City = dto.City;
        this.Address = dto.Address;
    }
}

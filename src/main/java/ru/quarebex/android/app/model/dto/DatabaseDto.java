/*
 * Public-field bundle of stations, fuel types, services and news, with a load timestamp.
 */
package ru.quarebex.android.app.model.dto;

import ru.quarebex.android.app.model.domain.FuelType;
import ru.quarebex.android.app.model.domain.Service;

public class DatabaseDto {
    public long LoadedDate;
    public StationDto[] Stations;
    public FuelType[] FuelTypes;
    public Service[] Services;
    public NewsDto[] News;

    /**
     * Every array starts empty and LoadedDate starts at 0, so a fresh instance can be looped over
     * without null checks.
     */
    public DatabaseDto() {
        this.LoadedDate = 0;
        this.FuelTypes = new FuelType[0];
        this.Services = new Service[0];
        this.Stations = new StationDto[0];
        this.News = new NewsDto[0];
    }
}

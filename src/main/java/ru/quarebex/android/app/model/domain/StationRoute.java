package ru.quarebex.android.app.model.domain;

import ru.quarebex.android.app.model.routing.RouteCalculationResult;

/**
 * Pairs a station with the route computed to reach it, so both can be passed on as one value.
 */
public class StationRoute {
    private Station station; // заправка
    private RouteCalculationResult route; // маршрут на заправку

    /**
     * Возвращает заправку
     * @return заправка
     */
    public Station getStation() {
        return station;
    }

    /**
     * Возвращает маршрут на заправку
     * @return маршрут на заправку
     */
    public RouteCalculationResult getRoute() {
        return route;
    }

    public StationRoute(Station station, RouteCalculationResult route) {
        this.station = station;
        this.route = route;
    }
}

package ru.quarebex.android.app.model.domain;

import java.io.Serializable;

/**
 * Holds one fuel offered at a station together with that station's own price, which can differ
 * from the price stored on the fuel type.
 */
public class Fuel implements Serializable {

    private double stationPrice;
    private FuelType fuelType;

    /**
     * Возвращает тип топлива
     * @return тип топлива
     */
    public FuelType getFuelType() {
        return fuelType;
    }

    /**
     * Возвращает цену для данной заправки
     * @return цена для данной заправки
     */
    public double getStationPrice() {
        return stationPrice;
    }

    public Fuel(FuelType fuelType, double stationPrice) {
        this.fuelType = fuelType;
        this.stationPrice = stationPrice;
    }
}

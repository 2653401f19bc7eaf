package ru.quarebex.android.app.model.domain;

/**
 * Estimates a trip cost from distance, consumption per 100 units of distance and fuel price; all
 * inputs default to 0 until set.
 */
public class FuelCalculator {
    private double averageConsuming;
    private double fuelPrice;
    private double distance;

    /**
     * Выполняет расчет стоимости поездки
     * @return стоимость поездки
     */
    public double calculateCost()
    {
        // Consumption is per 100 km, so distance is scaled first: 250 km at 8 per 100 and price 50
        // gives 2.5 * 8 * 50 = 1000.
        double price = (distance / 100) * averageConsuming * fuelPrice;
        // A negative input makes the product negative; such results are reported as 0 rather than
        // a negative cost.
        return (price >= 0) ? price : 0;
    }

    public void setFuelPrice(double fuelPrice) {
        this.fuelPrice = fuelPrice;
    }

    /**
     * Устанавливает дистанцию поездки
     * @param d дистанция поездки
     */
    public void setDistance(double d)
    {
        distance = d;
    }

    /**
     * Устанавливает расчетный расход топлива на 100 км
     * @param averageConsuming расчетный расход топлива на 100 км
     */
    public void setAverageConsuming(double averageConsuming) {
        this.averageConsuming = averageConsuming;
    }
}

package ru.quarebex.android.app.model.domain;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FuelCalculatorTest {

    @Test
    public void costIsDistanceTimesConsumptionPer100TimesPriceAndNeverNegative() {
        FuelCalculator calculator = new FuelCalculator();
        calculator.setDistance(250);
        calculator.setAverageConsuming(8);
        calculator.setFuelPrice(50);
        assertEquals(1000, calculator.calculateCost(), 0.0001);

        calculator.setDistance(-250);
        assertEquals(0, calculator.calculateCost(), 0);
    }
}

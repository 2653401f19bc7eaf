/*
 * One entry of a station's fuel list: an id and its price.
 */
package ru.quarebex.android.app.model.dto;

public class FuelPriceDto {
	public int Id;
	public double StationPrice;
}

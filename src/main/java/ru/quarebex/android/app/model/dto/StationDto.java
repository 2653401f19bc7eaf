/*
 * Station with its place, coordinates, images, service ids and fuel prices.
 */
package ru.quarebex.android.app.model.dto;

import ru.quarebex.android.app.model.domain.WebImage;

public class StationDto {
    public int Id;
    public String Area;
    public String City;
    public String Address;
    public float Latitude;
    public float Longitude;
    public WebImage[] Images;
    public int[] Services;
    public FuelPriceDto[] Fuels;

	/**
	 * Text fields start as empty strings and arrays start empty, so only Id and the coordinates
	 * begin at 0.
	 */
	public StationDto() {
		this.Area = "";
		this.City = "";
		this.Address = "";
		this.Images = new WebImage[0];
		this.Services = new int[0];
		this.Fuels = new FuelPriceDto[0];
	}
}

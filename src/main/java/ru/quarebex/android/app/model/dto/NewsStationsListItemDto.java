/*
 * Links one news id to one station id, with that station's city and address.
 */
package ru.quarebex.android.app.model.dto;

public class NewsStationsListItemDto {
    public int NewsId;
    public int StationId;
    public String City;
    public String Address;
}

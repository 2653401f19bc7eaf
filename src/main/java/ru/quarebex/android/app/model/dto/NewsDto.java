/*
 * News item with images, text, read and sale flags, dates and linked stations.
 */
package ru.quarebex.android.app.model.dto;

import java.util.Date;

public class NewsDto {
    public int Id;
    public WebImageDto[] Images;
    public String Title;
    public String Subtitle;
    public String Description;
    public boolean IsRead;
    public Date PublishedDate;
    public boolean IsSale;
    public Date StartDate;
    public Date EndDate;
    public NewsStationsListItemDto[] Stations;

    /**
     * Only Images and Stations start as empty arrays; the text fields and dates start as null.
     */
    public NewsDto() {
        this.Images = new WebImageDto[0];
        this.Stations = new NewsStationsListItemDto[0];
    }
}

/*
 * Builds a news item from a NewsDto, copying its fields, wrapping each image and station DTO in a
 * domain object, and picking a cover image. Getters and setters then expose and replace the copied
 * values. isSame compares the scalar fields of two items, then their image lists position by
 * position.
 */
package ru.quarebex.android.app.model.domain;

import android.support.v4.util.ObjectsCompat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.quarebex.android.app.model.dto.NewsDto;
import ru.quarebex.android.app.model.dto.NewsStationsListItemDto;
import ru.quarebex.android.app.model.dto.WebImageDto;

public class News implements Serializable{

    private int Id;
    private String Title;
    private String Subtitle;
    private String Description;
    private boolean IsSale;
    private boolean IsRead;
    private Date StartDate;
    private Date EndDate;
    private Date PublishedDate;
    private WebImage coverImage;
    /**
     * Both lists are created at field initialisation so the constructor can append to them
     * straight away.
     */
    private List<WebImage> Images = new ArrayList<>();
    private List<NewsStationsListItem> Stations = new ArrayList<>();

    public News(NewsDto dto){
        Id = dto.Id;
        Title = dto.Title;
        Subtitle = dto.Subtitle;
        Description = dto.Description;
        IsSale = dto.IsSale;
        IsRead = dto.IsRead;
        StartDate = dto.StartDate;
        EndDate = dto.EndDate;
        PublishedDate = dto.PublishedDate;
        // dto.Images and dto.Stations must be non-null, or the loops throw NullPointerException.
        for (WebImageDto img : dto.Images) {
            getImages().add(new WebImage(img));
        }
        // The first image flagged as cover wins: for images A (no flag), B (cover), C (cover) the
        // cover is B. With no flagged image coverImage stays null; there is no fallback to the
        // first image.
        for (WebImage wi : getImages()) {
            if (wi.isCover()) {
                setCoverImage(wi);
                break;
            }
        }
        // Stations keep the DTO's order and are not deduplicated.
        for (NewsStationsListItemDto newsStation : dto.Stations) {
            Stations.add(new NewsStationsListItem(newsStation));
        }

    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        this.Id = id;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        this.Title = title;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        this.Description = description;
    }

    public boolean isSale() {
        return IsSale;
    }

    public boolean isRead() {
        return IsRead;
    }

    /**
     * IsRead is part of isSame, so flipping it makes an otherwise equal item compare as different.
     */
    public void setIsRead(boolean read) {
        IsRead = read;
    }

    public Date getStartDate() {
        return StartDate;
    }

    public void setStartDate(Date startDate) {
        this.StartDate = startDate;
    }

    public Date getEndDate() {
        return EndDate;
    }

    public void setEndDate(Date endDate) {
        this.EndDate = endDate;
    }

    public Date getPublishedDate() { return PublishedDate; }

    public void setPublishedDate(Date publishedDate) { this.PublishedDate = publishedDate; }

    public WebImage getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(WebImage coverImage) {
        this.coverImage = coverImage;
    }

    public List<WebImage> getImages() {
        return Images;
    }

    /**
     * Replacing the list does not recompute coverImage, which may then point to an image outside
     * the new list.
     */
    public void setImages(List<WebImage> images) {
        this.Images = images;
    }

    public String getSubtitle() {
        return Subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.Subtitle = subtitle;
    }

    /**
     * Strings and dates are compared by value. Stations are not compared at all.
     */
    public boolean isSame(News news){
        // The news argument must be non-null; coverImage is not compared directly, only through
        // each image's cover flag.
        boolean result = (Id == news.getId() &&
                            ObjectsCompat.equals(Title, news.getTitle()) &&
                            ObjectsCompat.equals(Subtitle, news.getSubtitle()) &&
                            ObjectsCompat.equals(Description, news.getDescription()) &&
                            IsSale == news.isSale() &&
                            IsRead == news.isRead() &&
                            ObjectsCompat.equals(StartDate, news.getStartDate()) &&
                            ObjectsCompat.equals(EndDate, news.getEndDate()) &&
                            ObjectsCompat.equals(PublishedDate, news.getPublishedDate()));
        if (result){
            // The sizes are checked first so the indexed loop below cannot run past the end of the
            // shorter list.
            if (Images.size() != news.getImages().size()) {
                return false;
            }
            // Positional comparison: the same images in a different order make the result false.
            for (int i = 0; i < Images.size(); i++){
                if (!Images.get(i).isSame(news.getImages().get(i))){
                    return false;
                }
            }
        }
        return result;
    }
    public List<NewsStationsListItem> getStations() {
        return Stations;
    }

    public void setStations(List<NewsStationsListItem> stations) {
        this.Stations = stations;
    }
}

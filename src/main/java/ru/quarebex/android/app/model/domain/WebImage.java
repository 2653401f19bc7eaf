/*
 * Describes one image by URL, title, description, sort order and cover flag, copied from a
 * WebImageDto. News uses the cover flag to pick its cover image and calls isSame for each pair of
 * images when comparing two items.
 */
package ru.quarebex.android.app.model.domain;

import android.support.v4.util.ObjectsCompat;

import java.io.Serializable;

import ru.quarebex.android.app.model.dto.WebImageDto;

public class WebImage implements Serializable {
    private String Url;
    private String Title;
    private String Description;
    private int SortOrder;
    private boolean IsCover;

    /**
     * dto must be non-null; each field is copied as is, so strings may be null.
     */
    public WebImage(WebImageDto dto){
        Url = dto.Url;
        Title = dto.Title;
        Description = dto.Description;
        SortOrder = dto.SortOrder;
        IsCover = dto.IsCover;
    }

    public String getUrl() {
        return Url;
    }

    public void setUrl(String url) {
        this.Url = url;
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

    /**
     * The sort order is stored and compared but does not reorder anything here; News keeps the
     * images in DTO order.
     */
    public int getSortOrder() { return SortOrder; }

    public void setSortOrder(int sortOrder) { this.SortOrder = sortOrder; }

    public boolean isCover() {
        return IsCover;
    }

    public void setCover(boolean cover) {
        IsCover = cover;
    }

    /**
     * The img argument must be non-null; strings are compared null-safely, and the flag and sort
     * order exactly.
     */
    public boolean isSame(WebImage img) {
        return (ObjectsCompat.equals(Url, img.getUrl()) &&
                ObjectsCompat.equals(Title, img.getTitle()) &&
                ObjectsCompat.equals(Description, img.getDescription()) &&
                IsCover == img.isCover() &&
                SortOrder == img.getSortOrder());
    }
}

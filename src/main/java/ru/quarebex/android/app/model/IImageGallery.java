package ru.quarebex.android.app.model;

import java.util.List;

import ru.quarebex.android.app.model.domain.WebImage;

/**
 * Implementing this interface you can access Image Gallery functionality to check an attached image.
 */
public interface IImageGallery {
    /**
     * Receives the images to display in the gallery.
     */
    void showImageGallery(List<WebImage> images);

    void closeImageGallery();
}

/*
 * Drives a full-screen image viewer inside a given layout: it finds the gallery window, close
 * button and pager by id, fills the pager through ImageGalleryAdapter, and toggles the window's
 * visibility. While the user swipes, it tracks which page's zoomable image is current and resets
 * the zoom of the one just left. isVisible mirrors whether the window was last shown or closed.
 */
package ru.quarebex.android.app.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.ortiz.touch.TouchImageView;

import java.util.List;

import ru.quarebex.android.app.R;
import ru.quarebex.android.app.adapters.ImageGalleryAdapter;
import ru.quarebex.android.app.model.domain.WebImage;

public class ImageGallery {

    private ViewGroup layout = null;
    private Context context = null;
    private View galleryWindow = null;
    private ZoomViewPager slider = null;
    private ImageButton btnCloseImageViewer = null;
    private TouchImageView previousImage = null;
    private TouchImageView currentImage = null;

    private boolean isVisible = false;

    public ImageGallery(Context context, ViewGroup layout) {
        this.context = context;
        this.layout = layout;
        initialize();
    }

    private void initialize() {
        this.galleryWindow = layout.findViewById(R.id.imageGallery);

        this.btnCloseImageViewer = (ImageButton) layout.findViewById(R.id.btnCloseImageGallery);
        this.btnCloseImageViewer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeImageGallery();
            }
        });

        this.slider = (ZoomViewPager) layout.findViewById(R.id.imageSlider);
        this.slider.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            // onPageScrolled fires on every scroll frame, not only after a page settles, so
            // onPageChanged runs many times per swipe and must stay cheap.
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                onPageChanged(position);
            }
        });
    }

    private void onPageChanged(int page) {

        if(currentImage != null)
            previousImage = currentImage;

        // Pages are found by a tag equal to their position as a string, so page 3 is found by "3";
        // the cast expects each page to hold an imgSliderImage view.
        View view = slider.findViewWithTag(Integer.toString(page));
        currentImage = (TouchImageView) view.findViewById(R.id.imgSliderImage);

        // Only an image that has left the view is reset, not the one still shown.
        if(previousImage != null && previousImage != currentImage)
            previousImage.resetZoom();
    }

    public void showImageGallery(List<WebImage> images) {

        // For a null or empty list the gallery stays hidden and isVisible is unchanged.
        if (images == null || images.size() == 0)
            return;

        isVisible = true;

        // A new adapter per call replaces any earlier image set.
        ImageGalleryAdapter adapter = new ImageGalleryAdapter(context, slider, images);

        this.slider.setAdapter(adapter);

        this.galleryWindow.setVisibility(View.VISIBLE);
    }

    public void closeImageGallery() {
        this.galleryWindow.setVisibility(View.GONE);
        isVisible = false;
    }

    public boolean isVisible() {
        return isVisible;
    }
}

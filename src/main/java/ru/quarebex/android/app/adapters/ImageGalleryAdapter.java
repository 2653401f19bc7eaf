/*
 * Serves one zoomable page per web image to a ZoomViewPager, inflating a fresh page layout each
 * time the pager asks for one and removing it when the pager destroys it. Picasso loads each image
 * asynchronously while a tinted progress spinner is shown, and the image view tells the shared
 * pager to stop paging while it is zoomed in.
 */
package ru.quarebex.android.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.ortiz.touch.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import ru.quarebex.android.app.R;
import ru.quarebex.android.app.model.domain.WebImage;
import ru.quarebex.android.app.ui.ZoomViewPager;

public class ImageGalleryAdapter extends PagerAdapter {
    /**
     * The pager these pages live in; every page's zoom listener writes to it.
     */
    private ZoomViewPager viewPager;
    private Context context;

    private List<WebImage> images;

    public ImageGalleryAdapter(Context context, ZoomViewPager viewPager, List<WebImage> images) {
        super();

        this.viewPager = viewPager;
        this.images = images;
        this.context = context;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page view itself is returned from instantiateItem as the key object, so identity is
        // the whole test.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.image_gallery_item, null);
        // Tags the page with its position as text, e.g. the third image gets "2".
        layout.setTag(Integer.toString(position));

        WebImage webImage = images.get(position);

        final TouchImageView imgSliderImage = (TouchImageView)layout.findViewById(R.id.imgSliderImage);
        final ProgressBar imgSliderProgress = (ProgressBar)layout.findViewById(R.id.imgSliderProgress);

        imgSliderImage.setOnZoomStateChangedListener(new TouchImageView.OnZoomStateChangedListener() {
            @Override
            public void onZoomStateChanged(boolean isZoomEnabled) {
                // Paging is turned off while the image is zoomed so swipes pan the picture instead
                // of turning the page, and turned back on when zoom ends.
                viewPager.setPagingEnabled(!isZoomEnabled);
            }
        });

        // Tints the indeterminate drawable with the parsed color using MULTIPLY, then shows the
        // spinner until one of the load callbacks hides it.
        imgSliderProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#aaaaaa"), PorterDuff.Mode.MULTIPLY);
        imgSliderProgress.setVisibility(View.VISIBLE);
        // The same placeholder drawable is shown while loading and stays after a failed load.
        Picasso.with(context)
                .load(webImage.getUrl())
                .placeholder(R.drawable.atan_gallery_placeholder)
                .error(R.drawable.atan_gallery_placeholder)
                .into(imgSliderImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        imgSliderProgress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        // On a failed load only the error placeholder stays.
                        imgSliderProgress.setVisibility(View.GONE);
                    }
                });

        container.addView(layout);
        return layout;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return images.get(position).getTitle();
    }
}

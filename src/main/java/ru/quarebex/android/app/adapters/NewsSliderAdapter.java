/*
 * Builds one page per news item for a pager: each page shows title, optional subtitle,
 * description, a list of stations, a day and month date, a sale badge and a cover image loaded by
 * Picasso. Taps on the cover image and on the page's left and right arrows are forwarded to the
 * INewsContainer passed in, which decides what happens. Pages are inflated fresh in
 * instantiateItem and removed in destroyItem, with the page view itself serving as the pager's key
 * object.
 */
package ru.quarebex.android.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.view.PagerAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.List;

import ru.quarebex.android.app.R;
import ru.quarebex.android.app.helpers.string;
import ru.quarebex.android.app.model.domain.News;
import ru.quarebex.android.app.model.domain.NewsStationsListItem;
import ru.quarebex.android.app.model.domain.WebImage;
import ru.quarebex.android.app.ui.Fonts;

public class NewsSliderAdapter extends PagerAdapter {
    private INewsContainer newsContainer;
    /**
     * These two fields are overwritten by every instantiateItem call, so they refer to the arrows
     * of the most recently created page, which is not necessarily the one on screen because the
     * pager also creates neighbouring pages.
     */
    private View arrowPrevious;
    private View arrowNext;

    private List<News> news;
    private Context context;

    public NewsSliderAdapter(Context context, List<News> news, INewsContainer newsContainer) {
        super();

        this.news = news;
        this.context = context;
        this.newsContainer = newsContainer;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return news.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.news_list_item, null);
        // The page carries its position as text, e.g. "0" for the first news item.
        layout.setTag(Integer.toString(position));

        News item = news.get(position);

        TextView lblTitle = (TextView)layout.findViewById(R.id.lblTitle);
        lblTitle.setTypeface(Fonts.BEBAS_NEUE_REGULAR);
        lblTitle.setText(item.getTitle());

        final String subtitle = item.getSubtitle();
        TextView lblSubtitle = (TextView)layout.findViewById(R.id.lblSubtitle);

        // A null or empty subtitle collapses its label with GONE so it takes no space.
        if (string.isNullOrEmpty(subtitle)) {
            lblSubtitle.setText("");
            lblSubtitle.setVisibility(View.GONE);
        } else {
            lblSubtitle.setText(subtitle);
            lblSubtitle.setVisibility(View.VISIBLE);
        }

        TextView lblDescription = (TextView)layout.findViewById(R.id.lblDescription);
        lblDescription.setText(item.getDescription());

        String stationsListFormatted = "";
        List<NewsStationsListItem> stations = item.getStations();
        // Only stations with both a city and an address are listed, one per line as "city,
        // address" with a trailing newline; a station missing either is skipped.
        for (NewsStationsListItem station : stations) {
            if (!string.isNullOrEmpty(station.getCity()) && !string.isNullOrEmpty(station.getAddress())) {
                stationsListFormatted += station.getCity() + ", " + station.getAddress() + "\n";
            }
        }

        View lblStationsList = layout.findViewById(R.id.lblStationsList);
        // Both the header and the content are shown whenever the item has any stations, counted
        // before the city and address check above.
        lblStationsList.setVisibility(stations.size() > 0 ? View.VISIBLE : View.GONE);

        TextView lblStationsListContent = (TextView)layout.findViewById(R.id.lblStationsListContent);
        lblStationsListContent.setVisibility(stations.size() > 0 ? View.VISIBLE : View.GONE);
        lblStationsListContent.setText(stationsListFormatted);

        TextView lblDate = (TextView)layout.findViewById(R.id.lblDate);
        lblDate.setText(formatDate(item.getPublishedDate()));
        lblDate.setTypeface(Fonts.BEBAS_NEUE_REGULAR);

        TextView lblSale = (TextView)layout.findViewById(R.id.lblSale);
        lblSale.setTypeface(Fonts.BEBAS_NEUE_REGULAR);
        lblSale.setVisibility(item.isSale() ? View.VISIBLE : View.GONE);

        final ImageView newsImage = (ImageView)layout.findViewById(R.id.imgNewsImage);
        // One listener shared by the load callbacks: the cover gets it only after a successful
        // load, and with no cover, an empty URL or a failed load this code attaches no listener.
        final View.OnClickListener imageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newsContainer.onImageClick();
            }
        };

        final ProgressBar newsImageProgress = (ProgressBar)layout.findViewById(R.id.newsImageProgress);

        final WebImage imageData = item.getCoverImage();
        // Without a cover or a URL no load starts and this code leaves the spinner and image
        // untouched.
        if (imageData != null) {
            if (!string.isNullOrEmpty(imageData.getUrl())) {
                newsImageProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#aaaaaa"), PorterDuff.Mode.MULTIPLY);
                newsImageProgress.setVisibility(View.VISIBLE);

                Picasso.with(context)
                        .load(item.getCoverImage().getUrl())
                        .into(newsImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                newsImageProgress.setVisibility(View.GONE);
                                newsImage.setOnClickListener(imageClickListener);
                            }

                            @Override
                            public void onError() {
                                newsImageProgress.setVisibility(View.GONE);
                                newsImage.setOnClickListener(null);
                            }
                        });
            }
        }

        container.addView(layout);

        arrowPrevious = layout.findViewById(R.id.sliderArrowLeft);
        // Both arrows start hidden on every page; their clicks go to the container's previous and
        // next callbacks.
        arrowPrevious.setVisibility(View.GONE);
        arrowPrevious.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        newsContainer.onPreviousArrowClick();
                    }
                });

        arrowNext = layout.findViewById(R.id.sliderArrowRight);
        arrowNext.setVisibility(View.GONE);
        arrowNext.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        newsContainer.onNextArrowClick();
                    }
                });

        return layout;
    }

    /**
     * Formats as two-digit day, a dot, then two-digit month, without the year.
     */
    private static String formatDate(Date date) {
        return DateFormat.format("dd.MM", date).toString();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return news.get(position).getTitle();
    }

    /**
     * Receives the page's user actions, cover taps and arrow taps; the adapter only calls these
     * and does no navigation itself.
     */
    public interface INewsContainer {
        void onImageClick();
        void onNextArrowClick();
        void onPreviousArrowClick();
    }
}

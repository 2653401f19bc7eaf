/*
 * Shows news items in a swipeable pager, newest first, and marks the item on screen as read once
 * it has stayed visible for one second. A new list replaces the shown one only when it differs
 * item by item, and the swap can wait behind a one-second progress dialog. Each page change
 * recomputes the arrow visibility on the page views, which are found by a tag equal to their index
 * as a string. It also scrolls the previous page back to its top and schedules the read mark. On
 * pause, application state is saved in the background and the collected read ids are then sent to
 * the server; a successful reply clears them and saves again.
 */
package ru.quarebex.android.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.quarebex.android.app.AtanApplication;
import ru.quarebex.android.app.R;
import ru.quarebex.android.app.adapters.NewsSliderAdapter;
import ru.quarebex.android.app.helpers.DateTimeHelper;
import ru.quarebex.android.app.model.AppData;
import ru.quarebex.android.app.model.IBackBehaviour;
import ru.quarebex.android.app.model.IImageGallery;
import ru.quarebex.android.app.model.domain.News;
import ru.quarebex.android.app.model.domain.WebImage;
import ru.quarebex.android.app.model.dto.ReadNewsDto;
import ru.quarebex.android.app.webservices.ApiResult;
import ru.quarebex.android.app.webservices.AtanWebService;

public class NewsFragment extends Fragment implements IBackBehaviour, NewsSliderAdapter.INewsContainer {

    /**
     * Always sorted by published date, newest first, because setNews sorts before assigning;
     * containsFreshNews relies on this order to compare the two lists position by position.
     */
    private List<News> news = new ArrayList<>();
    private ViewGroup layout;
    private ViewPager viewPager;
    private Context context;
    private AtanApplication application;
    private INewsInteractionListener listener;
    /**
     * Recomputed on every page change and read by ensureArrows to hide the left arrow on the first
     * page and the right arrow on the last.
     */
    private boolean isFirstPage = true;
    private boolean isLastPage = false;
    private Handler handler = new Handler();
    /**
     * An update still waiting on the handler, and its dialog; both end with the view.
     */
    private Runnable pendingUpdate;
    private ProgressDialog progressDialog;
    /**
     * Id of the item on screen, zero until setCurrentNewsId or a page change sets it. It picks the
     * start page, locates the previous page in onPageChanged, and lets a pending read mark see
     * that the user has moved on.
     */
    private int currentNewsId = 0;
    /**
     * True from view creation or resume until pause; updateNews(List, boolean) ignores every
     * update while it is false.
     */
    private boolean isLayoutExists = false;

    /**
     * setNews sorts the given list in place, so the caller's list is reordered too.
     */
    public static NewsFragment newInstance(List<News> news) {
        NewsFragment fragment = new NewsFragment();
        fragment.setNews(news);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        isLayoutExists = true;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = (ViewGroup) inflater.inflate(R.layout.fragment_news, container, false);
        viewPager = (ViewPager) layout.findViewById(R.id.newsSlider);
        // All three callbacks run onPageChanged, so it fires on every scroll frame of a swipe; its
        // work must stay repeatable without side effects piling up.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                onPageChanged();
            }

            @Override
            public void onPageSelected(int position) {
                onPageChanged();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                onPageChanged();
            }
        });

        isLayoutExists = true;

        // Builds the adapter from the list stored by newInstance or by the last update, and
        // restores the page of currentNewsId.
        updateNews(news);

        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        application = (AtanApplication) getActivity().getApplication();
        // The host context must implement INewsInteractionListener, or this cast throws
        // ClassCastException.
        listener = (INewsInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }

    @Override
    public void onBackPressed() {
        listener.onNewsBackPressed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(pendingUpdate);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isLayoutExists = false;

        // Sending runs as the completion callback of the background save, so the server call
        // starts only after saveCurrentState has finished.
        saveReadStatuses(new Runnable() {
            @Override
            public void run() {
                sendReadStatusesToServer();
            }
        });
    }

    public void setCurrentNewsId(int newsId) {
        currentNewsId = newsId;
    }

    private void updateNews(List<News> news) {
        setNews(news);

        // When currentNewsId is not in the list, for example 0, findIndex returns -1 and the clamp
        // opens page 0, the newest item.
        int currentIndex = findIndex(news, currentNewsId);
        currentIndex = Math.max(currentIndex, 0);

        NewsSliderAdapter adapter = new NewsSliderAdapter(context, news, this);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(currentIndex);

        // The empty-list panel is shown only when there are no items.
        layout.findViewById(R.id.pnlEmptyNewsList).setVisibility(news.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Public refresh entry. It does nothing before the view exists, while paused, or when the new
     * list matches the shown one. With showProgressDialog the rebuild runs one second later on the
     * main-thread handler and the dialog closes right after it.
     */
    public void updateNews(final List<News> news, boolean showProgressDialog) {
        if (viewPager == null || !this.containsFreshNews(news) || !isLayoutExists) {
            return;
        }

        final Runnable doUpdate = new Runnable() {
            @Override
            public void run() {
                updateNews(news);
            }
        };

        if (showProgressDialog) {
            final ProgressDialog progressDialog = new ProgressDialog(context);
            this.progressDialog = progressDialog;

            progressDialog.setMessage("обновление");
            progressDialog.show();
            pendingUpdate = new Runnable() {
                @Override
                public void run() {
                    doUpdate.run();
                    progressDialog.dismiss();
                }
            };
            handler.postDelayed(pendingUpdate, 1000);
        }
        else {
            doUpdate.run();
        }
    }

    private void sortNews(List<News> news) {
        // The comparator returns right minus left. For left at 200 and right at 100 it returns
        // -100, so the newer item comes first.
        Collections.sort(news, new Comparator<News>() {
            @Override
            public int compare(News left, News right) {
                return (int) (DateTimeHelper.toEpochTimeStamp(right.getPublishedDate()) - DateTimeHelper.toEpochTimeStamp(left.getPublishedDate()));
            }
        });
    }

    private void setNews(List<News> news) {
        sortNews(news);
        this.news = news;
    }

    private int findIndex(List<News> news, int newsId) {
        for (int i = 0; i < news.size(); i++) {
            if (news.get(i).getId() == newsId) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Sorts the incoming list in place so both lists share one order. Returns true when the sizes
     * differ or when any position holds an item that isSame rejects; two empty lists give false.
     */
    private boolean containsFreshNews(List<News> news) {
        sortNews(news);

        if (this.news.size() == news.size()) {
            for (int i = 0; i < this.news.size(); i++) {
                if (!this.news.get(i).isSame(news.get(i))) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * After half a second the page is scrolled to its top, but only if it is no longer the current
     * page, so a page the user swiped straight back to is left alone. When no view carries the
     * tag, such as for index -1 or a page not built, nothing is scheduled.
     */
    private void scrollToTopOfThePage(final int pageNumber) {
        final ScrollView scroller = (ScrollView) viewPager.findViewWithTag(Integer.toString(pageNumber));

        if (scroller != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (scroller != null && pageNumber != viewPager.getCurrentItem()) {
                        scroller.fullScroll(View.FOCUS_UP);
                    }
                }
            }, 500);
        }
    }

    private void onPageChanged() {
        int index = viewPager.getCurrentItem();
        isFirstPage = index == 0;
        isLastPage = index == news.size() - 1;
        ensureArrows();

        // currentNewsId still holds the previous item here, so previousIndex must be computed
        // before the assignment below overwrites it.
        int previousIndex = findIndex(news, currentNewsId);

        scrollToTopOfThePage(previousIndex);

        // Hides the arrows on the previous page and on the next page; ensureArrows then shows them
        // again on the current page only.
        hideArrows(previousIndex);
        hideArrows(index + 1);

        final int newsId = news.get(index).getId();

        currentNewsId = newsId;
        // Runs again after the arrows are hidden, in case the current page was one of the two
        // pages hidden above.
        ensureArrows();

        if (newsId > 0) {
            News news = application.getDatabase().getNews(newsId);

            if (news != null && !news.isRead()) {
                // The runnable checks currentNewsId against newsId, so an item left within one
                // second is not marked. The id is added to AppData at most once and the database
                // item is flagged read; onPause persists both.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentNewsId == newsId) {
                            List<Integer> readNews = application.getAppData().getReadNewsIds();

                            if (!readNews.contains(newsId)) {
                                readNews.add(newsId);
                            }

                            News news = application.getDatabase().getNews(newsId);

                            if (news != null) {
                                news.setIsRead(true);
                            }
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Runs application.saveCurrentState off the main thread, then runs the callback on the main
     * thread once the save is done; a null callback is allowed.
     */
    private void saveReadStatuses(final Runnable callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                application.saveCurrentState();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (callback != null) {
                    callback.run();
                }
            }
        }.execute();
    }

    /**
     * Nothing is sent when no ids are collected. The ids are cleared only when the reply body
     * reports IsSuccess, and that second save passes no callback, so it triggers no further send.
     * On failure the ids stay for the next pause.
     */
    private void sendReadStatusesToServer() {
        AppData appData = application.getAppData();
        List<Integer> readNewsIds = appData.getReadNewsIds();

        if (readNewsIds.size() == 0) {
            return;
        }

        final ReadNewsDto readNewsDto = new ReadNewsDto(readNewsIds);
        AtanWebService webService = new AtanWebService(appData.getInstallationId(), appData.getAccessToken());

        webService.markNewsAsRead(readNewsDto, new Callback<ApiResult>() {
            @Override
            public void onResponse(Call<ApiResult> call, Response<ApiResult> response) {
                if (response != null && response.body() != null && response.body().IsSuccess) {
                    // Only the sent ids: those read since stay for the next send.
                    application.getAppData().getReadNewsIds().removeAll(readNewsDto.NewsIds);
                    saveReadStatuses(null);
                }
            }

            @Override
            public void onFailure(Call<ApiResult> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Override
    public void onNextArrowClick() {
        // Calls onPageChanged directly as well as through the pager listener, so the arrows update
        // without waiting for the scroll callbacks.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        onPageChanged();
    }

    @Override
    public void onPreviousArrowClick() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        onPageChanged();
    }

    @Override
    public void onImageClick() {
        showImageGallery();
    }

    /**
     * Returns silently when no page view has this tag, for example for index -1 or a page past the
     * end that the pager has not built.
     */
    private void hideArrows(int index) {
        ViewGroup page = (ViewGroup) viewPager.findViewWithTag(Integer.toString(index));

        if (page == null) {
            return;
        }

        View leftArrow = page.findViewById(R.id.sliderArrowLeft);
        View rightArrow = page.findViewById(R.id.sliderArrowRight);

        leftArrow.setVisibility(View.GONE);
        rightArrow.setVisibility(View.GONE);
    }

    private void ensureArrows() {
        ViewGroup page = (ViewGroup) viewPager.findViewWithTag(Integer.toString(viewPager.getCurrentItem()));

        if (page == null) {
            return;
        }

        View leftArrow = page.findViewById(R.id.sliderArrowLeft);
        View rightArrow = page.findViewById(R.id.sliderArrowRight);

        leftArrow.setVisibility(isFirstPage ? View.GONE : View.VISIBLE);
        rightArrow.setVisibility(isLastPage ? View.GONE : View.VISIBLE);
    }

    private void closeImageGallery() {
        ((IImageGallery)getActivity()).closeImageGallery();
    }

    private void showImageGallery() {
        // Uses the images of the item currently on screen and returns without opening the gallery
        // when it has none; the activity must implement IImageGallery.
        int index = findIndex(news, currentNewsId);
        List<WebImage> images = news.get(index).getImages();

        if (images.size() == 0) {
            return;
        }

        ((IImageGallery)getActivity()).showImageGallery(images);
    }

    /**
     * Implemented by the host activity to handle back navigation away from the news screen.
     */
    public interface INewsInteractionListener {
        void onNewsBackPressed();
    }
}

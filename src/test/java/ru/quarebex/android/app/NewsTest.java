/*
 * Opens the news slider from home and checks how items are shown, ordered newest first, marked
 * read and reported. An item counts as read once it has been shown for a second. Read ids gather
 * in app data and are cleared after the screen is left. A news-published intent or broadcast
 * reloads the list and can open a given item. The cover opens an image gallery whose zoom locks
 * the pager, and loading the same news again raises no alert.
 */
package ru.quarebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ortiz.touch.TouchImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.quarebex.android.app.fragments.HomeFragment;
import ru.quarebex.android.app.fragments.NewsFragment;
import ru.quarebex.android.app.model.Database;

public class NewsTest extends AppTestBase {

    private ViewPager pager() {
        return (ViewPager) find(R.id.newsSlider);
    }

    /**
     * Each page carries its position as a string tag, so "0" is always the first page, whatever
     * news it shows.
     */
    private View page(int index) {
        return pager().findViewWithTag(Integer.toString(index));
    }

    private String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private void openNews() {
        startApp();
        waitForFirstSync();
        find(R.id.home_btn_news).performClick();
        // Gives the screen time to open before its pages are read.
        advance(10);
    }

    /**
     * The cover counts as loaded once its progress indicator is GONE.
     */
    private void waitForCover(final View page) {
        waitFor(new Condition() {
            public boolean holds() {
                return page.findViewById(R.id.newsImageProgress).getVisibility() == View.GONE;
            }
        });
    }

    @Test
    public void newsNewestFirstItemReadAfterASecondAndReportedOnPause() {
        openNews();
        View first = page(0);
        assertEquals("Скидка на АИ-95", text(first, R.id.lblTitle));
        assertEquals("Только по выходным", text(first, R.id.lblSubtitle));
        assertEquals("20.11", text(first, R.id.lblDate));
        assertEquals(View.VISIBLE, first.findViewById(R.id.lblSale).getVisibility());
        // Each station line ends with a newline, the last one included.
        assertEquals("Симферополь, ул. Киевская, 12\nБелогорск, ул. Луговая, 3\n", text(first, R.id.lblStationsListContent));
        // The first page hides the left arrow and the last page hides the right one.
        assertEquals(View.GONE, first.findViewById(R.id.sliderArrowLeft).getVisibility());
        assertEquals(View.VISIBLE, first.findViewById(R.id.sliderArrowRight).getVisibility());
        waitForCover(first);

        // A full second on item 2 marks it read.
        advance(1000);
        assertTrue(app().getDatabase().getNews(2).isRead());

        // The next item is left before a second has passed, so it stays unread.
        first.findViewById(R.id.sliderArrowRight).performClick();
        assertEquals(1, pager().getCurrentItem());
        // Item 1 has no subtitle, so its label is hidden.
        assertEquals(View.GONE, page(1).findViewById(R.id.lblSubtitle).getVisibility());
        // Only 500 ms is spent on item 1 before moving on, which is short of the second needed.
        advance(500);
        page(1).findViewById(R.id.sliderArrowRight).performClick();
        assertEquals(View.GONE, page(2).findViewById(R.id.sliderArrowRight).getVisibility());
        advance(1000);
        assertFalse(app().getDatabase().getNews(1).isRead());

        activity.onBackPressed();
        assertTrue(currentView() instanceof HomeFragment);
        // One item is left unread, so the fresh-news count on home is 1.
        assertEquals("1", ((TextView) find(R.id.lblFreshNewsCount)).getText().toString());
        waitFor(new Condition() {
            public boolean holds() {
                // The read ids are cleared once they have been reported after the screen was left.
                return app().getAppData().getReadNewsIds().isEmpty();
            }
        });
    }

    @Test
    public void newsPublishedPushOpensThatItemAfterAFreshLoad() {
        startApp();
        waitForFirstSync();
        // The intent names news 1; after a fresh load the slider opens on it at position 1, behind
        // the newer item 2.
        activity.onNewIntent(new Intent(activity, MainActivity.class).putExtra("action", "news-published").putExtra("id", "1"));
        waitFor(new Condition() {
            public boolean holds() {
                return currentView() instanceof NewsFragment;
            }
        });
        advance(10);
        assertEquals(1, pager().getCurrentItem());
        assertEquals("Открытие АЗС в Зуе", text(page(1), R.id.lblTitle));
    }

    @Test
    public void changedNewsListReplacesTheShownOneNewestFirst() {
        openNews();
        // Copies the first server news entry and gives it id 4 and a later date, so it must sort
        // to position 0.
        JsonObject fresh = server.getDatabase().getAsJsonArray("News").get(0).getAsJsonObject().deepCopy();
        fresh.addProperty("Id", 4);
        fresh.addProperty("Title", "Новая акция");
        fresh.addProperty("PublishedDate", "2026-12-10T08:00:00Z");
        server.getDatabase().getAsJsonArray("News").add(fresh);
        activity.sendBroadcast(new Intent("ATAN_PUSH_INTENT").putExtra("action", "news-published"));
        waitFor(new Condition() {
            public boolean holds() {
                // Each poll moves time on by 100 ms, so the reload can progress between checks.
                advance(100);
                return pager().getAdapter().getCount() == 4;
            }
        });
        assertEquals("Новая акция", text(page(0), R.id.lblTitle));
    }

    private void tap(View view, long time) {
        // A down and an up event 10 ms apart at (50, 50) make one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 50, 50, 0));
    }

    private void doubleTap(View view) {
        // Two taps 100 ms apart form a double tap, which toggles the image zoom.
        tap(view, SystemClock.uptimeMillis());
        advance(100);
        tap(view, SystemClock.uptimeMillis());
        advance(10);
    }

    private boolean pagerTakesSwipes(ViewPager slider) {
        long now = SystemClock.uptimeMillis();
        // The pager returns true from onTouchEvent for ACTION_DOWN only when it will page; false
        // means swipes are refused.
        return slider.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
    }

    @Test
    public void coverOpensGalleryWhereZoomStopsPagingAndCloseOrBackClosesIt() {
        openNews();
        waitForCover(page(0));
        page(0).findViewById(R.id.imgNewsImage).performClick();
        View gallery = find(R.id.imageGallery);
        ViewPager slider = (ViewPager) find(R.id.imageSlider);
        assertEquals(View.VISIBLE, gallery.getVisibility());
        assertEquals(2, slider.getAdapter().getCount());
        advance(10);

        TouchImageView image = (TouchImageView) slider.findViewWithTag("0").findViewById(R.id.imgSliderImage);
        assertTrue(pagerTakesSwipes(slider));
        // The first double tap zooms the image and stops the pager from taking swipes; the second
        // zooms back out.
        doubleTap(image);
        assertFalse(pagerTakesSwipes(slider));
        doubleTap(image);
        assertTrue(pagerTakesSwipes(slider));
        // Paging works again once the zoom is undone.
        slider.setCurrentItem(1);
        advance(10);
        assertEquals(1, slider.getCurrentItem());

        find(R.id.btnCloseImageGallery).performClick();
        assertEquals(View.GONE, gallery.getVisibility());
        page(0).findViewById(R.id.imgNewsImage).performClick();
        // The first back closes an open gallery, and only the next back leaves the news screen.
        activity.onBackPressed();
        assertEquals(View.GONE, gallery.getVisibility());
        assertTrue(currentView() instanceof NewsFragment);
        activity.onBackPressed();
        assertTrue(currentView() instanceof HomeFragment);
    }

    @Test
    public void theSameNewsReadAgainIsNoUpdate() {
        openNews();
        // Loading data equal to what the app already has raises no alert dialog.
        app().updateDatabase(new Database(serverDatabase()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}

package ru.quarebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ru.quarebex.android.app.fragments.HomeFragment;
import ru.quarebex.android.app.fragments.HotlineFragment;
import ru.quarebex.android.app.fragments.PricesFragment;

public class BackNavigationTest extends AppTestBase {
    private static final String EXIT_HINT = "Для выхода нажмите \"назад\" ещё раз";

    @Test
    public void backOnEachScreenGoesWhereItsListenerSays() {
        grantLocation();
        startApp();
        // The loop starts only once the database loaded from the server is in place.
        waitForFirstSync();
        int[] buttons = { R.id.home_btn_prices, R.id.home_btn_stationsMap, R.id.home_btn_closestStation,
                R.id.home_btn_calculator, R.id.home_btn_news, R.id.actionbar_btn_settings };
        for (int button : buttons) {
            find(button).performClick();
            // advance(10) runs what the click posted, so the new screen is current before back is
            // pressed.
            advance(10);
            activity.onBackPressed();
            advance(10);
            assertTrue(currentView() instanceof HomeFragment);
        }

        // The hotline goes back to the screen it was opened from.
        find(R.id.home_btn_prices).performClick();
        // Pressed while prices is shown, so prices becomes the previous view that back returns to.
        find(R.id.actionbar_btn_hotline).performClick();
        assertTrue(currentView() instanceof HotlineFragment);
        activity.onBackPressed();
        assertTrue(currentView() instanceof PricesFragment);
    }

    @Test
    public void secondBackOnHomeWithinThreeSecondsExits() {
        startApp();
        activity.onBackPressed();
        assertEquals(EXIT_HINT, ShadowToast.getTextOfLatestToast());
        // 3100 ms puts the next press outside the window, so it shows the hint again; resetting
        // the toasts first proves that a new hint was shown.
        advance(3100);
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals(EXIT_HINT, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // 2000 ms falls inside the window opened by the second press, so the third press finishes
        // the activity.
        advance(2000);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backDuringSplashIsIgnored() {
        // Built without startApp's waits, so the splash is still up when back is pressed.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // No toast at all shows that the press was not taken as a first press on home.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}

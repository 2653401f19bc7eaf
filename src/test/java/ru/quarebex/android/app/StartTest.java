/*
 * Starts the app and checks that it lands on the home screen with the splash screen gone and a
 * badge counting the unread news.
 */
package ru.quarebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import ru.quarebex.android.app.fragments.HomeFragment;

public class StartTest extends AppTestBase {

    @Test
    public void startReachesHomeWithUnreadNewsBadge() {
        startApp();

        // The splash view may no longer exist once the app has started; a missing view counts as
        // gone.
        assertEquals(View.GONE, find(R.id.splashScreen) == null ? View.GONE : find(R.id.splashScreen).getVisibility());
        assertTrue(currentView() instanceof HomeFragment);
        // Two of the three news items in data/database.json are unread.
        assertEquals(View.VISIBLE, find(R.id.badgeFreshNewsCount).getVisibility());
        assertEquals("2", ((TextView) find(R.id.lblFreshNewsCount)).getText().toString());
    }
}

/*
 * Exercises push handling end to end against the test server. deliverPush builds the intent a push
 * message arrives as and runs the messaging service on it. tapOfLatestNotification checks the
 * posted notification and returns what tapping it would launch. The tests cover four cases: a
 * message push being recorded, a news push reopening the app on its item while a sync from the
 * closed activity lands, a non-message push reloading the database and reporting receipts, and
 * token refresh and registration. Several tests use a 5-minute clock advance to reach the next
 * round of background work.
 */
package ru.quarebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.quarebex.android.app.fragments.NewsFragment;
import ru.quarebex.android.app.push.AtanFirebaseInstanceIDService;
import ru.quarebex.android.app.push.AtanFirebaseMessagingService;
import ru.quarebex.android.app.tasks.SendPushTokenToServerTask;

public class PushTest extends AppTestBase {

    /** Delivers a push message to the messaging service as the push server does. */
    private void deliverPush(String type, String id, String notificationId) {
        // The extra keys mirror the push payload fields: Type picks the handling, and
        // NotificationId is echoed back in the tap intent and in the delivery report.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("Type", type)
                .putExtra("Title", "Заголовок").putExtra("Message", "Текст").putExtra("NotificationId", notificationId);
        // Pushes without an id, such as "prices-updated" below, carry no Id extra at all.
        if (id != null)
            message.putExtra("Id", id);
        // The service is created and handed the message as one start command (flags 0, start id
        // 1), so the push is handled before the call returns to the test.
        Robolectric.buildService(AtanFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private Intent tapOfLatestNotification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is taken; each test delivers one push, so it is the one
        // just posted.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        assertEquals("Заголовок", shadowOf(notification).getContentTitle().toString());
        assertEquals("Текст", shadowOf(notification).getContentText().toString());
        // The saved intent of the content PendingIntent is what a tap on the notification would
        // start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void messagePushIsRecordedAndItsNotificationOpensTheApp() {
        startApp();
        waitForFirstSync();
        deliverPush("message", "0", "n-1");
        // The push is stored in the app's received list and stays unused until it is acted on.
        assertEquals(1, app().getReceivedPushes().size());
        assertFalse(app().getReceivedPushes().get(0).getIsUsed());

        Intent tap = tapOfLatestNotification();
        // A tap starts MainActivity and passes the push type and its notification id along as
        // extras.
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("message", tap.getStringExtra("action"));
        assertEquals("n-1", tap.getStringExtra("notificationId"));
    }

    @Test
    public void tappedNewsPushStartsTheAppOnThatNewsItem() {
        startApp();
        // No first sync is awaited here, so the tap is handled against the data loaded at start.
        deliverPush("news-published", "1", "n-2");
        Intent tap = tapOfLatestNotification();
        // The original activity is torn down before the tapped intent starts a new one.
        controller.pause().stop().destroy();
        // A sync of the closed activity that ends while the new one starts.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                // Posting to the main looper makes this update run while the new activity is
                // starting, not right now.
                app().updateDatabase(app().getDatabase());
            }
        });

        startApp(tap);
        waitForView(NewsFragment.class);
        advance(10);
        // News id "1" from the push must end up as slider page 1, even with the database update in
        // between; the clock advance lets the pager settle first.
        assertEquals(1, ((ViewPager) find(R.id.newsSlider)).getCurrentItem());
    }

    @Test
    public void otherPushReloadsTheDatabaseAndReceiptsAreReported() {
        startApp();
        waitForFirstSync();
        setServerPrice(4, 61.7);
        // A "prices-updated" push, unlike a message, makes the app reload its database from the
        // server.
        deliverPush("prices-updated", null, "n-3");
        waitFor(new Condition() {
            public boolean holds() {
                return app().getDatabase().getFuelType(4).getPrice() == 61.7;
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                // A receipt report must reach the server, and both the stored and in-memory lists
                // of received pushes must then be empty.
                return !server.deliveryReports.isEmpty() && app().getAppData().getReceivedPushes().isEmpty()
                        && app().getReceivedPushes().isEmpty();
            }
        });
        // The first entry of the report's DeliveredPushes array carries the id the push arrived
        // with.
        assertEquals("n-3", server.deliveryReports.get(0).getAsJsonArray("DeliveredPushes").get(0)
                .getAsJsonObject().get("NotificationId").getAsString());
    }

    @Test
    public void refreshedTokenIsStoredAndRegisteredInTheNextRound() {
        startApp();
        waitForFirstSync();
        waitFor(new Condition() {
            public boolean holds() {
                // One token registration is expected after the first sync.
                return server.pushTokens.size() == 1;
            }
        });
        // Clearing the stored token first means the assertion below can only pass if the service
        // stores the refreshed one.
        app().getAppData().setPushToken(null);
        Robolectric.buildService(AtanFirebaseInstanceIDService.class).create().startCommand(0, 1);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), app().getAppData().getPushToken());

        // Five minutes of clock time brings the next round, which registers the refreshed token as
        // a second entry.
        advance(5 * 60 * 1000);
        waitFor(new Condition() {
            public boolean holds() {
                return server.pushTokens.size() == 2;
            }
        });
        assertTrue(server.pushTokens.get(1).get("Token").getAsString().equals(app().getAppData().getPushToken()));
    }

    @Test
    public void tokenTaskWithoutATokenStillCompletes() {
        startApp();
        final boolean[] completed = { false };
        // With a null token, run() is called directly on the test thread, and the completion
        // Runnable must still be invoked.
        new SendPushTokenToServerTask(activity, app(), null, new Runnable() {
            public void run() {
                completed[0] = true;
            }
        }).run();
        assertTrue(completed[0]);
    }
}

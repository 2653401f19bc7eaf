/*
 * Drives the app's periodic background exchange against the test server and checks what each round
 * sends and loads. The first round registers the push token with the installation id. Later
 * rounds, spaced FIVE_MINUTES apart, upload read news, push delivery reports and the last logout,
 * and the local queue for each is then cleared. The database is reloaded only when its LoadedDate
 * is old. A failed ping is retried after a minute, and pauses, resumes and push broadcasts must
 * not start a second loop.
 */
package ru.quarebex.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import ru.quarebex.android.app.helpers.DateTimeHelper;
import ru.quarebex.android.app.model.Database;
import ru.quarebex.android.app.model.domain.LogoutDetails;
import ru.quarebex.android.app.model.dto.DatabaseDto;
import ru.quarebex.android.app.push.ReceivedPushDetails;

public class BackgroundExchangeTest extends AppTestBase {
    /**
     * 5 * 60 * 1000 = 300000 ms, the gap between two exchange rounds as passed to advance.
     */
    private static final long FIVE_MINUTES = 5 * 60 * 1000;

    @Test
    public void firstRoundRegistersPushTokenAndLoadsDatabase() {
        startApp();
        waitForFirstSync();
        waitFor(new Condition() {
            public boolean holds() {
                return server.pushTokens.size() == 1;
            }
        });
        JsonObject registration = server.pushTokens.get(0);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registration.get("Token").getAsString());
        assertEquals(app().getAppData().getInstallationId(), registration.get("InstallationId").getAsString());
    }

    @Test
    public void laterRoundsReportReadNewsDeliveriesAndLogoutAndReloadOnlyAnOldDatabase() {
        startApp();
        waitForFirstSync();
        app().getAppData().getReadNewsIds().add(1);
        app().getReceivedPushes().add(new ReceivedPushDetails("push-7", false));
        app().getAppData().setLastLogoutDetails(new LogoutDetails("user-1", 1700000000));
        // The price changes on the server only, so the next round must keep the local 52.3 while
        // the loaded database is still fresh.
        setServerPrice(1, 99);

        advance(FIVE_MINUTES);
        waitFor(new Condition() {
            public boolean holds() {
                // The round is over once all three queues are empty, because each one is cleared
                // only after its data was sent.
                return app().getAppData().getReadNewsIds().isEmpty() && app().getAppData().getReceivedPushes().isEmpty()
                        && app().getAppData().getLastLogoutDetails() == null;
            }
        });
        assertEquals("push-7", server.deliveryReports.get(0).getAsJsonArray("DeliveredPushes").get(0)
                .getAsJsonObject().get("NotificationId").getAsString());
        assertEquals("user-1", server.logouts.get(0).get("userId").getAsString());
        // The database loaded minutes ago is kept.
        assertEquals(52.3, app().getDatabase().getFuelType(1).getPrice(), 0.001);
        assertFalse(app().getDatabase().getNews(1).isRead());

        // Once it is more than 10 minutes old, the next round reloads it.
        DatabaseDto old = serverDatabase();
        // 11 * 60 = 660 seconds before now, which is past the 10-minute limit.
        old.LoadedDate = DateTimeHelper.getUtcEpochTimestamp() - 11 * 60;
        app().getAppData().setDatabase(new Database(old));
        setServerPrice(1, 98);
        advance(FIVE_MINUTES);
        waitFor(new Condition() {
            public boolean holds() {
                return app().getDatabase().getFuelType(1).getPrice() == 98;
            }
        });
        // The reloaded data also brings news 1 back as read, since the first round reported it.
        assertTrue(app().getDatabase().getNews(1).isRead());
    }

    @Test
    public void unsuccessfulPingIsRetriedAfterAMinute() throws Exception {
        // The first ping gets a 200 reply whose IsSuccess is false, so no push token is registered
        // then.
        HttpServer fake = startFakeServer(200, "{\"IsSuccess\":false}");
        startApp();
        runFor(500);
        fake.stop(0);
        // From here on, requests go to the regular test server, which records the registrations.
        System.setProperty("api.server.address", server.getBaseUrl());

        // 55 seconds is short of the one-minute retry, and the remaining 5 seconds reach it.
        advance(55 * 1000);
        assertTrue(server.pushTokens.isEmpty());
        advance(5 * 1000);
        waitFor(new Condition() {
            public boolean holds() {
                return server.pushTokens.size() == 1;
            }
        });
    }

    @Test
    public void resumesAndPushesKeepOneLoopWhichEndsWithTheActivity() {
        startApp();
        waitForFirstSync();
        // Two pause/resume cycles and a push broadcast could each start a loop, yet one
        // FIVE_MINUTES advance must add exactly one ping.
        controller.pause().resume();
        controller.pause().resume();
        activity.sendBroadcast(new Intent("ATAN_PUSH_INTENT"));
        runFor(500);
        int pings = server.pings.get();

        advance(FIVE_MINUTES);
        runFor(500);
        assertEquals(pings + 1, server.pings.get());

        // Once the activity is destroyed, a further round must send nothing.
        controller.pause().stop().destroy();
        advance(FIVE_MINUTES);
        runFor(500);
        assertEquals(pings + 1, server.pings.get());
    }
}

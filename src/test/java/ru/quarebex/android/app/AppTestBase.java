package ru.quarebex.android.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import apiserver.ApiServer;
import ru.quarebex.android.app.helpers.DateTimeHelper;

/**
 * Starts the stand-in API server on a free loopback port, points the app at it and runs
 * MainActivity as a user starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    public interface Condition {
        boolean holds();
    }

    @Before
    public void startServer() throws Exception {
        server = new ApiServer(0, new File("src/main/assets/data/database.json"),
                new File("stubs/server/users.json"), new File("stubs/server/images"));
        System.setProperty("api.server.address", server.getBaseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Launches MainActivity and waits until the splash is gone and the home screen shows. */
    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(new Condition() {
            public boolean holds() {
                return ((AtanApplication) activity.getApplication()).isAppStateReady();
            }
        });
        advance(2500);
        return activity;
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected void waitFor(Condition condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("condition not reached in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Moves the main looper's clock on, running what falls due. */
    protected void advance(long milliseconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    protected Fragment currentView() {
        return ((ViewsManager) viewsManager()).getCurrentView();
    }

    protected Object viewsManager() {
        try {
            java.lang.reflect.Field field = MainActivity.class.getDeclaredField("viewsManager");
            field.setAccessible(true);
            return field.get(activity);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected View find(int id) {
        return activity.findViewById(id);
    }

    protected AtanApplication app() {
        return (AtanApplication) activity.getApplication();
    }

    /** Waits for the first background round to load the database from the server. */
    protected void waitForFirstSync() {
        waitFor(new Condition() {
            public boolean holds() {
                return DateTimeHelper.getUtcEpochTimestamp() - app().getDatabase().getLastUpdatedDate() < 3600;
            }
        });
    }

    protected void waitForToast(final String text) {
        waitFor(new Condition() {
            public boolean holds() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /** Waits for an alert dialog (android.app) with the message and returns it. */
    protected AlertDialog waitForAlert(final String message) {
        waitFor(new Condition() {
            public boolean holds() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Sets a fuel type's price in the server's data. */
    protected void setServerPrice(int fuelTypeId, double price) {
        for (JsonElement fuelType : server.getDatabase().getAsJsonArray("FuelTypes")) {
            if (fuelType.getAsJsonObject().get("Id").getAsInt() == fuelTypeId)
                fuelType.getAsJsonObject().addProperty("Price", price);
        }
    }

    /** A local server that answers every request with the given status and body. */
    protected HttpServer startFakeServer(final int status, final String body) throws Exception {
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fake.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] bytes = body.getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            }
        });
        fake.start();
        System.setProperty("api.server.address", "http://127.0.0.1:" + fake.getAddress().getPort() + "/");
        return fake;
    }
}

package ru.quarebex.android.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import apiserver.ApiServer;
import mediascanner.MediaScannerProvider;
import ru.quarebex.android.app.helpers.DateTimeHelper;
import ru.quarebex.android.app.helpers.GsonHelper;
import ru.quarebex.android.app.model.domain.Station;
import ru.quarebex.android.app.model.dto.DatabaseDto;
import ru.quarebex.android.app.model.maps.DataObjectOverlayItem;
import ru.quarebex.android.app.model.maps.PathOverlay;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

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
        // The activity is closed, so that no reply still under way starts its rounds in the next test.
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
        server.stop();
    }

    /** Launches MainActivity and waits until the splash is gone and the home screen shows. */
    protected MainActivity startApp() {
        return startApp(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    protected MainActivity startApp(Intent intent) {
        // The device's media scanner, which Android asks about a camera intent's file:// output.
        Robolectric.setupContentProvider(MediaScannerProvider.class, "media");
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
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

    /** Runs the main looper for a while of real time, so replies from the network come in. */
    protected void runFor(long milliseconds) {
        long end = System.currentTimeMillis() + milliseconds;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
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

    /** The screen the activity's ViewsManager shows. */
    protected Fragment currentView() {
        try {
            Field field = MainActivity.class.getDeclaredField("viewsManager");
            field.setAccessible(true);
            return ((ViewsManager) field.get(activity)).getCurrentView();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    protected View find(int id) {
        return activity.findViewById(id);
    }

    protected String text(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    /** How many routes the map of the screen shown draws. */
    protected int routes() {
        int routes = 0;
        for (Overlay overlay : mapView().getMapController().getOverlayManager().getOverlays())
            routes += overlay instanceof PathOverlay ? 1 : 0;
        return routes;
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

    protected void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    protected ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /** Reports a device location through the location manager, as the GPS chip does. */
    protected void moveDeviceTo(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        locationManager().simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The map view of the screen shown. */
    protected MapView mapView() {
        return (MapView) ((ViewGroup) find(R.id.map_placeholder)).getChildAt(0);
    }

    /** The map's station markers, lowest priority first. */
    protected List<DataObjectOverlayItem> stationMarkers() {
        List<DataObjectOverlayItem> markers = new ArrayList<>();
        for (Overlay overlay : mapView().getMapController().getOverlayManager().getOverlays()) {
            for (Object item : overlay.getOverlayItems()) {
                if (item instanceof DataObjectOverlayItem && ((DataObjectOverlayItem) item).getDataObject() instanceof Station)
                    markers.add((DataObjectOverlayItem) item);
            }
        }
        return markers;
    }

    protected ScreenPoint onScreen(double latitude, double longitude) {
        return mapView().getMapController().getScreenPoint(new GeoPoint(latitude, longitude));
    }

    /** Taps the map at the geographic point; with hold it is a long press. */
    protected void touchMap(double latitude, double longitude, boolean hold) {
        advance(10); // lets the map be laid out first
        ScreenPoint point = onScreen(latitude, longitude);
        long now = SystemClock.uptimeMillis();
        mapView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.getX(), point.getY(), 0));
        if (hold)
            advance(ViewConfiguration.getLongPressTimeout() + 100);
        long up = SystemClock.uptimeMillis();
        mapView().dispatchTouchEvent(MotionEvent.obtain(now, up, MotionEvent.ACTION_UP, point.getX(), point.getY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the login screen and presses the sign-in button. */
    protected void signIn(String phone, String password, boolean remember) {
        ((TextView) find(R.id.txtPhone)).setText(phone);
        ((TextView) find(R.id.txtPassword)).setText(password);
        if (remember)
            find(R.id.cbxRememberCredentials).performClick();
        find(R.id.btnSignIn).performClick();
    }

    protected void waitForView(final Class<?> type) {
        waitFor(new Condition() {
            public boolean holds() {
                return type.isInstance(currentView());
            }
        });
    }

    protected JsonObject serverUser() {
        return server.getUsers().get(0).getAsJsonObject().getAsJsonObject("User");
    }

    /** The server's data as the app reads it from a reply. */
    protected DatabaseDto serverDatabase() {
        return GsonHelper.parseJson(server.getDatabase().toString(), DatabaseDto.class);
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

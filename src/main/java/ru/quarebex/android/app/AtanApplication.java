package ru.quarebex.android.app;

import android.app.Application;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import ru.quarebex.android.app.helpers.UnzipAssetFile;
import ru.quarebex.android.app.model.AppData;
import ru.quarebex.android.app.model.Database;
import ru.quarebex.android.app.model.IOnDatabaseUpdatedListener;
import ru.quarebex.android.app.model.routing.RouteCalculator;
import ru.quarebex.android.app.push.ReceivedPushDetails;
import ru.quarebex.android.app.services.Crypto;
import ru.quarebex.android.app.services.DataStorage;
import ru.quarebex.android.app.services.GpsTracker;
import ru.quarebex.android.app.ui.Fonts;

/**
 * Holds the app state: the saved app data (or, on the first run, the database shipped in the
 * assets), the road graph for routing, the GPS tracker and the pushes received since the last
 * merge. Loading runs off the main thread; the ready listeners are called on the main thread.
 */
public class AtanApplication extends Application {

    public interface IOnAppStateReadyListener {
        void onAppStateReady();
    }

    private static final String ROUTING_GRAPH_ASSET = "routing/graph.zip";
    private static final String ROUTING_FOLDER = "routing";
    private static final String ROUTING_GRAPH_FOLDER = "graph-gh";

    private final List<IOnAppStateReadyListener> appStateReadyListeners = new ArrayList<>();
    /** Added to on the main thread and merged on MainActivity's sync thread. */
    private final List<ReceivedPushDetails> receivedPushes = Collections.synchronizedList(new ArrayList<ReceivedPushDetails>());
    private IOnDatabaseUpdatedListener databaseUpdatedListener;
    private AppData appData = new AppData();
    private RouteCalculator routeCalculator;
    private GpsTracker gpsTracker;
    private boolean isAppStateReady = false;
    private boolean isAppStateLoading = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Fonts.BEBAS_NEUE_REGULAR = Typeface.createFromAsset(getAssets(), "fonts/BebasNeueRegular.ttf");
        Fonts.BEBAS_NEUE_BOLD = Typeface.createFromAsset(getAssets(), "fonts/BebasNeueBold.ttf");
        gpsTracker = new GpsTracker(this);
    }

    public void addOnAppStateReadyListener(IOnAppStateReadyListener listener) {
        appStateReadyListeners.add(listener);
    }

    public void removeOnAppStateReadyListener(IOnAppStateReadyListener listener) {
        appStateReadyListeners.remove(listener);
    }

    public void setOnDatabaseUpdatedListener(IOnDatabaseUpdatedListener listener) {
        this.databaseUpdatedListener = listener;
    }

    /** Clears the listener only if it is still this one, not a newer activity's. */
    public void removeOnDatabaseUpdatedListener(IOnDatabaseUpdatedListener listener) {
        if (databaseUpdatedListener == listener) {
            databaseUpdatedListener = null;
        }
    }

    /**
     * Loads the state once; a later call, as from a new activity, only reports the ready state.
     */
    public void loadAppState() {
        if (isAppStateLoading) {
            return;
        }
        if (isAppStateReady) {
            // Posted, so a new activity hears of it after its onCreate, as after a load.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onAppStateReady();
                }
            });
            return;
        }
        isAppStateLoading = true;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                loadAppStateNow();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                isAppStateLoading = false;
                isAppStateReady = true;
                onAppStateReady();
            }
        }.execute();
    }

    private void loadAppStateNow() {
        DataStorage dataStorage = new DataStorage(this);
        AppData loaded = dataStorage.loadFromInternalStorage();
        if (loaded == null || loaded.isEmpty()) {
            loaded = dataStorage.loadDefaultFromAssets();
        }
        if (loaded != null) {
            appData = loaded;
        }
        if (appData.getInstallationId() == null) {
            appData.setInstallationId(UUID.randomUUID().toString());
        }
        if (appData.getEncodeKey() == null) {
            try {
                appData.setEncodeKey(Crypto.encodeSecretKey(Crypto.generateSecretKey()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        saveCurrentState();

        File routingFolder = new File(getFilesDir(), ROUTING_FOLDER);
        File graphFolder = new File(routingFolder, ROUTING_GRAPH_FOLDER);
        if (!graphFolder.isDirectory()) {
            try {
                new UnzipAssetFile(ROUTING_GRAPH_ASSET, routingFolder.getAbsolutePath() + File.separator, this).execute();
            } catch (IOException e) {
                // Routing then falls back as for any graph that does not load.
                e.printStackTrace();
            }
        }
        try {
            routeCalculator = new RouteCalculator(graphFolder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onAppStateReady() {
        List<IOnAppStateReadyListener> listeners = new ArrayList<>(appStateReadyListeners);
        appStateReadyListeners.clear();
        for (IOnAppStateReadyListener listener : listeners) {
            listener.onAppStateReady();
        }
    }

    public boolean isAppStateReady() {
        return isAppStateReady;
    }

    public AppData getAppData() {
        return appData;
    }

    public Database getDatabase() {
        return appData.getDatabase();
    }

    /**
     * Stores and saves the new database, then tells the listener; call it on the main thread.
     */
    public void updateDatabase(Database database) {
        appData.setDatabase(database);
        saveCurrentState();
        notifyDatabaseUpdated();
    }

    /**
     * Stores and saves the new database off the main thread, then tells the listener and runs
     * onCompleted on the main thread.
     */
    public void updateDatabaseInBackground(final Database database, final Runnable onCompleted) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                appData.setDatabase(database);
                saveCurrentState();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                notifyDatabaseUpdated();
                if (onCompleted != null) {
                    onCompleted.run();
                }
            }
        }.execute();
    }

    private void notifyDatabaseUpdated() {
        // A new activity still waiting for the ready state builds its views from the new database then.
        if (databaseUpdatedListener != null && !appStateReadyListeners.contains(databaseUpdatedListener)) {
            databaseUpdatedListener.onDatabaseUpdated();
        }
    }

    public synchronized void saveCurrentState() {
        new DataStorage(this).saveToInternalStorage(appData);
    }

    public void saveCurrentStateInBackground() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                saveCurrentState();
                return null;
            }
        }.execute();
    }

    /**
     * Pushes received since MainActivity last merged them into the app data.
     */
    public List<ReceivedPushDetails> getReceivedPushes() {
        return receivedPushes;
    }

    public GpsTracker getGpsTracker() {
        return gpsTracker;
    }

    /**
     * Null when the road graph could not be loaded.
     */
    public RouteCalculator getRouteCalculator() {
        return routeCalculator;
    }
}

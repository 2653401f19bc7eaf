/*
 * Wraps Android's LocationManager to track the device position and passes each callback on to a
 * list of registered LocationListeners. startTracking requires both location permissions, cancels
 * any earlier subscription, and subscribes one internal listener to GPS. It falls back to the
 * network provider when GPS is missing or disabled. stopTracking unsubscribes that listener. Every
 * fix is also kept as the last defined location, for callers to query.
 */
package ru.quarebex.android.app.services;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class GpsTracker
{
    private final static long MIN_TIME_BW_UPDATES = 1000 * 3; // 3 seconds
    private final static long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1; // 1 meters
    public final static int PERMISSION_REQUEST_FINE_LOCATION = 333;
    public final static int PERMISSION_REQUEST_COARSE_LOCATION = 444;

    private final Context context;
    private boolean isStarted = false;
    /**
     * Stays null until the first fix arrives. stopTracking does not clear it, so it can be stale.
     */
    private Location lastDefinedLocation = null;
    private LocationManager locationManager;
    /**
     * Listeners are called in registration order.
     */
    private List<LocationListener> listeners = new ArrayList<>();



    public GpsTracker(Context context)
    {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }


    public void addListener(LocationListener listener)
    {
        // contains compares with equals, so the same listener is registered at most once.
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }


    public void removeListener(LocationListener listener)
    {
        listeners.remove(listener);
    }


    public Location getLastDefinedLocation()
    {
        return lastDefinedLocation;
    }


    public boolean isNetworkProviderExists()
    {
        List<String> providers = locationManager.getAllProviders();
        return providers.contains(LocationManager.NETWORK_PROVIDER);
    }


    public boolean isGpsProviderExists()
    {
        List<String> providers = locationManager.getAllProviders();
        return providers.contains(LocationManager.GPS_PROVIDER);
    }


    public boolean isNetworkProviderEnabled()
    {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }


    public boolean isGpsProviderEnabled()
    {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    public boolean startTracking()
    {
        boolean status;

        // If either permission is missing, returns false and leaves any existing subscription in
        // place.
        if (!isLocationPermissionsGranted())
            return false;

        // Removing first keeps a single subscription, so calling startTracking twice does not
        // double the callbacks.
        stopTracking();

        // GPS has priority, and only one provider is ever subscribed. The network provider is
        // tried only when GPS is absent or disabled.
        if (isGpsProviderExists() && isGpsProviderEnabled())
        {
            // This overload requires the calling thread to have a Looper, such as the main thread,
            // and callbacks arrive on it. Updates are throttled by both the 3-second interval and
            // the 1-meter distance.
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
            status = true;
        }
        else if (isNetworkProviderExists() && isNetworkProviderEnabled())
        {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    MIN_TIME_BW_UPDATES,
                    MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
            status = true;
        }
        else
        {
            // When neither provider is usable, tracking is off and false is returned. The earlier
            // subscription has already been removed by stopTracking.
            status = false;
        }

        isStarted = status;
        return status;
    }


    public void stopTracking()
    {
        locationManager.removeUpdates(locationListener);
        isStarted = false;
    }


    public boolean isStarted()
    {
        return isStarted;
    }


    public boolean isLocationPermissionsGranted()
    {
        boolean fineLocation = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseLocation = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        // Both fine and coarse must be granted; fine alone returns false.
        return fineLocation && coarseLocation;
    }


    /**
     * The single listener registered with LocationManager. Each callback is forwarded to every
     * registered listener, and null entries, which addListener accepts, are skipped.
     */
    private LocationListener locationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            // The fix is stored before it is passed on, so a listener calling
            // getLastDefinedLocation sees this fix.
            lastDefinedLocation = location;
            // The list is iterated directly, so a listener that adds or removes listeners from
            // inside a callback causes a ConcurrentModificationException.
            for (LocationListener listener : listeners)
            {
                if (listener != null)
                {
                    listener.onLocationChanged(location);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            for (LocationListener listener : listeners)
            {
                if (listener != null)
                {
                    listener.onStatusChanged(provider, status, extras);
                }
            }
        }

        @Override
        public void onProviderEnabled(String provider)
        {
            for (LocationListener listener : listeners)
            {
                if (listener != null)
                {
                    listener.onProviderEnabled(provider);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            for (LocationListener listener : listeners)
            {
                if (listener != null)
                {
                    listener.onProviderDisabled(provider);
                }
            }
        }
    };
}

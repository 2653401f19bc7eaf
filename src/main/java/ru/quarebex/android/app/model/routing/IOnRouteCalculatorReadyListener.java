/*
 * Declares a single no-argument callback, onReady, for implementers to receive.
 */
package ru.quarebex.android.app.model.routing;

public interface IOnRouteCalculatorReadyListener
{
    void onReady();
}

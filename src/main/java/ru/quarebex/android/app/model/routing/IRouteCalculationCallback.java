/*
 * Declares three outcome callbacks: a computed route result, a missing map, or a failed
 * calculation.
 */
package ru.quarebex.android.app.model.routing;

public interface IRouteCalculationCallback
{
    void onRouteCalculated(RouteCalculationResult result);
    void onMapNotFound();
    void onCalculationFailed();
}

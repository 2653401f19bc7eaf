/*
 * A callback with no arguments, invoked after database data changes.
 */
package ru.quarebex.android.app.model;

public interface IOnDatabaseUpdatedListener {
    void onDatabaseUpdated();
}

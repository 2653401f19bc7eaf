package ru.quarebex.android.app.model;

/**
 * This interface marks any class, which has mapFragment, that is used to display map for a user
 */
public interface IMapContainer {
}

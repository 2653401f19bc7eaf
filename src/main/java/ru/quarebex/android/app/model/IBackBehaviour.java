package ru.quarebex.android.app.model;

/**
 * Fragment back actions caller
 */
public interface IBackBehaviour {
    /**
     * Called to pass a back press on to the fragment.
     */
    void onBackPressed();
}

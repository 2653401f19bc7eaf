/*
 * Minimal fragment that inflates the action bar layout and passes back presses to the host
 * activity through IInteractionListener. onAttach stores the context, the application and the host
 * as listener. onDetach drops the listener, so onBackPressed works only while the fragment is
 * attached.
 */
package ru.quarebex.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.quarebex.android.app.AtanApplication;
import ru.quarebex.android.app.R;
import ru.quarebex.android.app.model.IBackBehaviour;

public class FragmentBase extends Fragment implements IBackBehaviour {

    /* === Instance ==================================================================== */
    public static FragmentBase newInstance() {
        return new FragmentBase();
    }

    /* === Fields ===================================================================== */
    private ViewGroup layout;
    private Context context;
    private AtanApplication application;

    private IInteractionListener listener;

    /* === Lifecycle =================================================================== */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container.
        layout = (ViewGroup) inflater.inflate(R.layout.fragment_actionbar, container, false);
        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        this.application = (AtanApplication) getActivity().getApplication();
        // The host activity must implement IInteractionListener, or this cast throws
        // ClassCastException.
        this.listener = (IInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /* === Public methods ============================================================== */
    @Override
    public void onBackPressed() {
        // Reached through IBackBehaviour; the host alone decides what the back press does.
        listener.onBackPressed();
    }

    /* === Interface =================================================================== */
    public interface IInteractionListener {
        void onBackPressed();
    }
}

// End of file

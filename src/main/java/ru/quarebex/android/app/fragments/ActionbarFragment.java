/*
 * Drives a custom action bar view. onCreateView inflates the layout, caches the title, buttons and
 * underline, and wires each click to the host activity, which onAttach casts to
 * IActionbarInteractionListener. Other screens call the public show and hide methods to swap
 * button images, clickability and visibility, and to resize the title. These methods touch the
 * cached views, so they work only after onCreateView has run. Home and settings share one slot, as
 * do hotline and logout: showing one hides the other.
 */
package ru.quarebex.android.app.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.quarebex.android.app.AtanApplication;
import ru.quarebex.android.app.R;

public class ActionbarFragment extends Fragment {

    /* === Instance ==================================================================== */
    public static ActionbarFragment newInstance() {
        return new ActionbarFragment();
    }

    /* === Fields ===================================================================== */
    private ViewGroup layout;
    private View underline;
    private ImageButton homeButton;
    private ImageButton hotlineButton;
    private ImageButton logoutButton;
    private ImageButton profileButton;
    private ImageButton settingsButton;
    private TextView title;
    private Context context;
    private AtanApplication application;

    private IActionbarInteractionListener listener;

    /* === Lifecycle =================================================================== */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching (false), because the fragment manager adds the returned view
        // to the container itself.
        layout = (ViewGroup) inflater.inflate(R.layout.fragment_actionbar, container, false);
        title = (TextView) layout.findViewById(R.id.actionbar_lbl_title);
        homeButton = (ImageButton) layout.findViewById(R.id.actionbar_btn_home);
        hotlineButton = (ImageButton) layout.findViewById(R.id.actionbar_btn_hotline);
        logoutButton = (ImageButton) layout.findViewById(R.id.actionbar_btn_logout);
        settingsButton = (ImageButton) layout.findViewById(R.id.actionbar_btn_settings);
        underline = layout.findViewById(R.id.actionbar_underline);

        // Must come after the lookups above, since it sets click listeners on the cached buttons.
        subscribeListener();
        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.application = (AtanApplication) getActivity().getApplication();
        // The host activity must implement IActionbarInteractionListener, or this cast throws
        // ClassCastException.
        this.listener = (IActionbarInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity it has left.
        listener = null;
    }

    /* === Public methods ============================================================== */
    public void showHomeButton() {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.s_common_btn_home, null);
        homeButton.setImageDrawable(drawable);
        homeButton.setClickable(true);
        // Restores the normal title size; showSettingsButton sets the larger one.
        onHomeScreenGone();
    }

    public void hideHomeButton() {
        // A hidden home button stays on screen but ignores clicks and shows the back image
        // instead.
        homeButton.setClickable(false);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.common_action_bar_back, null);
        homeButton.setImageDrawable(drawable);
    }

    public void showHotlineButton() {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.s_common_btn_hotline, null);
        hotlineButton.setImageDrawable(drawable);
        hotlineButton.setClickable(true);
    }

    public void showProfileButton() {
    }

    public void hideUnderline() {
        underline.setVisibility(View.GONE);
    }

    public void showUnderline() {
        underline.setVisibility(View.VISIBLE);
    }

    public void hideHotlineButton() {
        // Same pattern as hideHomeButton: the view stays, clicks are disabled and the back image
        // is shown.
        hotlineButton.setClickable(false);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.common_action_bar_back, null);
        hotlineButton.setImageDrawable(drawable);
    }

    public void hideProfileButton() {}

    public void showLogoutButton() {
        // Logout takes the hotline button's place; hideLogoutButton reverses the swap.
        hotlineButton.setVisibility(View.GONE);
        logoutButton.setVisibility(View.VISIBLE);
    }

    public void hideLogoutButton() {
        logoutButton.setVisibility(View.GONE);
        hotlineButton.setVisibility(View.VISIBLE);
    }

    public void showSettingsButton() {
        // Settings takes the home button's place and the title switches to the large size.
        // hideSettingsButton brings home back but leaves the title size unchanged until
        // showHomeButton runs.
        homeButton.setVisibility(View.GONE);
        settingsButton.setVisibility(View.VISIBLE);
        onHomeScreenShown();
    }

    public void hideSettingsButton() {
        settingsButton.setVisibility(View.GONE);
        homeButton.setVisibility(View.VISIBLE);
    }

    public void setTitle(String text) {
        title.setText(text);
    }

    /* === Private methods ============================================================= */
    private void onHomeScreenShown() {
        // getDimension returns pixels. The value is truncated to int, divided by the density and
        // rounded, and setTextSize reads the result as scaled pixels. Example: 27.5 px at density
        // 1.5 becomes 27, then 18.
        float textSize = getResources().getDimension(R.dimen.actionbar_title_size_large);
        final float scale = getResources().getDisplayMetrics().density;
        int pixels = (int) textSize;
        pixels = Math.round(pixels / scale);
        title.setTextSize(pixels);
    }

    private void onHomeScreenGone() {
        // Same conversion as onHomeScreenShown, applied to the normal title dimension.
        float textSize = getResources().getDimension(R.dimen.actionbar_title_size);
        final float scale = getResources().getDisplayMetrics().density;
        int pixels = (int) textSize;
        pixels = Math.round(pixels / scale);
        title.setTextSize(pixels);
    }

    private void subscribeListener() {

        // Each click calls the matching host method through the listener stored in onAttach.
        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onHomePressed();
            }
        });

        hotlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onHotlinePressed();
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onLogoutPressed();
            }
        });

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSettingsPressed();
            }
        });
    }

    /* === Interface =================================================================== */
    public interface IActionbarInteractionListener {
        void onHomePressed();
        void onHotlinePressed();
        void onUserProfilePressed();
        void onLogoutPressed();
        void onSettingsPressed();
    }
}

// End of file

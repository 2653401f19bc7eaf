/*
 * Routes every screen change of the main activity through showView, which records the screen being
 * left as the previous view, sets up the shared action bar fragment for the new screen and hands
 * the fragment to the FragmentSwapper, which holds the current screen. The show methods build each
 * screen from the application's Database, or reuse the kept hotline form, before passing it to
 * showView. onDatabaseUpdated passes fresh data to the current screen when it is one of four
 * screen types. The constructor commits the action bar at once, so it exists before any screen is
 * shown.
 */
package ru.quarebex.android.app;

import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import ru.quarebex.android.app.fragments.ActionbarFragment;
import ru.quarebex.android.app.fragments.ClosestStationInfoFragment;
import ru.quarebex.android.app.fragments.FuelCalculatorFragment;
import ru.quarebex.android.app.fragments.HomeFragment;
import ru.quarebex.android.app.fragments.HotlineFragment;
import ru.quarebex.android.app.fragments.LoginFragment;
import ru.quarebex.android.app.fragments.NewsFragment;
import ru.quarebex.android.app.fragments.PricesFragment;
import ru.quarebex.android.app.fragments.SettingsFragment;
import ru.quarebex.android.app.fragments.StationInfoFragment;
import ru.quarebex.android.app.fragments.StationsMapFragment;
import ru.quarebex.android.app.fragments.UserProfileFragment;
import ru.quarebex.android.app.helpers.DateTimeHelper;
import ru.quarebex.android.app.model.Database;
import ru.quarebex.android.app.services.FragmentSwapper;

/**
 * Shows the app's screens in the main activity and sets the action bar for each of them.
 */
public class ViewsManager {
    /**
     * Source of the database, app data and route calculator that the screens are built from.
     */
    private final AtanApplication application;
    private final ActionbarFragment actionbar;
    private final FragmentSwapper fragmentSwapper;
    /**
     * Stays null until the first change between two different screens that are not the login
     * screen.
     */
    private Fragment previousView;
    /**
     * Kept so that a message typed before a login is still in the form after it.
     */
    private HotlineFragment hotlineView;

    public ViewsManager(MainActivity activity) {
        this.application = (AtanApplication) activity.getApplication();
        this.actionbar = ActionbarFragment.newInstance();
        // The commit runs now rather than being queued, so the action bar fragment is attached
        // before the first showView sets its buttons and title.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.actionbar_placeholder, actionbar)
                .commitNowAllowingStateLoss();
        // The swapper owns the current-screen state; getCurrentView reads it from there, not from
        // a field here.
        this.fragmentSwapper = new FragmentSwapper(activity, (ViewGroup) activity.findViewById(R.id.fragments_placeholder));
    }

    public Fragment getCurrentView() {
        return fragmentSwapper.getCurrentFragment();
    }

    public Fragment getPreviousView() {
        return previousView;
    }

    /**
     * The login screen takes no part in the previous-view chain: neither opening it nor leaving
     * it changes the previous view.
     */
    public void showView(Fragment view) {
        Fragment currentView = getCurrentView();
        // Example: on home, open prices, so the previous view is home; open login from prices, so
        // it stays home; leave login for the profile, so it is still home. Showing the same
        // instance again, as the kept hotline form can be, changes nothing either.
        if (currentView != view && !(currentView instanceof LoginFragment) && !(view instanceof LoginFragment)) {
            previousView = currentView;
        }
        // The action bar is set for the incoming screen before the swap.
        setupActionbar(view);
        fragmentSwapper.showFragment(view);
    }

    public void showHomeView() {
        showView(HomeFragment.newInstance());
    }

    public void showSettingsView() {
        showView(SettingsFragment.newInstance());
    }

    /**
     * After a login the kept form is sent again.
     */
    public void showHotlineView(boolean isLoggedIn) {
        // Created once and kept as long as this manager, so every visit shows the same form.
        if (hotlineView == null) {
            hotlineView = HotlineFragment.newInstance();
        }
        showView(hotlineView);
        // onLoggedIn runs only after showView, once the form is the current screen.
        if (isLoggedIn) {
            hotlineView.onLoggedIn();
        }
    }

    /**
     * Without a logged-in user the login screen comes first.
     */
    public void showUserProfileView(final boolean loadFreshData) {
        // The success callback calls this method again, which now finds the user and builds the
        // profile with the same loadFreshData; cancel goes home instead.
        if (application.getAppData().getUser() == null) {
            showLoginView(new Runnable() {
                @Override
                public void run() {
                    showUserProfileView(loadFreshData);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    showHomeView();
                }
            });
            return;
        }
        UserProfileFragment view = UserProfileFragment.newInstance();
        // The flag is set before the fragment is shown.
        view.setLoadFreshData(loadFreshData);
        showView(view);
    }

    public void showLoginView(Runnable onSuccess, Runnable onCancel) {
        LoginFragment view = LoginFragment.newInstance();
        view.setOnLoggedInCallback(onSuccess);
        view.setOnCancelCallback(onCancel);
        showView(view);
    }

    public void showClosestStationInfoView() {
        showView(ClosestStationInfoFragment.newInstance());
    }

    public void showStationsMapView() {
        showView(StationsMapFragment.newInstance(application.getDatabase().getStations()));
    }

    public void showStationInfoView(int stationId) {
        Database database = application.getDatabase();
        // The station screen gets the whole station list along with the chosen station, the fuel
        // types and the services.
        showView(StationInfoFragment.newInstance(database.getStations(), database.getStation(stationId),
                database.getFuelTypes(), database.getServices()));
    }

    public void showNewsView(int newsId) {
        NewsFragment view = NewsFragment.newInstance(application.getDatabase().getNews());
        view.setCurrentNewsId(newsId);
        showView(view);
    }

    public void showFuelPricesView() {
        Database database = application.getDatabase();
        // The database keeps its last update as an epoch timestamp; toDate turns it into the date
        // the prices screen shows.
        showView(PricesFragment.newInstance(database.getFuelTypes(), DateTimeHelper.toDate(database.getLastUpdatedDate())));
    }

    public void showFuelCalculatorView() {
        // The route calculator is passed as it is, which is null when the road graph did not load.
        showView(FuelCalculatorFragment.newInstance(application.getRouteCalculator(), application.getDatabase().getFuelTypes()));
    }

    /**
     * Hands the new data to the screen that is shown.
     */
    public void onDatabaseUpdated() {
        // Screens of any other type keep the data they were built with.
        Fragment view = getCurrentView();
        Database database = application.getDatabase();
        if (view instanceof HomeFragment) {
            ((HomeFragment) view).updateFreshNewsCount();
        } else if (view instanceof PricesFragment) {
            ((PricesFragment) view).updatePrices(database.getFuelTypes(), DateTimeHelper.toDate(database.getLastUpdatedDate()), true);
        } else if (view instanceof FuelCalculatorFragment) {
            ((FuelCalculatorFragment) view).updatePrices(database.getFuelTypes(), false);
        } else if (view instanceof NewsFragment) {
            ((NewsFragment) view).updateNews(database.getNews(), true);
        }
    }

    /**
     * Home has the settings button and the large title, the profile has the logout button, the
     * hotline screen has no hotline button; every other screen has the home and hotline buttons.
     * The station screen sets its own title.
     */
    private void setupActionbar(Fragment view) {
        if (view instanceof HomeFragment) {
            actionbar.showSettingsButton();
        } else {
            actionbar.hideSettingsButton();
            actionbar.showHomeButton();
        }
        // The logout button is shown on the profile and hidden on every other screen.
        if (view instanceof UserProfileFragment) {
            actionbar.showLogoutButton();
        } else {
            actionbar.hideLogoutButton();
        }
        if (view instanceof HotlineFragment) {
            actionbar.hideHotlineButton();
        } else {
            actionbar.showHotlineButton();
        }
        // A null title, as for the station screen or any type getTitle does not list, leaves the
        // last title in place.
        String title = getTitle(view);
        if (title != null) {
            actionbar.setTitle(title);
        }
    }

    /**
     * Titles are matched by fragment type; a new screen type needs a line here to get a title.
     */
    private static String getTitle(Fragment view) {
        if (view instanceof HomeFragment) return "АЗС";
        if (view instanceof SettingsFragment) return "Настройки";
        if (view instanceof HotlineFragment) return "Горячая линия";
        if (view instanceof LoginFragment) return "Вход";
        if (view instanceof UserProfileFragment) return "Личный кабинет";
        if (view instanceof ClosestStationInfoFragment) return "Ближайшая АЗС";
        if (view instanceof StationsMapFragment) return "Карта АЗС";
        if (view instanceof NewsFragment) return "Новости и акции";
        if (view instanceof PricesFragment) return "Цены на топливо";
        if (view instanceof FuelCalculatorFragment) return "Калькулятор поездки";
        return null;
    }
}

/*
 * Hosts every screen of the app and runs its background exchange with the server. Start-up waits
 * until the application reports its state is ready; only then are the views built, any pending
 * push handled and the connection loop started. The loop pings the server and retries every minute
 * on failure. On success it runs one sync round and pings again five minutes later. Push intents
 * and broadcasts feed the same pending data and trigger reloads. Boolean flags shared between
 * rounds stop a second request of the same kind while one is still open. Fragment callbacks are
 * all routed to ViewsManager.
 */
package ru.quarebex.android.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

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
import ru.quarebex.android.app.helpers.Utils;
import ru.quarebex.android.app.helpers.string;
import ru.quarebex.android.app.model.Database;
import ru.quarebex.android.app.model.IBackBehaviour;
import ru.quarebex.android.app.model.IImageGallery;
import ru.quarebex.android.app.model.IOnDatabaseUpdatedListener;
import ru.quarebex.android.app.model.domain.LogoutDetails;
import ru.quarebex.android.app.model.domain.WebImage;
import ru.quarebex.android.app.model.dto.DatabaseDto;
import ru.quarebex.android.app.model.dto.LogoutDetailsDto;
import ru.quarebex.android.app.model.dto.PushDeliveryDto;
import ru.quarebex.android.app.model.dto.PushDeliveryReportDto;
import ru.quarebex.android.app.model.dto.ReadNewsDto;
import ru.quarebex.android.app.push.ReceivedPushDetails;
import ru.quarebex.android.app.tasks.SendPushTokenToServerTask;
import ru.quarebex.android.app.ui.ImageGallery;
import ru.quarebex.android.app.webservices.ApiDataResult;
import ru.quarebex.android.app.webservices.ApiResult;
import ru.quarebex.android.app.webservices.AtanWebService;

/**
 * Implements every fragment's interaction listener so fragments can report presses upward; each
 * callback ends in a ViewsManager call, a dialog, the logout flow or exit confirmation.
 */
public class MainActivity extends AppCompatActivity implements AtanApplication.IOnAppStateReadyListener,
        IOnDatabaseUpdatedListener, IImageGallery, ActionbarFragment.IActionbarInteractionListener,
        HomeFragment.IHomeInteractionListener, StationsMapFragment.IMapInteractionListener,
        StationsMapFragment.IStationsMapInteractionListener, StationInfoFragment.IStationInfoInteractionListener,
        ClosestStationInfoFragment.IClosestStationInfoInteractionListener, PricesFragment.IPricesInteractionListener,
        FuelCalculatorFragment.IFuelCalculatorInteractionListener, LoginFragment.ILoginInteractionListener,
		UserProfileFragment.IUserProfileInteractionListener, HotlineFragment.IHotlineInteractionListener,
        NewsFragment.INewsInteractionListener, SettingsFragment.ISettingsInteractionListener {

    /**
     * 1000 * 60 * 5 = 300000 ms, the wait after a finished sync round before the next connectivity
     * ping.
     */
    private static final int INTERVAL_BETWEEN_SYNC_DATA = 1000 * 60 * 5;
    /**
     * 1000 * 60 = 60000 ms, the wait before pinging again after a ping that failed or returned no
     * success.
     */
    private static final int INTERVAL_BETWEEN_SYNC_RETRIES = 1000 * 60;
    /**
     * Compared with <= in loadFreshDatabase, so data exactly 10 minutes old is still skipped and
     * 11 minutes old is reloaded.
     */
    private static final int MINUTES_BETWEEN_DATABASE_UPDATE = 10;

    private AtanApplication application;
    private FragmentActivity context;

    private ViewsManager viewsManager;

    /**
     * Holds a launching push intent from onCreate until the state is ready; onPushAction sets it
     * back to null so it is not replayed.
     */
    private Intent pushIntent;
    /**
     * Set by the first back press on the home view and reset 3000 ms later; a second press while
     * it is true finishes the activity.
     */
    private boolean isExitConfirmed = false;
    private Handler handler = new Handler();
    /**
     * The loop's one pending ping; posting it again moves it instead of starting a second loop.
     */
    private final Runnable checkInternetConnectionTask = new Runnable() {
        @Override
        public void run() {
            checkInternetConnection();
        }
    };

    /**
     * Cleared only when the fade-out ends, and onBackPressed ignores presses until then.
     */
    private boolean isSplashScreenVisible = true;

    /**
     * Each isSynchronizing flag is set just before its request and cleared in both the success and
     * failure callbacks, so a later round skips that step while a request is still open.
     */
    private boolean isSynchronizingPushToken = false;
    private boolean isSynchronizingReadNews = false;
    private boolean isSynchronizingReceivedPushStatuses = false;
    private boolean isSynchronizingLogoutDetails = false;
    /**
     * Read and set on the AsyncTask thread in loadFreshDatabase and cleared in the response
     * callbacks; while true, every database load, forced or not, returns at once.
     */
    private boolean isUpdatingDatabase = false;
    /**
     * Passed as forceReload by synchronizeData, so rounds skip the age check until one database
     * load succeeds.
     */
    private boolean isFirstLoad = true;

    private ImageGallery imageGallery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        this.context = this;
        // Tints the spinner before the state is loaded, so the splash is already styled while
        // loading runs.
        setupSplashScreen();

        Intent intent = getIntent();
        // Only an intent with a non-empty "action" extra is kept; it is handled later because
        // onPushAction needs the application state and viewsManager.
        if (isActivityStartedFromPush(intent)) {
            this.pushIntent = intent;
        }

        application = (AtanApplication)getApplication();
        // Both listeners are added before loadAppState is called, so a notification raised during
        // loading has a receiver.
        application.addOnAppStateReadyListener(this);
        application.setOnDatabaseUpdatedListener(this);
        application.loadAppState();
    }

    @Override
    public void onAppStateReady() {
        // viewsManager is created only here; before this point the splash flag keeps back presses
        // away from it.
        viewsManager = new ViewsManager(this);
        viewsManager.showHomeView();
        if (pushIntent != null) {
            // A launching push is handled as a new intent, so a "news-published" push opens the
            // news view.
            onPushAction(pushIntent, true);
        }
        // Moves deliveries recorded before the state was ready into the persisted list.
        mergeReceivedPushes();
        initializeImageGallery();

        // The splash stays 1000 ms after the state is ready, then fades for another 1000 ms in
        // hideSplashScreen.
        handler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        hideSplashScreen();
                    }
                }, 1000);

        // Starts the ping, sync and wait loop described in checkInternetConnection.
        checkInternetConnection();
    }

    private void setupSplashScreen() {
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.splashScreenProgress);
        // MULTIPLY mode blends the given color into the indeterminate drawable rather than
        // replacing it.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.parseColor("#0e683d"), PorterDuff.Mode.MULTIPLY);
    }

    public void setActionbarTitle(String title) {
        TextView lblTitle = (TextView) findViewById(R.id.actionbar_lbl_title);
        lblTitle.setText(title);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Runs when the already running activity is launched again, such as from a notification
        // tap; isNewIntent true makes it navigate rather than only reload.
        onPushAction(intent, true);
    }

    private void initializeImageGallery() {
        ViewGroup viewGroup = (ViewGroup) getWindow().getDecorView().getRootView();
        imageGallery = new ImageGallery(context, viewGroup);
    }

    private boolean isActivityStartedFromPush(Intent intent) {
        // True only when the "action" extra is present and non-empty according to
        // string.isNullOrEmpty.
        return !string.isNullOrEmpty(intent.getStringExtra("action"));
    }

    private void hideSplashScreen() {
        final View splashScreen = findViewById(R.id.splashScreen);
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
        anim.setInterpolator(new AccelerateInterpolator());
        // Fades out over 1000 ms and speeds up toward the end.
        anim.setDuration(1000);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE hides the view at once, but it stays attached until the delayed removal
                // 2000 ms later.
                splashScreen.setVisibility(View.GONE);
                // From here on, back presses reach the gallery and fragments.
                isSplashScreenVisible = false;
                onSplashScreenGone();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup vg = (ViewGroup)splashScreen.getParent();
                        vg.removeView(splashScreen);
                    }
                }, 2000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        splashScreen.startAnimation(anim);

    }

    private void onSplashScreenGone() {
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Pings only once the state is ready, because AtanWebService is built from the
        // installation id and access token in the app data.
        if (application.isAppStateReady()) {
            postInternetConnectionCheck(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The application and the loop let go of this activity; a new one registers itself.
        application.removeOnAppStateReadyListener(this);
        application.removeOnDatabaseUpdatedListener(this);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two must stay balanced.
        context.unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // "ATAN_PUSH_INTENT" broadcasts are therefore handled only while the activity is in the
        // foreground.
        context.registerReceiver(broadcastReceiver, new IntentFilter("ATAN_PUSH_INTENT"));
    }

    /**
     * Broadcast pushes pass isNewIntent false, so they reload the database but never switch
     * screens.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPushAction(intent, false);
        }
    };

    /**
     * Every push is first recorded as a used delivery, even one without an action. It then
     * triggers a sync if the state is ready and is dispatched by action. For example, a tapped
     * notification with action "news-published" and id "42" gives tryParseInt("42") = 42 and opens
     * that news item after a fresh load. The same action arriving as a broadcast only forces a
     * database reload. Unknown actions are only recorded.
     */
    private void onPushAction(Intent intent, boolean isNewIntent) {
        String action = intent.getStringExtra("action");
        String id = intent.getStringExtra("id");
        String notificationId = intent.getStringExtra("notificationId");

        // Goes to the application's temporary list; mergeReceivedPushes later moves it into the
        // persisted app data that is reported to the server.
        application.getReceivedPushes().add(new ReceivedPushDetails(notificationId, true));

        if (application.isAppStateReady()) {
            // Before the state is ready the record just waits in the temporary list and is merged
            // in onAppStateReady.
            synchronizeDataInBackground();
        }

        if (action == null) {
            return;
        }

        if (isNewIntent) {
            if (action.equals("news-published")) {
                int eventId = Utils.tryParseInt(id);
                loadFreshNewsAndShowSale(eventId);
            }
        } else {
            if (action.equals("news-published")) {
                loadFreshDatabaseInBackground(true);
            } else if (action.equals("database-updated")) {
                loadFreshDatabaseInBackground(true);
            } else if (action.equals("prices-updated")) {
                loadFreshDatabaseInBackground(true);
            }
        }

        pushIntent = null;
    }

    private void checkInternetConnection() {
        // A new service object is built for every call, so it always carries the current
        // installation id and access token.
        AtanWebService apiService = new AtanWebService(application.getAppData().getInstallationId(),
                application.getAppData().getAccessToken());
        apiService.ping(new retrofit2.Callback<ApiResult>() {
            @Override
            public void onResponse(Call<ApiResult> call, Response<ApiResult> response) {
                ApiResult result = response.body();
                // A null body or IsSuccess false counts the same as a network failure and leads to
                // a retry after one minute.
                if (result != null && result.IsSuccess) {
                    onInternetConnectionAvailable();
                } else {
                    onInternetConnectionNotAvailable();
                }
            }

            @Override
            public void onFailure(Call<ApiResult> call, Throwable t) {
                onInternetConnectionNotAvailable();
            }
        });
    }

    private void onInternetConnectionNotAvailable() {
        // Retries indefinitely at one-minute intervals until a ping succeeds.
        postInternetConnectionCheck(INTERVAL_BETWEEN_SYNC_RETRIES);
    }

    private void postInternetConnectionCheck(int delay) {
        handler.removeCallbacks(checkInternetConnectionTask);
        // A destroyed activity schedules no further round.
        if (!isDestroyed()) {
            handler.postDelayed(checkInternetConnectionTask, delay);
        }
    }

    private void onInternetConnectionAvailable() {
        // Success starts a sync round, and that round schedules the next ping five minutes later.
        synchronizeDataInBackground();
    }

    private void synchronizeDataInBackground() {
		// A destroyed activity starts no round, even for a reply that was still under way.
		if (isDestroyed()) {
			return;
		}
		// synchronizeData runs on a worker thread; onPostExecute runs on the main thread and
		// schedules the next ping through handler.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				synchronizeData();
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				postInternetConnectionCheck(INTERVAL_BETWEEN_SYNC_DATA);
			}
		}.execute();
	}

    /**
     * Runs the steps in a fixed order: push token, read news, push deliveries, logout details,
     * database. Each one returns early when its request is still open or there is nothing to send,
     * so a round may send nothing at all.
     */
    private void synchronizeData() {
		synchronizePushToken();
        synchronizeReadNews();
		synchronizeReceivedPushStatuses();
        synchronizeLogoutDetails();
        // Until one load succeeds, isFirstLoad forces a reload; after that the database is fetched
        // only when it is more than 10 minutes old.
        loadFreshDatabase(isFirstLoad);
    }

    /**
     * Fetches the whole database, ignoring the isUpdatingDatabase flag, and opens the news view on
     * newsId only if the response succeeds; otherwise the current view stays.
     */
    private void loadFreshNewsAndShowSale(final int newsId) {
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage("загрузка");
        progress.show();
        AtanWebService apiService = new AtanWebService(application.getAppData().getInstallationId(),
                application.getAppData().getAccessToken());
        apiService.getDatabase(new retrofit2.Callback<ApiDataResult<DatabaseDto>>() {
            @Override
            public void onResponse(Call<ApiDataResult<DatabaseDto>> call, Response<ApiDataResult<DatabaseDto>> response) {
                ApiDataResult<DatabaseDto> result = response.body();
                if (result != null && result.IsSuccess) {
                    Database db = new Database(result.Data);
                    application.updateDatabase(db);
                    viewsManager.showNewsView(newsId);
                }
                // After any response the progress dialog closes 500 ms later; on a network failure
                // it closes at once.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                    }
                }, 500);
            }

            @Override
            public void onFailure(Call<ApiDataResult<DatabaseDto>> call, Throwable t) {
                progress.dismiss();
            }
        });
    }

	/**
	 * With forceReload true, as broadcasts pass it, the age check is skipped, but a load already
	 * in progress still wins.
	 */
	public void loadFreshDatabaseInBackground(final boolean forceReload) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				loadFreshDatabase(forceReload);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
			}
		}.execute();
	}

    /**
     * Age check example: a database last updated 7 minutes ago gives 7 <= 10 and returns without a
     * request, while 15 minutes passes the check. The flag is cleared on every outcome so the next
     * call can proceed. isFirstLoad changes only on success.
     */
    private void loadFreshDatabase(boolean forceReload) {
        if (isUpdatingDatabase) {
            return;
        }
        if (!forceReload) {
            Date lastUpdateDate = DateTimeHelper.toDate(application.getDatabase().getLastUpdatedDate());
            long minutesSinceLastUpdate = DateTimeHelper.minutesPast(lastUpdateDate, DateTimeHelper.utcNow());
            if (minutesSinceLastUpdate <= MINUTES_BETWEEN_DATABASE_UPDATE) {
                return;
            }
        }
	    isUpdatingDatabase = true;
        AtanWebService apiService = new AtanWebService(application.getAppData().getInstallationId(),
                application.getAppData().getAccessToken());
        apiService.getDatabase(new retrofit2.Callback<ApiDataResult<DatabaseDto>>() {
            @Override
            public void onResponse(Call<ApiDataResult<DatabaseDto>> call, Response<ApiDataResult<DatabaseDto>> response) {
                ApiDataResult<DatabaseDto> result = response.body();
                if (result != null && result.IsSuccess) {
                    Database db = new Database(result.Data);
                    application.updateDatabase(db);
	                // Only a successful load ends the forced reloads.
	                isFirstLoad = false;
                }
	            isUpdatingDatabase = false;
            }

            @Override
            public void onFailure(Call<ApiDataResult<DatabaseDto>> call, Throwable t) {
	            isUpdatingDatabase = false;
            }
        });
    }

	private void synchronizePushToken() {
		if (isSynchronizingPushToken) {
			return;
		}
		// Stored and saved even when null or empty, so the saved value always matches the last
		// token read; only a non-empty token is sent.
		String token = FirebaseInstanceId.getInstance().getToken();
		application.getAppData().setPushToken(token);
		application.saveCurrentStateInBackground();
		if (string.isNullOrEmpty(token)) {
			return;
		}

		isSynchronizingPushToken = true;
		Runnable onCompleted = new Runnable() {
			@Override
			public void run() {
				// The task calls this runnable to release the flag; if it is never called, later
				// rounds skip the token step.
				isSynchronizingPushToken = false;
			}
		};
		SendPushTokenToServerTask task = new SendPushTokenToServerTask(context, application, token, onCompleted);
		task.run();
	}

	private void synchronizeReadNews() {
	    if (isSynchronizingReadNews) {
	    	return;
	    }
	    // Sends every stored id in one request; an empty list means no request at all.
	    List<Integer> readNewsIds = application.getAppData().getReadNewsIds();
	    if (readNewsIds.size() == 0) {
	        return;
        }
		isSynchronizingReadNews = true;
		final ReadNewsDto readNewsDto = new ReadNewsDto(readNewsIds);
		AtanWebService apiService = new AtanWebService(application.getAppData().getInstallationId(),
				application.getAppData().getAccessToken());
		apiService.markNewsAsRead(readNewsDto, new retrofit2.Callback<ApiResult>() {
			@Override
			public void onResponse(Call<ApiResult> call, Response<ApiResult> response) {
				ApiResult result = response.body();
				if (result != null && result.IsSuccess) {
					// The sent ids are removed only after the server confirms; on failure they stay
					// and are sent again in the next round, as do ids read since the request.
					application.getAppData().getReadNewsIds().removeAll(readNewsDto.NewsIds);
					application.saveCurrentState();
				}
				isSynchronizingReadNews = false;
			}

			@Override
			public void onFailure(Call<ApiResult> call, Throwable t) {
				t.printStackTrace();
				isSynchronizingReadNews = false;
			}
		});
	}

	private void mergeReceivedPushes() {
		// The application's temporary list holds deliveries noted by onPushAction. They are
		// appended to the persisted list, saved in the background, and then the temporary list is
		// emptied. An empty list changes nothing.
		List<ReceivedPushDetails> tempReceivedPushes = application.getReceivedPushes();
		synchronized (tempReceivedPushes) {
			if (tempReceivedPushes.size() > 0) {
				application.getAppData().getReceivedPushes().addAll(tempReceivedPushes);
				application.saveCurrentStateInBackground();
				tempReceivedPushes.clear();
			}
		}
	}

	private void synchronizeReceivedPushStatuses() {
		if (isSynchronizingReceivedPushStatuses) {
			return;
		}
		// Merges first, so deliveries noted since the last round are reported in this one.
		mergeReceivedPushes();
		final List<ReceivedPushDetails> receivedPushes = new ArrayList<>(application.getAppData().getReceivedPushes());
		if (receivedPushes.size() == 0) {
			return;
		}

		isSynchronizingReceivedPushStatuses = true;
		PushDeliveryReportDto pushDeliveryReportDto = new PushDeliveryReportDto();
		// One PushDeliveryDto per stored record, with its notification id, receive time and used
		// flag.
		for (ReceivedPushDetails pushDetails : receivedPushes) {
			PushDeliveryDto itemDto = new PushDeliveryDto();
			itemDto.NotificationId = pushDetails.getNotificationId();
			itemDto.ReceivedTimeStamp = pushDetails.getReceivedTimeStamp();
			itemDto.IsUsed = pushDetails.getIsUsed();
			pushDeliveryReportDto.DeliveredPushes.add(itemDto);
		}

		AtanWebService apiService = new AtanWebService(application.getAppData().getInstallationId(),
				application.getAppData().getAccessToken());
		apiService.logPushDelivery(pushDeliveryReportDto, new retrofit2.Callback<ApiResult>() {
			@Override
			public void onResponse(Call<ApiResult> call, Response<ApiResult> response) {
				ApiResult result = response.body();
				if (result != null && result.IsSuccess) {
					// The reported records are removed only on success; after a failure all records
					// are reported again next round, as are those merged since the request.
					application.getAppData().getReceivedPushes().removeAll(receivedPushes);
					application.saveCurrentState();
				}
				isSynchronizingReceivedPushStatuses = false;
			}

			@Override
			public void onFailure(Call<ApiResult> call, Throwable t) {
				t.printStackTrace();
				isSynchronizingReceivedPushStatuses = false;
			}
		});
	}

	private void synchronizeLogoutDetails() {
	    if (isSynchronizingLogoutDetails) {
	    	return;
	    }
	    // Set by logOut and cleared once the server confirms, so a logout whose immediate request
	    // failed is resent here; null means nothing is pending.
	    LogoutDetails logoutDetails = application.getAppData().getLastLogoutDetails();
	    if (logoutDetails == null) {
			return;
		}

		isSynchronizingLogoutDetails = true;
	    LogoutDetailsDto logoutDetailsDto = new LogoutDetailsDto(logoutDetails.getUserId(), logoutDetails.getUtcTimeStamp());
		AtanWebService apiService = new AtanWebService(application.getAppData().getInstallationId(),
				application.getAppData().getAccessToken());
		apiService.logout(logoutDetailsDto, new retrofit2.Callback<ApiResult>() {
			@Override
			public void onResponse(Call<ApiResult> call, Response<ApiResult> response) {
				ApiResult result = response.body();
				if (result != null && result.IsSuccess) {
					application.getAppData().setLastLogoutDetails(null);
					application.saveCurrentState();
				}
				isSynchronizingLogoutDetails = false;
			}

			@Override
			public void onFailure(Call<ApiResult> call, Throwable t) {
				t.printStackTrace();
				isSynchronizingLogoutDetails = false;
			}
		});
    }

    private void onConnectionError() {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Ошибка соединения")
                .setMessage("Пожалуйста, проверьте подключение к интернету и повторите попытку.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        // Outside taps do not close the dialog; the OK button dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Requires a logged-in user, since the user id is read before anything is cleared. A worker
     * thread stores the logout as pending, drops the user and access token and saves. Back on the
     * main thread, the logout request is sent.
     */
    private void logOut() {
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage("Выход");
        progress.setCanceledOnTouchOutside(false);
        progress.show();

        // Captured before the background step sets the user to null, as later reads could not get
        // the id.
        final String loggedOutUserId = application.getAppData().getUser().getId();
        final long logoutTimeStamp = DateTimeHelper.getUtcEpochTimestamp();

        final Runnable onUserDataCleared = new Runnable() {
            @Override
            public void run() {
                LogoutDetailsDto logoutDetailsDto = new LogoutDetailsDto(loggedOutUserId, logoutTimeStamp);
                // Built after the access token was cleared, so this request carries no access
                // token; the user is named by the DTO's user id.
                AtanWebService apiService = new AtanWebService(application.getAppData().getInstallationId(),
                        application.getAppData().getAccessToken());
                apiService.logout(logoutDetailsDto, new retrofit2.Callback<ApiResult>() {
                    @Override
                    public void onResponse(Call<ApiResult> call, Response<ApiResult> response) {
                        ApiResult result = response.body();
                        if (result != null && result.IsSuccess) {
                            // On failure the pending details stay saved, and
                            // synchronizeLogoutDetails resends them in a later round.
                            application.getAppData().setLastLogoutDetails(null);
                            application.saveCurrentStateInBackground();
                        }
                        progress.dismiss();
                    }

                    @Override
                    public void onFailure(Call<ApiResult> call, Throwable t) {
                        progress.dismiss();
                    }
                });
            }
        };

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                LogoutDetails logoutDetails = new LogoutDetails(loggedOutUserId, logoutTimeStamp);
                application.getAppData().setLastLogoutDetails(logoutDetails);
                application.getAppData().setUser(null);
                application.getAppData().setAccessToken(null);
                // Saved synchronously on the worker thread, so the cleared user is stored before
                // the request is sent.
                application.saveCurrentState();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                onUserDataCleared.run();
            }
        }.execute();
    }

	@Override
	public void showImageGallery(List<WebImage> imagesList) {
		imageGallery.showImageGallery(imagesList);
	}

	@Override
	public void closeImageGallery() {
		imageGallery.closeImageGallery();
	}

	@Override
    public void onBackPressed() {
        if (isSplashScreenVisible) {
            return;
        }
        if (imageGallery.isVisible()) {
            imageGallery.closeImageGallery();
            return;
        }
        Fragment currentView = viewsManager.getCurrentView();
        // Fragments that don't implement IBackBehaviour make back do nothing.
        if (currentView instanceof IBackBehaviour) {
            ((IBackBehaviour) currentView).onBackPressed();
        }
    }

    @Override
    public void onHomePressed() {
        viewsManager.showHomeView();
    }

	@Override
	public void onSettingsPressed() {
		viewsManager.showSettingsView();
	}

	@Override
    public void onHotlinePressed() {
        viewsManager.showHotlineView(false);
    }

    @Override
    public void onUserProfilePressed() {
		viewsManager.showUserProfileView(true);
    }

    @Override
    public void onLogoutPressed() {
        new AlertDialog.Builder(context)
                .setMessage("Выйти из личного кабинета?")
                .setPositiveButton("Выйти", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The home view is shown at once while logout finishes in the background
                        // behind its progress dialog.
                        logOut();
                        viewsManager.showHomeView();
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    @Override
    public void onClosestStationPressed() {
        viewsManager.showClosestStationInfoView();
    }

    @Override
    public void onStationsMapPressed() {
        viewsManager.showStationsMapView();
    }

	@Override
	public void onNewsPressed() {
		// Unlike the push path, which passes a parsed id, this always passes -1.
		viewsManager.showNewsView(-1);
	}

	@Override
    public void onPricesPressed() {
        viewsManager.showFuelPricesView();
    }

    @Override
    public void onCalculatorPressed() {
        viewsManager.showFuelCalculatorView();
    }

    @Override
    public void onHomeBackPressed() {
        // The home fragment's back press is the only path to closing the activity.
        onExit();
    }

    @Override
    public void onStationSelected(int stationId) {
        viewsManager.showStationInfoView(stationId);
    }

    @Override
    public void onPricesBackPressed() {
        viewsManager.showHomeView();
    }

    @Override
    public void onStationsMapBackPressed() {
        viewsManager.showHomeView();
    }

    @Override
    public void onClosestStationInfoBackPressed() {
        viewsManager.showHomeView();
    }

    /**
     * Station info is reached by choosing a station on the map, so back returns to the map rather
     * than home.
     */
    @Override
    public void onStationInfoBackPressed() {
        viewsManager.showStationsMapView();
    }

    @Override
    public void onFuelCalculatorBackPressed() {
        viewsManager.showHomeView();
    }

    @Override
    public void onForgotPasswordPressed() {
    }

    @Override
    public void onLoginConnectionError() {
        onConnectionError();
    }

    @Override
    public void onRegistrationPressed() {
    }

	@Override
	public void onUserProfileBackPressed() {
		viewsManager.showHomeView();
	}

	@Override
	public void onHotlineBackPressed() {
        Fragment prevView = viewsManager.getPreviousView();
        if (prevView != null) {
            viewsManager.showView(prevView);
        }
        else {
            viewsManager.showHomeView();
        }
	}

	@Override
	public void onLoginRequired() {
        Runnable onLoginCancel = new Runnable() {
            @Override
            public void run() {
                viewsManager.showHotlineView(false);
            }
        };
        Runnable onLoginSuccess = new Runnable() {
            @Override
            public void run() {
                viewsManager.showHotlineView(true);
            }
        };
        viewsManager.showLoginView(onLoginSuccess, onLoginCancel);
	}

    @Override
    public void onNewsBackPressed() {
        viewsManager.showHomeView();
    }

    @Override
    public void onDatabaseUpdated() {
        viewsManager.onDatabaseUpdated();
    }

    private void onExit() {
        // Two back presses within 3000 ms are needed to finish; a single press only shows the
        // toast and arms the flag.
        if (!isExitConfirmed) {
            Toast.makeText(context, "Для выхода нажмите \"назад\" ещё раз", Toast.LENGTH_SHORT).show();
            isExitConfirmed = true;
            (new Handler()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        isExitConfirmed = false;
                    }
                },
                3000
            );
        }
        else {
            finish();
        }
    }

	@Override
	public void onSettingsBackPressed() {
		viewsManager.showHomeView();
	}
}

package ru.quarebex.android.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ru.quarebex.android.app.AtanApplication;
import ru.quarebex.android.app.R;
import ru.quarebex.android.app.model.IBackBehaviour;
import ru.quarebex.android.app.model.domain.News;

/**
 * Start screen with navigation buttons and a badge showing the unread news count; button presses
 * go to the hosting activity.
 */
public class HomeFragment extends Fragment implements IBackBehaviour  {
  private IHomeInteractionListener listener;
  private ViewGroup layout;
  private AtanApplication application;
  private ImageButton btnClosestStation;
  private ImageButton btnStationsMap;
  private ImageButton btnNews;
  private ImageButton btnPrices;
  private ImageButton btnCalculator;
  private Context context;
  private boolean isLayoutExists = false;

  public static HomeFragment newInstance() {
    return new HomeFragment();
  }

  @Override
  public void onResume() {
    super.onResume();
    this.isLayoutExists = true;
    // Updates that came while paused were ignored, so the count is taken afresh.
    updateFreshNewsCount();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    layout = (ViewGroup) inflater.inflate(R.layout.fragment_home, container, false);
    btnClosestStation = (ImageButton) layout.findViewById(R.id.home_btn_closestStation);
    btnStationsMap = (ImageButton) layout.findViewById(R.id.home_btn_stationsMap);
    btnNews = (ImageButton) layout.findViewById(R.id.home_btn_news);
    btnPrices = (ImageButton) layout.findViewById(R.id.home_btn_prices);
    btnCalculator = (ImageButton) layout.findViewById(R.id.home_btn_calculator);

    // Set before updateFreshNewsCount, which does nothing while this flag is false.
    this.isLayoutExists = true;
    updateFreshNewsCount();
    subscribeListener();
    return layout;
  }


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
    this.application = (AtanApplication) getActivity().getApplication();
    // The hosting activity must implement IHomeInteractionListener, or this cast throws.
    this.listener = (IHomeInteractionListener) context;
  }

  @Override
  public void onPause() {
    super.onPause();
    this.isLayoutExists = false;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared on detach; button handlers and back press use it without a null check.
    this.listener = null;
  }

  public interface IHomeInteractionListener {
    void onHomeBackPressed();

    void onStationsMapPressed();

    void onPricesPressed();

    void onNewsPressed();

    void onClosestStationPressed();

    void onCalculatorPressed();
  }

  /**
   * Counts news items not marked as read in the application database.
   */
  private int getFreshNewsCount() {
    int freshNewsCount = 0;
    for (News item : application.getAppData().getDatabase().getNews()) {
      if (!item.isRead()) freshNewsCount++;
    }
    return freshNewsCount;
  }

  /**
   * Safe to call from outside at any time; ignored while the view is not live.
   */
  public void updateFreshNewsCount() {
    if (!isLayoutExists) return;
    int freshNewsCount = getFreshNewsCount();
    showFreshNewsBadge(freshNewsCount);
  }

  private void showFreshNewsBadge(int freshNewsCount) {
    View badgeView = layout.findViewById(R.id.badgeFreshNewsCount);
    TextView lblFreshNewsCount = (TextView) layout.findViewById(R.id.lblFreshNewsCount);
    lblFreshNewsCount.setText(Integer.toString(freshNewsCount));
    // The badge is hidden entirely when the count is zero.
    badgeView.setVisibility(freshNewsCount > 0 ? View.VISIBLE : View.GONE);
  }

  private void subscribeListener() {
    btnStationsMap.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onStationsMapPressed();
      }
    });

    btnPrices.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onPricesPressed();
      }
    });

    btnNews.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onNewsPressed();
      }
    });

    btnClosestStation.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onClosestStationPressed();
      }
    });

    btnCalculator.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onCalculatorPressed();
      }
    });
  }

  @Override
  public void onBackPressed() {
    listener.onHomeBackPressed();
  }
}

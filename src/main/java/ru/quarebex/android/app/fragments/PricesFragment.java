/*
 * Shows fuel prices as a vertical list ordered by sort order, with a caption giving the date the
 * prices apply to. newInstance supplies the first list and date, and onCreateView renders them.
 * updatePrices(list, date, flag) always refreshes the date caption. It rebuilds the rows only when
 * the new list differs item by item, optionally after a one-second progress dialog. Updates are
 * ignored while the fragment is paused. Each row's icon is looked up by a drawable name built from
 * the fuel type id.
 */
package ru.quarebex.android.app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import ru.quarebex.android.app.AtanApplication;
import ru.quarebex.android.app.R;
import ru.quarebex.android.app.helpers.DateTimeHelper;
import ru.quarebex.android.app.helpers.Utils;
import ru.quarebex.android.app.model.IBackBehaviour;
import ru.quarebex.android.app.model.domain.FuelType;
import ru.quarebex.android.app.ui.Fonts;

public class PricesFragment extends Fragment implements IBackBehaviour {

    /**
     * Kept sorted ascending by getSortOrder, so hasFreshPrices can compare the lists position by
     * position.
     */
    private List<FuelType> fuelTypes;
    private ViewGroup layout;
    private Context context;
    private AtanApplication application;
    private IPricesInteractionListener listener;
    private LayoutInflater inflater;
    private Resources resources;
    private Date pricesDate;
    private Handler handler = new Handler();
    /**
     * The dialog of an update still waiting on the handler; closed with the view.
     */
    private ProgressDialog progressDialog;
    /**
     * True from view creation or resume until pause; updatePrices(List, Date, boolean) returns at
     * once while it is false.
     */
    private boolean isLayoutExists = false;

    /**
     * The list is sorted in place, so the caller's list is reordered too.
     */
    public static PricesFragment newInstance(List<FuelType> fuelTypes, Date date) {
        PricesFragment fragment = new PricesFragment();
        fragment.setFuelTypes(fuelTypes);
        fragment.pricesDate = date;

        return fragment;
    }

    public Date getPricesUpdateDate() {
        return pricesDate;
    }

    @Override
    public void onResume() {
        super.onResume();

        isLayoutExists = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A pending update has no view left to fill; it is dropped and its dialog closed.
        handler.removeCallbacksAndMessages(null);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isLayoutExists = false;
    }

    public void updatePrices(final List<FuelType> fuelTypes, Date pricesDate, boolean showProgressDialog) {
        if (!isLayoutExists) {
            return;
        }

        // The date is stored and shown before the freshness check, so the caption updates even
        // when the prices themselves are unchanged.
        this.pricesDate = pricesDate;
        refreshUpdateDate();

        if (!hasFreshPrices(fuelTypes)) {
            return;
        }

        Runnable doUpdate = new Runnable() {
            @Override
            public void run() {
                setFuelTypes(fuelTypes);
                updatePrices();
            }
        };

        // With the dialog, the swap runs one second later on the main-thread handler and the
        // dialog is dismissed right after it.
        if (showProgressDialog) {
            final ProgressDialog progressDialog = new ProgressDialog(context);
            this.progressDialog = progressDialog;

            progressDialog.setMessage("обновление");
            progressDialog.show();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    doUpdate.run();
                    progressDialog.dismiss();
                }
            }, 1000);
        }
        else {
            doUpdate.run();
        }
    }

    private void updatePrices() {
        fillPricesList();
        refreshUpdateDate();
    }

    private void refreshUpdateDate() {
        // Formats the date as two-digit day, two-digit month and four-digit year, separated by
        // dots.
        String priceDateText = DateTimeHelper.toString(pricesDate, "dd.MM.yyyy");
        TextView updatePricesDate = (TextView) layout.findViewById(R.id.lblFuelPricesDate);
        updatePricesDate.setText("*Стоимость топлива по состоянию на " + priceDateText);
    }

    private void sortFuelTypes(List<FuelType> fuelTypes) {
        Collections.sort(fuelTypes, new Comparator<FuelType>() {
            @Override
            public int compare(FuelType left, FuelType right) {
                // Ascending order: a type with sort order 1 comes before one with 3, since 1 minus
                // 3 is negative.
                return left.getSortOrder() - right.getSortOrder();
            }
        });
    }

    private void setFuelTypes(List<FuelType> fuelTypes) {
        sortFuelTypes(fuelTypes);
        this.fuelTypes = fuelTypes;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        // context is set in onAttach, which runs before onCreateView, so it is available here.
        resources = context.getResources();
        layout = (ViewGroup) inflater.inflate(R.layout.fragment_prices, container, false);

        ((TextView)layout.findViewById(R.id.lblFuelType)).setTypeface(Fonts.BEBAS_NEUE_BOLD);
        ((TextView)layout.findViewById(R.id.lblFuelPrice)).setTypeface(Fonts.BEBAS_NEUE_BOLD);

        isLayoutExists = true;
        updatePrices();

        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        application = (AtanApplication) getActivity().getApplication();
        // The host activity must implement IPricesInteractionListener, or this cast throws
        // ClassCastException.
        listener = (IPricesInteractionListener) getActivity();
    }

    @Override
    public void onBackPressed() {
        listener.onPricesBackPressed();
    }

    /**
     * Builds a new list layout on every call and then replaces the container's children, so
     * repeated refreshes never stack duplicate rows.
     */
    private void fillPricesList() {
        ViewGroup container = (ViewGroup) layout.findViewById(R.id.fuelTypesListContainer);
        LinearLayout listLayout = new LinearLayout(context);
        listLayout.setOrientation(LinearLayout.VERTICAL);
        listLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        listLayout.removeAllViews();

        int index = 0;

        for (FuelType fuelType : fuelTypes) {
            View item = inflater.inflate(R.layout.prices_list_item, listLayout, false);
            fillPriceListItem(item, fuelType, index++);
            listLayout.addView(item);
        }

        container.removeAllViews();
        container.addView(listLayout);
    }

    private View fillPriceListItem(View item, FuelType fuelType, int index) {
        // Rows 0, 2, 4 have their background cleared while odd rows keep the layout's background,
        // which gives alternating stripes.
        if (index % 2 == 0) {
            item.setBackgroundResource(0);
        }

        TextView fuelName = (TextView) item.findViewById(R.id.lblPriceItemFuelName);
        fuelName.setText(fuelType.getName());
        fuelName.setTypeface(Fonts.BEBAS_NEUE_BOLD);

        TextView fuelPrice = (TextView) item.findViewById(R.id.lblPriceItemFuelPrice);
        fuelPrice.setText(Utils.formatDecimalNumber(fuelType.getPrice(), false));
        fuelPrice.setTypeface(Fonts.BEBAS_NEUE_BOLD);

        TextView currency = (TextView) item.findViewById(R.id.lblCurrency);
        currency.setTypeface(Fonts.BEBAS_NEUE_BOLD);

        ImageView imgFuelIcon = (ImageView) item.findViewById(R.id.imgPriceItemFuelIcon);
        imgFuelIcon.setImageResource(getResourceById(fuelType.getId()));

        return item;
    }

    /**
     * For id 3 the name is "icon_fuel_3"; getIdentifier returns 0 when the package has no drawable
     * by that name.
     */
    private int getResourceById(int id) {
        String name = String.format("icon_fuel_%d", id);
        return resources.getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Sorts the incoming list in place first. Returns true when the sizes differ or any position
     * holds a type that isSame rejects; identical lists give false.
     */
    private boolean hasFreshPrices(List<FuelType> fuelTypes) {
        sortFuelTypes(fuelTypes);

        if (this.fuelTypes.size() == fuelTypes.size()) {
            for (int i = 0; i < this.fuelTypes.size(); i++) {
                if (!this.fuelTypes.get(i).isSame(fuelTypes.get(i))) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    /**
     * Implemented by the host activity to handle back navigation away from the prices screen.
     */
    public interface IPricesInteractionListener {
        void onPricesBackPressed();
    }
}

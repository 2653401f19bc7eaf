/*
 * Supplies rows for a non-clickable price list of fuel types. The constructor sorts the given list
 * in place by sort order and keeps it, and getView fills each row with the fuel's name, formatted
 * price, currency label and an icon found by fuel id. Rows alternate background shades, and every
 * text gets the same bold typeface.
 */
package ru.quarebex.android.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import ru.quarebex.android.app.R;
import ru.quarebex.android.app.helpers.Utils;
import ru.quarebex.android.app.model.domain.FuelType;
import ru.quarebex.android.app.ui.Fonts;

public class FuelPricesAdapter extends BaseAdapter {
    private final List<FuelType> fuelTypes;
    private LayoutInflater inflater;
    private static HashMap<Integer, Integer> icons = new HashMap<Integer, Integer>();
    private Context context;

    public FuelPricesAdapter(Context context, List<FuelType> fuelTypes) {
        this.context = context;
        // Sorts the caller's list itself, not a copy, ascending by getSortOrder; for sort orders
        // 3, 1, 2 the list becomes 1, 2, 3, which is also the row order.
        Collections.sort(fuelTypes, new Comparator<FuelType>() {
            @Override
            public int compare(FuelType p1, FuelType p2) {
                return p1.getSortOrder() - p2.getSortOrder();
            }
        });
        this.fuelTypes = fuelTypes;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isEnabled(int pos) {
        // Every row reports itself disabled, so the list shows no press or selection state and
        // delivers no item clicks for these rows.
        return false;
    }

    @Override
    public int getCount() {
        return fuelTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return fuelTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the fuel type ids, not list positions.
        return fuelTypes.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.prices_list_item, parent, false);
        }

        // Even rows clear their background; odd rows get the layout's background back, as a
        // recycled even-row view may be reused for them.
        if (position % 2 == 0) {
            convertView.setBackgroundResource(0);
        } else {
            convertView.setBackgroundResource(R.color.row);
        }

        FuelType fuelType = (FuelType)getItem(position);

        TextView name = (TextView) convertView.findViewById(R.id.lblPriceItemFuelName);
        name.setText(fuelType.getName());
        name.setTypeface(Fonts.BEBAS_NEUE_BOLD);

        TextView price = (TextView)convertView.findViewById(R.id.lblPriceItemFuelPrice);
        price.setText(Utils.formatDecimalNumber(fuelType.getPrice(), false));
        price.setTypeface(Fonts.BEBAS_NEUE_BOLD);

        TextView currency = (TextView)convertView.findViewById(R.id.lblCurrency);
        currency.setTypeface(Fonts.BEBAS_NEUE_BOLD);

        ImageView image = (ImageView)convertView.findViewById(R.id.imgPriceItemFuelIcon);
        image.setImageResource(getResourceById(fuelType.getId()));

        return convertView;
    }

    /**
     * Builds the drawable name from the id and resolves it at run time, e.g. id 5 looks up
     * icon_fuel_5 in this app's package; getIdentifier returns 0 when no such drawable exists.
     */
    private int getResourceById(int id) {
        return context.getResources().getIdentifier(String.format("icon_fuel_%d", id), "drawable", context.getPackageName());
    }
}

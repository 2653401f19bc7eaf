/*
 * Adapts fuel types for a spinner, drawing both the closed selection and the drop-down rows
 * through one method, so both show a small fuel icon and the name in the bold typeface with
 * alternating row shades. The items themselves live in the ArrayAdapter base, built from an array
 * of the given list, and are read back through getItem.
 */
package ru.quarebex.android.app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.quarebex.android.app.R;
import ru.quarebex.android.app.model.domain.FuelType;
import ru.quarebex.android.app.ui.Fonts;

public class FuelSpinnerAdapter extends ArrayAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Kept alongside the base adapter's items; getCustomView reads items only through getItem.
     */
    private List<FuelType> fuelTypes;

    public FuelSpinnerAdapter(Context context, int textViewResourceId, List<FuelType> fuelTypes) {
        super(context, textViewResourceId, fuelTypes.toArray());

        this.context = context;
        this.fuelTypes = fuelTypes;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Reuses convertView when given, otherwise inflates the spinner row layout without attaching
     * it to parent, since the spinner adds the returned view itself.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fuel_list_spinner_item, parent, false);
        }

        // Even rows clear their background and odd rows get the layout default back, as a reused
        // view may come from an even row.
        if (position % 2 == 0) {
            convertView.setBackgroundResource(0);
        } else {
            convertView.setBackgroundResource(R.color.row);
        }

        FuelType fuelType = (FuelType)getItem(position);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.imgFuelIcon);
        int fuelTypeId = fuelType.getId();
        int imageId = getImageById(fuelTypeId);
        imageView.setImageResource(imageId);

        TextView label = (TextView) convertView.findViewById(R.id.lblFuelName);
        label.setText(fuelType.getName());
        label.setTypeface(Fonts.BEBAS_NEUE_BOLD);

        return convertView;
    }

    /**
     * Same naming scheme as the price list but with the small icon set, e.g. id 3 resolves
     * icon_fuel_s_3; a missing drawable gives 0.
     */
    private int getImageById(int id) {
        return context.getResources().getIdentifier(String.format("icon_fuel_s_%d", id), "drawable", context.getPackageName());
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }
}

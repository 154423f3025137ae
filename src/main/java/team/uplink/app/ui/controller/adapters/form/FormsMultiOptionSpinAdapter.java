/*
 * Feeds a spinner with FormValue options, showing each option's name in the TextView with id tv.
 * Position 0 acts as a placeholder: isEnabled makes it unselectable in the dropdown, and
 * getDropDownView colors it grey while every other row is set black.
 */
package team.uplink.app.ui.controller.adapters.form;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.objects.FormValue;

public class FormsMultiOptionSpinAdapter extends ArrayAdapter<FormValue> {
    private List<FormValue> mOptions;
    private static final int LEVEL_PADDING = 10;

    public FormsMultiOptionSpinAdapter(@NonNull Context context, int resource, List<FormValue> options) {
        super(context, resource, options);
        mOptions = options;
    }

    @Override
    public int getCount() {
        return mOptions.size();
    }

    @Override
    public FormValue getItem(int position) {
        return mOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the option's hashCode, not from the position.
        return mOptions.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        TextView txv = view.findViewById(R.id.tv);
        txv.setText(mOptions.get(position).getName());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Built through super.getView, so dropdown rows use the same layout resource as the closed
        // spinner.
        View view = super.getView(position, convertView, parent);

        if(position == 0) {
            TextView txv = view.findViewById(R.id.tv);
            txv.setTextColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey));
        }
        else {
            TextView txv = view.findViewById(R.id.tv);
            // Black is set explicitly because a row view reused from position 0 would otherwise
            // keep its grey color.
            txv.setTextColor(Color.BLACK);
        }
        TextView txv = view.findViewById(R.id.tv);
        txv.setText(mOptions.get(position).getName());

        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Returning false for position 0 keeps the placeholder from being picked in the dropdown
        // list.
        return position != 0;
    }

}

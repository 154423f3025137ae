/*
 * Feeds a spinner with FormRequestState values, keeping its own reference to the list passed to
 * ArrayAdapter and answering count, item and id from it. Both the closed view and dropdown rows
 * come from super.getView, which inflates the resource given to the constructor. The TextView with
 * id tv in that layout then gets the state's getStringRepresentation(false) text.
 */
package team.uplink.app.ui.controller.adapters.form;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.objects.enums.FormRequestState;

public class FormRequestStatesSpinAdapter extends ArrayAdapter<FormRequestState> {
    private List<FormRequestState> mStates;
    private static final int LEVEL_PADDING = 10;

    public FormRequestStatesSpinAdapter(@NonNull Context context, int resource, List<FormRequestState> states) {
        super(context, resource, states);
        mStates = states;
    }

    @Override
    public int getCount() {
        return mStates.size();
    }

    @Override
    public FormRequestState getItem(int position) {
        return mStates.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the state's hashCode, not from the position.
        return mStates.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        TextView txv = view.findViewById(R.id.tv);
        txv.setText(mStates.get(position).getStringRepresentation(false));
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Built through super.getView, so dropdown rows use the same layout resource as the closed
        // spinner and need the same tv id.
        View view = super.getView(position, convertView, parent);

        TextView txv = view.findViewById(R.id.tv);
        txv.setText(mStates.get(position).getStringRepresentation(false));
        return view;
    }
}

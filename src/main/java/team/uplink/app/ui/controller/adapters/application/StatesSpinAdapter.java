/*
 * Feeds application states to a spinner and shows each state's text in the dropdown. The closed
 * spinner can show a localized hint in place of the first state. The hint appears only when
 * position 0 is shown, hints are enabled, and no item is marked as selected. The applications list
 * passes itemSelected as whether the application already has a state.
 */
package team.uplink.app.ui.controller.adapters.application;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.objects.ApplicationState;

public class StatesSpinAdapter extends ArrayAdapter<ApplicationState> {

    private Context context;
    private List<ApplicationState> mStates;
    private boolean mShowHint;
    private boolean mItemSelected;

    public StatesSpinAdapter(Context context, int textViewResourceId,
                             List<ApplicationState> groups,
                             boolean showHint, boolean itemSelected) {
        super(context, textViewResourceId, groups);
        this.context = context;
        mStates = groups;
        mShowHint = showHint;
        mItemSelected = itemSelected;
    }

    @Override
    public int getCount() {
        return mStates.size();
    }

    @Override
    public ApplicationState getItem(int index) {
        return mStates.get(index);
    }

    @Override
    public long getItemId(int position) {
        // An index past the end falls back to the hint string's hash. For example, with three
        // states, position 3 yields that hash, while positions 0 to 2 return each state's own
        // hashCode.
        return (mStates != null && (mStates.size() - 1) >= position) ?
                mStates.get(position).hashCode() :
                MyApplication.Companion.getContext().getString(R.string.select_state).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        // The hint only swaps the label, so getItem(0) still returns the first state to any
        // selection listener.
        if (position == 0 && mShowHint && !mItemSelected) {
            ((TextView)v.findViewById(R.id.tv)).setText(
                    MyApplication.Companion.getContext().getString(R.string.select_state));
        } else {
            ((TextView)v.findViewById(R.id.tv)).setText(
                    mStates.get(position).getText());
        }
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The dropdown ignores both hint flags, so every row lists its real state text.
        View v = super.getView(position, convertView, parent);
        ((TextView)v.findViewById(R.id.tv)).setText(mStates.get(position).getText());
        return v;
    }
}

/*
 * Feeds a Spinner with UserState values and labels each row from string resources. Labels follow
 * position, not the value: the first entry always reads absent and the second available, so the
 * list passed in must be in that order. Closed-view rows and dropdown rows are built the same way,
 * including through the superclass's getView.
 */
package team.uplink.app.ui.controller.adapters.user;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.objects.enums.UserState;

public class UserStateSpinAdapter extends ArrayAdapter<UserState> {

    private List<UserState> mItems;

    public UserStateSpinAdapter(@NonNull Context context, int resource, @NonNull List<UserState> objects) {
        super(context, resource, objects);
        mItems = objects;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public UserState getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the UserState value's hashCode.
        return mItems.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(R.id.tv);
        // Only positions 0 and 1 get a label; any later position keeps the text ArrayAdapter set
        // from the item.
        switch (position) {
            case 0:
                textView.setText(MyApplication.Companion.getContext().getString(R.string.absent));
                break;
            case 1:
                textView.setText(MyApplication.Companion.getContext().getString(R.string.available));
                break;
        }
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Built exactly like getView, so dropdown rows look the same as the closed view.
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(R.id.tv);
        switch (position) {
            case 0:
                textView.setText(MyApplication.Companion.getContext().getString(R.string.absent));
                break;
            case 1:
                textView.setText(MyApplication.Companion.getContext().getString(R.string.available));
                break;
        }
        return view;
    }
}

/*
 * Feeds a Spinner with users, showing each name in the TextView with id tv from the given layout,
 * both in the closed view and in the dropdown. The first entry is reported as disabled, so it
 * cannot be picked from the dropdown.
 */
package team.uplink.app.ui.controller.adapters.user;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.objects.User;

public class UserSpinAdapter extends ArrayAdapter<User> {

    private List<User> mUsers;

    public UserSpinAdapter(@NonNull Context context, int resource, @NonNull List<User> objects) {
        super(context, resource, objects);
        mUsers = objects;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public User getItem(int position) {
        return mUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids follow User.hashCode, so two users with equal hashes share an id.
        return mUsers.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(R.id.tv);
        textView.setText(mUsers.get(position).getName());
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The dropdown row is built by the superclass's getView with the same layout, then given
        // black text.
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(R.id.tv);
        textView.setTextColor(Color.BLACK);
        textView.setText(mUsers.get(position).getName());
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        // Position 0 is reported as disabled, so the dropdown will not select it.
        return position != 0;
    }
}

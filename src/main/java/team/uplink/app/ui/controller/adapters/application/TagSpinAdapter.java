/*
 * Shows tags in a spinner by name, in both the closed view and the dropdown. Each row overwrites
 * the tv text view of the layout given to the constructor.
 */
package team.uplink.app.ui.controller.adapters.application;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.objects.Tag;

public class TagSpinAdapter extends ArrayAdapter<Tag> {
    private List<Tag> mTagItems;

    private final static int LEVEL_PADDING = 10;

    public TagSpinAdapter(Context context, int textViewResourceId,
                          List<Tag> tags) {
        super(context, textViewResourceId, tags);
        // getCount and getItem read this caller-supplied list, so the position must be below its
        // size or get throws.
        mTagItems = tags;
    }

    @Override
    public int getCount() {
        return mTagItems.size();
    }

    @Override
    public Tag getItem(int index) {
        return mTagItems.get(index);
    }

    @Override
    public long getItemId(int position) {
        // Ids are each tag's hashCode, so two tags with equal hashes share an id.
        return mTagItems.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Super inflates or reuses the row and labels it from the item's toString, so the name is
        // written over that label.
        View v = super.getView(position, convertView, parent);
        ((TextView)v.findViewById(R.id.tv)).setText(mTagItems.get(position).getName());
        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        ((TextView)v.findViewById(R.id.tv)).setText(mTagItems.get(position).getName());
        return v;
    }
}

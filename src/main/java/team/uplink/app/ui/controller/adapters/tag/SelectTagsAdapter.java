/*
 * Shows selectable tags as rows with a checkbox and forwards the tapped row's tag id to the
 * select-tags screen's checkbox listener. Checked states live in a map from tag id to Boolean,
 * kept apart from the tag list, and each bind reads the row's state from it. The list and map can
 * be reloaded from the tag database (update), swapped whole (updateTags, updateStates) or changed
 * for one tag (updateTag), each followed by the matching notify call. A tap does not toggle the
 * checkbox here; rows change only through those update methods.
 */
package team.uplink.app.ui.controller.adapters.tag;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.TagType;
import team.uplink.app.ui.controller.activities.tags.SelectTagsActivty;

public class SelectTagsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private List<Tag> mItems;
    HashMap<String, Boolean> mCheckedStates; // tag_id : selected

    private SelectTagsActivty.OnCheckboxClickedListener mClickedListener;

    public SelectTagsAdapter(List<Tag> items, HashMap<String, Boolean> checkedStates, SelectTagsActivty.OnCheckboxClickedListener listener) {
        mItems = items;
        mCheckedStates = checkedStates;
        mClickedListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_multiselect, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;

        viewHolder.mItemView.setTag(mItems.get(position).getId());
        viewHolder.mItemView.setOnClickListener(this);

        viewHolder.mNameTv.setText(mItems.get(position).getName());
        // The map value is unboxed into setChecked, so every shown tag's id needs an entry in
        // mCheckedStates.
        viewHolder.mCheckbox.setChecked(mCheckedStates.get(mItems.get(position).getId()));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * reloads the selectable tags and their checked states from the database
     */
    public void update() {
        // get updated values
        int size = mItems.size();
        // Replaces the list object rather than clearing it, so the list given to the constructor
        // is no longer held; a new map is built as well.
        mItems = DbTagsManager.getTags(TagType.SELECTABLE);
        mCheckedStates = new HashMap<>();

        if (mItems.size() > 0) {

            List<Tag> myTags = DbTagsManager.getMyTags(false);

            for (Tag item : mItems) {
                // A tag is checked when it appears among the user's own tags, matched with Tag's
                // equals. With no selectable tags, the map stays empty.
                mCheckedStates.put(item.getId(), myTags.contains(item));
            }
        }

        // notify adapter of change
        notifyItemRangeRemoved(0, size);
        // The old size was saved before reassignment so the removal covers exactly the previous
        // rows; for example, 4 old and 6 new rows remove 0..3 and then insert 0..5.
        notifyItemRangeInserted(0, mItems.size());
    }

    /**
     * updates the checked state of a single tag
     *
     * @param tagId updated tag
     * @param state new checked state
     */
    public void updateTag(String tagId, boolean state) {
        // The map is updated even if no listed tag matches. Only the first matching row, compared
        // ignoring case, is redrawn.
        mCheckedStates.put(tagId, state);

        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getId().equalsIgnoreCase(tagId)) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * replaces the displayed tags and their checkbox states
     *
     * @param items List of the selectable tags
     * @param states update HashMap of the checkboxes states
     */
    public void updateTags(List<Tag> items, HashMap<String, Boolean> states) {
        mCheckedStates = states;

        int size = mItems.size();

        // Clears and refills the list currently held, so the contents of items are copied in and
        // the items object itself is not kept.
        mItems.clear();
        mItems.addAll(items);

        notifyItemRangeRemoved(0, size);
        notifyItemRangeInserted(0, mItems.size());
    }

    /**
     * updates all of the currently displayed items' states
     *
     * @param states update HashMap of the checkboxes states
     */
    public void updateStates(HashMap<String, Boolean> states) {
        mCheckedStates = states;
        // Only checkbox states change, so rows are rebound in place without any removal or
        // insertion.
        notifyItemRangeChanged(0, mItems.size());
    }

    @Override
    public void onClick(View view) {
        String id = (String)view.getTag();
        mClickedListener.onCheckboxClick(id);
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView mNameTv;
        private View mItemView;
        private CheckBox mCheckbox;

        public ItemViewHolder(View itemView) {
            super(itemView);

            mNameTv = itemView.findViewById(R.id.item_name_tv);
            mItemView = itemView.findViewById(R.id.item);
            mCheckbox = itemView.findViewById(R.id.item_checkbox);
        }
    }
}

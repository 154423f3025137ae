/*
 * Lists tag search results by name and reports the tapped tag's id to a SearchItemClickedListener.
 * addTag adds a tag only if no listed tag has the same id and keeps the list sorted by Tag's
 * natural order; otherwise it shows a short toast. removeTag and updateTags edit that same list,
 * which is the caller's list from the constructor and is also returned live by getTags. Each bind
 * stores the tag id as the row's view tag, and onClick reads it back as a String.
 */
package team.uplink.app.ui.controller.adapters.tag;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.listeners.SearchItemClickedListener;
import team.uplink.app.model.objects.Tag;

class SearchTagsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private List<Tag> mTags;
    private SearchItemClickedListener mOnClickListener;

    public SearchTagsAdapter(List<Tag> tags, SearchItemClickedListener onClickListener) {
        mTags = tags;
        mOnClickListener = onClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_search_suggestions_item, parent, false);
        return new TagViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TagViewHolder viewHolder = (TagViewHolder) holder;

        viewHolder.mNameTv.setText(mTags.get(position).getName());
        // The id, not the position, is stored, so onClick can hand it straight to the listener
        // without looking it up in mTags.
        viewHolder.mItemView.setTag(mTags.get(position).getId());
        viewHolder.mItemView.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return mTags.size();
    }

    /**
     * method to update tags post-search
     * it checks for already selected tags, so it won't add them as another suggestion
     *
     * @param tag tag to add to suggestions list
     */
    public void addTag(Tag tag) {
        if (tag != null) {
            boolean add = true;

            for (Tag itemTag : mTags) {
                if (itemTag.getId().equals(tag.getId())) {
                    add = false;
                    break;
                }
            }

            if (add) {

                mTags.add(tag);

                // Sorting can move any row, so the whole list is redrawn rather than a single
                // insertion being reported.
                Collections.sort(mTags);
                notifyDataSetChanged();
            } else {
                Toast.makeText(MyApplication.Companion.getContext(), tag.getName() + MyApplication.Companion.getContext().getString(R.string.already_selected), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void removeTag(String tagId) {
        for (int i = 0; i < mTags.size(); i++) {
            if (mTags.get(i).getId().equals(tagId)) {

                // Only the first tag with this id is removed; an id that is not listed changes
                // nothing.
                mTags.remove(i);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void updateTags(List<Tag> tags) {

        // Clearing and refilling keeps the same list object, so a list obtained earlier from
        // getTags still reflects the adapter.
        mTags.clear();
        mTags.addAll(tags);

        notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        String tagId = (String) view.getTag();
        mOnClickListener.onSearchItemClicked(tagId);
    }

    public List<Tag> getTags() {
        return mTags;
    }

    public class TagViewHolder extends RecyclerView.ViewHolder {

        private TextView mNameTv;
        private View mItemView;

        public TagViewHolder(View itemView) {
            super(itemView);

            mNameTv = itemView.findViewById(R.id.tag_search_suggestion_item_name_tv);

            mItemView = itemView.findViewById(R.id.tag_search_suggestion_item);
        }
    }

}

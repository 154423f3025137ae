/*
 * Lists pinboards, each as a title plus a row of tag chips, and reports taps back to the
 * activity's listener. Binding stores the row position as a view tag, and onClick reads it back to
 * find the tapped pinboard. The contents are replaced wholesale through update, which rebinds
 * every row, and the listener can be cleared so that later taps are ignored.
 */
package team.uplink.app.ui.controller.adapters.pinboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.lujun.androidtagview.TagContainerLayout;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.ui.controller.activities.pinboard.PinboardsActivity;

public class PinboardsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private List<Pinboard> mPinboards;
    private PinboardsActivity.OnPinboardClickListener mOnClickListener;

    public PinboardsAdapter(PinboardsActivity.OnPinboardClickListener onClickListener) {

        this.mPinboards = new ArrayList<>();
        mOnClickListener = onClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.pinboard_item, parent, false);
        return new PinboardViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        PinboardViewHolder pinboardViewHolder = (PinboardViewHolder)holder;
        // The position tag lets the one shared onClick map any tapped view back to its pinboard.
        pinboardViewHolder.mItemView.setTag(position);
        pinboardViewHolder.mItemView.setOnClickListener(this);

        pinboardViewHolder.mTitleTv.setText(mPinboards.get(position).getTitle());
        // Holders are recycled, so old chips are cleared before the new tag names are set.
        // Otherwise a reused row could show the tags of a different pinboard.
        pinboardViewHolder.mTagLayout.removeAllTags();
        pinboardViewHolder.mTagLayout.setTags(TagsHelper.getTagNames(mPinboards.get(position).getTags()));

        // The tag container gets the same position tag and listener, so a tap on the chips area
        // opens the pinboard just as a tap on the row does.
        pinboardViewHolder.mTagLayout.setTag(position);
        pinboardViewHolder.mTagLayout.setOnClickListener(this);
    }

    @Override
    public int getItemCount() {
        return mPinboards.size();
    }

    /**
     * Replaces the contents entirely and asks for a full rebind, which also refreshes every stored
     * position tag.
     */
    public void update(List<Pinboard> list) {

        mPinboards.clear();
        mPinboards.addAll(list);

        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

        // After removeOnClickListener has been called, taps are silently dropped.
        if (mOnClickListener != null) {
            int position = (Integer) v.getTag();
            mOnClickListener.onClick(mPinboards.get(position));
        }
    }

    public void removeOnClickListener() {
        mOnClickListener = null;
    }

    /**
     * Caches the title, the tag container and the clickable item view, which is looked up by id
     * inside the inflated layout.
     */
    public static class PinboardViewHolder extends RecyclerView.ViewHolder {

        TextView mTitleTv;
        TagContainerLayout mTagLayout;
        View mItemView;

        public PinboardViewHolder(@NonNull View itemView) {

            super(itemView);

            mTitleTv = itemView.findViewById(R.id.pinboard_item_title_tv);
            mItemView = itemView.findViewById(R.id.pinboard_item);
            mTagLayout = itemView.findViewById(R.id.tag_container_layout);
        }
    }

}

/*
 * Binds suggestions to rows that show a title, text, a relative time and a coloured state label,
 * and keeps the list in step with single-item and bulk changes through RecyclerView's fine-grained
 * notify calls. The adapter holds the caller's list itself, so add, remove, update and replace
 * calls change that same list. Each row's tag is its bound position, and taps are forwarded as the
 * raw view, so a listener can read the tag and call getSuggestion to get the item. Updates and
 * removals find suggestions by topic.
 */
package team.uplink.app.ui.controller.adapters.suggestion;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.objects.Suggestion;
import team.uplink.app.ui.objects.views.VerticalTextView;

public class SuggestionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private List<Suggestion> mSuggestions;
    private View.OnClickListener mOnClickListener;

    public SuggestionsAdapter(List<Suggestion> suggestions, View.OnClickListener listener) {
        // Keeps the reference, not a copy, so changes made here and by the caller act on one
        // shared list.
        mSuggestions = suggestions;
        mOnClickListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.suggestion_item, parent, false);
        return new SuggestionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SuggestionViewHolder viewHolder = (SuggestionViewHolder) holder;

        viewHolder.mItemView.setTag(position);
        viewHolder.mItemView.setOnClickListener(this);

        viewHolder.mTitleTv.setText(mSuggestions.get(position).getTitle());
        viewHolder.mTextTv.setText(mSuggestions.get(position).getText());
        viewHolder.mTimeTv.setText(DateHelper.getRelativeDateWithTodayTimeString(mSuggestions.get(position).getTimestamp()));

        // Holders are recycled, so each of the three states sets both the label text and the
        // background on every bind.
        switch (mSuggestions.get(position).getState()) {
            case PENDING:
                viewHolder.mStateTv.setText(MyApplication.Companion.getContext().getString(R.string.pending_suggestion));
                viewHolder.mStateTv.setBackgroundResource(R.color.grey);
                break;
            case OPEN:
                viewHolder.mStateTv.setText(MyApplication.Companion.getContext().getString(R.string.open_suggestion));
                viewHolder.mStateTv.setBackgroundResource(R.color.primary);
                break;
            case CLOSED:
                viewHolder.mStateTv.setText(MyApplication.Companion.getContext().getString(R.string.closed_suggestion));
                viewHolder.mStateTv.setBackgroundResource(R.color.black);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mSuggestions.size();
    }

    public void addSuggestion(Suggestion suggestion) {
        if (suggestion != null) {

            mSuggestions.add(suggestion);
            // The new item is appended, so its position is the last index, size - 1.
            notifyItemInserted(mSuggestions.size() - 1);
        }
    }

    public void addSuggestions(List<Suggestion> suggestions) {
        if (suggestions != null && suggestions.size() > 0) {

            mSuggestions.addAll(suggestions);
            // The start index is the old size. For example, adding 3 items to 2 gives size 5, so
            // the range starts at 5 - 3 = 2 with count 3.
            notifyItemRangeInserted(mSuggestions.size() - suggestions.size(), suggestions.size());
        }
    }

    public void removeSuggestion(Suggestion suggestion) {
        for (int i = 0; i < mSuggestions.size(); i++) {
            if (mSuggestions.get(i).getTopic().equals(suggestion.getTopic())) {

                mSuggestions.remove(i);
                notifyItemRemoved(i);
            }
        }
    }

    public void updateSuggestion(Suggestion suggestion) {
        for (int i = 0; i < mSuggestions.size(); i++) {
            // Every entry with the same topic is replaced and redrawn, not only the first.
            if (mSuggestions.get(i).getTopic().equals(suggestion.getTopic())) {

                mSuggestions.set(i, suggestion);
                notifyItemChanged(i);
            }
        }
    }

    public void update(List<Suggestion> suggestions) {
        int itemCount = mSuggestions.size();
        mSuggestions.clear();
        mSuggestions.addAll(suggestions);
        // itemCount must be read before clear. Old rows are reported removed before new ones are
        // inserted, both from index 0, so going from 3 items to 5 removes 0..2 and then inserts
        // 0..4.
        notifyItemRangeRemoved(0, itemCount);
        notifyItemRangeInserted(0, suggestions.size());
    }

    public void removeOnClickListener(View.OnClickListener onClickListener) {
        if (mOnClickListener.equals(onClickListener)) {
            mOnClickListener = null;
        }
    }

    public void removeOnClickListener() {
        mOnClickListener = null;
    }

    /**
     * Positions match the row tags set in onBindViewHolder, which onClick passes on inside the
     * view.
     */
    public Suggestion getSuggestion(int position) {
        return mSuggestions.get(position);
    }

    @Override
    public void onClick(View view) {
        // With no listener set, taps are dropped.
        if (mOnClickListener != null) {
            mOnClickListener.onClick(view);
        }
    }

    public static class SuggestionViewHolder extends RecyclerView.ViewHolder {
        TextView mTitleTv, mTextTv, mTimeTv;
        VerticalTextView mStateTv;
        View mItemView;

        public SuggestionViewHolder(View itemView) {
            super(itemView);

            mTitleTv = itemView.findViewById(R.id.item_title_tv);
            mTimeTv = itemView.findViewById(R.id.item_time_tv);
            mTextTv = itemView.findViewById(R.id.item_text_tv);

            mItemView = itemView.findViewById(R.id.item);

            mStateTv = itemView.findViewById(R.id.item_state_tv);
        }
    }
}

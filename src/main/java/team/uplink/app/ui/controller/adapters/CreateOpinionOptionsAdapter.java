/*
 * Manages the editable answer options of a new opinion in a RecyclerView: every row except the
 * last is an option text field, and the last is an add button. mItems holds each row's text and
 * mOpinionAdded records whether that row is filled. The two lists always change together, and both
 * include a slot for the add row. Per-row watchers write edits back into these lists and check
 * whether at least two options are filled, telling the EnoughOptionsListener only when that answer
 * flips.
 */
package team.uplink.app.ui.controller.adapters;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import team.uplink.app.R;
import team.uplink.app.model.listeners.EnoughOptionsListener;

public class CreateOpinionOptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, TextWatcher {
    /**
     * Tag for the add row, which onClick tells apart from the remove buttons, whose tags are their
     * positions.
     */
    private static final int ADD_TAG = 4242;
    private static final int TYPE_ADD = 1;
    private static final int TYPE_OPTION = 0;
    /**
     * Last result of checkIfEnoughOptions; it starts false, matching the empty starting rows.
     */
    private boolean mEnoughOptions;
    private List<String> mItems = new ArrayList<>();
    private EnoughOptionsListener mListener;
    private List<Boolean> mOpinionAdded;

    @Override // android.text.TextWatcher
    public void afterTextChanged(Editable s) {
    }

    @Override // android.text.TextWatcher
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override // android.text.TextWatcher
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public CreateOpinionOptionsAdapter(EnoughOptionsListener listener) {
        // Three slots give two empty option rows plus the add row at the end.
        this.mItems.add("");
        this.mItems.add("");
        this.mItems.add("");
        this.mOpinionAdded = new ArrayList<>();
        this.mOpinionAdded.add(false);
        this.mOpinionAdded.add(false);
        this.mOpinionAdded.add(false);
        this.mListener = listener;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case TYPE_OPTION:
                return new OpinionOptionItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.create_opinion_item, parent, false), new CustomTextWatcher());
            default:
                return new AddViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.create_opinion_add_item, parent, false));
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int position) {
        // The last index is always the add row, and every other index is an option.
        if (position == this.mItems.size() - 1) {
            return TYPE_ADD;
        }
        return TYPE_OPTION;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_OPTION:
                OpinionOptionItemViewHolder optionViewHolder = (OpinionOptionItemViewHolder) holder;
                optionViewHolder.mRemoveView.setTag(Integer.valueOf(position));
                optionViewHolder.mRemoveView.setOnClickListener(this);
                // The position must be updated before setText, because setText fires
                // afterTextChanged. Otherwise a recycled holder would write this row's text into
                // the slot of the row it showed before.
                optionViewHolder.mTextWatcher.updatePosition(position);
                optionViewHolder.mOpinionEt.setText(this.mItems.get(position));
                return;
            case TYPE_ADD:
                AddViewHolder addViewHolder = (AddViewHolder) holder;
                addViewHolder.mView.setTag(Integer.valueOf(ADD_TAG));
                addViewHolder.mView.setOnClickListener(this);
                return;
            default:
                return;
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        return this.mItems.size();
    }

    private void addItem() {
        this.mItems.add("");
        this.mOpinionAdded.add(false);
        // Appending turns the old add row into an option and makes the new last slot the add row,
        // so the insertion is reported at the old add index. Trace: size 3 becomes 4 and the
        // insert is at 2, giving options 0 to 2 and the add row at 3.
        notifyItemInserted(this.mItems.size() - 2);
    }

    private void removeItem(int pos) {
        this.mItems.remove(pos);
        this.mOpinionAdded.remove(pos);
        checkIfEnoughOptions();
        notifyItemRemoved(pos);
        // Rebind the following rows so their stored positions stay in sync
        notifyItemRangeChanged(pos, this.mItems.size() - pos);
    }

    public List<String> getAddedItems() {
        List<String> res = new ArrayList<>();
        for (int i = 0; i < this.mOpinionAdded.size(); i++) {
            // A row counts only when it is both flagged and non-empty, and the add row's slot
            // keeps its empty text, so it is never returned.
            if (this.mOpinionAdded.get(i).booleanValue() && this.mItems.get(i).length() > 0) {
                res.add(this.mItems.get(i));
            }
        }
        return res;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View v) {
        int tag = ((Integer) v.getTag()).intValue();
        if (tag == ADD_TAG) {
            addItem();
        } else if (this.mItems.size() > 3) {
            removeItem(tag);
        }
    }

    private void checkIfEnoughOptions() {
        boolean prevEnoughOptions = this.mEnoughOptions;
        this.mEnoughOptions = false;
        int counter = 0;
        Iterator<Boolean> it = this.mOpinionAdded.iterator();
        while (true) {
            if (it.hasNext()) {
                Boolean added = it.next();
                // Counting stops at the second filled row. Trace: flags [true, false, true, false]
                // set the result to true at index 2.
                if (added.booleanValue() && (counter = counter + 1) >= 2) {
                    this.mEnoughOptions = true;
                    break;
                }
            } else {
                break;
            }
        }
        if (this.mEnoughOptions != prevEnoughOptions) {
            // The listener fires only when the result differs from before, so further edits that
            // keep two options filled send nothing.
            this.mListener.onEnoughOptionsChanged(this.mEnoughOptions);
        }
    }

    public static class AddViewHolder extends RecyclerView.ViewHolder {
        public View mAddIv;
        public View mView;

        public AddViewHolder(View v) {
            super(v);
            this.mView = v;
            this.mAddIv = v.findViewById(R.id.create_opinion_add_option_rl);
        }
    }

    public static class OpinionOptionItemViewHolder extends RecyclerView.ViewHolder {
        public EditText mOpinionEt;
        public View mRemoveView;
        public CustomTextWatcher mTextWatcher;

        public OpinionOptionItemViewHolder(View v, CustomTextWatcher customTextWatcher) {
            super(v);
            this.mOpinionEt = (EditText) v.findViewById(R.id.create_opinion_item_et);
            this.mTextWatcher = customTextWatcher;
            this.mOpinionEt.addTextChangedListener(this.mTextWatcher);
            this.mRemoveView = v.findViewById(R.id.create_opinion_item_remove_iv);
        }
    }

    /**
     * Each option view holder gets its own watcher, attached once to its EditText and pointed at
     * the currently bound row through updatePosition.
     */
    private class CustomTextWatcher implements TextWatcher {
        private int mPosition;

        @Override // android.text.TextWatcher
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override // android.text.TextWatcher
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void updatePosition(int position) {
            this.mPosition = position;
        }

        @Override // android.text.TextWatcher
        public void afterTextChanged(Editable s) {
            String newText = s.toString();
            if (newText.length() == 0) {
                CreateOpinionOptionsAdapter.this.mOpinionAdded.set(this.mPosition, false);
                // Emptying a row can only lower the count, so the check runs only while enough
                // options are flagged; filling a row runs it only while there are not enough.
                if (CreateOpinionOptionsAdapter.this.mEnoughOptions) {
                    CreateOpinionOptionsAdapter.this.checkIfEnoughOptions();
                }
            } else {
                CreateOpinionOptionsAdapter.this.mOpinionAdded.set(this.mPosition, true);
                if (!CreateOpinionOptionsAdapter.this.mEnoughOptions) {
                    CreateOpinionOptionsAdapter.this.checkIfEnoughOptions();
                }
            }
            CreateOpinionOptionsAdapter.this.mItems.set(this.mPosition, newText);
        }
    }
}

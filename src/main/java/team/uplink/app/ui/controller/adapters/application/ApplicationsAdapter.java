package team.uplink.app.ui.controller.adapters.application;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import co.lujun.androidtagview.TagContainerLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.ui.controller.activities.misc.ApplicationsActivity;
import team.uplink.app.ui.objects.views.NDSpinner;

public class ApplicationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener {

    private boolean mAllMyTags;
    private Tag mTag;
    private List<Application> mApplications;
    private ApplicationsActivity.OnClickedOnApplicationListener mListener;
    private ApplicationState mState;
    private List<ApplicationState> mStates;
    private View.OnClickListener mCommentClickListener;
    private ApplicationsActivity.OnCommentClickedListener mCommentClickedListener;
    private ApplicationsActivity.OnStateChangedListener mOnStateChangedListener;

    // Public Constructor
    public ApplicationsAdapter(Tag tag, boolean allMyTags,
                               ApplicationsActivity.OnClickedOnApplicationListener listener,
                               ApplicationsActivity.OnCommentClickedListener onCommentClicked,
                               ApplicationsActivity.OnStateChangedListener onStateChanged) {
        this.mTag = tag;
        mApplications = new ArrayList<>();
        this.mAllMyTags = allMyTags;
        this.mListener = listener;
        mCommentClickedListener = onCommentClicked;
        mCommentClickListener = new ApplicationsAdapter.CommentsClickedListener();
        mOnStateChangedListener = onStateChanged;
        mStates = DbApplicationsManager.getAllApplicationStates();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.application_item, parent, false);
        return new ApplicationViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Application application = mApplications.get(position);
        if (application == null) {
            return;
        }
        ApplicationViewHolder applicationHolder = (ApplicationViewHolder) holder;

        applicationHolder.mTitleTv.setText(application.getTitle());

        if (application.getText() == null || application.getText().length() == 0) {
            applicationHolder.mTextTv.setVisibility(View.GONE);
        } else {
            applicationHolder.mTextTv.setVisibility(View.VISIBLE);
            applicationHolder.mTextTv.setText(application.getText());
        }

        applicationHolder.mTimeTv.setText(DateHelper.getDateFormattedFromMicros(
                application.getTimestamp()));

        applicationHolder.mCreatorTv.setText(application.getCreatorName());

        GlideApp.with(MyApplication.Companion.getContext())
                .load(MediaUtils.getUserProfileGlideUrl(application.getCreator()))
                .error(R.drawable.person_image_placeholder)
                .placeholder(R.drawable.person_image_placeholder)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .dontAnimate()
                .into(applicationHolder.mCreatorIv);

        applicationHolder.mItemView.setTag(application.getTopic());
        applicationHolder.mItemView.setOnClickListener(this);

        applicationHolder.mTagContainerLayout.removeAllTags();
        applicationHolder.mTagContainerLayout.setTags(TagsHelper.getTagNames(application.getTags()));

        // Position of state in array
        int stateIndex = 0;
        if (application.getState() != null) {
            for (int i = 0; i < mStates.size(); i++) {
                if (mStates.get(i).getId().equals(application.getState().getId())) {
                    stateIndex = i;
                    break;
                }
            }
        }
        StatesSpinAdapter adapter = new StatesSpinAdapter(MyApplication.Companion.getContext(),
                R.layout.spinner_text_item, DbApplicationsManager.getAllApplicationStates(), true,
                application.getState() != null);
        applicationHolder.mSpinner.setAdapter(adapter);
        applicationHolder.mSpinner.setOnItemSelectedListener(null);
        applicationHolder.mSpinner.setSelection(stateIndex,false);
        applicationHolder.mSpinner.setTag(application.getTopic());
        applicationHolder.mSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position,
                                               long id) {
                        mOnStateChangedListener.onStateChanged(
                                (String) parent.getTag(),
                                mStates.get(position).getId());
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
    }

    /**
     * The total number of items the list holds.
     *
     * @return The number of items the list holds.
     */
    @Override
    public int getItemCount() {
        return mApplications.size();
    }

    /**
     * Method used to add a single item at the start of the List.
     *
     * @param application a {@link Application} object to be added to the List.
     */
    public void addItem(Application application) {
        if (application != null) {
            mApplications.add(0, application);
            notifyItemInserted(0);
        }
    }

    /**
     * Adds a list of applications at the end of the list.
     *
     * @param applications A {@link List<Application>} to be added at the end of the array.
     */
    public void addItems(final List<Application> applications) {
        if (applications != null && applications.size() > 0) {
            final int initialSize = mApplications.size();
            mApplications.addAll(applications);
            notifyItemRangeInserted(initialSize, applications.size());
        }
    }

    /**
     * Adds the leading applications that are newer than the newest one in the list to the start
     * of the list.
     *
     * @param applications A {@link List<Application>} whose newer entries are added at the start of the array.
     */
    public void addNewerItems(final List<Application> applications) {
        // If our feed is empty, just add all of them
        if (mApplications.size() == 0) {
            addItems(applications);
            return;
        }

        // Else add the diff ones
        if (applications != null && applications.size() > 0) {
            final List<Application> newerApplications = new ArrayList<>();
            for (int i = 0; i < applications.size(); i++) {
                if (applications.get(i).getTimestamp() > mApplications.get(0).getTimestamp()) {
                    newerApplications.add(applications.get(i));
                } else {
                    break;
                }
            }
            if (newerApplications.size() > 0) {
                mApplications.addAll(0, newerApplications);
                notifyItemRangeInserted(0, newerApplications.size());
            }
        }
    }

    /**
     * This method is used to remove a specific item from the List based on a comparison of the
     * objects' topic.
     *
     * @param application A {@link Application} object holding the information of the object that
     *                    needs to be removed
     */
    public void removeItem(Application application) {
        if (application != null) {
            removeItem(application.getTopic());
        }
    }

    /**
     * This method is used to remove a specific item from the List based on a comparison of the
     * objects' topic.
     *
     * @param topic A {@link String} holding the topic of the object that needs to be removed
     */
    public void removeItem(String topic) {
        for (int i = 0; i < mApplications.size(); i++) {
            if (mApplications.get(i).getTopic().equals(topic)) {
                // Found corresponding application
                mApplications.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * This method is used to return a specific item from the List based on a comparison of the
     * objects' topic.
     *
     * @param topic A {@link String} holding the topic of the object that needs to be returned.
     *
     * @return An {@link Application} object that has the topic specified. If it is not found,
     * null is returned.
     */
    public Application getItem(String topic) {
        for (int i = 0; i < mApplications.size(); i++) {
            if (mApplications.get(i).getTopic().equals(topic)) {
                return mApplications.get(i);
            }
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        String topic = (String) v.getTag();
        if (topic != null && mListener != null) {
            mListener.onClickedOnApplication(topic);
        }
    }

    /**
     * Method used to reload an item that is already in the list from the database.
     *
     * @param topic A {@link String} holding the topic of the application to update.
     */
    public void updateItem(String topic) {
        final int size = mApplications.size();
        for (int i = 0; i < size; i++) {
            if (mApplications.get(i) != null
                    && mApplications.get(i).getTopic().equals(topic)) {

                Application item = DbApplicationsManager.getApplicationWithTopic(topic);

                mApplications.set(i, item);
                final int position = i;

                // Notify the change after a short delay on the main thread
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    notifyItemChanged(position);
                }, 300);

                break;
            }
        }
    }

    /**
     * Replaces the content of the list with the given applications.
     */
    public void updateList(final List<Application> applications) {
        final int previousSize = mApplications.size();
        mApplications.clear();
        mApplications.addAll(applications);
        notifyItemRangeRemoved(0, previousSize);
        notifyItemRangeInserted(0, mApplications.size());
    }

    /**
     * Reloads the list with the applications stored in the database.
     */
    public void updateList() {
        final List<Application> applications = mAllMyTags ?
                DbApplicationsManager.getApplications(4102358400000000L, 0) :
                DbApplicationsManager.getApplicationsFromTag(mTag.getId());
        updateList(applications);
    }

    /**
     * Method called to refresh the adapter and clear the data.
     */
    public void clear() {
        int initialSize = mApplications.size();
        if (initialSize > 0) {
            mApplications.clear();
            notifyItemRangeRemoved(0, initialSize);
        }
    }

    /**
     * Method used to remove the application click listener.
     */
    public void removeListener() {
        this.mListener = null;
    }

    public long getOldestTimestamp() {
        if (mApplications.size() > 0) {
            return mApplications.get(getItemCount()-1).getTimestamp() - 1;
        }
        return 4102358400000000L;
    }

    public class ApplicationViewHolder extends RecyclerView.ViewHolder {

        TextView mTitleTv;
        TextView mTextTv;
        ImageView mImageIv;
        TextView mTimeTv;
        TextView mCreatorTv;
        ImageView mCreatorIv;
        View mItemView;
        TagContainerLayout mTagContainerLayout;
        TextView mStateTv;
        NDSpinner mSpinner;

        public ApplicationViewHolder(View itemView) {
            super(itemView);

            mTagContainerLayout = itemView.findViewById(R.id.item_tag_container_layout);
            mTitleTv = itemView.findViewById(R.id.item_title_tv);
            mTextTv = itemView.findViewById(R.id.item_text_tv);
            mImageIv = itemView.findViewById(R.id.item_image_iv);
            mTimeTv = itemView.findViewById(R.id.item_time_tv);
            mCreatorTv = itemView.findViewById(R.id.item_source_tv);
            mCreatorIv = itemView.findViewById(R.id.item_source_iv);
            mItemView = itemView.findViewById(R.id.item);
            mStateTv = itemView.findViewById(R.id.item_state_tv);
            mSpinner = itemView.findViewById(R.id.states_spinner);
        }
    }

    public class CommentsClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String topic = (String) v.getTag();
            if (topic != null && mCommentClickedListener != null) {
                mCommentClickedListener.onClickedOnComment(topic);
            }
        }
    }
}

/*
 * Shows the user's own opinions as a paged list, taking each page from the local database first
 * and asking OpinionsManager for it only when the database returns nothing for that timestamp. A
 * full reload clears the adapter and loads from a fixed starting timestamp. It happens on view
 * creation, on an interrupted refresh found at resume, or on pull-to-refresh. Scrolling to within
 * ten items of the end loads the page for the adapter's oldest timestamp. mLoadingMessages,
 * mMessagesPreviousTotal and mMoreOpinionsAvailable are shared by the scroll listener, the refresh
 * listener, getMyOpinions and update(), and together decide when another page may be requested.
 * Item clicks open the chat screen, video clicks open a player, and double-opt-in selections
 * confirm a vote in a dialog before storing and sending it.
 */
package team.uplink.app.ui.controller.fragments.opinion;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.listeners.BaseOpinionsClickedListener;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.Opinion;
import team.uplink.app.model.objects.OpinionResult;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;
import team.uplink.app.ui.controller.adapters.opinion.OpinionsListAdapter;
import team.uplink.app.ui.controller.helper.Toaster;

public class MyOpinionsFragment extends Fragment {
    private static final String CREATOR_FLAG_KEY = "creator_flag";
    private RecyclerView mRecyclerView;
    /**
     * Set for the whole paging check in onScrolled, so an onScrolled call arriving while that
     * check is still running skips the check instead of requesting a second page.
     */
    private boolean mMutex;
    /**
     * True only between onViewCreated and the next onResume, so the first resume after view
     * creation does not reload a list that setUpdating has just started loading.
     */
    private boolean mOnCreateCalled;
    private MyOnScrollListener mOnScrollListener;
    private OpinionSwipeRefreshListener mSwipeRefreshListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Layout counts captured at the start of each paging check in onScrolled and only read within
     * that same call.
     */
    private int mVisibleItemCount;
    private int mTotalItemCount;
    private int mFirstVisibleItem;
    /**
     * True while a page is outstanding; it blocks scroll paging and pull-to-refresh. It is cleared
     * by update(), by getMyOpinions when the database had rows, or by onScrolled once the item
     * count grows past mMessagesPreviousTotal.
     */
    private boolean mLoadingMessages = true;
    /**
     * Item count recorded when the last page was requested; onScrolled treats any later count
     * above it as the page having arrived.
     */
    private int mMessagesPreviousTotal = 0;
    /**
     * Turned off when update() receives an empty list, which stops scroll paging until a reload or
     * refresh sets it back to true.
     */
    private boolean mMoreOpinionsAvailable;

    public static MyOpinionsFragment newInstance(boolean creatorFlag) {
        return new MyOpinionsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_opinions, null);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.opinions_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter receives the three click and opt-in listeners defined below; every other
        // method reaches it by casting getAdapter() back to OpinionsListAdapter.
        mRecyclerView.setAdapter(new OpinionsListAdapter(getContext(), new OnClickedOnOpinionListener(), new OnVideoClickedListener(), true, true, new OnDoubleOptInListener()));
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.frag_opinions_srl);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The flag is set after setUpdating so that the onResume following view creation skips its
        // own reload check.
        setUpdating();
        mOnCreateCalled = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are created lazily. The refresh listener is nulled in onPause, so a fresh one
        // is made on each resume, while the scroll listener object is reused.
        if (mOnScrollListener == null) {
            mOnScrollListener = new MyOnScrollListener();
        }
        // Attached here and removed in onPause, so scroll paging only runs while the fragment is
        // resumed.
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        if (mSwipeRefreshListener == null) {
            mSwipeRefreshListener = new OpinionSwipeRefreshListener();
        }
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);

        // On later resumes a spinner still showing means a load was left unfinished while paused.
        // It is stopped and a full reload starts in its place.
        if (!mOnCreateCalled) {
            if (mSwipeRefreshLayout != null) {
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false);
                    setUpdating();
                }
            }
        }
        // Cleared so every later resume, for example after returning from the chat screen, runs
        // the check above.
        mOnCreateCalled = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        mSwipeRefreshLayout.setOnRefreshListener(null);
        mSwipeRefreshListener = null;
    }

    public void addOpinion(Opinion opinion) {
        ((OpinionsListAdapter) mRecyclerView.getAdapter()).addOpinion(opinion);
    }

    public void remove(Opinion opinion) {
        ((OpinionsListAdapter) mRecyclerView.getAdapter()).removeOpinion(opinion);
    }

    /**
     * Asks DbManager for the opinions for the given timestamp and adds them straight to the
     * adapter. When that list is empty it requests them through OpinionsManager instead. In that
     * case the spinner and mLoadingMessages stay as they are until update() delivers a list.
     */
    private void getMyOpinions(long timestamp) {
        List<BaseOpinion> opinionsList = DbManager.getInstance().getOpinions(timestamp);
        if (opinionsList.size() == 0) {
            OpinionsManager.getMyOpinions(null, timestamp);
        } else {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
                ((OpinionsListAdapter) mRecyclerView.getAdapter()).addOpinions(opinionsList);
            }
            // Cleared even when the refresh layout is null, so scroll paging is not blocked
            // forever.
            mLoadingMessages = false;
        }
    }

    public void update(List<BaseOpinion> opinionsList) {
        // An empty delivery means nothing further to page: for example 0 items sets the flag
        // false, while 15 items keeps it true.
        mMoreOpinionsAvailable = opinionsList.size() > 0;
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
            ((OpinionsListAdapter) mRecyclerView.getAdapter()).addOpinions(opinionsList);
        }
        // Ends the loading state so the scroll listener and pull-to-refresh may request again.
        mLoadingMessages = false;
    }

    public void updateVote(String topic, List<PollOption> pollOptions) {
        ((OpinionsListAdapter) mRecyclerView.getAdapter()).updateVote(topic, pollOptions);
    }

    public void updateOpinions(List<BaseOpinion> opinions) {
        ((OpinionsListAdapter) mRecyclerView.getAdapter()).updateOpinions(opinions);
    }

    public void handleOpinionResults(List<OpinionResult> opinionResults) {
        ((OpinionsListAdapter) mRecyclerView.getAdapter()).handleOpinionResults(opinionResults);
    }

    /**
     * Does nothing before the view exists. Otherwise it clears the adapter and resets paging
     * state. After a 50 ms delay it shows the spinner and loads from the fixed starting timestamp.
     */
    private void setUpdating() {
        if (mRecyclerView != null) {
            ((OpinionsListAdapter) mRecyclerView.getAdapter()).clear();
            mMessagesPreviousTotal = 0;
            mLoadingMessages = true;
            mMoreOpinionsAvailable = true;
            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    // Both full reloads pass this same fixed value; later pages pass the adapter's
                    // oldest timestamp instead.
                    getMyOpinions(4102358400000000L);
                }
            }, 50);
        }
    }

    private class MyOnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Image loading is paused while the list moves vertically. It resumes on a callback
            // with no vertical movement or when scrolling goes idle.
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.Companion.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
            if (!mMutex) {
                mMutex = true;
                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mRecyclerView.getLayoutManager().getItemCount();
                mFirstVisibleItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // A pending page counts as arrived once the item count rises: with a previous
                // total of 20 and a count of 35, loading ends and 35 becomes the new previous
                // total.
                if (mLoadingMessages) {
                    if (mTotalItemCount > mMessagesPreviousTotal) {
                        mLoadingMessages = false;
                        mMessagesPreviousTotal = mTotalItemCount;
                    }
                } else if (mMoreOpinionsAvailable && (mTotalItemCount - (mFirstVisibleItem + mVisibleItemCount)) <= 10) {

                    getMyOpinions(((OpinionsListAdapter) mRecyclerView.getAdapter()).getOldestTimestamp());

                    // Uses the count read before the request, so any items the request adds make
                    // the count exceed this value.
                    mMessagesPreviousTotal = mTotalItemCount;
                    // Set after the call, so even when the database served the page at once the
                    // flag stays true until a later onScrolled sees the count exceed
                    // mMessagesPreviousTotal.
                    mLoadingMessages = true;
                }
                mMutex = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }

    private class OpinionSwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            // Offline, it stops the spinner and shows a no-connection error. While a page is
            // outstanding, the gesture only hides the spinner. Otherwise it resets paging state,
            // clears the list and reloads from the fixed starting timestamp.
            if (ConnectionDetector.isConnected()) {
                if (!mLoadingMessages) {
                    mLoadingMessages = true;
                    mMessagesPreviousTotal = 0;
                    mMoreOpinionsAvailable = true;
                    ((OpinionsListAdapter) mRecyclerView.getAdapter()).clear();
                    getMyOpinions(4102358400000000L);
                } else {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
                ErrorMessageHelper.showErrorMessage(getActivity().findViewById(android.R.id.content), StatusCode.NO_CONNECTION, MessageType.UNKNOWN);
            }
        }
    }

    /**
     * Opens BoardMessagingActivity for the clicked opinion's topic, but only once write-storage
     * permission is held. When missing, the permission is requested through Dexter, and a denial
     * shows a toast without navigating. Read-storage permission is requested with code 42 without
     * waiting for its result, and the activity starts either way.
     */
    public class OnClickedOnOpinionListener implements BaseOpinionsClickedListener {

        @Override
        public void onClickedOnOpinion(final BaseOpinion baseOpinion) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Dexter.withContext(MyApplication.Companion.getContext())
                        .withPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(final PermissionGrantedResponse permissionGrantedResponse) {
                                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                                }
                                Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
                                intent.putExtra("topic", baseOpinion.getTopic());
                                getActivity().startActivity(intent);
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                                Toaster.showToastShort(getActivity().findViewById(android.R.id.content), R.string.storage_permission_denied);
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                                // Continuing the request lets the system permission dialog appear
                                // without showing a separate rationale first.
                                permissionToken.continuePermissionRequest();
                            }
                        })
                        .check();
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                }
                Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
                intent.putExtra("topic", baseOpinion.getTopic());
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Reads the topic from the clicked view's tag and looks the opinion up in the database. It
     * starts VideoActivity with the media source, topic and opinion message type only when both
     * are non-null and the media type is VIDEO; other clicks do nothing.
     */
    public class OnVideoClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String topic = (String) v.getTag();
            BaseOpinion baseOpinion = DbManager.getInstance().getOpinionWithTopic(topic);
            if (topic != null && baseOpinion != null) {
                if (baseOpinion.getMedia().getType() == MediaType.VIDEO) {
                    Intent intent = new Intent(getActivity(), VideoActivity.class);
                    intent.putExtra("media_src", baseOpinion.getMedia().getSrc());
                    intent.putExtra("topic", baseOpinion.getTopic());
                    intent.putExtra("type", MessageType.OPINION.getValue());
                    getActivity().startActivity(intent);
                }
            }
        }
    }

    /**
     * Uses optionId both as the index into the opinion's poll options for the dialog text and as
     * the vote value. Confirming stores the vote locally, then sends it; cancelling leaves
     * everything unchanged.
     */
    private class OnDoubleOptInListener implements OpinionsListAdapter.DoubleOptInListener {

        @Override
        public void onDoubleOptInSelected(final BaseOpinion opinion, int optionId) {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.option_selected)
                    .content(String.format(MyApplication.Companion.getContext().getString(R.string.option_selected_content), opinion.getPollOptions().get(optionId).getText()))
                    .positiveText(R.string.send)
                    .negativeText(android.R.string.cancel)
                    .cancelable(true)
                    .onPositive((dialog, which) -> {
                        DbManager.getInstance().insertVote(opinion.getTopic(), optionId);
                        OpinionsManager.sendVote(null, opinion.getTopic(), optionId);
                    })
                    .show();
        }
    }
}

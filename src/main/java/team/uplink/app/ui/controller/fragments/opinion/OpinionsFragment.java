/*
 * Shows polls page by page, newest first, and keeps the list in step with the server while the tab
 * is resumed. getOpinions reads a page from the local database below a timestamp; when that page
 * is empty, requestOpinions asks the server and starts a five-second timeout, and the answer comes
 * back through handleOpinions, which replaces or appends depending on mReplaceOnAnswer and
 * mOlderPageAsked. The scroll listener asks for the page below the oldest shown poll when the user
 * nears the end, and mLoadingMessages with mMessagesPreviousTotal keep it from asking twice for
 * one page. The five receivers are bound in onResume and unbound in onPause, and every handler
 * callback hops onto the UI thread before it touches the adapter.
 */
package team.uplink.app.ui.controller.fragments.opinion;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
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

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.BaseOpinionsClickedListener;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.PollOption;
import team.uplink.app.model.objects.enums.MediaType;
import team.uplink.app.mqtt.bcreceiver.opinion.AlreadyVotedReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.OpinionDeletedReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.OpinionPublishedReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.OpinionsReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.VoteReceiver;
import team.uplink.app.mqtt.handler.opinion.AlreadyVotedHandler;
import team.uplink.app.mqtt.handler.opinion.OpinionDeletedHandler;
import team.uplink.app.mqtt.handler.opinion.OpinionPublishedHandler;
import team.uplink.app.mqtt.handler.opinion.OpinionsHandler;
import team.uplink.app.mqtt.handler.opinion.VotesHandler;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.misc.VideoActivity;
import team.uplink.app.ui.controller.adapters.opinion.OpinionsListAdapter;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * The polls tab of the home screen: every poll the server sent for the user, newest first. The list
 * is filled from the local database; when the database holds nothing older than the oldest shown
 * poll, the next page is asked from the server (answer "o_r", stored by OpinionsManager and handed
 * back here through the GET_OPINIONS broadcast). New, deleted and voted polls are taken over while
 * the tab is resumed.
 */
public class OpinionsFragment extends Fragment implements OpinionsHandler, OpinionPublishedHandler,
        OpinionDeletedHandler, VotesHandler, AlreadyVotedHandler {

    /**
     * Marks a request for the newest page: getOpinions and requestOpinions compare timestamps with
     * it by equality, so any other value counts as a request for an older page.
     */
    private static final long NEWEST_TIMESTAMP = 4102358400000000L;
    /**
     * Milliseconds, passed to postDelayed: the server gets five seconds before mRefreshTimeout
     * gives up waiting.
     */
    private static final long REFRESH_TIMEOUT = 5000;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private MyOnScrollListener mOnScrollListener;
    private OpinionSwipeRefreshListener mSwipeRefreshListener;
    /**
     * Set while onScrolled runs its paging check, so a scroll callback raised during that check
     * does not start a second check.
     */
    private boolean mMutex;
    /**
     * True from onViewCreated to the next onResume, so the first resume after the view is built
     * skips the reload that setUpdating has already scheduled.
     */
    private boolean mOnCreateCalled;
    /**
     * Together with the next two fields, measured on each paging check in onScrolled and used
     * nowhere else.
     */
    private int mVisibleItemCount;
    private int mTotalItemCount;
    private int mFirstVisibleItem;
    /**
     * Starts true so no older page is asked before the first page has grown the item count, or
     * before the timeout clears it.
     */
    private boolean mLoadingMessages = true;
    /**
     * The item count when the last page was asked; onScrolled treats a larger count as that page
     * having arrived.
     */
    private int mMessagesPreviousTotal = 0;
    /**
     * Cleared only when the server answers an older-page request with an empty list; a replace, a
     * refresh, setUpdating or a resume sets it again.
     */
    private boolean mMoreOpinionsAvailable;
    /**
     * True while the server was asked for the newest page: its answer replaces the list instead of
     * being appended to it.
     */
    private boolean mReplaceOnAnswer;
    /** True while the server was asked for an older page: only its answer is appended below the list. */
    private boolean mOlderPageAsked;

    /* Broadcast Receivers */
    private OpinionsReceiver mOpinionsReceiver;
    /**
     * Each receiver is created in its bind method on every resume and set to null in its unbind
     * method, so a null field means the receiver is not registered.
     */
    private OpinionPublishedReceiver mOpinionPublishedReceiver;
    private OpinionDeletedReceiver mOpinionDeletedReceiver;
    private VoteReceiver mVoteReceiver;
    private AlreadyVotedReceiver mAlreadyVotedReceiver;

    /**
     * Stops waiting for the server when it has not answered in time.
     */
    private final Runnable mRefreshTimeout = new Runnable() {
        // Posted on mSwipeRefreshLayout by requestOpinions and removed when an answer arrives or
        // the tab pauses.
        @Override
        public void run() {
            if (mSwipeRefreshLayout != null) {
                // The layout can be null here only after the view has gone, so the spinner is
                // stopped only while it exists.
                mSwipeRefreshLayout.setRefreshing(false);
            }
            // Clearing the flags lets the scroll listener ask again and makes a late answer count
            // as a newest page, because mOlderPageAsked is false.
            mLoadingMessages = false;
            mReplaceOnAnswer = false;
            mOlderPageAsked = false;
        }
    };

    public static OpinionsFragment newInstance() {
        return new OpinionsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_opinions, null);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.opinions_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is created once per view; every other method casts getAdapter() back to
        // OpinionsListAdapter and relies on this.
        mRecyclerView.setAdapter(new OpinionsListAdapter(getContext(), new OnClickedOnOpinionListener(), new OnVideoClickedListener(), true, true, new OnDoubleOptInListener()));
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.frag_opinions_srl);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Empties the list and schedules the first load of the newest page.
        setUpdating();
        mOnCreateCalled = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        bindOpinionsReceiver();
        bindOpinionPublishedReceiver();
        bindOpinionDeletedReceiver();
        bindVoteReceiver();
        bindAlreadyVotedReceiver();

        // The listener is kept across pauses; onPause removes it from the RecyclerView, so adding
        // it here does not register it twice.
        if (mOnScrollListener == null) {
            mOnScrollListener = new MyOnScrollListener();
        }
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        if (mSwipeRefreshListener == null) {
            mSwipeRefreshListener = new OpinionSwipeRefreshListener();
        }
        // onPause drops the refresh listener, so a new one is created and set here.
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);

        // Only on resumes after a pause; the first resume after onViewCreated has nothing to
        // reload.
        if (!mOnCreateCalled) {
            if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                // an answer may have come while paused: load again
                mSwipeRefreshLayout.setRefreshing(false);
                // setUpdating clears the list and loads the newest page again from the database or
                // the server.
                setUpdating();
            } else if (mRecyclerView.getAdapter() != null) {
                // votes may have been cast on the poll's own screen: show the stored state again
                ((OpinionsListAdapter) mRecyclerView.getAdapter()).updateList();
                // The refreshed list may have a different length, so the paging bookkeeping starts
                // over and older pages may be asked again.
                mMessagesPreviousTotal = 0;
                mMoreOpinionsAvailable = true;
            }
        }
        // The tab is visible, so its badge in the bottom bar is cleared.
        resetNotifications();
        mOnCreateCalled = false;
    }

    @Override
    public void onPause() {
        unbindOpinionsReceiver();
        unbindOpinionPublishedReceiver();
        unbindOpinionDeletedReceiver();
        unbindVoteReceiver();
        unbindAlreadyVotedReceiver();
        // A timeout left pending would clear the flags while paused; on resume a still-spinning
        // layout triggers a full reload instead.
        mSwipeRefreshLayout.removeCallbacks(mRefreshTimeout);
        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        mSwipeRefreshLayout.setOnRefreshListener(null);
        // A new listener is made on the next resume.
        mSwipeRefreshListener = null;
        super.onPause();
    }

    /**
     * The database page comes from DbManager.getOpinions with the given timestamp; only an empty
     * page goes to the server. A non-empty page fills an empty adapter or is appended to a filled
     * one.
     */
    private void getOpinions(long timestamp) {
        List<BaseOpinion> opinionsList = DbManager.getInstance().getOpinions(timestamp);
        if (opinionsList.size() == 0) {
            // Only the newest page replaces the list; for example the first load with an empty
            // database sets this to true, while paging below a shown poll sets it to false.
            mReplaceOnAnswer = timestamp == NEWEST_TIMESTAMP;
            requestOpinions(timestamp);
        } else {
            // The adapter is filled only while the layout exists, although the loading flag below
            // is cleared either way.
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
                OpinionsListAdapter adapter = (OpinionsListAdapter) mRecyclerView.getAdapter();
                if (adapter.getItemCount() == 0) {
                    adapter.updateOpinions(opinionsList);
                } else {
                    adapter.addOpinions(opinionsList);
                }
            }
            // When onScrolled called this method it sets the flag back to true right after, so
            // paging then waits for onScrolled to see the larger item count.
            mLoadingMessages = false;
        }
    }

    /**
     * Removing first keeps at most one timeout pending, restarted by each request.
     */
    private void requestOpinions(long timestamp) {
        mSwipeRefreshLayout.removeCallbacks(mRefreshTimeout);
        mSwipeRefreshLayout.postDelayed(mRefreshTimeout, REFRESH_TIMEOUT);
        // An answer is appended only when this is true; a request for the newest page sets it
        // false.
        mOlderPageAsked = timestamp != NEWEST_TIMESTAMP;
        OpinionsManager.getOpinions(null, timestamp, null);
    }

    /**
     * Takes a page of polls from the server (GET_OPINIONS).
     */
    @Override
    public void handleOpinions(final List<BaseOpinion> opinions) {
        // The handler may be called off the UI thread and after the fragment is detached; without
        // an activity the answer is dropped.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The view may have been destroyed before the posted runnable runs.
                if (mRecyclerView == null || mSwipeRefreshLayout == null) {
                    return;
                }
                OpinionsListAdapter adapter = (OpinionsListAdapter) mRecyclerView.getAdapter();
                // an answer not to an older page (the newest page, also one the app asked for itself) replaces the list
                if (mReplaceOnAnswer || !mOlderPageAsked || adapter.getItemCount() == 0) {
                    mReplaceOnAnswer = false;
                    mMessagesPreviousTotal = 0;
                    mMoreOpinionsAvailable = true;
                    adapter.updateOpinions(opinions);
                } else {
                    // An empty older page means the server has nothing further back, which stops
                    // paging from the scroll listener.
                    mMoreOpinionsAvailable = opinions.size() > 0;
                    adapter.addOpinions(olderThanShown(adapter, opinions));
                }
                // The answer has been handled, so a later answer without a request of its own
                // replaces the list.
                mOlderPageAsked = false;
                mSwipeRefreshLayout.removeCallbacks(mRefreshTimeout);
                mSwipeRefreshLayout.setRefreshing(false);
                mLoadingMessages = false;
            }
        });
    }

    /**
     * A poll published while the tab is open (global OPINION_PUBLISHED_INTENT).
     */
    @Override
    public void handleOpinionPublished(final BaseOpinion opinion) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRecyclerView != null) {
                    OpinionsListAdapter adapter = (OpinionsListAdapter) mRecyclerView.getAdapter();
                    // Removing by topic first keeps a poll that is already shown from appearing
                    // twice.
                    adapter.removeOpinion(opinion.getTopic());
                    adapter.addOpinion(opinion);
                    // The new poll is added at the top of the list the user is shown, and the
                    // badge is cleared because the user is looking at it.
                    mRecyclerView.scrollToPosition(0);
                    resetNotifications();
                }
            }
        });
    }

    @Override
    public void handleOpinionDeleted(final String topic) {
        // A deletion without a topic cannot be matched to any row.
        if (getActivity() == null || topic == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRecyclerView != null) {
                    ((OpinionsListAdapter) mRecyclerView.getAdapter()).removeOpinion(topic);
                }
            }
        });
    }

    @Override
    public void handleVote(final String topic, final List<PollOption> voteResults) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter updates the row of the topic with the vote results from the server.
                if (mRecyclerView != null) {
                    ((OpinionsListAdapter) mRecyclerView.getAdapter()).updateVote(topic, voteResults);
                }
            }
        });
    }

    @Override
    public void setVoted(final String topic) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Marks the row of the topic as voted, with no results passed.
                if (mRecyclerView != null) {
                    ((OpinionsListAdapter) mRecyclerView.getAdapter()).setVoted(topic);
                }
            }
        });
    }

    @Override
    public void handleAlreadyVoted(final String topic, final int vote) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRecyclerView != null) {
                    ((OpinionsListAdapter) mRecyclerView.getAdapter()).setAlreadyVoted(topic, vote);
                    // The row shows the stored vote and the user is told the poll was already
                    // voted on.
                    Toaster.showToastShort(getActivity().findViewById(android.R.id.content), R.string.already_voted);
                }
            }
        });
    }

    /**
     * The same as the overload above, for an answer that carries several option indexes.
     */
    @Override
    public void handleAlreadyVoted(final String topic, final ArrayList<Integer> votes) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mRecyclerView != null) {
                    ((OpinionsListAdapter) mRecyclerView.getAdapter()).setAlreadyVoted(topic, votes);
                    Toaster.showToastShort(getActivity().findViewById(android.R.id.content), R.string.already_voted);
                }
            }
        });
    }

    /**
     * An older page is appended below the list; polls the list already shows are left out.
     */
    private List<BaseOpinion> olderThanShown(OpinionsListAdapter adapter, List<BaseOpinion> opinions) {
        // Keeps polls published no later than the oldest shown one; for example, with the oldest
        // shown at 100, a page with 120, 100 and 90 yields 100 and 90.
        List<BaseOpinion> newOpinions = new ArrayList<>();
        long oldest = adapter.getOldestTimestamp();
        for (BaseOpinion opinion : opinions) {
            if (opinion.getPublishTimestamp() <= oldest) {
                newOpinions.add(opinion);
            }
        }
        return newOpinions;
    }

    private void resetNotifications() {
        // The badge lives in MainActivity; hosted anywhere else nothing is reset.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).resetBottomNotification(MainActivity.MAIN_OPINIONS_FRAGMENT_INDEX);
        }
    }

    private void setUpdating() {
        // Before onCreateView there is no list to clear, and nothing is scheduled.
        if (mRecyclerView != null) {
            ((OpinionsListAdapter) mRecyclerView.getAdapter()).clear();
            mMessagesPreviousTotal = 0;
            // Blocks paging until the first page has grown the item count.
            mLoadingMessages = true;
            mMoreOpinionsAvailable = true;
            // The load runs 50 ms later through the layout's handler on the UI thread, with the
            // spinner showing.
            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                    getOpinions(NEWEST_TIMESTAMP);
                }
            }, 50);
        }
    }

    /* Methods for the intents */
    private void bindOpinionsReceiver() {
        mOpinionsReceiver = new OpinionsReceiver();
        mOpinionsReceiver.registerHandler(this);
        // A local ordered broadcast whose action carries the prefix from MyCompanyManager; every
        // local receiver here uses the same form.
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_OPINIONS");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mOpinionsReceiver, intentFilter);
    }

    private void unbindOpinionsReceiver() {
        if (mOpinionsReceiver != null) {
            mOpinionsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mOpinionsReceiver);
            mOpinionsReceiver = null;
        }
    }

    /**
     * Registered with the activity, unlike the local receivers, so it must be unregistered with
     * the same activity in onPause.
     */
    private void bindOpinionPublishedReceiver() {
        // a global ordered broadcast: taken here before NotificationReceiver shows a notification
        mOpinionPublishedReceiver = new OpinionPublishedReceiver();
        mOpinionPublishedReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "OPINION_PUBLISHED_INTENT");
        // 1000 is the value of IntentFilter.SYSTEM_HIGH_PRIORITY, the same priority the local
        // receivers use.
        intentFilter.setPriority(1000);
        // from Android 13 on a receiver says whether other apps may reach it; only the app sends this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The permission argument makes only senders holding BROADCAST_PERMISSION reach this
            // receiver.
            getActivity().registerReceiver(mOpinionPublishedReceiver, intentFilter, MessageBroadcaster.BROADCAST_PERMISSION, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mOpinionPublishedReceiver, intentFilter, MessageBroadcaster.BROADCAST_PERMISSION, null);
        }
    }

    private void unbindOpinionPublishedReceiver() {
        if (mOpinionPublishedReceiver != null) {
            mOpinionPublishedReceiver.unregisterHandler(this);
            // Must match the registerReceiver call on the activity, not the local manager.
            getActivity().unregisterReceiver(mOpinionPublishedReceiver);
            mOpinionPublishedReceiver = null;
        }
    }

    private void bindOpinionDeletedReceiver() {
        mOpinionDeletedReceiver = new OpinionDeletedReceiver();
        mOpinionDeletedReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "OPINION_DELETED_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mOpinionDeletedReceiver, intentFilter);
    }

    private void unbindOpinionDeletedReceiver() {
        if (mOpinionDeletedReceiver != null) {
            mOpinionDeletedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mOpinionDeletedReceiver);
            mOpinionDeletedReceiver = null;
        }
    }

    private void bindVoteReceiver() {
        mVoteReceiver = new VoteReceiver();
        mVoteReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "OPINION_VOTE_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mVoteReceiver, filter);
    }

    private void unbindVoteReceiver() {
        if (mVoteReceiver != null) {
            mVoteReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mVoteReceiver);
            mVoteReceiver = null;
        }
    }

    private void bindAlreadyVotedReceiver() {
        mAlreadyVotedReceiver = new AlreadyVotedReceiver();
        mAlreadyVotedReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "OPINION_ALREADY_VOTED_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mAlreadyVotedReceiver, filter);
    }

    private void unbindAlreadyVotedReceiver() {
        if (mAlreadyVotedReceiver != null) {
            mAlreadyVotedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mAlreadyVotedReceiver);
            mAlreadyVotedReceiver = null;
        }
    }

    private class MyOnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Image loads are paused while the list moves and resumed when it stops, in this
            // callback or when the scroll state turns idle.
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.Companion.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
            // The measures are taken from the layout manager, so the check needs a
            // LinearLayoutManager.
            if (!mMutex) {
                mMutex = true;
                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mRecyclerView.getLayoutManager().getItemCount();
                mFirstVisibleItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // A page was asked; once the item count grows past the count at the time of the
                // request, that page counts as arrived and paging is allowed again.
                if (mLoadingMessages) {
                    if (mTotalItemCount > mMessagesPreviousTotal) {
                        mLoadingMessages = false;
                        mMessagesPreviousTotal = mTotalItemCount;
                    }
                } else if (mMoreOpinionsAvailable && (mTotalItemCount - (mFirstVisibleItem + mVisibleItemCount)) <= 10) {

                    // The oldest shown timestamp is never NEWEST_TIMESTAMP, so a server request
                    // from here sets mOlderPageAsked and its answer is appended.
                    getOpinions(((OpinionsListAdapter) mRecyclerView.getAdapter()).getOldestTimestamp());

                    // Set after getOpinions, so even a page from the database leaves loading set
                    // until the next scroll sees the larger count.
                    mMessagesPreviousTotal = mTotalItemCount;
                    mLoadingMessages = true;
                }
                mMutex = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Image loads paused while scrolling resume once the list comes to rest.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }

    private class OpinionSwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            // A refresh skips the database and asks the server directly; its answer replaces the
            // list.
            if (ConnectionDetector.isConnected()) {
                // the newest page comes from the server and replaces the list
                mLoadingMessages = true;
                // Paging starts over after the replace, so more pages are allowed again.
                mMoreOpinionsAvailable = true;
                mReplaceOnAnswer = true;
                resetNotifications();
                requestOpinions(NEWEST_TIMESTAMP);
            } else {
                // Offline, the spinner is stopped at once and the no-connection error is shown;
                // the list is left as it is.
                mSwipeRefreshLayout.setRefreshing(false);
                ErrorMessageHelper.showErrorMessage(getActivity().findViewById(android.R.id.content), StatusCode.NO_CONNECTION, MessageType.UNKNOWN);
            }
        }
    }

    /**
     * Opens the poll's board. The board keeps media in the shared folders, which needs the storage
     * permission before Android 10; later versions neither need nor grant it.
     */
    public class OnClickedOnOpinionListener implements BaseOpinionsClickedListener {

        @Override
        public void onClickedOnOpinion(final BaseOpinion baseOpinion) {
            // Q is Android 10; from there on the check is skipped and the board opens at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Dexter.withContext(MyApplication.Companion.getContext())
                        .withPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(final PermissionGrantedResponse permissionGrantedResponse) {
                                openOpinion(baseOpinion);
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                                Toaster.showToastShort(getActivity().findViewById(android.R.id.content), R.string.storage_permission_denied);
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                                // Dexter goes on to the system dialog without showing a rationale
                                // first.
                                permissionToken.continuePermissionRequest();
                            }
                        })
                        .check();
            } else {
                openOpinion(baseOpinion);
            }
        }

        private void openOpinion(BaseOpinion baseOpinion) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The read permission is requested with code 42, but the board is started right
                // after, without waiting for the user's answer.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
            }
            Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
            // OpinionDetailsVoteFragment reads this "topic" extra to load the poll in the board.
            intent.putExtra("topic", baseOpinion.getTopic());
            getActivity().startActivity(intent);
        }
    }

    public class OnVideoClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag holds the poll's topic; the poll is read again from the database so its
            // media source is current.
            String topic = (String) v.getTag();
            BaseOpinion baseOpinion = DbManager.getInstance().getOpinionWithTopic(topic);
            if (topic != null && baseOpinion != null && baseOpinion.getMedia() != null) {
                // Only video media opens VideoActivity; a click on any other media type does
                // nothing.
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

    private class OnDoubleOptInListener implements OpinionsListAdapter.DoubleOptInListener {

        @Override
        public void onDoubleOptInSelected(final BaseOpinion opinion, int optionId) {
            // Asks for confirmation before a double opt-in vote; optionId indexes the poll's
            // options for the text shown in the dialog.
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.option_selected)
                    .content(String.format(MyApplication.Companion.getContext().getString(R.string.option_selected_content), opinion.getPollOptions().get(optionId).getText()))
                    .positiveText(R.string.send)
                    .negativeText(android.R.string.cancel)
                    .cancelable(true)
                    .onPositive((dialog, which) -> {
                        // On send, the vote is stored locally first and then sent to the server;
                        // cancelling or dismissing records nothing.
                        DbManager.getInstance().insertVote(opinion.getTopic(), optionId);
                        OpinionsManager.sendVote(null, opinion.getTopic(), optionId);
                    })
                    .show();
        }
    }
}

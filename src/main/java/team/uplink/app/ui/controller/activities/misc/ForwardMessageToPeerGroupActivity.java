/*
 * Lets the user pick members of a peer group and forward one stored chat message to each of them,
 * then closes once every forward is confirmed. onCreate loads the message and the group's entries,
 * drops the user's own entry and binds a list whose taps toggle entries in a shared selection
 * list. Tapping the done view sends one forward per selected entry and keeps the returned
 * correlation ids. Broadcast receivers, registered only between onResume and onPause, report each
 * confirmation or error back to the handler methods. Confirmations that arrive while the activity
 * is paused are not seen.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.objects.PeerGroup;
import team.uplink.app.model.objects.PeerGroupEntry;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageForwardedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.chat.MessageForwardedHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.group.ShareToPeerGroupsAdapter;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

public class ForwardMessageToPeerGroupActivity extends BaseActivity implements View.OnClickListener,
        MessageForwardedHandler, ErrorMessageHandler {
    /**
     * Together with mProgressBarInterceptor, shown while forwards are pending and hidden again
     * when the forward reports an error.
     */
    ProgressBar mProgressBar;
    View mProgressBarInterceptor;

    private View mDoneButton;

    /**
     * Turns true on the first long press, which also starts a fresh selection list.
     */
    private boolean mIsMultiSelect = false;
    /**
     * The same list object is handed to the adapter, and refreshAdapter hands it over again
     * whenever a long press replaces it.
     */
    private List<PeerGroupEntry> mSelectedGroups = new ArrayList<>();
    private List<PeerGroupEntry> mAllEntries;
    private ShareToPeerGroupsAdapter mAdapter;

    private ErrorMessageReceiver mErrorRcv;
    private MessageForwardedReceiver mMessageForwardedReceiver;
    /**
     * Correlation ids of forwards still waiting for confirmation; the activity finishes when this
     * list becomes empty.
     */
    private List<Long> mIds = new ArrayList<>();
    private boolean mForwarding;

    private CommMessage mMsg;

    private String mPeerGroupId;
    private PeerGroup mPeerGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forward_message);

        // Both values come from the launching intent on a fresh start and from the saved bundle
        // after recreation; setup stops early when either is missing.
        String id = null;
        mPeerGroupId = null;
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mPeerGroupId = extras.getString("topic", null);
                id = extras.getString("id", null);
            }
        } else {
            mPeerGroupId = savedInstanceState.getString("topic");
            id = savedInstanceState.getString("id");
        }
        if (mPeerGroupId == null || id == null) {
            return;
        }

        mPeerGroup = DbManager.getInstance().getAdminPeerGroup(mPeerGroupId);
        mMsg = DbChatsManager.getMessage(id);

        mAllEntries = DbManager.getInstance().getPeerGroupEntries(mPeerGroupId);

        // the own user is not offered as a forward target
        for (int i = 0; i < mAllEntries.size(); i++) {
            if (MyUserManager.getInstance().isMyUserId(mAllEntries.get(i).getUser().getId())) {
                mAllEntries.remove(i);
                break;
            }
        }

        mDoneButton = findViewById(R.id.done_layout);
        mDoneButton.setOnClickListener(this);

        final RecyclerView recyclerView = findViewById(R.id.groups_recycler_view);
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // With no item animator, the notifyDataSetChanged calls made on every selection change
        // redraw the rows without animating them.
        recyclerView.setItemAnimator(null);


        mAdapter = new ShareToPeerGroupsAdapter(mAllEntries, mSelectedGroups);

        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                onItemClicked(position);
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // The first long press swaps in an empty list, so any earlier taps are discarded
                // before the pressed row is selected.
                if (!mIsMultiSelect) {
                    mSelectedGroups = new ArrayList<>();
                    mIsMultiSelect = true;
                }

                onItemClicked(position);
            }
        }));

        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);

        initAppBar();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("topic", mPeerGroupId);
        // The message id is always read from the launching intent, which stays attached to the
        // activity after recreation.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            outState.putString("id", extras.getString("id", null));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Receivers live only while the activity is in the foreground and are paired one to one
        // with the unbind calls in onPause.
        bindMessageForwardedReceiver();
        bindErrorReceiver();
    }

    @Override
    protected void onPause() {
        unbindMessageForwardedReceiver();
        unbindErrorReceiver();

        super.onPause();
    }

    private void onItemClicked(int index) {
        // Toggles the tapped entry: a second tap on a selected row removes it. The done view is
        // shown only while at least one entry is selected.
        if (mSelectedGroups.contains(mAllEntries.get(index))) {
            mSelectedGroups.remove(mAllEntries.get(index));
        } else {
            mSelectedGroups.add(mAllEntries.get(index));
        }

        if (mSelectedGroups.size() > 0) {
            mDoneButton.setVisibility(View.VISIBLE);
        } else {
            mDoneButton.setVisibility(View.GONE);
        }

        refreshAdapter();
    }

    private void refreshAdapter() {
        // The adapter gets the current selection list again because a long press may have replaced
        // the list object it was built with.
        mAdapter.setSelectedGroups(mSelectedGroups);
        mAdapter.setGroups(mAllEntries);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        getSupportActionBar().setTitle(R.string.forward);
        return true;
    }

    private void initAppBar() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(R.string.forward);
    }


    @Override
    public void onBackPressed() {
        finish();
    }

    void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
        mProgressBarInterceptor.setVisibility(View.GONE);
    }

    void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBarInterceptor.setVisibility(View.VISIBLE);
    }


    private void bindMessageForwardedReceiver() {
        mMessageForwardedReceiver = new MessageForwardedReceiver();
        mMessageForwardedReceiver.registerHandler(this);

        // The action name is the company prefix followed by a fixed suffix, so only broadcasts
        // carrying this company's prefix reach the receiver.
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MESSAGE_FORWARDED");
        // The high priority matters to the ordered local broadcast manager, which can use it to
        // deliver to this receiver before others registered for the same action.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.
                getInstance(MyApplication.Companion.getContext()).
                registerReceiver(mMessageForwardedReceiver, filter);
    }

    private void unbindMessageForwardedReceiver() {
        // The null check and reset make repeated unbinds harmless.
        if (mMessageForwardedReceiver != null) {
            mMessageForwardedReceiver.unregisterHandler(this);

            OrderEnabledLocalBroadcastManager.
                    getInstance(MyApplication.Companion.getContext()).
                    unregisterReceiver(mMessageForwardedReceiver);
            mMessageForwardedReceiver = null;
        }
    }

    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);

        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);

        OrderEnabledLocalBroadcastManager.
                getInstance(MyApplication.Companion.getContext()).
                registerReceiver(mErrorRcv, filter);

    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.
                    getInstance(MyApplication.Companion.getContext()).
                    unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    @Override
    public void handleMessageForwarded(long correlationId) {
        // Long.valueOf makes this call remove(Object), removing the id itself; with a primitive
        // long the list would try to remove by index instead. With two ids pending, the first
        // confirmation leaves one id and the second empties the list, which shows the toast and
        // closes the screen.
        mIds.remove(Long.valueOf(correlationId));
        if (mIds.size() == 0) {
            Toaster.showToastShort(findViewById(android.R.id.content), R.string.message_forwarded);
            finish();
        }
    }

    @Override
    public void handleErrorMessage(StatusCode status, MessageType messageType) {
        // Only errors for forwarded messages are handled; other message types are ignored here.
        switch (messageType) {
            case MESSAGE_FORWARDED: {
                mForwarding = false;
                // The view changes are posted with runOnUiThread so they run on the main thread
                // even if the receiver calls in from elsewhere.
                runOnUiThread(() -> {
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), status, messageType);

                    mProgressBar.setVisibility(View.GONE);
                    mProgressBarInterceptor.setVisibility(View.GONE);
                });
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Earlier ids are cleared, so only the forwards sent by this tap are awaited. Example:
        // three selected entries give three forward calls and three ids.
        mIds.clear();
        for (PeerGroupEntry entry: mSelectedGroups) {
            mIds.add(ChatMessageManager.forwardMessage(mMsg.getTopic(), mMsg.getId(), entry.getDetail().getTopic()));
        }

        mForwarding = true;
        showProgressBar();
    }

    /**
     * Turns raw touch events into single-tap and long-press callbacks for RecyclerView rows.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {
        private OnItemClickListener mListener;
        private GestureDetector mGestureDetector;

        RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true here makes the detector report the tap, which
                    // onInterceptTouchEvent turns into an item click.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses do not pass through onInterceptTouchEvent, so the row under the
                    // finger is found here from the event coordinates.
                    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if(childView != null && mListener !=null){
                        mListener.onItemLongClick(childView, recyclerView.getChildPosition(childView));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // Both calls need a row under the touch point and a tap recognised by the detector.
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildPosition(childView));
            }
            // Always false, so the RecyclerView keeps its own scrolling and touch handling.
            return false;
        }

        @Override public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent motionEvent) { }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b) { }

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
            void onItemLongClick(View view, int position);
        }
    }
}

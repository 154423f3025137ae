/*
 * Lets the user pick chat groups and forward one stored message to them, then waits for
 * confirmations. onCreate loads the message by id and lists every group through
 * ShareToGroupsAdapter; taps and long presses arrive via RecyclerItemClickListener in
 * onItemClicked. That method either opens ForwardMessageToPeerGroupActivity for a peer group owned
 * by someone else or toggles the group in mSelectedGroups. The done button (onClick) forwards to
 * each selected group and records the returned ids in mIds. MESSAGE_FORWARDED broadcasts remove
 * ids and close the screen when none remain, and forwarding errors hide the progress; both
 * receivers are live only between onResume and onPause.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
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
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.chat.MessageForwardedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.chat.MessageForwardedHandler;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.group.ShareToGroupsAdapter;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

public class ForwardMessageActivity extends BaseActivity
        implements View.OnClickListener, MessageForwardedHandler, ErrorMessageHandler {

    private CommMessage mMsg;

    /**
     * Set by the first long press, which then replaces mSelectedGroups with a new empty list;
     * later long presses act like taps.
     */
    private boolean mIsMultiSelect = false;
    private ShareToGroupsAdapter mAdapter;
    private List<Group> mGroups = new ArrayList<>();
    /**
     * Shared with the adapter, which marks these groups as selected; refreshAdapter passes the
     * current list again because a long press can replace it.
     */
    private List<Group> mSelectedGroups = new ArrayList<>();
    private View mDoneButton;
    ProgressBar mProgressBar;
    View mProgressBarInterceptor; // custom progress bar + progress interceptor
    @Nullable
    private String mAction;
    @Nullable
    private String mType;
    /**
     * One id per forward started in onClick; handleMessageForwarded removes each one as it is
     * confirmed.
     */
    private List<Long> mIds = new ArrayList<>();
    private boolean mForwarding;
    private MessageForwardedReceiver mMessageForwardedReceiver;
    private ErrorMessageReceiver mErrorRcv;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_forward_message);
        String id = null;
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                id = extras.getString("id", null);
            }
        } else {
            id = savedInstanceState.getString("id");
        }

        if (id != null) {
            mMsg = DbChatsManager.getMessage(id);
            // The id may point to a message no longer in the database; then there is nothing to
            // forward.
            if (mMsg == null) {
                finish();
                return;
            }
            mDoneButton = findViewById(R.id.done_layout);
            mDoneButton.setOnClickListener(this);
            RecyclerView recyclerView = findViewById(R.id.groups_recycler_view);
            recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
            recyclerView.setItemAnimator(null);
            final DbManager dbManager = DbManager.getInstance();
            // Groups are read once here; the list is not reloaded while the screen is open.
            mGroups = dbManager.getGroups();
            mAdapter = new ShareToGroupsAdapter(mGroups, mSelectedGroups);
            recyclerView.setAdapter(mAdapter);

            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    onItemClicked(position);
                }

                @Override
                public void onItemLongClick(View view, int position) {
                    // The first long press drops any groups chosen by earlier taps before toggling
                    // the pressed one.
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
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the message id is saved; the selection and pending forward ids are not restored
        // after recreation.
        if (mMsg != null) {
            outState.putString("id", mMsg.getId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindMessageForwardedReceiver();
        bindErrorReceiver();
    }

    @Override
    protected void onPause() {
        unbindMessageForwardedReceiver();
        unbindErrorReceiver();
        super.onPause();
    }

    /**
     * Example: a tap on a peer group owned by another user opens the peer-forward screen and
     * leaves the selection unchanged. Tapping one of the user's own groups twice adds it and then
     * removes it; after the second tap the list is empty and the done button is hidden. contains
     * and remove find groups by equals.
     */
    private void onItemClicked(int index) {
        if (mGroups.get(index).getGroupType() == GroupType.PEER &&
                !MyUserManager.getInstance().isMyUserId(mGroups.get(index).getOwnerId())) {
            Intent startForwardToPeerGroupActivityIntent = new Intent(MyApplication.Companion.getContext(), ForwardMessageToPeerGroupActivity.class);
            startForwardToPeerGroupActivityIntent.putExtra("topic", mGroups.get(index).getTopic());
            startForwardToPeerGroupActivityIntent.putExtra("id", mMsg.getId());
            startActivity(startForwardToPeerGroupActivityIntent);
        } else {
            if (mSelectedGroups.contains(mGroups.get(index))) {
                mSelectedGroups.remove(mGroups.get(index));
            } else {
                mSelectedGroups.add(mGroups.get(index));
            }
            if (mSelectedGroups.size() > 0) {
                mDoneButton.setVisibility(View.VISIBLE);
            } else {
                mDoneButton.setVisibility(View.GONE);
            }
            refreshAdapter();
        }
    }

    /**
     * The adapter gets the current list references before the full redraw.
     */
    private void refreshAdapter() {
        mAdapter.setSelectedGroups(mSelectedGroups);
        mAdapter.setGroups(mGroups);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.empty_menu, menu);
        getSupportActionBar().setTitle(R.string.forward);
        return true;
    }

    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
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

    /**
     * Unlike the unbind method there is no null check here; a receiver is created on each resume,
     * and onPause unregisters it first.
     */
    private void bindMessageForwardedReceiver() {
        mMessageForwardedReceiver = new MessageForwardedReceiver();
        mMessageForwardedReceiver.registerHandler(this);

        IntentFilter messageForwardedIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MESSAGE_FORWARDED");
        // Both receivers in this activity use the same filter priority.
        messageForwardedIntentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mMessageForwardedReceiver,
                messageForwardedIntentFilter);
    }

    private void unbindMessageForwardedReceiver() {
        if (mMessageForwardedReceiver != null) {
            mMessageForwardedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mMessageForwardedReceiver);
            mMessageForwardedReceiver = null;
        }
    }

    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);

        IntentFilter errorIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        errorIntentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorRcv, errorIntentFilter);
    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    /**
     * mIds is a List<Long>, so the long argument is boxed and remove(Object) deletes the matching
     * id, not the element at that index. If no forward is pending, mIds is already empty and any
     * such broadcast closes the screen.
     */
    @Override
    public void handleMessageForwarded(long id) {
        mIds.remove(id);
        if (mIds.size() == 0) {
            runOnUiThread(() -> {
                Toaster.showToastShort(findViewById(android.R.id.content), R.string.message_forwarded);
                finish();
            });
        }
    }

    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType replyCode) {
        // Only errors from forwarding matter here; all other reply types are ignored.
        switch (replyCode) {
            case MESSAGE_FORWARDED:
                mForwarding = false;
                // The error message and the progress views are updated on the UI thread because
                // they change views.
                runOnUiThread(() -> {
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, replyCode);
                    mProgressBar.setVisibility(View.GONE);
                    mProgressBarInterceptor.setVisibility(View.GONE);
                });
                break;

            default:
                break;
        }
    }

    /**
     * Forwards the message once per selected group. The done button is visible only while at least
     * one group is selected. Old ids are cleared first so confirmations from an earlier attempt
     * cannot count toward this one.
     */
    @Override
    public void onClick(View v) {
        mIds.clear();
        for (Group group : mSelectedGroups) {
            mIds.add(ChatMessageManager.forwardMessage(mMsg.getTopic(), mMsg.getId(), group.getTopic()));
        }
        mForwarding = true;
        showProgressBar();
    }

    /**
     * Turns raw touches on the list into item clicks and long clicks. Every intercepted event goes
     * to a GestureDetector. onSingleTapUp returns true, so the detector reports true only when a
     * tap ends, and that becomes onItemClick. Long presses are reported from the detector's own
     * callback.
     */
    public static class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector mGestureDetector;
        private OnItemClickListener mListener;


        RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // Finds the row under the press; a press between rows or past the last row has
                    // no child and is ignored.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && mListener != null) {
                        mListener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildPosition(childView));
            }
            // Returning false leaves the event with the RecyclerView, so scrolling and the rows'
            // own handling keep working.
            return false;
        }

        /**
         * Left empty: onInterceptTouchEvent never returns true, so the RecyclerView does not send
         * events here.
         */
        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
            void onItemLongClick(View view, int position);
        }
    }
}

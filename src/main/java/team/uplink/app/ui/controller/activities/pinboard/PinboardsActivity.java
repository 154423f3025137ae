/*
 * Shows the user's pinboards in a list and opens a pinboard's notes when it is tapped. On each
 * resume it fills the list from the local database and registers two local broadcast receivers:
 * one delivers fresh pinboard lists, the other delivers error messages. A swipe-to-refresh sends a
 * request for the pinboards through PinboardsManager. The answer arrives later through the
 * receiver as handleMyPinboards, which updates the adapter on the UI thread and stops the spinner.
 * onPause unregisters both receivers and drops the refresh listener, so broadcasts are handled
 * only while the screen is in the foreground.
 */
package team.uplink.app.ui.controller.activities.pinboard;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.PinboardsManager;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.pinboard.MyPinboardsReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.pinboard.MyPinboardsHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.pinboard.PinboardsAdapter;

public class PinboardsActivity extends BaseActivity implements MyPinboardsHandler, ErrorMessageHandler {

    private RecyclerView mRecyclerView;
    private PinboardsAdapter mPinboardsAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Created in onResume and set to null in onPause, so a new one is attached after each pause.
     */
    private PinboardsSwipeRefreshListener mSwipeRefreshListener;
    /* Broadcast Receivers */
    private MyPinboardsReceiver mPinboardsReceiver;
    /**
     * Forwards error broadcasts to handleErrorMessage while the activity is resumed.
     */
    private ErrorMessageReceiver mErrorRcv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pinboards_overview);

        /* Pinboard Overview */
        mPinboardsAdapter = new PinboardsAdapter(new OnPinboardClickListener());
        mRecyclerView = (RecyclerView) findViewById(R.id.pinboards_overview_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(MyApplication.Companion.getContext()));
        mRecyclerView.setAdapter(mPinboardsAdapter);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pinboards_srl);

        /* setting up the toolbar */
        initAppBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindMyPinboardsReceiver();
        bindErrorReceiver();

        if (mSwipeRefreshListener == null) {
            mSwipeRefreshListener = new PinboardsSwipeRefreshListener();
        }
        // Attaches the listener that onPause detached.
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);

        if (mSwipeRefreshLayout != null) {
            if (mSwipeRefreshLayout.isRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }

        // Shows the cached database content at once, before any server reply arrives.
        setUpdating();

        // Resets notifications through NotificationsManager with the argument 5 on every resume.
        NotificationsManager.getInstance().resetNotifications(5);
    }

    @Override
    protected void onPause() {
        unbindMyPinboardsReceiver();
        unbindErrorReceiver();
        mSwipeRefreshLayout.setOnRefreshListener(null);
        mSwipeRefreshListener = null;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        getSupportActionBar().setTitle(R.string.pinboards);
        return true;
    }

    /**
     * Initializing the Toolbar.
     */
    private void initAppBar() {
        // toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.pinboards_overview_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.pinboards);
    }

    @Override
    public void onBackPressed() {
        // Back always closes this screen directly.
        finish();
    }

    /* Methods for the intents */
    private void bindMyPinboardsReceiver() {
        mPinboardsReceiver = new MyPinboardsReceiver();
        mPinboardsReceiver.registerHandler(this);
        // The action name is built from the company prefix, so only broadcasts carrying that exact
        // prefixed action reach this receiver.
        final IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MY_PINBOARDS_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // Registered with the ordered-capable local manager at the highest system priority.
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mPinboardsReceiver, intentFilter);
    }

    private void unbindMyPinboardsReceiver() {
        // The null check lets unbind run safely even if bind never ran; nulling the field keeps a
        // second unbind from doing anything.
        if (mPinboardsReceiver != null) {
            mPinboardsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mPinboardsReceiver);
            mPinboardsReceiver = null;
        }
    }

    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        final IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorRcv, intentFilter);
    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }


    /* Update methods -> callback from service etc. */
    @Override
    public void handleMyPinboards(final List<Pinboard> pinboards) {
        // The handler is called from the receiver, so adapter and view changes are moved to the UI
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPinboardsAdapter.update(pinboards);
                if (mSwipeRefreshLayout != null) {
                    // Stops the spinner 50 ms after the new list is set, matching the delay used
                    // in setUpdating.
                    mSwipeRefreshLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }, 50);
                }
            }
        });
    }

    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType messageType) {
        // Only errors for MY_PINBOARDS requests are shown; errors for any other message type are
        // ignored here.
        switch (messageType) {
            case MY_PINBOARDS:
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
                break;
            default:
        }

    }

    private void setUpdating() {
        // Guards against running before onCreate has set up the list.
        if (mRecyclerView != null) {
            // Replaces the adapter content with the pinboards stored in the database, then clears
            // any spinner left from an earlier refresh.
            mPinboardsAdapter.update(DbManager.getInstance().getPinboards());
            mSwipeRefreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }, 50);
        }
    }

    /* Click event listener */
    public class OnPinboardClickListener {
        /**
         * Null pinboards are ignored; otherwise the pinboard's id and title are passed to
         * NotesActivity.
         */
        public void onClick(Pinboard pinboard) {
            if (pinboard != null) {
                final Intent i = new Intent(PinboardsActivity.this, NotesActivity.class);
                i.putExtra("id", pinboard.getId());
                i.putExtra("title", pinboard.getTitle());
                startActivity(i);
            }
        }
    }

    private class PinboardsSwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // Only sends the request; the list and spinner are updated when the reply arrives
            // through handleMyPinboards, or an error is shown through handleErrorMessage.
            PinboardsManager.getMyPinboards(null);
        }
    }
}

/*
 * Shows a paged, filterable list of applications, filled partly from the local database and partly
 * from server requests whose replies come back as broadcasts. onCreate builds the list and the
 * state and tag filter spinners, then calls setUpdating, which clears the list and after a short
 * post asks getApplications for the newest page. The scroll listener requests older pages as the
 * user nears the end. Create, update, delete, error and page events arrive through receivers bound
 * in onResume and unbound in onPause, and the handler methods replay them on the UI thread. A
 * 5-second timer hides any refresh indicator that no reply has cleared.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ConnectionDetector;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.manager.messages.ApplicationsManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.TagType;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.application.ApplicationCreatedReceiver;
import team.uplink.app.mqtt.bcreceiver.application.ApplicationDeletedReceiver;
import team.uplink.app.mqtt.bcreceiver.application.ApplicationUpdatedReceiver;
import team.uplink.app.mqtt.bcreceiver.application.GetApplicationsReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.application.ApplicationCreatedHandler;
import team.uplink.app.mqtt.handler.application.ApplicationDeletedHandler;
import team.uplink.app.mqtt.handler.application.ApplicationUpdatedHandler;
import team.uplink.app.mqtt.handler.application.GetApplicationsHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.adapters.application.ApplicationsAdapter;
import team.uplink.app.ui.controller.adapters.application.StatesSpinAdapter;
import team.uplink.app.ui.controller.adapters.application.TagSpinAdapter;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * Implements every handler interface so that one instance can be registered with each of the five
 * receivers and called back by them.
 */
public class ApplicationsActivity extends BaseActivity implements GetApplicationsHandler, ApplicationCreatedHandler, ApplicationUpdatedHandler, ApplicationDeletedHandler, ErrorMessageHandler {

    /**
     * Both spinner adapters hold a synthetic "All" entry at position 0, inserted by initSpinners,
     * which maps to a null filter.
     */
    private StatesSpinAdapter mStateSpinAdapter;
    private TagSpinAdapter mTagSpinAdapter;

    private RecyclerView mRecyclerView;
    private Spinner mStatesSpinner;
    private Spinner mTagsSpinner;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SwipeRefreshListener mSwipeRefreshListener;
    private MyOnScrollListener mOnScrollListener;
    /**
     * Null means no state filter. A non-null value narrows server requests and the created events
     * accepted in handleApplicationCreated.
     */
    private ApplicationState mCurrentState;
    /**
     * Null means no tag filter. A non-null value is sent as a one-element tag list and is matched
     * against the tags of newly created applications.
     */
    private Tag mCurrentTag;
    /**
     * Topic whose state change was last sent. The error handler redraws that row and resets this
     * field to null.
     */
    private String mTopicUpdating;

    private int mFirstVisibleItem;
    private int mVisibleItemCount;
    private int mTotalItemCount;
    /**
     * Total item count recorded when the last page load began. A load counts as finished once the
     * layout manager reports more items than this.
     */
    private int mMessagesPreviousTotal = 0;
    /**
     * Starts true, so the first scroll only records the current total and does not request a page.
     */
    private boolean mLoadingItems = true;
    /**
     * Cleared when a page comes back empty, or when the database has nothing more and the list is
     * under 50 items. After that the scroll listener stops asking for pages.
     */
    private boolean mMoreItemsAvailable;
    /**
     * Guard flag set around the paging check in onScrolled, so a nested onScrolled call skips the
     * check while one is still running.
     */
    private boolean mMutex;

    private ErrorMessageReceiver mErrorRcv;

    /**
     * Fallback timer that hides the swipe indicator after 5 s. startRefreshTimer replaces it on
     * every call.
     */
    private Timer mRefreshTimer;
    private TimerTask mRefreshTimerTask;

    private GetApplicationsReceiver mApplicationsReceiver;
    private ApplicationCreatedReceiver mApplicationCreatedReceiver;
    private ApplicationUpdatedReceiver mApplicationUpdatedReceiver;
    private ApplicationDeletedReceiver mApplicationDeletedReceiver;

    /**
     * Lets the first onResume after onCreate skip a second reload, because onCreate has already
     * started one. Later resumes do reload.
     */
    private boolean mOnCreateCalled;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applications);

        mRecyclerView = findViewById(R.id.rv);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        OnClickedOnApplicationListener onClickedOnApplicationListener = new OnClickedOnApplicationListener();
        OnCommentClickedListener onCommentClickedListener = new OnCommentClickedListener();
        // The adapter starts with no list, and the three listener objects let row clicks, comment
        // clicks and state changes call back into this activity.
        mRecyclerView.setAdapter(new ApplicationsAdapter(null, true, onClickedOnApplicationListener, onCommentClickedListener, new OnStateChangedListener()));

        mSwipeRefreshLayout = findViewById(R.id.srl);
        initAppBar();
        initSpinners();

        // Must run after mSwipeRefreshLayout is assigned, because setUpdating posts its delayed
        // load on that view.
        setUpdating();
        mOnCreateCalled = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates an empty menu and sets the title again, so the toolbar keeps the title once the
        // menu exists.
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        getSupportActionBar().setTitle(R.string.applications);
        return true;
    }

    private void initAppBar() {
        Toolbar toolbar = this.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.applications);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Fills both filter spinners from the database. Any later selection sets the matching filter
     * field and calls setUpdating, which clears the list and reloads it under the new filters.
     */
    private void initSpinners() {
        List<ApplicationState> states = DbApplicationsManager.getAllApplicationStates();
        // The "All" entry uses the localized "all" string for both constructor arguments. It is
        // never sent as a filter, because position 0 is mapped to null below.
        states.add(0, new ApplicationState(
                MyApplication.Companion.getContext().getString(R.string.all),
                MyApplication.Companion.getContext().getString(R.string.all)
        ));
        mStateSpinAdapter = new StatesSpinAdapter(this, R.layout.spinner_text_item, states, false, false);
        mStatesSpinner = findViewById(R.id.states_spinner);
        mStatesSpinner.setAdapter(mStateSpinAdapter);
        mStatesSpinner.setSelection(0, false);
        mStatesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the synthetic "All" entry. Every other position holds a real state
                // taken from the adapter.
                if (position == 0) {
                    mCurrentState = null;
                } else {
                    mCurrentState =  mStateSpinAdapter.getItem(position);
                }
                setUpdating();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // The tag list gets the same synthetic "All" entry at index 0, with a null third argument
        // and the DEFAULT tag type.
        List<Tag> tags = DbTagsManager.getMyTags(false);
        tags.add(0, new Tag(
                MyApplication.Companion.getContext().getString(R.string.all),
                MyApplication.Companion.getContext().getString(R.string.all),
                null,
                TagType.DEFAULT
        ));
        mTagSpinAdapter = new TagSpinAdapter(this, R.layout.spinner_text_item, tags);
        mTagsSpinner = findViewById(R.id.tags_spinner);
        mTagsSpinner.setAdapter(mTagSpinAdapter);
        mTagsSpinner.setSelection(0, false);
        mTagsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    mCurrentTag = null;
                } else {
                    mCurrentTag =  mTagSpinAdapter.getItem(position);
                }
                setUpdating();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    @Override
    protected void onDestroy() {
        // Detaches the adapter's listener before the base teardown runs.
        ApplicationsAdapter applicationsAdapter = (ApplicationsAdapter) mRecyclerView.getAdapter();
        applicationsAdapter.removeListener();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receivers are created anew on each resume, because onPause unregisters them and
        // nulls the fields.
        bindGetApplicationsReceiver();
        bindApplicationCreatedReceiver();
        bindApplicationUpdatedReceiver();
        bindApplicationDeletedReceiver();
        bindErrorReceiver();
        // The scroll listener is kept across resumes, so that removeOnScrollListener in onPause
        // removes the same instance that was added here.
        if(mOnScrollListener == null) {
            mOnScrollListener = new MyOnScrollListener();
        }
        mRecyclerView.addOnScrollListener(mOnScrollListener);
        // onPause nulls the swipe listener, so it is normally recreated here.
        if (mSwipeRefreshListener == null) {
            mSwipeRefreshListener = new SwipeRefreshListener();
        }
        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);
        // On every resume except the first after onCreate, this cancels any pending timer, hides
        // the indicator and reloads, so changes made while paused, such as in the chat screen,
        // show up.
        if(!mOnCreateCalled && mSwipeRefreshLayout != null) {
            stopRefreshTimer();
            mSwipeRefreshLayout.setRefreshing(false);
            setUpdating();
        }
        // Cleared so that every later resume takes the reload branch above.
        mOnCreateCalled = false;
        NotificationsManager.getInstance().resetNotifications(4);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume. While paused, no scroll paging, swipe refresh or broadcast updates
        // reach this activity.
        mRecyclerView.removeOnScrollListener(mOnScrollListener);
        mSwipeRefreshLayout.setOnRefreshListener(null);
        mSwipeRefreshListener = null;
        unbindGetApplicationsReceiver();
        unbindApplicationCreatedReceiver();
        unbindApplicationUpdatedReceiver();
        unbindApplicationDeletedReceiver();
        unbindErrorReceiver();
    }

    /**
     * Chooses the data source. With a forced refresh or any filter, the server is asked with the
     * tag list and state id, and the reply arrives later through handleApplications. Otherwise the
     * database is read, passing the newest-items marker and the adapter's current item count. If
     * the database is empty, the server is asked, unfiltered, only for the newest page or once 50
     * or more items are shown. For example, scrolling with 30 items and no database rows ends
     * paging, while scrolling with 60 items sends a server request with the oldest timestamp.
     */
    private void getApplications(long timestamp, boolean refresh) {
        // load items from db or from server; 4102358400000000L marks a request for the newest items
        if(refresh || mCurrentState != null || mCurrentTag != null) {
            List<String> tags = null;
            if(mCurrentTag != null) {
                tags = new ArrayList<>();
                tags.add(mCurrentTag.getId());
            }
            ApplicationsManager.getApplications(null, timestamp, tags, mCurrentState != null ? mCurrentState.getId() : null);
        } else {
            // The database read always passes the newest-items marker. Which page comes back
            // depends on the item count passed as the second argument.
            List<Application> loadedApplications = DbApplicationsManager.getApplications(4102358400000000L, mRecyclerView.getAdapter().getItemCount());
            if (loadedApplications.size() != 0) {
                if (mSwipeRefreshLayout != null) {
                    stopRefreshTimer();
                    mSwipeRefreshLayout.setRefreshing(false);
                    // The newest page is added with addNewerItems, and every later page with
                    // addItems.
                    if(timestamp == 4102358400000000L) {
                        ((ApplicationsAdapter)mRecyclerView.getAdapter()).addNewerItems(loadedApplications);
                    } else {
                        ((ApplicationsAdapter) mRecyclerView.getAdapter()).addItems(loadedApplications);
                    }
                }
                mLoadingItems = false;
            } else {
                // A server fallback for older pages only happens once the list holds at least 50
                // items. Below that, an empty database result is taken to mean the list is
                // complete.
                if(timestamp == 4102358400000000L || mRecyclerView.getAdapter().getItemCount() >= 50) {
                    ApplicationsManager.getApplications(null, timestamp, null, null);
                } else {
                    if (mSwipeRefreshLayout != null) {
                        stopRefreshTimer();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    // Both flags are cleared together, so the scroll listener neither waits for a
                    // load nor asks for another one.
                    mMoreItemsAvailable = false;
                    mLoadingItems = false;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back button.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks the adapter to refresh the row for this topic. The guard skips the call before the
     * adapter is attached.
     */
    public void updateApplication(String topic) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof ApplicationsAdapter) {
            ApplicationsAdapter applicationsAdapter = (ApplicationsAdapter) mRecyclerView.getAdapter();
            applicationsAdapter.updateItem(topic);
        }
    }

    /**
     * Replaces the whole list and resets the paging baseline. An empty list turns off further
     * paging.
     */
    public void update(List<Application> applications) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof ApplicationsAdapter) {
            mMessagesPreviousTotal = 0;
            mMoreItemsAvailable = applications.size() > 0;
            if (mSwipeRefreshLayout != null) {
                stopRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(false);
                ((ApplicationsAdapter) mRecyclerView.getAdapter()).updateList(applications);
            }
        }
    }

    /**
     * Inserts one application into the adapter. Filtering has already been done in
     * handleApplicationCreated.
     */
    public void addApplication(Application application) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof ApplicationsAdapter) {
            ((ApplicationsAdapter) mRecyclerView.getAdapter()).addItem(application);
        }
    }

    /**
     * Receives each server page. An empty page turns off further paging. The items are added only
     * while the swipe layout exists, which holds after onCreate.
     */
    public void addOlderItems(List<Application> applications) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof ApplicationsAdapter) {
            mMoreItemsAvailable = applications.size() > 0;
            if (mSwipeRefreshLayout != null) {
                stopRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(false);
                ((ApplicationsAdapter) mRecyclerView.getAdapter()).addItems(applications);
            }
            // Cleared on every reply, including an empty one, so the scroll listener can react to
            // the next scroll.
            mLoadingItems = false;
        }
    }

    /**
     * Clears the list and resets the paging state at once, then after 50 ms starts the 5-second
     * fallback timer, shows the indicator and loads the newest page. The post runs the load on the
     * UI thread through the view's handler.
     */
    public void setUpdating() {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof ApplicationsAdapter) {
            ((ApplicationsAdapter) mRecyclerView.getAdapter()).clear();
            // Resetting the baseline to 0 means the first items added make the scroll listener
            // treat the load as finished.
            mMessagesPreviousTotal = 0;
            mLoadingItems = true;
            mMoreItemsAvailable = true;
            // The timer starts before the indicator is shown, so every indicator raised here is
            // hidden after at most 5 s even if no reply comes.
            mSwipeRefreshLayout.postDelayed(() -> {
                startRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(true);
                getApplications(4102358400000000L, false);
            }, 50);
        }
    }

    /**
     * Looks the item up before removing it, so its title is still available for the toast. No
     * toast appears if the adapter did not hold the topic.
     */
    public void deleteApplication(String topic) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null && mRecyclerView.getAdapter() instanceof ApplicationsAdapter) {
            ApplicationsAdapter applicationsAdapter = (ApplicationsAdapter) mRecyclerView.getAdapter();
            // getItem returns null for a topic the adapter does not hold, which skips the toast
            // below.
            Application application = applicationsAdapter.getItem(topic);
            if (application != null) {
                Toaster.showToastShort(
                        findViewById(android.R.id.content),
                        String.format(MyApplication.Companion.getContext().getString(R.string.application_deleted), application.getTitle())
                );
            }
            // removeItem is called whether or not the adapter held the topic.
            applicationsAdapter.removeItem(topic);
        }
    }

    /**
     * The receiver calls back this activity through registerHandler. Its action is the company
     * prefix followed by a fixed suffix, so only broadcasts built with the same prefix match.
     */
    private void bindGetApplicationsReceiver() {
        mApplicationsReceiver = new GetApplicationsReceiver();
        mApplicationsReceiver.registerHandler(this);
        // The prefix is read at bind time, so a prefix change takes effect at the next resume.
        IntentFilter applicationsIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_APPLICATIONS_INTENT");
        applicationsIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(
                mApplicationsReceiver,
                applicationsIntentFilter
        );
    }

    /**
     * Unregisters the handler before removing the receiver. The null check turns a second call
     * into a no-op.
     */
    private void unbindGetApplicationsReceiver() {
        if (mApplicationsReceiver != null) {
            mApplicationsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mApplicationsReceiver);
            mApplicationsReceiver = null;
        }
    }

    /**
     * Unlike the other four receivers, this one is registered with the activity's own
     * registerReceiver. Senders must hold the given permission, and the null scheduler means it
     * runs on the main thread.
     */
    private void bindApplicationCreatedReceiver() {
        mApplicationCreatedReceiver = new ApplicationCreatedReceiver();
        mApplicationCreatedReceiver.registerHandler(this);
        IntentFilter applicationCreatedIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "CREATE_APPLICATION_INTENT");
        applicationCreatedIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        // Registered with the activity context, so it must be unregistered through the activity's
        // unregisterReceiver, as the unbind method below does.
        registerReceiver(
                mApplicationCreatedReceiver,
                applicationCreatedIntentFilter,
                "team.uplink.app.example.RECEIVE_BROADCAST",
                null
        );
    }

    /**
     * Uses the activity's unregisterReceiver to match how the receiver was registered in
     * bindApplicationCreatedReceiver.
     */
    private void unbindApplicationCreatedReceiver() {
        if (mApplicationCreatedReceiver != null) {
            mApplicationCreatedReceiver.unregisterHandler(this);
            unregisterReceiver(mApplicationCreatedReceiver);
            mApplicationCreatedReceiver = null;
        }
    }

    private void bindApplicationUpdatedReceiver() {
        mApplicationUpdatedReceiver = new ApplicationUpdatedReceiver();
        mApplicationUpdatedReceiver.registerHandler(this);
        IntentFilter applicationUpdatedIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "UPDATE_APPLICATION_INTENT");
        applicationUpdatedIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(
                mApplicationUpdatedReceiver,
                applicationUpdatedIntentFilter
        );
    }

    private void unbindApplicationUpdatedReceiver() {
        if (mApplicationUpdatedReceiver != null) {
            mApplicationUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mApplicationUpdatedReceiver);
            mApplicationUpdatedReceiver = null;
        }
    }

    private void bindApplicationDeletedReceiver() {
        mApplicationDeletedReceiver = new ApplicationDeletedReceiver();
        mApplicationDeletedReceiver.registerHandler(this);
        IntentFilter applicationDeletedIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "DELETE_APPLICATION_INTENT");
        applicationDeletedIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(
                mApplicationDeletedReceiver,
                applicationDeletedIntentFilter
        );
    }

    private void unbindApplicationDeletedReceiver() {
        if (mApplicationDeletedReceiver != null) {
            mApplicationDeletedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mApplicationDeletedReceiver);
            mApplicationDeletedReceiver = null;
        }
    }

    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        IntentFilter errorIntentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        errorIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(
                mErrorRcv,
                errorIntentFilter
        );
    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    /**
     * Every server page goes to addOlderItems, both the first filtered page and later scroll
     * pages.
     */
    @Override
    public void handleApplications(List<Application> applications) {
        runOnUiThread(() -> addOlderItems(applications));
    }

    /**
     * Drops created applications that fail the active filters before anything reaches the UI
     * thread.
     */
    @Override
    public void handleApplicationCreated(Application application) {
        // The state filter compares the state id with application.getState(), and the tag filter
        // relies on Tag equality inside contains. For example, with tag filter X, an application
        // tagged only Y is dropped.
        if((mCurrentState == null || mCurrentState.getId().equals(application.getState())) &&
                (mCurrentTag == null || application.getTags().contains(mCurrentTag))) {
            runOnUiThread(() -> addApplication(application));
        }
    }

    @Override
    public void handleApplicationDeleted(String topic) {
        runOnUiThread(() -> deleteApplication(topic));
    }

    /**
     * Redraws the row and shows a toast for every update broadcast received while this activity is
     * resumed, whoever made the change.
     */
    @Override
    public void handleApplicationUpdated(Application application) {
        runOnUiThread(() -> {
            updateApplication(application.getTopic());
            Toaster.showToastShort(findViewById(android.R.id.content), R.string.application_state_updated);
        });
    }

    /**
     * Both status branches do the same thing. A failed state update redraws the pending row and
     * clears mTopicUpdating, a failed list load only shows the message, and other message types
     * are ignored. The refresh indicator is left to the 5-second timer.
     */
    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType messageType) {
        runOnUiThread(() -> {
            switch (statusCode) {
                case NO_CONNECTION:
                    switch (messageType) {
                        // Redraws the row whose state change was pending and then forgets it.
                        case UPDATE_APPLICATION_STATE:
                            ((ApplicationsAdapter) mRecyclerView.getAdapter()).updateItem(mTopicUpdating);
                            mTopicUpdating = null;
                            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode ,messageType);
                            break;
                        case APPLICATIONS:
                            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode ,messageType);
                            break;
                    }
                    break;
                default:
                    switch (messageType) {
                        case UPDATE_APPLICATION_STATE:
                            ((ApplicationsAdapter) mRecyclerView.getAdapter()).updateItem(mTopicUpdating);
                            mTopicUpdating = null;
                            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode ,messageType);
                            break;
                        case APPLICATIONS:
                            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode ,messageType);
                            break;
                    }
                    break;
            }
        });
    }

    /**
     * Inner classes so that they can reach goToChat on this activity. A null topic is ignored.
     */
    public class OnClickedOnApplicationListener {
        public void onClickedOnApplication(String topic) {
            if (topic != null) {
                goToChat(topic);
            }
        }
    }

    public class OnCommentClickedListener {
        public void onClickedOnComment(String topic) {
            if (topic != null) {
                goToChat(topic);
            }
        }
    }

    /**
     * Sends a state change only for applications present in the local database. The result comes
     * back as an update or an error broadcast.
     */
    public class OnStateChangedListener {
        public void onStateChanged(final String topic, String newState) {
            if (topic != null && newState != null) {
                Application application = DbApplicationsManager.getApplicationWithTopic(topic);
                if (application != null) {
                    // Recorded before sending, so the error handler can find the row to redraw if
                    // the request fails.
                    mTopicUpdating = topic;
                    ApplicationsManager.updateApplicationState(null, topic, newState);
                }
            }
        }
    }

    /**
     * Pauses image loading while the list moves, and pages in older items when few remain below
     * the visible rows.
     */
    private class MyOnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Any vertical movement pauses Glide requests, and a zero dy resumes them.
            if (Math.abs(dy) > 0) {
                GlideApp.with(MyApplication.Companion.getContext()).pauseRequests();
            } else {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
            // Refreshes the cached positions from the layout manager on every scroll, then runs
            // the paging check under the guard flag.
            if (!mMutex) {
                mMutex = true;
                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mRecyclerView.getLayoutManager().getItemCount();
                mFirstVisibleItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                // While a load is pending, the load is marked finished only once the total grows
                // past the recorded baseline.
                if (mLoadingItems) {
                    if (mTotalItemCount > mMessagesPreviousTotal) {
                        mLoadingItems = false;
                        mMessagesPreviousTotal = mTotalItemCount;
                    }
                } else if(mMoreItemsAvailable && (mTotalItemCount - (mFirstVisibleItem + mVisibleItemCount) <= 10)) { // threshold
                    mLoadingItems = true;
                    getApplications(((ApplicationsAdapter)mRecyclerView.getAdapter()).getOldestTimestamp(), false);
                    mMessagesPreviousTotal = mTotalItemCount;
                }
                mMutex = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }

    /**
     * A pull-to-refresh while connected clears the list and reloads it like setUpdating. Offline,
     * the indicator is hidden at once and a toast is shown.
     */
    private class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // ConnectionDetector decides whether this pull reloads the list or shows the
            // no-connection toast.
            if (ConnectionDetector.isConnected()) {
                ((ApplicationsAdapter) mRecyclerView.getAdapter()).clear();
                mMessagesPreviousTotal = 0;
                mLoadingItems = true;
                mMoreItemsAvailable = true;
                mSwipeRefreshLayout.postDelayed(() -> {
                    startRefreshTimer();
                    mSwipeRefreshLayout.setRefreshing(true);
                    // Passing refresh as true forces the server path even with no filters, so the
                    // database is skipped.
                    getApplications(4102358400000000L, true);
                }, 50);
            } else {
                stopRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(false);
                Toaster.showToastShort(findViewById(android.R.id.content), R.string.no_internet_connection);
            }
        }
    }

    /**
     * Opens the chat for a topic once write-storage permission is held. If it is missing, Dexter
     * asks for it and the chat opens only on grant. Read permission is requested as well, but the
     * chat opens without waiting for that answer.
     */
    private void goToChat(String topic) {
        if (ContextCompat.checkSelfPermission(MyApplication.Companion.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Dexter.withContext(MyApplication.Companion.getContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            // Runs after the write permission is granted, then requests read
                            // permission and opens the chat with the topic as the "topic" extra.
                            if (ContextCompat.checkSelfPermission(ApplicationsActivity.this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(ApplicationsActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                            }
                            Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
                            intent.putExtra("topic", topic);
                            startActivity(intent);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continues the request without showing any rationale first.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
            }
            Intent intent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
            intent.putExtra("topic", topic);
            startActivity(intent);
        }
    }

    /**
     * Arms a one-shot 5-second fallback that hides the swipe indicator if it is still showing.
     */
    private void startRefreshTimer() {
        // Created on the calling thread, which is the UI thread when called from the posted
        // loaders, so updateUIRunnable runs there.
        final Handler handler = new Handler();
        final Runnable updateUIRunnable = () -> {
            if(mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
                stopRefreshTimer();
                mSwipeRefreshLayout.setRefreshing(false);
            }
        };
        stopRefreshTimer();
        mRefreshTimer = new Timer();
        mRefreshTimerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the view work is posted to the
                // handler rather than run here.
                handler.post(updateUIRunnable);
            }
        };
        // A Timer cannot be reused once cancelled, which is why every call creates a new Timer and
        // task.
        mRefreshTimer.schedule(mRefreshTimerTask, 5000);
    }

    /**
     * Cancels the pending task and its timer. The null checks allow a call before any timer has
     * started.
     */
    private void stopRefreshTimer() {
        if(mRefreshTimerTask != null) {
            mRefreshTimerTask.cancel();
        }
        if(mRefreshTimer != null) {
            mRefreshTimer.cancel();
        }
    }
}

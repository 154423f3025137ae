/*
 * Shows a paged, pull-to-refresh list of sick-report form requests and keeps it in step with
 * messages delivered through local broadcasts. Each onResume registers eight receivers that call
 * back into this activity, then starts a full reload; onPause unregisters them all. A reload
 * clears the adapter, then asks for all forms, the user's own requests and the first page of all
 * requests, and the refresh spinner stops once both request lists have answered. Scrolling near
 * the end of the list asks for older pages using the adapter's oldest timestamp. The menu's
 * new-report action appears once forms exist and is blocked while the user has an open report that
 * has already started.
 */
package team.uplink.app.ui.controller.activities.form;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.FormRequestClickedListener;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.messages.FormsManager;
import team.uplink.app.model.objects.Form;
import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.form.AllFormRequestsReceiver;
import team.uplink.app.mqtt.bcreceiver.form.AllFormsReceiver;
import team.uplink.app.mqtt.bcreceiver.form.FormRequestCreatedReceiver;
import team.uplink.app.mqtt.bcreceiver.form.FormRequestDeletedReceiver;
import team.uplink.app.mqtt.bcreceiver.form.FormRequestUpdatedReceiver;
import team.uplink.app.mqtt.bcreceiver.form.MyFormRequestsReceiver;
import team.uplink.app.mqtt.bcreceiver.form.MyFormsReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.form.FormsHandler;
import team.uplink.app.mqtt.helper.gson.FormRequestStateDeserializer;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.form.FormRequestsAdapter;
import team.uplink.app.ui.controller.adapters.form.SickReportsAdapter;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

/**
 * The FormsHandler, ErrorMessageHandler and FormRequestClickedListener methods below are called by
 * the receivers bound in onResume and by the adapter, so they only take effect between onResume
 * and onPause.
 */
public class SickReportsActivity extends BaseActivity implements FormsHandler, ErrorMessageHandler, FormRequestClickedListener{
    private EditText mUpdateFormRequestEt;
    private RecyclerView mRecyclerView;
    /**
     * Item count recorded when the last page load was triggered; the scroll listener treats the
     * load as finished once the list grows past it.
     */
    private int mMessagesPreviousTotal = 0;
    private int mVisibleItemCount;
    private int mTotalItemCount;
    private int mFirstVisibleItem;
    /**
     * True while a page request is pending; it starts true so no scroll can trigger a load before
     * the first page arrives.
     */
    private boolean mLoadingItems = true;
    /**
     * Cleared when a page comes back empty or when getAllRequests decides not to ask for more,
     * which stops scroll-triggered loads until the next reload.
     */
    private boolean mMoreItemsAvailable;
    /**
     * Guard so a nested onScrolled call made while one is running returns at once instead of
     * reading and changing the paging fields a second time.
     */
    private boolean mMutex;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SickReportsAdapter mAdapter;
    private ProgressBar mProgressBar;
    private View mProgressBarInterceptor;
    private AllFormRequestsReceiver mAllFormRequestsReceiver;
    private MyFormRequestsReceiver mMyFormRequestsReceiver;
    private MyFormsReceiver mMyFormsReceiver;
    private AllFormsReceiver mALlFormsReceiver;
    private FormRequestCreatedReceiver mFormRequestCreatedReceiver;
    private FormRequestUpdatedReceiver mFormRequestUpdatedReceiver;
    private FormRequestDeletedReceiver mFormRequestDeletedReceiver;
    private ErrorMessageReceiver mErrorMsgRcv;
    /**
     * Starts empty, so the size checks in the menu code work before any forms have arrived.
     */
    private List<Form> mAllForms;
    /**
     * Both flags are reset by each reload, and the refresh spinner is only stopped once both are
     * true again.
     */
    private boolean mMyRequestsReceived;
    private boolean mAllRequestsReceived;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_requests);
        mRecyclerView = findViewById(R.id.rv);
        // The scroll listener casts this layout manager to LinearLayoutManager, so any replacement
        // must still be one or the cast will throw.
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        // With no item animator, in-place changes from updateFormRequest and the adapter's other
        // updates redraw without animation.
        mRecyclerView.setItemAnimator(null);

        // The adapter starts empty and gets this activity as its click listener; rows are added
        // later by the request handlers.
        mAdapter = new SickReportsAdapter(new ArrayList<>(), this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new MyOnScrollListener());

        mSwipeRefreshLayout = findViewById(R.id.srl);
        initAppBar();
        // mAllForms is filled by handleAllForms; until then the new-report action stays hidden.
        mAllForms = new ArrayList<>();
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Receivers are bound before setUpdating runs, so the answers to its requests have a
        // handler registered to catch them.
        bindMyFormsReceiver();
        bindMyFormRequestsReceiver();
        bindFormRequestCreatedReceiver();
        bindFormRequestUpdatedReceiver();
        bindFormRequestDeletedReceiver();
        bindAllFormsReceiver();
        bindAllFormRequestsReceiver();
        bindErrorMessageReceiver();

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        setUpdating();
                    }
                }
        );

        // Clears a spinner left running from before the pause; setUpdating turns it back on once
        // its delayed reset runs.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        setUpdating();
    }

    @Override
    protected void onPause() {
        // Unregisters the same eight receivers that onResume bound; each unbind checks for null,
        // so calling it twice does nothing.
        unbindMyFormsReceiver();
        unbindMyFormRequestsReceiver();
        unbindFormRequestCreatedReceiver();
        unbindFormRequestUpdatedReceiver();
        unbindFormRequestDeletedReceiver();
        unbindAllFormsReceiver();
        unbindAllFormRequestsReceiver();
        unbindErrorMessageReceiver();
        // Removing the listener stops a swipe from starting a reload while no receivers are bound
        // to take the answers.
        mSwipeRefreshLayout.setOnRefreshListener(null);
        mSwipeRefreshLayout.setRefreshing(false);
        super.onPause();
    }

    /**
     * Full reload: every paging field returns to its start values and the list is emptied before
     * any new data is asked for, so old and new pages never mix.
     */
    private void setUpdating() {
        if (mRecyclerView != null) {
            // The reset and the three requests run on the UI thread 50 ms later, not at once;
            // nothing runs if mRecyclerView was never set.
            mSwipeRefreshLayout.postDelayed(() -> {
                mMessagesPreviousTotal = 0;
                mLoadingItems = true;
                mMoreItemsAvailable = true;
                // An empty list clears the adapter; rows come back only through addFormRequests in
                // the two request handlers.
                mAdapter.update(new ArrayList<>());
                mMyRequestsReceived = false;
                mAllRequestsReceived = false;
                mSwipeRefreshLayout.setRefreshing(true);
                FormsManager.getAllForms(null);
                FormsManager.getMyFormRequests(null, true);
                // This constant marks the first page: getAllRequests compares against it and
                // always sends the request for it, whatever the adapter holds.
                getAllRequests(4102358400000000L);
            }, 50);
        }
    }

    /**
     * Asks for one page of all form requests older than oldestTimestamp, or ends paging instead.
     * For the first-page constant the request is always sent. For any other value, fewer than 50
     * rows in the adapter means paging stops. Example: 30 rows after the first page gives no
     * further request, while 120 rows sends a request for rows older than the adapter's oldest
     * timestamp.
     */
    private void getAllRequests(long oldestTimestamp) {
        if (oldestTimestamp != 4102358400000000L && mAdapter.getItemCount() < 50) {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            // Clearing both flags stops the scroll listener from trying again until the next
            // reload.
            mMoreItemsAvailable = false;
            mLoadingItems = false;
        } else {
            FormsManager.getAllFormRequests(null, null, null, oldestTimestamp, true);
        }
    }

    /**
     * Each bind creates a new receiver, makes this activity its handler and listens for an action
     * name built from the company prefix. Priority 1000 sets this receiver's place among others
     * for the same action in the order-enabled broadcast manager.
     */
    private void bindMyFormsReceiver() {
        mMyFormsReceiver = new MyFormsReceiver();
        mMyFormsReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MY_FORMS_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mMyFormsReceiver, intentFilter);
    }

    /**
     * Removes the handler and the registration, then nulls the field so the next onResume binds a
     * new receiver.
     */
    private void unbindMyFormsReceiver() {
        if (mMyFormsReceiver != null) {
            mMyFormsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mMyFormsReceiver);
            mMyFormsReceiver = null;
        }
    }

    private void bindMyFormRequestsReceiver() {
        mMyFormRequestsReceiver = new MyFormRequestsReceiver();
        mMyFormRequestsReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MY_FORM_REQUESTS_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mMyFormRequestsReceiver, intentFilter);
    }

    private void unbindMyFormRequestsReceiver() {
        if (mMyFormRequestsReceiver != null) {
            mMyFormRequestsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mMyFormRequestsReceiver);
            mMyFormRequestsReceiver = null;
        }
    }

    private void bindFormRequestCreatedReceiver() {
        mFormRequestCreatedReceiver = new FormRequestCreatedReceiver();
        mFormRequestCreatedReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "CREATE_FORM_REQUEST_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mFormRequestCreatedReceiver, intentFilter);
    }

    private void unbindFormRequestCreatedReceiver() {
        if (mFormRequestCreatedReceiver != null) {
            mFormRequestCreatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFormRequestCreatedReceiver);
            mFormRequestCreatedReceiver = null;
        }
    }

    private void bindFormRequestUpdatedReceiver() {
        mFormRequestUpdatedReceiver = new FormRequestUpdatedReceiver();
        mFormRequestUpdatedReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "UPDATE_FORM_REQUEST_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mFormRequestUpdatedReceiver, intentFilter);
    }

    private void unbindFormRequestUpdatedReceiver() {
        if (mFormRequestUpdatedReceiver != null) {
            mFormRequestUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFormRequestUpdatedReceiver);
            mFormRequestUpdatedReceiver = null;
        }
    }

    private void bindFormRequestDeletedReceiver() {
        mFormRequestDeletedReceiver = new FormRequestDeletedReceiver();
        mFormRequestDeletedReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "DELETE_FORM_REQUEST_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mFormRequestDeletedReceiver, intentFilter);
    }

    private void unbindFormRequestDeletedReceiver() {
        if (mFormRequestDeletedReceiver != null) {
            mFormRequestDeletedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFormRequestDeletedReceiver);
            mFormRequestDeletedReceiver = null;
        }
    }

    private void bindAllFormsReceiver() {
        mALlFormsReceiver = new AllFormsReceiver();
        mALlFormsReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ALL_FORMS_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mALlFormsReceiver, intentFilter);
    }

    private void unbindAllFormsReceiver() {
        if (mALlFormsReceiver != null) {
            mALlFormsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mALlFormsReceiver);
            mALlFormsReceiver = null;
        }
    }

    private void bindAllFormRequestsReceiver() {
        mAllFormRequestsReceiver = new AllFormRequestsReceiver();
        mAllFormRequestsReceiver.registerHandler(this);
        IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ALL_FORM_REQUESTS_INTENT");
        intentFilter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mAllFormRequestsReceiver, intentFilter);
    }


    private void unbindAllFormRequestsReceiver() {
        if (mAllFormRequestsReceiver != null) {
            mAllFormRequestsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mAllFormRequestsReceiver);
            mAllFormRequestsReceiver = null;
        }
    }

    /**
     * Unlike the other receivers, this one is registered with the filter's default priority.
     */
    private void bindErrorMessageReceiver() {
        mErrorMsgRcv = new ErrorMessageReceiver();
        mErrorMsgRcv.registerHandler(this);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(
                mErrorMsgRcv, new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT"));
    }

    private void unbindErrorMessageReceiver() {
        if (mErrorMsgRcv != null) {
            mErrorMsgRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorMsgRcv);
            mErrorMsgRcv = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.suggestions, menu);
        // The title is set on every menu build, which includes each rebuild caused by
        // invalidateOptionsMenu in handleAllForms.
        getSupportActionBar().setTitle(R.string.sick_reports);
        MenuItem item = menu.findItem(R.id.action_new);
        // The new-report action is only shown once at least one form is known.
        if (mAllForms.size() > 0) {
            item.setVisible(true);
        } else{
            item.setVisible(false);
        }
        return true;
    }

    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title comes from onCreateOptionsMenu; the Up button sends a home item to
        // onOptionsItemSelected, which calls onBackPressed.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // Display the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void handleMyForms(List<String> forms) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Marks every received request as the user's own before it reaches the adapter, which then
     * holds these next to the rows from handleAllFormRequests.
     */
    @Override
    public void handleMyFormRequests(List<FormRequest> formRequests) {
        // The flag is set before the UI work is posted, so whichever of the two list handlers runs
        // last sees both flags true and stops the spinner.
        mMyRequestsReceived = true;
        for (FormRequest formRequest: formRequests
             ) {
            formRequest.setIsMyRequest(true);
        }
        // runOnUiThread keeps adapter and view work on the main thread, whatever thread delivers
        // this callback.
        runOnUiThread(() -> {
            if (mMyRequestsReceived && mAllRequestsReceived) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            mAdapter.addFormRequests(formRequests);
        });
    }

    @Override
    public void handleFormRequestCreated(String formRequestId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * Called when a change to a request is confirmed: it hides the progress bar and its overlay,
     * shows a success toast and sets the new state on the matching row.
     */
    @Override
    public void handleFormRequestUpdated(String formRequestId, FormRequestState state) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
                Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.Companion.getContext().getString(R.string.sick_report_updated_successfully));
                mAdapter.updateFormRequest(formRequestId, state);
            }
        });
    }

    @Override
    public void handleFormRequestDeleted(String formRequestId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    /**
     * The list is kept in this activity for the menu checks and also stored in the model-layer
     * FormsManager, a different class from the messages FormsManager used to send requests.
     */
    @Override
    public void handleAllForms(List<Form> forms) {
        mAllForms = forms;
        team.uplink.app.model.manager.FormsManager.getInstance().setAllForms(mAllForms);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rebuilding the menu reruns onCreateOptionsMenu, which now shows the new-report
                // action; with an empty list the menu is left as it is.
                if (mAllForms.size() > 0) {
                    invalidateOptionsMenu();
                }
                mAdapter.updateForms(forms);
            }
        });
    }

    /**
     * Adds one page of all requests. The whole method does nothing if the list or adapter is not
     * set up yet, and in that case mAllRequestsReceived stays false, so the spinner is not stopped
     * here.
     */
    @Override
    public void handleAllFormRequests(List<FormRequest> formRequests) {
        if (mRecyclerView != null && mAdapter != null) {
            mAllRequestsReceived = true;
            runOnUiThread(() -> {
                if (mMyRequestsReceived && mAllRequestsReceived) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                // An empty page means no older requests are left, so the scroll listener stops
                // asking; any non-empty page allows one more try.
                mMoreItemsAvailable = formRequests.size() > 0;
                mAdapter.addFormRequests(formRequests);
                // Clearing this here, and not only in the scroll listener, lets a page that adds
                // no visible growth still free the listener for the next load.
                mLoadingItems = false;
            });
        }
    }

    /**
     * Loads older pages as the user nears the end of the list, using mMessagesPreviousTotal and
     * mLoadingItems to ask for only one page at a time.
     */
    private class MyOnScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(final RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (!mMutex) {
                mMutex = true;
                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mRecyclerView.getLayoutManager().getItemCount();
                mFirstVisibleItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                if (mLoadingItems) {
                    // While loading, the load counts as done once the item count has grown past
                    // the count saved at the last trigger.
                    if (mTotalItemCount > mMessagesPreviousTotal) {
                        mLoadingItems = false;
                        mMessagesPreviousTotal = mTotalItemCount;
                    }
                } else if (mMoreItemsAvailable && ((mTotalItemCount - (mFirstVisibleItem + mVisibleItemCount)) <= 10)) {
                    mLoadingItems = true;

                    // The adapter's oldest timestamp sets the end of the next page; getAllRequests
                    // may still end paging if the adapter holds fewer than 50 rows.
                    getAllRequests(((SickReportsAdapter) mRecyclerView.getAdapter()).getOldestTimestamp());

                    mMessagesPreviousTotal = mTotalItemCount;
                }
                mMutex = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            // Image loading through Glide is resumed each time scrolling stops.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }

    @Override
    public void handleErrorMessage(final StatusCode error, final MessageType type) {
        // Only errors tagged MY_SUGGESTIONS are shown; every other error type is ignored here.
        if (type == MessageType.MY_SUGGESTIONS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), error, type);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_new:
                // The action only works once forms are loaded, and is refused with a toast while
                // the user already has a report that counts as current in isCurrentlySick.
                if (mAllForms.size() > 0) {
                    if (isCurrentlySick()) {
                        Toaster.showToastShort(findViewById(android.R.id.content), R.string.already_reported_sick);
                    } else {
                        Intent intent = new Intent(this, CreateSickReportActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True if any row in the adapter is the user's own request, is IN_PROGRESS and has a "Von"
     * value, parsed as dd.MM.yyyy, that is earlier than the current time. An in-progress report
     * whose start date is still in the future does not count, and neither does a request with no
     * "Von" value. Only rows already loaded into the adapter are checked.
     */
    private boolean isCurrentlySick() {
        long currentDate = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
        for (FormRequest formRequest: mAdapter.getItems()
        ) {
            if (MyUserManager.getInstance().isMyUserId(formRequest.getRequester())
                    && formRequest.getState() == FormRequestState.IN_PROGRESS
                    && formRequest.getValues().get("Von") != null) {
                if (DateHelper.getMillisFromFormattedString(formRequest.getValues().get("Von").getAsString(), sdf) < currentDate){
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onRequestClicked(FormRequest formRequest) {
        // The request is passed to the review screen as a Gson JSON string in the "json" extra,
        // built with FormRequestStateDeserializer registered for FormRequestState.
        Intent reviewRequestIntent = new Intent(this, SickReportActivity.class);
        GsonBuilder mBuilder = new GsonBuilder();
        mBuilder.registerTypeAdapter(FormRequestState.class, new FormRequestStateDeserializer());
        reviewRequestIntent.putExtra("json", mBuilder.create().toJson(formRequest, FormRequest.class));
        startActivity(reviewRequestIntent);
    }

    @Override
    public void onUpdateRequest(String formRequestId, FormRequestState state) {

    }
}

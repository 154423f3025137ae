/*
 * Shows a pull-to-refresh list of form requests built from three request streams: the form list,
 * the user's own requests, and pages of all in-progress requests. FormsManager sends the requests,
 * and the replies come back as local broadcasts. onResume registers one receiver per reply action
 * with this activity as handler, then calls setUpdating to clear the list and send all three
 * requests. onPause unregisters every receiver, so replies only reach the screen while it is in
 * the foreground. The handle callbacks hop to the UI thread to fill FormRequestsAdapter. Row taps
 * open a detail screen, and accept or decline opens a reason dialog whose text is sent with the
 * update.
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.listeners.FormRequestClickedListener;
import team.uplink.app.model.manager.MyCompanyManager;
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
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.WrapContentLinearLayoutManager;

/**
 * Serves as handler for every form receiver and the error receiver, and as the adapter's click
 * listener, so all replies and row actions arrive in this one object.
 */
public class FormRequestsActivity extends BaseActivity implements FormsHandler, ErrorMessageHandler,
        FormRequestClickedListener {

    private RecyclerView                 mRecyclerView;
    private SwipeRefreshLayout           mSwipeRefreshLayout;
    /**
     * Own requests and all-request pages are appended to this one list; setUpdating is the only
     * place it is emptied.
     */
    private FormRequestsAdapter          mAdapter;
    /**
     * Each receiver is created in onResume and set back to null in onPause; the null check in each
     * unbind method makes a second unbind do nothing.
     */
    private FormRequestCreatedReceiver   mFormRequestCreatedReceiver;
    private FormRequestUpdatedReceiver   mFormRequestUpdatedReceiver;
    private FormRequestDeletedReceiver   mFormRequestDeletedReceiver;
    private MyFormsReceiver              mMyFormsReceiver;
    private MyFormRequestsReceiver       mMyFormRequestsReceiver;
    private AllFormsReceiver             mALlFormsReceiver;
    private AllFormRequestsReceiver      mAllFormRequestsReceiver;
    private ErrorMessageReceiver         mErrorMsgRcv;
    /**
     * Replaced whole by handleAllForms; its size decides both whether the new-request menu item is
     * visible and whether tapping it opens anything.
     */
    private List<Form>                   mAllForms;
    /**
     * Points at the reason field of the most recently shown update dialog; assigned right after
     * show() and read later by that dialog's button callbacks.
     */
    private EditText                     mUpdateFormRequestEt;
    /**
     * Shown with its interceptor view while an update is in flight, hidden again by
     * handleFormRequestUpdated.
     */
    private ProgressBar                  mProgressBar;
    private View                         mProgressBarInterceptor;
    /**
     * loading
     */
    private boolean                      mLoadingItems             = true;
    /**
     * Cleared when a page comes back empty or getAllRequests ends paging; while false the scroll
     * listener requests nothing more.
     */
    private boolean                      mMoreItemsAvailable;
    /**
     * Item count when the last page was requested; the scroll listener treats a larger count
     * during loading as the page having arrived.
     */
    private int                          mMessagesPreviousTotal    = 0;
    private int                          mVisibleItemCount;
    private int                          mTotalItemCount;
    private int                          mFirstVisibleItem;
    /**
     * Set while onScrolled runs its checks, so a nested onScrolled call skips them instead of
     * requesting a second page.
     */
    private boolean                      mMutex;
    /**
     * Both flags are reset by setUpdating and set by their reply handlers; the spinner stops only
     * once both are true, in whichever order the replies come.
     */
    private boolean                      mMyRequestsReceived;
    private boolean                      mAllRequestsReceived;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_requests);

        mRecyclerView = findViewById(R.id.rv);
        mRecyclerView.setLayoutManager(new WrapContentLinearLayoutManager(this));
        // With no item animator, adds and in-place updates redraw immediately without change
        // animations.
        mRecyclerView.setItemAnimator(null);
        // Starts empty with this activity as click listener; data only arrives through the handle
        // callbacks.
        mAdapter = new FormRequestsAdapter(new ArrayList<>(), this);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.addOnScrollListener(new MyOnScrollListener());
        mSwipeRefreshLayout = findViewById(R.id.srl);

        initAppBar();

        // Must be non-null before the menu is built, because onCreateOptionsMenu reads its size;
        // empty keeps the new-request item hidden.
        mAllForms = new ArrayList<>();

        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Receivers are registered before setUpdating sends its requests, so there is a handler in
        // place for the replies.
        bindMyFormsReceiver();
        bindMyFormRequestsReceiver();
        bindFormRequestCreatedReceiver();
        bindFormRequestUpdatedReceiver();
        bindFormRequestDeletedReceiver();
        bindAllFormsReceiver();
        bindAllFormRequestsReceiver();
        bindErrorMessageReceiver();

        // Re-attached on every resume because onPause removes it.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                setUpdating();
            }
        });

        // Clears any spinner left over from before the pause; setUpdating turns it on again after
        // its delay.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        setUpdating();
    }

    @Override
    protected void onPause() {
        unbindMyFormsReceiver();
        unbindMyFormRequestsReceiver();
        unbindFormRequestCreatedReceiver();
        unbindFormRequestUpdatedReceiver();
        unbindFormRequestDeletedReceiver();
        unbindAllFormsReceiver();
        unbindAllFormRequestsReceiver();
        unbindErrorMessageReceiver();
        // Removing the listener and stopping the spinner here means a pull while paused cannot
        // send requests whose replies would have no registered receiver.
        mSwipeRefreshLayout.setOnRefreshListener(null);
        mSwipeRefreshLayout.setRefreshing(false);

        super.onPause();
    }

    /**
     * Resets paging state and reloads everything, posted 50 ms later on the refresh layout:
     * empties the adapter, clears both received flags, shows the spinner and sends the three
     * requests.
     */
    private void setUpdating() {
        // Does nothing until onCreate has set up the views.
        if (mRecyclerView != null) {
            mSwipeRefreshLayout.postDelayed(() -> {
                // A previous total of 0 with loading set makes the scroll listener wait for the
                // first page to add items before it considers loading more.
                mMessagesPreviousTotal = 0;
                mLoadingItems = true;
                mMoreItemsAvailable = true;
                mAdapter.update(new ArrayList<>());
                mMyRequestsReceived = false;
                mAllRequestsReceived = false;

                mSwipeRefreshLayout.setRefreshing(true);
                // Both calls pass null as first argument, as every FormsManager call here does.
                FormsManager.getAllForms(null);
                FormsManager.getMyFormRequests(null, false);
                // Passing this fixed starting timestamp makes getAllRequests send the first page
                // unconditionally.
                getAllRequests(4102358400000000L);
            }, 50);
        }
    }

    /**
     * Asks for the page of in-progress requests for the given timestamp, or ends paging when the
     * list is too short to have come from a full page.
     */
    private void getAllRequests(long time) {
        // The initial timestamp always loads; later pages stop once fewer than 50 items are shown
        if (time == 4102358400000000L || mAdapter.getItemCount() >= 50) {
            FormsManager.getAllFormRequests(null, FormRequestState.IN_PROGRESS, null, time,
                    false);
        } else {
            // When paging ends no reply will arrive to stop the spinner, so it is stopped here.
            // Example: the adapter holds 30 rows (own and all requests together), 30 < 50, so this
            // branch runs and mMoreItemsAvailable becomes false.
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            mMoreItemsAvailable = false;
            mLoadingItems = false;
        }
    }

    /**
     * Builds a fresh receiver, makes this activity its handler, and registers it with the local
     * broadcast manager for the action name prefixed by MyCompanyManager's prefix.
     */
    private void bindMyFormsReceiver() {
        mMyFormsReceiver = new MyFormsReceiver();
        mMyFormsReceiver.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MY_FORMS_INTENT");
        // Every form filter gets IntentFilter.SYSTEM_HIGH_PRIORITY; the error receiver further
        // down is registered with a plain filter instead.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mMyFormsReceiver, filter);
    }

    /**
     * The handler is detached before the receiver is unregistered, and the field is cleared so the
     * next unbind is skipped.
     */
    private void unbindMyFormsReceiver() {
        if (mMyFormsReceiver != null) {
            mMyFormsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                                      .unregisterReceiver(mMyFormsReceiver);
            mMyFormsReceiver = null;
        }
    }

    /**
     * Same pattern as bindMyFormsReceiver, for the MY_FORM_REQUESTS_INTENT action.
     */
    private void bindMyFormRequestsReceiver() {
        mMyFormRequestsReceiver = new MyFormRequestsReceiver();
        mMyFormRequestsReceiver.registerHandler(this);
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance()
                                                             .getPrefix() + "MY_FORM_REQUESTS_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                                 .registerReceiver(mMyFormRequestsReceiver, filter);
    }

    private void unbindMyFormRequestsReceiver() {
        if (mMyFormRequestsReceiver != null) {
            mMyFormRequestsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                                      .unregisterReceiver(mMyFormRequestsReceiver);
            mMyFormRequestsReceiver = null;
        }
    }

    /**
     * Same pattern, for the CREATE_FORM_REQUEST_INTENT action.
     */
    private void bindFormRequestCreatedReceiver() {
        mFormRequestCreatedReceiver = new FormRequestCreatedReceiver();
        mFormRequestCreatedReceiver.registerHandler(this);
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance()
                                                             .getPrefix() + "CREATE_FORM_REQUEST_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                                 .registerReceiver(mFormRequestCreatedReceiver, filter);
    }

    private void unbindFormRequestCreatedReceiver() {
        if (mFormRequestCreatedReceiver != null) {
            mFormRequestCreatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                                      .unregisterReceiver(mFormRequestCreatedReceiver);
            mFormRequestCreatedReceiver = null;
        }
    }

    /**
     * Same pattern, for the UPDATE_FORM_REQUEST_INTENT action.
     */
    private void bindFormRequestUpdatedReceiver() {
        mFormRequestUpdatedReceiver = new FormRequestUpdatedReceiver();
        mFormRequestUpdatedReceiver.registerHandler(this);
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance()
                                                             .getPrefix() + "UPDATE_FORM_REQUEST_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                                 .registerReceiver(mFormRequestUpdatedReceiver, filter);
    }

    private void unbindFormRequestUpdatedReceiver() {
        if (mFormRequestUpdatedReceiver != null) {
            mFormRequestUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                                      .unregisterReceiver(mFormRequestUpdatedReceiver);
            mFormRequestUpdatedReceiver = null;
        }
    }

    /**
     * Same pattern, for the DELETE_FORM_REQUEST_INTENT action.
     */
    private void bindFormRequestDeletedReceiver() {
        mFormRequestDeletedReceiver = new FormRequestDeletedReceiver();
        mFormRequestDeletedReceiver.registerHandler(this);
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance()
                                                             .getPrefix() + "DELETE_FORM_REQUEST_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                                 .registerReceiver(mFormRequestDeletedReceiver, filter);
    }

    private void unbindFormRequestDeletedReceiver() {
        if (mFormRequestDeletedReceiver != null) {
            mFormRequestDeletedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                                      .unregisterReceiver(mFormRequestDeletedReceiver);
            mFormRequestDeletedReceiver = null;
        }
    }

    /**
     * Same pattern, for the ALL_FORMS_INTENT action.
     */
    private void bindAllFormsReceiver() {
        mALlFormsReceiver = new AllFormsReceiver();
        mALlFormsReceiver.registerHandler(this);
        final IntentFilter filter =
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ALL_FORMS_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mALlFormsReceiver, filter);
    }

    private void unbindAllFormsReceiver() {
        if (mALlFormsReceiver != null) {
            mALlFormsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                                      .unregisterReceiver(mALlFormsReceiver);
            mALlFormsReceiver = null;
        }
    }

    /**
     * Same pattern, for the ALL_FORM_REQUESTS_INTENT action.
     */
    private void bindAllFormRequestsReceiver() {
        mAllFormRequestsReceiver = new AllFormRequestsReceiver();
        mAllFormRequestsReceiver.registerHandler(this);
        final IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance()
                                                             .getPrefix() + "ALL_FORM_REQUESTS_INTENT");
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                                 .registerReceiver(mAllFormRequestsReceiver, filter);
    }

    private void unbindAllFormRequestsReceiver() {
        if (mAllFormRequestsReceiver != null) {
            mAllFormRequestsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                                      .unregisterReceiver(mAllFormRequestsReceiver);
            mAllFormRequestsReceiver = null;
        }
    }

    /**
     * Registered like the others but without setting a filter priority.
     */
    private void bindErrorMessageReceiver() {
        mErrorMsgRcv = new ErrorMessageReceiver();
        mErrorMsgRcv.registerHandler(this);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorMsgRcv,
                new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT"));
    }

    private void unbindErrorMessageReceiver() {
        if (mErrorMsgRcv != null) {
            mErrorMsgRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mErrorMsgRcv);
            mErrorMsgRcv = null;
        }
    }

    /**
     * Runs again after invalidateOptionsMenu in handleAllForms, so the new-request item appears
     * once forms are known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.suggestions, menu);

        // The title is set each time the menu is rebuilt.
        getSupportActionBar().setTitle(R.string.form_requests);

        final MenuItem item = menu.findItem(R.id.action_new);

        if (mAllForms.size() > 0) {
            item.setVisible(true);
        } else {
            item.setVisible(false);
        }

        return true;
    }

    private void initAppBar() {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The home-as-up button produces android.R.id.home, which onOptionsItemSelected maps to
        // onBackPressed.
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The reply is ignored; the posted runnable has an empty body.
     */
    @Override
    public void handleMyForms(final List<String> formUUIDs) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Do nothing
            } // run()
        });
    }

    @Override
    public void handleMyFormRequests(final List<FormRequest> formRequests) {
        // Set on the calling thread before posting, so the check inside run sees it.
        mMyRequestsReceived = true;
        for (FormRequest fr : formRequests){
            // Marks each request as the user's own before the adapter receives it.
            fr.setIsMyRequest(true);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mMyRequestsReceived && mAllRequestsReceived){
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                // Appended rather than replacing, since all-request pages share the same list.
                mAdapter.addFormRequests(formRequests);
            } // run()
        });
    }

    /**
     * Nothing happens on creation; returning from CreateFormRequestActivity runs onResume, whose
     * setUpdating reloads the list.
     */
    @Override
    public void handleFormRequestCreated(final String uuid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Do nothing
            } // run()
        });
    }

    /**
     * Hides the progress views shown by the dialog's OK button, shows a short confirmation and
     * changes the matching row's state in place by uuid.
     */
    @Override
    public void handleFormRequestUpdated(final String uuid, final FormRequestState formRequestState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
                Toaster.showToastShort(findViewById(android.R.id.content),
                        MyApplication.Companion.getContext().getString(R.string.form_request_updated_successfully));
                mAdapter.updateFormRequest(uuid, formRequestState);
            } // run()
        });
    }

    /**
     * Deletion is ignored here; the row stays until the next full reload.
     */
    @Override
    public void handleFormRequestDeleted(final String uuid) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //Do nothing
            } // run()
        });
    }

    /**
     * Stores the forms both in this activity and in the model-layer FormsManager singleton, a
     * different class from the messages FormsManager used for requests.
     */
    @Override
    public void handleAllForms(List<Form> forms) {
        mAllForms = forms;
        team.uplink.app.model.manager.FormsManager.getInstance().setAllForms(mAllForms);
        runOnUiThread(() -> {
            if (mAllForms.size() > 0) {
                // An empty reply leaves the menu as it was rather than rebuilding it.
                invalidateOptionsMenu();
            }
            mAdapter.updateForms(forms);
        });
    }

    @Override
    public void handleAllFormRequests(List<FormRequest> formRequests) {
        // Drops the reply if the views or adapter are not yet set up.
        if (mRecyclerView == null || mAdapter == null) {
            return;
        }

        mAllRequestsReceived = true;
        runOnUiThread(() -> {
            if (mMyRequestsReceived && mAllRequestsReceived){
                mSwipeRefreshLayout.setRefreshing(false);
            }
            // An empty page clears the flag so scrolling stops requesting; any rows keep paging
            // on.
            mMoreItemsAvailable = formRequests.size() > 0;
            mAdapter.addFormRequests(formRequests);
            // Loading is cleared here as well as in the scroll listener, so a page that adds
            // nothing still unblocks the listener.
            mLoadingItems = false;
        });
    }

    /**
     * Only errors of a failed accept or decline (UPDATE_FORM_REQUEST) are shown, on the content
     * view through ErrorMessageHelper, and hide the progress; all other types are dropped.
     */
    @Override
    public void handleErrorMessage(final StatusCode errorCause, MessageType type) {
        if (type == MessageType.UPDATE_FORM_REQUEST) {
            runOnUiThread(() -> {
                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), errorCause, type);
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        case R.id.action_new:
            // Opens the create screen only when forms are known; every item still goes to the
            // superclass afterwards.
            if (mAllForms.size() > 0) {
                final Intent intent = new Intent(this, CreateFormRequestActivity.class);
                startActivity(intent);
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Serializes the request with a Gson instance that has FormRequestStateDeserializer registered
     * for FormRequestState, and passes the text to FormRequestActivity under the "json" extra.
     */
    @Override
    public void onRequestClicked(FormRequest formRequest) {
        final Intent intent = new Intent(this, FormRequestActivity.class);
        final Gson gson = new GsonBuilder()
                                  .registerTypeAdapter(FormRequestState.class, new FormRequestStateDeserializer())
                                  .create();
        final String json = gson.toJson(formRequest, FormRequest.class);
        intent.putExtra("json", json);
        startActivity(intent);
    }

    @Override
    public void onUpdateRequest(final String uuid, final FormRequestState formRequestState) {
        int title;

        // Only ACCEPTED and DECLINED get a dialog title; every other state maps to -1 and the
        // method does nothing.
        switch (formRequestState) {
        case ACCEPTED:
            title = R.string.accept;
            break;
        case DECLINED:
            title = R.string.decline;
            break;
        default:
            title = -1;
            break;
        }

        if (title != -1) {
            final MaterialDialog dialog = new MaterialDialog.Builder(this)
                                                  .title(title)
                                                  .customView(R.layout.dialog_update_form_request, true)
                                                  .positiveText(android.R.string.ok)
                                                  .negativeText(android.R.string.cancel)
                                                  .cancelable(true)
                                                  .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                      @Override
                                                      public void onClick(@NonNull MaterialDialog dialog,
                                                              @NonNull DialogAction which) {
                                                          // Progress views stay up until
                                                          // handleFormRequestUpdated hides them. Example: for
                                                          // DECLINED with reason "late", updateFormRequest is
                                                          // called with that uuid, DECLINED, "late" and -1L.
                                                          mProgressBar.setVisibility(View.VISIBLE);
                                                          mProgressBarInterceptor.setVisibility(View.VISIBLE);
                                                          FormsManager.updateFormRequest(null, uuid, formRequestState,
                                                                  mUpdateFormRequestEt.getText().toString(), -1L);
                                                          // Clearing after sending keeps the field from
                                                          // carrying one dialog's reason into the next.
                                                          mUpdateFormRequestEt.setText("");
                                                      }
                                                  })
                                                  .onNegative(new MaterialDialog.SingleButtonCallback() {
                                                      @Override
                                                      public void onClick(@NonNull MaterialDialog dialog,
                                                              @NonNull DialogAction which) {
                                                          mUpdateFormRequestEt.setText("");
                                                      }
                                                  })
                                                  .show();
            // The field is found in the shown dialog's custom view; the button callbacks read it
            // only when a button is pressed, after this assignment.
            mUpdateFormRequestEt = (EditText) dialog.getCustomView().findViewById(R.id.reason_et);
        }
    }

    /**
     * Loads further pages while scrolling, using the loading flag, previous total and
     * mMoreItemsAvailable kept by the activity.
     */
    private class MyOnScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (!mMutex) {
                mMutex = true;
                mVisibleItemCount = mRecyclerView.getChildCount();
                mTotalItemCount = mRecyclerView.getLayoutManager().getItemCount();
                mFirstVisibleItem = ((LinearLayoutManager) mRecyclerView.getLayoutManager())
                        .findFirstVisibleItemPosition();

                // While loading, a total larger than at request time means the page has landed, so
                // loading ends and the new total is recorded.
                if (mLoadingItems) {
                    if (mTotalItemCount > mMessagesPreviousTotal) {
                        mLoadingItems = false;
                        mMessagesPreviousTotal = mTotalItemCount;
                    }
                } else {
                    // Example: 60 rows, first visible 45, 8 visible, so 60 - (45 + 8) = 7, which
                    // is at most 10, so the next page is requested.
                    if (mMoreItemsAvailable &&
                                (mTotalItemCount - (mFirstVisibleItem + mVisibleItemCount)) <= 10) {
                        mLoadingItems = true;
                        // The adapter's oldest timestamp becomes the time for the next page
                        // request.
                        getAllRequests(((FormRequestsAdapter)mRecyclerView.getAdapter()).getOldestTimestamp());
                        // Recording the total now lets the loading branch detect when the new page
                        // adds rows.
                        mMessagesPreviousTotal = mTotalItemCount;
                    }
                }
                mMutex = false;
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Glide requests are resumed when scrolling stops; nothing in this class pauses them.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                GlideApp.with(MyApplication.Companion.getContext()).resumeRequests();
            }
        }
    }
}

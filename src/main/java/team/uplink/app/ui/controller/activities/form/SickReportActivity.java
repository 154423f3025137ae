/*
 * Shows one sick report read-only: the requester, its state with an icon, and each filled-in form
 * field. onCreate decodes the form request from JSON in the intent or in the saved state, closes
 * the screen if nothing decodes, then builds the views through setState, initFields and
 * initSkittles. While the request is in progress, the healthy button sends a chosen date as an
 * ACCEPTED update. The reply arrives through broadcast receivers that exist only between onResume
 * and onPause, and is handled by handleFormRequestUpdated or handleErrorMessage. When the form has
 * a peer group, the bottom item opens that group's chat for the requester.
 */
package team.uplink.app.ui.controller.activities.form;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.IconicsSize;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.view.IconicsImageView;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.FormsManager;
import team.uplink.app.model.objects.Form;
import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.model.objects.FormValue;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.form.FormRequestUpdatedReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.form.FormsHandler;
import team.uplink.app.mqtt.helper.gson.FormRequestStateDeserializer;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.helper.Toaster;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesView;

/**
 * Implements both handler interfaces so the receivers bound in onResume can call back into this
 * screen.
 */
public class SickReportActivity extends BaseActivity implements FormsHandler, ErrorMessageHandler {

    /**
     * Both receivers are created anew in each onResume and set to null in onPause, so they are
     * non-null only while the screen is in front.
     */
    private FormRequestUpdatedReceiver mFormRequestUpdatedReceiver;
    private ErrorMessageReceiver mErrorRcv;
    /**
     * The request being shown; after a confirmed update its state is changed in place and redrawn.
     */
    private FormRequest mFormRequest;

    private View.OnClickListener mSkittleClickListener;

    /**
     * The progress bar and its interceptor view are hidden again when either an update reply or an
     * update error arrives.
     */
    private ProgressBar mProgressBar;
    private View mProgressBarInterceptor;
    private EditText mUpdateFormRequestEt;

    /**
     * Visible only while the request is IN_PROGRESS; setState switches it on or off on each
     * redraw.
     */
    Button mHealthyBtn;

    BottomSkittlesView mSkittlesView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sick_report);

        // The custom adapter lets Gson turn the state field of the JSON into a FormRequestState.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(FormRequestState.class, new FormRequestStateDeserializer())
                .create();

        String jsonString;
        // A fresh start reads the JSON from the intent extras. A restore prefers the JSON saved by
        // onSaveInstanceState and falls back to the intent extra if the bundle has no "json" key.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                jsonString = null;
            } else {
                jsonString = extras.getString("json", null);
            }
        } else {
            jsonString =
                    savedInstanceState.getString("json", getIntent().getStringExtra("json"));
        }

        // With no JSON, or JSON that decodes to null, the screen closes before any view or
        // receiver is set up.
        if (jsonString == null) {
            finish();
        } else {
            mFormRequest = gson.fromJson(jsonString, FormRequest.class);
            if (mFormRequest == null) {
                finish();
            } else {

                // If no local user matches the requester, the raw requester value is shown instead
                // of a name.
                User requester = DbManager.getInstance().getUser(mFormRequest.getRequester());
                if (requester != null) {
                    ((TextView) findViewById(R.id.applicant_tv)).setText(requester.getName());
                } else {
                    ((TextView) findViewById(R.id.applicant_tv)).setText(mFormRequest.getRequester());
                }

                mHealthyBtn = (Button) findViewById(R.id.set_healthy_btn);
                // setState needs mHealthyBtn, so the button is looked up first.
                setState();
                initFields();
                initSkittles();

                // These views are looked up before any update can be sent, because the update
                // callbacks hide them.
                mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
                mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);
                initAppBar();


            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        bindFormRequestUpdatedReceiver();
        bindErrorReceiver();
        // The chat click listener is added only for forms that have a peer group, and only if one
        // was created.
        if (mFormRequest.getForm().getPeerGroupId() != null && mSkittleClickListener != null) {
            mSkittlesView.addOnClickListener(mSkittleClickListener);
        }
    }

    @Override
    protected void onPause() {
        // Unbinding in onPause pairs with the binding in onResume, so no receiver calls into a
        // paused screen.
        unbindFormRequestUpdatedReceiver();
        unbindErrorReceiver();
        if (mSkittleClickListener != null) {
            mSkittlesView.removeOnClickListener(mSkittleClickListener);
        }

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The request is stored under the same "json" key that onCreate reads back on restore.
        if (mFormRequest != null) {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(FormRequestState.class, new FormRequestStateDeserializer())
                    .create();
            outState.putString("json", gson.toJson(mFormRequest, FormRequest.class));
        }
    }

    /**
     * Draws the state label, its icon and the healthy button from mFormRequest. It is called once
     * from onCreate and again after each confirmed update.
     */
    private void setState() {
        findViewById(R.id.state_tv).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.state_tv)).setText(mFormRequest.getState().getStringRepresentation(true));

        IconicsImageView stateIconView = ((IconicsImageView) findViewById(R.id.state_icon));
        stateIconView.setVisibility(View.VISIBLE);

        IconicsDrawable stateIcon = null;
        // Only ACCEPTED and IN_PROGRESS get an icon. For any other state no icon is set, so the
        // icon view stays visible with whatever it already shows.
        switch (mFormRequest.getState()) {
            case ACCEPTED:
                stateIcon = new IconicsDrawable(MyApplication.Companion.getContext())
                        .icon(CommunityMaterial.Icon.cmd_check)
                        .color(IconicsColor.colorRes(R.color.green))
                        .size(IconicsSize.dp(25));
                break;
            case IN_PROGRESS:
                stateIcon = new IconicsDrawable(MyApplication.Companion.getContext())
                        .icon(CommunityMaterial.Icon.cmd_do_not_disturb)
                        .color(IconicsColor.colorRes(R.color.red))
                        .size(IconicsSize.dp(25));
                break;
        }

        if (stateIcon != null) {
            stateIconView.setIcon(stateIcon);
        }

        // A new click listener replaces the old one on each call, so redrawing does not stack
        // listeners.
        if (mFormRequest.getState() == FormRequestState.IN_PROGRESS) {
            mHealthyBtn.setVisibility(View.VISIBLE);
            mHealthyBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setHealthyDate();
                }
            });
        } else {
            mHealthyBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a date picker that starts on today's UTC date and allows no earlier day. The picked
     * day is sent as an ACCEPTED update with an empty text argument.
     */
    private void setHealthyDate() {
        Calendar minCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int year = minCal.get(Calendar.YEAR);
        int month = minCal.get(Calendar.MONTH);
        int day = minCal.get(Calendar.DAY_OF_MONTH);


        DatePickerDialog dpd = DatePickerDialog.newInstance((view, year1, monthOfYear, dayOfMonth) -> {
            // untilCal uses the default time zone, while the minimum date above was computed in
            // UTC.
            final Calendar untilCal = Calendar.getInstance();
            // Calendar months are zero-based, so picking March arrives as monthOfYear 2. Time is
            // set to 00:00:01 on that day, but set() leaves the current milliseconds in place.
            untilCal.set(year1, monthOfYear, dayOfMonth, 0, 0, 1);
            // Dividing by 1000 gives whole Unix seconds and drops the leftover milliseconds. For
            // example, 1700000001234 ms becomes 1700000001. The reply comes back through
            // handleFormRequestUpdated or handleErrorMessage.
            FormsManager.updateFormRequest(null, mFormRequest.getId(), FormRequestState.ACCEPTED, "", untilCal.getTimeInMillis() / 1000);
        }, year, month, day);

        dpd.setTitle(MyApplication.Companion.getContext().getString(R.string.healthy_from));
        dpd.setMinDate(minCal);
        // The dialog is attached to this activity's fragment manager under the tag "Date Picker".
        dpd.show(getSupportFragmentManager(), "Date Picker");
    }

    /**
     * Wires the bottom skittle item to the chat only when the form has a peer group; otherwise the
     * item has no click listener.
     */
    void initSkittles() {
        if (mFormRequest.getForm().getPeerGroupId() != null) {
            //Bottom skittle click listener
            findViewById(R.id.bottom_skittles_item_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToChat();
                }
            });

        }
    }

    /**
     * Opens the peer group chat after checking storage permissions. If write access is missing,
     * Dexter asks for it and the chat opens only once it is granted.
     */
    private void goToChat() {
        if (ContextCompat.checkSelfPermission(SickReportActivity.this,
                WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Dexter.withContext(MyApplication.Companion.getContext())
                    .withPermission(WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            // requestPermissions is asynchronous, so the chat is started right
                            // away whatever the answer to the read request.
                            if (ContextCompat.checkSelfPermission(SickReportActivity.this,
                                    READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(SickReportActivity.this,
                                        new String[]{READ_EXTERNAL_STORAGE},
                                        42);
                            }

                            Intent intent = new Intent(MyApplication.Companion.getContext(), PeerGroupMessagingActivity.class);
                            // The chat topic joins the peer group id and the requester with a
                            // slash; group g1 and requester u7 give "g1/u7".
                            intent.putExtra("topic", mFormRequest.getForm().getPeerGroupId() + "/" + mFormRequest.getRequester());

                            startActivity(intent);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // Denial only shows a short toast; the chat is not opened.
                            Toaster.showToastShort(findViewById(android.R.id.content),
                                    R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continues straight to the system dialog without showing any
                            // explanation of its own.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            // Write access is already granted here, so only read access may still need asking
            // before the chat opens.
            if (ContextCompat.checkSelfPermission(SickReportActivity.this,
                    READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SickReportActivity.this,
                        new String[]{READ_EXTERNAL_STORAGE},
                        42);
            }

            Intent intent = new Intent(MyApplication.Companion.getContext(), PeerGroupMessagingActivity.class);
            intent.putExtra("topic", mFormRequest.getForm().getPeerGroupId() + "/" + mFormRequest.getRequester());

            startActivity(intent);
        }
    }

    /**
     * Listens for the company-prefixed update action. The handler is registered before the
     * receiver, so a broadcast never finds the receiver without this screen attached.
     */
    private void bindFormRequestUpdatedReceiver() {
        mFormRequestUpdatedReceiver = new FormRequestUpdatedReceiver();
        mFormRequestUpdatedReceiver.registerHandler(this);

        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "UPDATE_FORM_REQUEST_INTENT");
        // The filter is registered with priority 1000, the highest value Android allows for app
        // filters (SYSTEM_HIGH_PRIORITY).
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mFormRequestUpdatedReceiver, filter);
    }

    /**
     * The null check makes a second unbind, or an unbind without a bind, a no-op.
     */
    private void unbindFormRequestUpdatedReceiver() {
        if (mFormRequestUpdatedReceiver != null) {
            mFormRequestUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFormRequestUpdatedReceiver);
            mFormRequestUpdatedReceiver = null;
        }
    }

    /**
     * Same pattern as the update receiver, but for the company-prefixed error action.
     */
    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);

        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorRcv, filter);
    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    private void initAppBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.sick_report);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Returning true with nothing inflated keeps the options menu empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds one read-only row per form field that has a value in the request. Fields with no value,
     * and field types other than the five handled below, get no row.
     */
    private void initFields() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        LayoutInflater li = getLayoutInflater();
        for (FormValue value : mFormRequest.getForm().getValues()) {
            // With a null parent, the layout_* attributes of the row's root element are not
            // applied when it is added to the layout.
            View v = li.inflate(R.layout.form_request_field_item, null);

            // Optional fields get the localised "optional" word appended to their name, separated
            // by a space.
            if (value.isRequired()) {
                ((TextView) v.findViewById(R.id.header_tv)).setText(value.getName());
            } else {
                ((TextView) v.findViewById(R.id.header_tv)).setText(value.getName() + " " + MyApplication.Companion.getContext().getString(R.string.optional));
            }


            switch (value.getType()) {
                case DATE:
                case TIME:
                case STRING:
                    // Date, time and string values are all shown as the raw string stored in the
                    // request.
                    JsonElement jsonElement = mFormRequest.getValues().get(value.getName());
                    if (jsonElement != null) {
                        String strValue = jsonElement.getAsString();
                        if (strValue != null) {
                            v.findViewById(R.id.value_tv).setVisibility(View.VISIBLE);
                            v.findViewById(R.id.boolean_cb).setVisibility(View.GONE);

                            ((TextView) v.findViewById(R.id.value_tv)).setText(strValue);
                            layout.addView(v);
                        }
                    }
                    break;
                case INTEGER:
                    JsonElement jsonElementInt = mFormRequest.getValues().get(value.getName());
                    if (jsonElementInt != null) {
                        v.findViewById(R.id.value_tv).setVisibility(View.VISIBLE);
                        v.findViewById(R.id.boolean_cb).setVisibility(View.GONE);

                        // Concatenating with "" turns the int into its decimal text; getAsInt
                        // fails if the stored element is not a number.
                        String intValue = "" + jsonElementInt.getAsInt();
                        ((TextView) v.findViewById(R.id.value_tv)).setText(intValue);
                        layout.addView(v);
                    }
                    break;
                case BOOLEAN:
                    JsonElement jsonElementBool = mFormRequest.getValues().get(value.getName());
                    if (jsonElementBool != null) {
                        v.findViewById(R.id.value_tv).setVisibility(View.GONE);
                        v.findViewById(R.id.boolean_cb).setVisibility(View.VISIBLE);

                        ((CheckBox) v.findViewById(R.id.boolean_cb)).setChecked(jsonElementBool.getAsBoolean());

                        // The checkbox is disabled, so it only displays the stored boolean and
                        // cannot be toggled.
                        v.findViewById(R.id.boolean_cb).setEnabled(false);
                        layout.addView(v);
                    }
                    break;
            }
        }
    }

    @Override
    public void handleErrorMessage(StatusCode statusCode, MessageType messageType) {
        // Only errors about updating a form request are shown here; errors for other message types
        // are ignored.
        if (messageType == MessageType.UPDATE_FORM_REQUEST) {
            // runOnUiThread runs the view changes on the main thread, directly if already on it.
            runOnUiThread(() -> {
                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), statusCode, messageType);
            });
        }
    }

    /**
     * The list, create and delete callbacks are empty. Only update replies and errors change this
     * screen.
     */
    @Override
    public void handleAllForms(List<Form> forms) {

    }

    @Override
    public void handleMyForms(List<String> formIds) {

    }

    @Override
    public void handleAllFormRequests(List<FormRequest> formRequests) {

    }

    @Override
    public void handleMyFormRequests(List<FormRequest> formRequests) {

    }

    @Override
    public void handleFormRequestCreated(String formRequestId) {

    }

    @Override
    public void handleFormRequestDeleted(String formRequesId) {

    }

    /**
     * Confirms a state change: hides the progress views, shows a toast, stores the new state and
     * redraws. The redraw hides the healthy button once the state is no longer IN_PROGRESS.
     */
    @Override
    public void handleFormRequestUpdated(String formRequestId, FormRequestState state) {
        runOnUiThread(() -> {
            mProgressBar.setVisibility(View.GONE);
            mProgressBarInterceptor.setVisibility(View.GONE);
            Toaster.showToastShort(findViewById(android.R.id.content),
                    MyApplication.Companion.getContext().getString(R.string.form_request_updated_successfully));
            mFormRequest.setState(state);
            setState();
        });

    }
}

/*
 * Shows a screen for filing a sick report: the user picks one of their own forms whose title
 * starts with "Krank", fills in input rows built from that form, and submits them. onCreate asks
 * for the user's form ids, and the reply arrives through a broadcast receiver into handleMyForms.
 * handleMyForms filters and sorts the forms and rebuilds the spinner. Picking a form rebuilds the
 * field rows and asks for that form's users. The done button checks the rows, packs the values
 * into a JsonObject and sends a create request. Success or a CREATE_FORM_REQUEST error comes back
 * through receivers that are bound in onResume and released in onPause.
 */
package team.uplink.app.ui.controller.activities.form;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.bcreceiver.SnackBarMessageReceiver;
import team.uplink.app.model.handler.SnackBarMessageHandler;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.FormsManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.Form;
import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.model.objects.FormValue;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.form.FormRequestCreatedReceiver;
import team.uplink.app.mqtt.bcreceiver.form.MyFormsReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UsersReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.form.FormsHandler;
import team.uplink.app.mqtt.handler.user.UsersHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.form.FormsSpinAdapter;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * Registers itself as the handler on several local broadcast receivers. Only the my-forms,
 * request-created, users and error callbacks do work; the other interface methods are left empty.
 */
public class CreateSickReportActivity extends BaseActivity implements FormsHandler, ErrorMessageHandler, SnackBarMessageHandler, UsersHandler, View.OnClickListener {

    /**
     * Forms offered in the spinner. handleMyForms replaces this list with a new one instead of
     * clearing it, so the spinner adapter has to be rebuilt against the new list each time.
     */
    private List<Form> mMyForms;
    /**
     * Form definitions cached by FormsManager; handleMyForms resolves the received ids against
     * this list.
     */
    private List<Form> mAllForms;
    private Spinner mSpinner;
    private FormsSpinAdapter mSpinAdapter;
    private Form mCurrentForm;
    /**
     * Holds one generated row per FormValue. Each row is tagged with its value's position, which
     * is how onClick finds the row again.
     */
    private LinearLayout mFieldLayout;
    private View mDoneButton;
    private SnackBarMessageReceiver mSnackbarMessageRcv;
    private MyFormsReceiver mMyFormsReceiver;
    private FormRequestCreatedReceiver mFormRequestCreatedReceiver;
    private UsersReceiver mUsersReceiver;
    private List<User> mUsers;
    private ErrorMessageReceiver mErrorMsgRcv;
    private ProgressBar mProgressBar;
    private View mProgressBarInterceptor;
    /**
     * Id of the selected form. It is set only in the spinner's selection callback, and onClick
     * does nothing while it is still null.
     */
    private String mNewRequestFormId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_sick_report);
        // Every later step depends on the cached form list, so with no list the activity closes
        // before any view is looked up.
        mAllForms = FormsManager.getInstance().getCurrentForms();
        if (mAllForms == null) {
            finish();
            return;
        }
        mMyForms = new ArrayList<>();
        mUsers = new ArrayList<>();
        initAppBar();
        initFormSpinner();
        mFieldLayout = findViewById(R.id.layout);
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);
        mDoneButton = findViewById(R.id.done_layout);
        mDoneButton.setOnClickListener(this);

        // Requests the ids of the user's own forms. The reply is broadcast to MyFormsReceiver and
        // handled in handleMyForms, which refills the spinner.
        team.uplink.app.model.manager.messages.FormsManager.getMyForms(null);
    }

    @Override
    protected void onResume() {
        // Receivers are bound here and released in onPause, so callbacks reach this activity only
        // while it is in the foreground.
        bindMyFormsReceiver();
        bindFormRequestCreatedReceiver();
        bindUsersReceiver();
        bindErrorMessageReceiver();
        bindSnackbarMessageReceiver();
        super.onResume();
    }

    @Override
    protected void onPause() {
        unbindMyFormsReceiver();
        unbindFormRequestCreatedReceiver();
        unbindUsersReceiver();
        unbindErrorMessageReceiver();
        unbindSnackbarMessageReceiver();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        return true;
    }

    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.new_sick_report);
    }

    private void initFormSpinner() {
        mSpinAdapter = new FormsSpinAdapter(this, R.layout.spinner_text_item, mMyForms);
        mSpinner = findViewById(R.id.spinner);
        // The adapter wraps whatever list mMyForms holds right now. Because handleMyForms swaps in
        // a new list, this method is run again after every update.
        FormsSpinAdapter adapter = new FormsSpinAdapter(this, R.layout.spinner_text_item, mMyForms);
        mSpinner.setAdapter(adapter);
        // With at least one form, the first is preselected without animation and its users are
        // requested by the form's tag. With an empty list, mCurrentForm keeps its old value and no
        // rows are built here.
        if(mMyForms.size() > 0) {
            mSpinner.setSelection(0, false);
            mCurrentForm = mMyForms.get(0);
            UserMessagesManager.getUsers(null, mCurrentForm.getTag());
        }


        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long arg3) {
                // The position indexes mMyForms, which is the same list the adapter was built on.
                // mCurrentForm must be set before initFields, because initFields reads its values.
                mCurrentForm = mMyForms.get(position);
                mNewRequestFormId = mCurrentForm.getId();
                mDoneButton.setVisibility(View.VISIBLE);
                initFields();
                UserMessagesManager.getUsers(null, mCurrentForm.getTag());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

    }

    private void initFields() {
        // Old rows are cleared first so that switching forms does not stack rows. With no current
        // form the layout is left empty.
        mFieldLayout.removeAllViews();
        if(mCurrentForm != null) {
            LayoutInflater inflater = getLayoutInflater();
            List<FormValue> valueList = mCurrentForm.getValues();
            for(FormValue formValue : valueList) {
                View view = inflater.inflate(R.layout.form_request_create_field_item, null);
                // onClick looks rows up with findViewWithTag, which compares tags with equals. Two
                // values with the same position would therefore both resolve to the first matching
                // row.
                view.setTag(formValue.getPosition());

                if(formValue.isRequired()) {
                    ((TextView) view.findViewById(R.id.tv)).setText(formValue.getName());
                } else {
                    ((TextView) view.findViewById(R.id.tv)).setText(formValue.getName() + " " + MyApplication.Companion.getContext().getString(R.string.optional));
                }

                // All five inputs are hidden, then only the one matching the value type is shown.
                // A type the switch does not list leaves a row with just its label.
                view.findViewById(R.id.string_et).setVisibility(View.GONE);
                view.findViewById(R.id.boolean_cb).setVisibility(View.GONE);
                view.findViewById(R.id.integer_et).setVisibility(View.GONE);
                view.findViewById(R.id.date_et).setVisibility(View.GONE);
                view.findViewById(R.id.time_et).setVisibility(View.GONE);
                switch(formValue.getType()) {
                    case STRING:
                        view.findViewById(R.id.string_et).setVisibility(View.VISIBLE);
                        break;
                    case BOOLEAN:
                        view.findViewById(R.id.boolean_cb).setVisibility(View.VISIBLE);
                        break;
                    case INTEGER:
                        view.findViewById(R.id.integer_et).setVisibility(View.VISIBLE);
                        break;
                    case DATE:
                        view.findViewById(R.id.date_et).setVisibility(View.VISIBLE);
                        // A DATE field named "Von" (case ignored) is prefilled with today at
                        // 00:00:01 local time, converted to seconds for the formatter. Only the
                        // text is set; the tag stays empty.
                        if(formValue.getName().equalsIgnoreCase("Von")) {
                            Calendar cal = Calendar.getInstance();
                            cal.set(Calendar.HOUR_OF_DAY, 0);
                            cal.set(Calendar.MINUTE, 0);
                            cal.set(Calendar.SECOND, 1);
                            ((TextView) view.findViewById(R.id.date_et)).setText(DateHelper.getDateOnlyFormattedFromSeconds(cal.getTimeInMillis() / 1000));
                        }

                        view.findViewById(R.id.date_et).setOnClickListener(view1 -> {
                            Calendar calendar = Calendar.getInstance();
                            int year = calendar.get(Calendar.YEAR);
                            int month = calendar.get(Calendar.MONTH);
                            int day = calendar.get(Calendar.DAY_OF_MONTH);
                            // The picker reports the month zero-based, like Calendar, so it is
                            // passed straight through. cal.set does not clear milliseconds, so the
                            // stored tag keeps the current millisecond part, which the division by
                            // 1000 drops for display. onClick reads the text, not this tag.
                            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance((datePicker, year1, month1, dayOfMonth) -> {
                                Calendar cal = Calendar.getInstance();
                                cal.set(year1, month1, dayOfMonth, 0, 0, 0);
                                view1.findViewById(R.id.date_et).setTag(cal.getTimeInMillis());
                                ((TextView) view1.findViewById(R.id.date_et)).setText(DateHelper.getDateOnlyFormattedFromSeconds(cal.getTimeInMillis() / 1000));
                            }, year, month, day);
                            datePickerDialog.setTitle(MyApplication.Companion.getContext().getString(R.string.valid_until));
                            datePickerDialog.show(getSupportFragmentManager(), "Date Picker");
                        });

                        break;
                    case TIME:
                        view.findViewById(R.id.time_et).setVisibility(View.VISIBLE);

                        // One click on a TIME field opens both a time dialog and a date dialog,
                        // and the two callbacks share the field's tag.
                        view.findViewById(R.id.time_et).setOnClickListener(view1 -> {
                            Calendar calendar = Calendar.getInstance();
                            int year = calendar.get(Calendar.YEAR);
                            int month = calendar.get(Calendar.MONTH);
                            int day = calendar.get(Calendar.DAY_OF_MONTH);
                            int hour = calendar.get(Calendar.HOUR_OF_DAY);
                            int minute = calendar.get(Calendar.MINUTE);
                            // The time callback starts from the tag when one is stored (the chosen
                            // day), otherwise from today, then sets hour, minute and second. For
                            // example, if the tag holds a chosen day and the user picks 08:30:00,
                            // the tag and the text become that day at 08:30:00.
                            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance( (timePickerDialog1, hourOfDay, minute1, second) ->
                            {
                                Calendar cal = Calendar.getInstance();
                                Object tag = view1.findViewById(R.id.time_et).getTag();
                                if(tag != null) {
                                    cal.setTimeInMillis((long) tag);
                                }
                                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), hourOfDay, minute1,second);
                                view1.findViewById(R.id.time_et).setTag(cal.getTimeInMillis());
                                ((TextView) view1.findViewById(R.id.time_et)).setText(DateHelper.getDateAndTimeFormattedFromSeconds(cal.getTimeInMillis() / 1000));

                            }, hour, minute, DateFormat.is24HourFormat(MyApplication.Companion.getContext()));

                            timePickerDialog.show(getSupportFragmentManager(), "Time Picker");

                            // The date callback keeps the current clock time and stores only the
                            // tag, not the text. The chosen day shows in the field only if the
                            // date is picked before the time; a date picked afterwards updates the
                            // tag alone.
                            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance((datePicker, year1, month1, dayOfMonth) -> {
                                Calendar cal = Calendar.getInstance();
                                cal.set(year1, month1, dayOfMonth, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
                                view1.findViewById(R.id.time_et).setTag(cal.getTimeInMillis());
                            }, year, month, day);
                            datePickerDialog.show(getSupportFragmentManager(), "Date Picker");
                        });

                        break;
                }
                mFieldLayout.addView(view);
            }
        }
    }

    /**
     * A new receiver is created on every resume and given priority 1000 on the order-aware local
     * manager. The action carries the company prefix, so only broadcasts with that prefix match.
     */
    private void bindMyFormsReceiver() {
        mMyFormsReceiver = new MyFormsReceiver();
        mMyFormsReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MY_FORMS_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mMyFormsReceiver, filter);
    }

    private void unbindMyFormsReceiver() {
        if(mMyFormsReceiver != null) {
            mMyFormsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mMyFormsReceiver);
            mMyFormsReceiver = null;
        }
    }

    private void bindFormRequestCreatedReceiver() {
        mFormRequestCreatedReceiver = new FormRequestCreatedReceiver();
        mFormRequestCreatedReceiver.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "CREATE_FORM_REQUEST_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mFormRequestCreatedReceiver, filter);
    }

    private void unbindFormRequestCreatedReceiver() {
        if(mFormRequestCreatedReceiver != null) {
            mFormRequestCreatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFormRequestCreatedReceiver);
            mFormRequestCreatedReceiver = null;
        }
    }

    private void bindUsersReceiver() {
        // Unlike the other bind methods, this one skips the work when a receiver already exists.
        // unbindUsersReceiver sets the field to null, so the next onResume creates a fresh
        // receiver.
        if(mUsersReceiver == null) {
            mUsersReceiver = new UsersReceiver();
            mUsersReceiver.registerHandler(this);
            IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "GET_USERS_INTENT");
            filter.setPriority(1000);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mUsersReceiver, filter);
        }
    }

    private void unbindUsersReceiver() {
        if(mUsersReceiver != null) {
            mUsersReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mUsersReceiver);
            mUsersReceiver = null;
        }
    }

    /**
     * The error receiver is registered without a priority, unlike the others.
     */
    private void bindErrorMessageReceiver() {
        mErrorMsgRcv = new ErrorMessageReceiver();
        mErrorMsgRcv.registerHandler(this);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorMsgRcv, new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT"));
    }

    private void unbindErrorMessageReceiver() {
        if(mErrorMsgRcv != null) {
            mErrorMsgRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorMsgRcv);
            mErrorMsgRcv = null;
        }
    }

    private void bindSnackbarMessageReceiver() {
        mSnackbarMessageRcv = new SnackBarMessageReceiver();
        mSnackbarMessageRcv.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "fntn_snackbar_msg_intent");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mSnackbarMessageRcv, filter);
    }

    private void unbindSnackbarMessageReceiver() {
        if(mSnackbarMessageRcv != null) {
            mSnackbarMessageRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mSnackbarMessageRcv);
            mSnackbarMessageRcv = null;
        }
    }

    @Override
    public void handleMyForms(List<String> formIds) {
        // A new list is built rather than clearing the old one, which is why initFormSpinner
        // rebuilds the adapter afterwards.
        this.mMyForms = new ArrayList<>();
        // For each id, the forms whose title starts with "Krank" are scanned. The first form with
        // a matching id (case ignored) ends the inner loop whether or not it is kept. A repeated
        // id adds its form twice, ids with no match are dropped, and an empty id list leaves the
        // spinner empty.
        for(String formId : formIds) {
            for(Form form : mAllForms) {
                if(form.getTitle().startsWith("Krank")) {
                    if (formId.equalsIgnoreCase(form.getId())) {
                        // Only keep forms whose peer group exists in the local database
                        if (DbManager.getInstance().getGroup(GroupsHelper.getPeerGroupTopic(form.getPeerGroupId(), MyUserManager.getInstance().getUserId())) != null) {
                            mMyForms.add(form);
                        }
                        break;
                    }
                }
            }
        }
        // Sorting uses Form's natural order. The spinner is rebuilt on the UI thread because the
        // rebuild touches views.
        Collections.sort(mMyForms);
        runOnUiThread(() -> initFormSpinner());
    }

    @Override
    public void handleFormRequestCreated(String id) {
        // The new request's id is not used. The progress indicator is hidden, a success toast is
        // shown, and the screen closes.
        runOnUiThread(() -> {
            mProgressBar.setVisibility(View.GONE);
            mProgressBarInterceptor.setVisibility(View.GONE);
            Toaster.showToastShort(findViewById(android.R.id.content),
                    MyApplication.Companion.getContext().getString(R.string.sick_report_created_successfully));
            finish();
        });
    }

    @Override
    public void handleUsers(List<User> users) {
        // The assignment is posted to the UI thread, like the other callbacks in this class.
        runOnUiThread(() -> mUsers = users);
    }

    @Override
    public void handleMyFormRequests(List<FormRequest> formRequests) {

    }

    @Override
    public void handleAllForms(List<Form> forms) {

    }

    @Override
    public void handleAllFormRequests(List<FormRequest> formRequests) {

    }

    @Override
    public void handleFormRequestUpdated(String s, FormRequestState formRequestState) {

    }

    @Override
    public void handleFormRequestDeleted(String s) {

    }

    @Override
    public void onClick(View view) {
        // Clicks do nothing until a form has been picked in the spinner.
        if(mNewRequestFormId != null) {
            JsonObject body = new JsonObject();
            boolean validation = true;
            List<FormValue> formValues = mCurrentForm.getValues();
            for(FormValue formValue : formValues) {
                // Each value's row is found by its position tag; the switch then reads the input
                // that matches the value type.
                View fieldView = mFieldLayout.findViewWithTag(formValue.getPosition());
                if(fieldView != null) {
                    switch(formValue.getType()) {
                        case STRING:
                            // An empty string is left out of the body. A required empty field sets
                            // validation to false, but the loop goes on, so each missing required
                            // field shows its own toast.
                            String value = ((TextView) fieldView.findViewById(R.id.string_et)).getText().toString();
                            if (value.length() > 0) {
                                body.addProperty(formValue.getName(), value);
                            } else {
                                if(formValue.isRequired()) {
                                    validation = false;
                                    showValueNotSetError(formValue.getName());
                                }
                            }
                            break;
                        case BOOLEAN:
                            // A checkbox value is always sent, with unchecked meaning false, so
                            // the required flag never blocks this type.
                            boolean boolValue = ((CheckBox) fieldView.findViewById(R.id.boolean_cb)).isChecked();
                            body.addProperty(formValue.getName(), boolValue);
                            break;
                        case INTEGER:
                            // For example, "42" is sent as 42. An empty text, "4x", or a number
                            // outside the int range throws NumberFormatException; the field is
                            // then left out if optional, or reported if required.
                            String intValue = ((TextView) fieldView.findViewById(R.id.integer_et)).getText().toString();
                            try {
                                int intValueInt = Integer.parseInt(intValue);
                                body.addProperty(formValue.getName(), intValueInt);
                            } catch (NumberFormatException e) {
                                if(formValue.isRequired()) {
                                    validation = false;
                                    showValueNotSetError(formValue.getName());
                                }
                            }
                            break;
                        case DATE:
                            // Date and time fields are sent as their formatted display text, not
                            // as the millisecond tag.
                            String dateValue = ((TextView) fieldView.findViewById(R.id.date_et)).getText().toString();
                            if(dateValue.length() > 0) {
                                body.addProperty(formValue.getName(), dateValue);
                            } else {
                                if(formValue.isRequired()) {
                                    validation = false;
                                    showValueNotSetError(formValue.getName());
                                }
                            }
                            break;
                        case TIME:
                            String timeValue = ((TextView) fieldView.findViewById(R.id.time_et)).getText().toString();
                            if(timeValue.length() > 0) {
                                body.addProperty(formValue.getName(), timeValue);
                            } else {
                                if(formValue.isRequired()) {
                                    validation = false;
                                    showValueNotSetError(formValue.getName());
                                }
                            }
                            break;
                    }
                } else {
                    // When a required value has no row, validation fails. The break sits outside
                    // the switch, so it ends the whole loop at once, and no toast is shown for
                    // this case.
                    if(formValue.isRequired()) {
                        validation = false;
                        break;
                    }
                }
            }
            // The request is sent only when every required value passed. The body is keyed by
            // field names. The progress views stay visible until handleFormRequestCreated or a
            // CREATE_FORM_REQUEST error hides them.
            if(validation) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBarInterceptor.setVisibility(View.VISIBLE);
                team.uplink.app.model.manager.messages.FormsManager.createFormRequest(null, mNewRequestFormId, body, MyUserManager.getInstance().getUserId());
            }
        }
    }

    /**
     * Puts the field name into the form_request_value_not_set string through String.format and
     * hides the progress views.
     */
    private void showValueNotSetError(String value) {
        mProgressBar.setVisibility(View.GONE);
        mProgressBarInterceptor.setVisibility(View.GONE);
        Toaster.showToastShort(findViewById(android.R.id.content), String.format(MyApplication.Companion.getContext().getString(R.string.form_request_value_not_set), value));
    }

    @Override
    public void handleSnackbarMessage(String message) {

    }

    @Override
    public void handleErrorMessage(StatusCode error, MessageType type) {
        // Only errors for CREATE_FORM_REQUEST are shown here; errors for any other message type
        // are ignored.
        if(type == MessageType.CREATE_FORM_REQUEST) {
            runOnUiThread(() -> {
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), error, type);
                hideProgressBar();
            });
        }
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
        mProgressBarInterceptor.setVisibility(View.GONE);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBarInterceptor.setVisibility(View.VISIBLE);
    }
}

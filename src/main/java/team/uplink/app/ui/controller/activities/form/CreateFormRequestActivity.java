/*
 * Lets the user pick one of their forms, builds input views for its fields, and submits the
 * filled-in values as a new form request. onCreate asks for the user's form ids, and handleMyForms
 * filters the full form list down to those ids and rebuilds the spinner. Each spinner selection
 * drives initFields and the recursive initField, which build views for plain, repeatable
 * ("multiple") and option-dependent values. onClick walks the form's values, reads each view
 * through addFilledOutProperty into one JsonObject and sends it; success or error comes back
 * through broadcast receivers registered in onResume and removed in onPause. Views and FormValue
 * models are matched by position: each value's view is tagged with its position, and top-level
 * values are expected at the child index equal to their position.
 */
package team.uplink.app.ui.controller.activities.form;

import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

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
import team.uplink.app.model.objects.Form;
import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.model.objects.FormValue;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.model.objects.enums.FormValueType;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.form.FormRequestCreatedReceiver;
import team.uplink.app.mqtt.bcreceiver.form.MyFormsReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.form.FormsHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.form.FormsMultiOptionSpinAdapter;
import team.uplink.app.ui.controller.adapters.form.FormsSpinAdapter;
import team.uplink.app.ui.controller.helper.Toaster;

public class CreateFormRequestActivity extends BaseActivity implements FormsHandler, ErrorMessageHandler, SnackBarMessageHandler, View.OnClickListener {

    /**
     * Receiver for the my-forms reply; it is non-null only between onResume and onPause.
     */
    private MyFormsReceiver mMyFormsReceiver;
    /**
     * Full form catalogue from the model-layer FormsManager. handleMyForms looks ids up in it, and
     * a null catalogue ends the activity in onCreate.
     */
    private List<Form> mAllForms;
    /**
     * Spinner entries. Index 0 is always the select-form placeholder added by initSpinner, so
     * spinner position p maps directly to mMyForms.get(p).
     */
    private List<Form> mMyForms;
    /**
     * Form whose fields are shown, or null while the placeholder is selected. Adding entries
     * changes its values' multiple-value lists in place.
     */
    private Form mCurrentForm;

    private Spinner mSpinner;
    private LinearLayout mFieldLayout;
    private ProgressBar mProgressBar;
    /**
     * Shown and hidden together with mProgressBar wherever the progress indicator is toggled.
     */
    private View mProgressBarInterceptor;
    private View mDoneButton;
    private View mInfoHeader;
    private TextView mInfoTv;

    /**
     * Id of the selected form; onClick submits nothing while it is null.
     */
    private String mNewRequestFormId;
    private int mFieldsSize;
    /**
     * Rebuilt from scratch on each submit attempt, so values from a failed attempt never carry
     * over.
     */
    private JsonObject mCurrentValues;

    private FormRequestCreatedReceiver mFormRequestCreatedReceiver;

    private ErrorMessageReceiver mErrorMsgRcv;
    private SnackBarMessageReceiver mSnackbarMessageRcv;

    /**
     * Stops at once if the catalogue is null, before any list or view is set up. Otherwise the
     * spinner starts with only its placeholder and the request for the user's form ids goes out;
     * the reply reaches handleMyForms through the receiver bound in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_form_request);
        mAllForms = FormsManager.getInstance().getCurrentForms();
        if (mAllForms == null) {
            Log.i("all forms", "all forms is null");
            finish();
        } else {
            mMyForms = new ArrayList<>();
            initAppBar();
            initSpinner();
            mInfoHeader = findViewById(R.id.info_header);
            mInfoTv = findViewById(R.id.info_tv);
            mFieldLayout = findViewById(R.id.layout);
            mProgressBar = findViewById(R.id.progress_bar);
            mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);
            mDoneButton = findViewById(R.id.done_layout);
            mDoneButton.setOnClickListener(this);
            // This request is sent by the messages-layer FormsManager; the model-layer one above
            // only supplied the catalogue.
            team.uplink.app.model.manager.messages.FormsManager.getMyForms(null);
        }
    }

    /**
     * Receivers exist only while the activity is in the foreground. Each resume creates new
     * receivers and onPause drops them, so replies that arrive while paused are not handled here.
     */
    @Override
    protected void onResume() {
        bindMyFormsReceiver();
        bindFormRequestCreatedReceiver();
        bindErrorMessageReceiver();
        bindSnackbarMessageReceiver();
        super.onResume();
    }

    @Override
    protected void onPause() {
        unbindMyFormsReceiver();
        unbindFormRequestCreatedReceiver();
        unbindErrorMessageReceiver();
        unbindSnackbarMessageReceiver();
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        return true;
    }

    /**
     * Installs the layout's toolbar as the action bar with the new-form-request title and an up
     * arrow; getSupportActionBar returns the bar only after setSupportActionBar.
     */
    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.new_form_request);
    }

    /**
     * Runs once from onCreate and again on each handleMyForms call, after mMyForms has been
     * replaced. Each call inserts a placeholder Form at index 0 and sets a fresh adapter and
     * listener; because the placeholder goes in after sorting, it stays first.
     */
    private void initSpinner() {
        mMyForms.add(0, new Form(MyApplication.Companion.getContext().getString(R.string.select_form), MyApplication.Companion.getContext().getString(R.string.select_form), new ArrayList<FormValue>(), null, "", "", null));
        mSpinner = ((Spinner) findViewById(R.id.spinner));
        mSpinner.setAdapter(new FormsSpinAdapter(this, R.layout.spinner_text_item, mMyForms));
        // Selecting index 0 without animation makes the spinner start on the placeholder.
        if (mMyForms.size() > 0) {
            mSpinner.setSelection(0, false);
        }
        mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the placeholder: clearing the form and the id disables submitting,
                // and initFields then empties the field layout.
                if (position == 0) {
                    mCurrentForm = null;
                    mNewRequestFormId = null;
                    mDoneButton.setVisibility(View.GONE);
                } else {
                    mCurrentForm = mMyForms.get(position);
                    mNewRequestFormId = mCurrentForm.getId();
                    mDoneButton.setVisibility(View.VISIBLE);
                    // Info text is shown only when it is non-null and non-empty; otherwise both
                    // the header and the text are hidden.
                    if (mCurrentForm.getInfo() != null && mCurrentForm.getInfo().length() > 0) {
                        mInfoHeader.setVisibility(View.VISIBLE);
                        mInfoTv.setVisibility(View.VISIBLE);
                        mInfoTv.setText(mCurrentForm.getInfo());
                    } else {
                        mInfoHeader.setVisibility(View.GONE);
                        mInfoTv.setVisibility(View.GONE);
                    }
                }
                // Runs in both branches, so every selection change rebuilds all field views and
                // discards anything already typed.
                initFields();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Builds the view for one value and appends it to layout. isMultiple turns the view into a
     * container of repeatable copies, each rendered by a recursive call with isMultiple false.
     * isDependent marks a child of a multi-option value, which stays hidden unless
     * dependentOptionPosition matches its dependency option. multiplePosition is the copy's index,
     * passed on to the option spinner, and isEvenMultiple picks the alternating background.
     */
    private void initField(LinearLayout layout, FormValue value, boolean isMultiple, boolean isDependent, int dependentOptionPosition, int multiplePosition, boolean isEvenMultiple) {
        View valueView = getLayoutInflater().inflate(R.layout.form_request_create_field_item, null);
        // The tag equals the value's position. onClick finds top-level views with
        // findViewWithTag(position), which compares the boxed Integers with equals.
        valueView.setTag(value.getPosition());
        // All input widgets start hidden; the type switch below shows exactly one of them, and a
        // multiple container shows none.
        valueView.findViewById(R.id.string_et).setVisibility(View.GONE);
        valueView.findViewById(R.id.boolean_cb).setVisibility(View.GONE);
        valueView.findViewById(R.id.integer_et).setVisibility(View.GONE);
        valueView.findViewById(R.id.date_et).setVisibility(View.GONE);
        valueView.findViewById(R.id.time_et).setVisibility(View.GONE);
        valueView.findViewById(R.id.multi_option_spinner).setVisibility(View.GONE);
        valueView.findViewById(R.id.multiple_layout).setVisibility(View.GONE);
        valueView.findViewById(R.id.multiple_button).setVisibility(View.GONE);
        // Dependents are built with dependentOptionPosition -1, so at first only those with
        // dependency option -1 are visible; the rest wait for setDependentsLayoutVisibility. For
        // example, a dependent with option 2 starts hidden.
        boolean shouldShow = !isDependent || dependentOptionPosition == value.getDependencyOption();
        if (shouldShow) {
            valueView.setVisibility(View.VISIBLE);
        } else {
            valueView.setVisibility(View.GONE);
        }
        if (isMultiple) {
            // The first render of a multiple value seeds one copy that carries the value's name,
            // position, type, required flag, dependency option, and new lists of its dependents
            // and options. The list is stored on the model, so re-selecting the same form renders
            // it again, including copies added by addMultipleView.
            if (value.getMultipleValues() == null) {
                List<FormValue> multipleFormValues = new ArrayList<>();
                multipleFormValues.add(new FormValue(value.getName(), value.getPosition(), value.getType(), value.isRequired(), false, null, new ArrayList<>(value.getDependents()), value.getDependencyOption(), new ArrayList<>(value.getMultiOptions())));
                value.setMultipleValues(multipleFormValues);
            }
            LinearLayout multipleLayout = valueView.findViewById(R.id.multiple_layout);
            multipleLayout.setVisibility(View.VISIBLE);
            valueView.findViewById(R.id.multiple_button).setVisibility(View.VISIBLE);
            // The lambda captures value, so this button always adds to the multiple value whose
            // position it was built with.
            valueView.findViewById(R.id.multiple_button).setOnClickListener(view -> addMultipleView(value.getPosition()));
            for (int i = 0; i < value.getMultipleValues().size(); i++) {
                // Copy i gets the background flag (i + 1) % 2 == 0: copy 0 is transparent, copy 1
                // grey and copy 2 transparent. This matches the size % 2 test that addMultipleView
                // uses for appended copies.
                initField(multipleLayout, value.getMultipleValues().get(i), false, false, -1, i, (i + 1) % 2 == 0);
            }
        } else {
            // Optional values get the localized optional suffix after their name. A multiple
            // container is never labelled, since this block is skipped for it.
            if (value.isRequired()) {
                ((TextView) valueView.findViewById(R.id.tv)).setText(value.getName());
            } else {
                ((TextView) valueView.findViewById(R.id.tv)).setText(value.getName() + " " + MyApplication.Companion.getContext().getString(R.string.optional));
            }
            switch (value.getType()) {
                case STRING:
                    valueView.findViewById(R.id.string_et).setVisibility(View.VISIBLE);
                    break;
                case BOOLEAN:
                    valueView.findViewById(R.id.boolean_cb).setVisibility(View.VISIBLE);
                    break;
                case INTEGER:
                    valueView.findViewById(R.id.integer_et).setVisibility(View.VISIBLE);
                    break;
                case DATE:
                    valueView.findViewById(R.id.date_et).setVisibility(View.VISIBLE);
                    valueView.findViewById(R.id.date_et).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Calendar now = Calendar.getInstance();
                            int year = now.get(Calendar.YEAR);
                            int month = now.get(Calendar.MONTH); // Note: zero based!
                            int day = now.get(Calendar.DAY_OF_MONTH);
                            final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                    Calendar calendar = Calendar.getInstance();
                                    // The tag stores the picked date at local midnight in
                                    // milliseconds, while onClick submits the displayed text.
                                    // set() keeps the milliseconds of the current instant, and the
                                    // division by 1000 for display drops them.
                                    calendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                                    valueView.findViewById(R.id.date_et).setTag(calendar.getTimeInMillis());
                                    ((TextView) valueView.findViewById(R.id.date_et)).setText(DateHelper.getDateOnlyFormattedFromSeconds(calendar.getTimeInMillis() /1000));
                                }
                            }, year, month, day);
                            datePickerDialog.setTitle(MyApplication.Companion.getContext().getString(R.string.date));
                            datePickerDialog.show(getSupportFragmentManager(), "Date Picker");
                        }
                    });
                    break;
                case TIME:
                    valueView.findViewById(R.id.time_et).setVisibility(View.VISIBLE);
                    valueView.findViewById(R.id.time_et).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Calendar now = Calendar.getInstance();
                            int year = now.get(Calendar.YEAR);
                            int month = now.get(Calendar.MONTH); // Note: zero based!
                            int day = now.get(Calendar.DAY_OF_MONTH);
                            int hour = now.get(Calendar.HOUR_OF_DAY);
                            int min = now.get(Calendar.MINUTE);
                            TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                                    Calendar calendar = Calendar.getInstance();
                                    // A date already stored in the tag is kept; without a tag,
                                    // today's date is used. Only the hour, minute and second are
                                    // replaced.
                                    Object savedTime = valueView.findViewById(R.id.time_et).getTag();
                                    if (savedTime != null) {
                                        calendar.setTimeInMillis((long)savedTime);
                                    }
                                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute, second);
                                    valueView.findViewById(R.id.time_et).setTag(calendar.getTimeInMillis());
                                    ((TextView) valueView.findViewById(R.id.time_et)).setText(DateHelper.getDateAndTimeFormattedFromSeconds(calendar.getTimeInMillis() /1000));
                                }
                            }, hour, min, DateFormat.is24HourFormat(MyApplication.Companion.getContext()));
                            // The date dialog is shown after the time dialog and sits above it, so
                            // the user picks the date first. Its listener stores that date in the
                            // tag, and onTimeSet then reads it back.
                            timePickerDialog.show(getSupportFragmentManager(), "Time Picker");
                            DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                                    Calendar calendar = Calendar.getInstance();
                                    // Hour, minute and second come from the current clock here;
                                    // onTimeSet overwrites them with the picked time. Only the tag
                                    // changes, and the visible text is set by onTimeSet alone.
                                    calendar.set(year, monthOfYear, dayOfMonth, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                                    valueView.findViewById(R.id.time_et).setTag(calendar.getTimeInMillis());
                                }
                            }, year, month, day);
                            datePickerDialog.show(getSupportFragmentManager(), "Date Picker");
                        }
                    });
                    break;
                case MULTI_OPTION:
                    valueView.findViewById(R.id.multi_option_spinner).setVisibility(View.VISIBLE);
                    // The spinner receives the field position as its tag and the copy index, so a
                    // selection can be traced back to the right dependents layout.
                    initMultiOptionSpinner(valueView.findViewById(R.id.multi_option_spinner), value.getMultiOptions(), value.getPosition(), multiplePosition, isDependent);
                    // Dependents are rendered in list order into dependents_layout, so child j of
                    // that layout belongs to dependent j; setDependentsLayoutVisibility and
                    // onClick rely on this order. Dependents are built with isDependent true, so
                    // their own option spinners get no listener.
                    if (value.getDependents() != null) {
                        valueView.findViewById(R.id.dependents_layout).setVisibility(View.VISIBLE);
                        for (FormValue dependent : value.getDependents()) {
                            LinearLayout dependentLayout = valueView.findViewById(R.id.dependents_layout);
                            initField(dependentLayout, dependent, false, true, -1, 1, false);
                        }
                    }
                    break;
            }
            mFieldsSize++;
        }
        // Only even-numbered copies counted from one (the second, fourth and so on) are grey.
        // Top-level and dependent views always pass false and get a transparent background.
        if (isEvenMultiple) {
            valueView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.grey_light));
        } else {
            valueView.setBackgroundColor(ContextCompat.getColor(MyApplication.Companion.getContext(), android.R.color.transparent));
        }
        layout.addView(valueView);
    }

    /**
     * Clears the layout and renders each top-level value in form order, so child i of mFieldLayout
     * is the view of values.get(i). addMultipleView and onMultiOptionChanged rely on this when
     * they call getChildAt(position).
     */
    private void initFields() {
        mFieldLayout.removeAllViews();
        mFieldsSize = 0;
        if (mCurrentForm != null) {
            for (FormValue value : mCurrentForm.getValues()) {
                initField(mFieldLayout, value, value.isMultiple(), false, -1, -1, false);
            }
        }
    }

    /**
     * Appends one copy to a multiple value and renders only that copy into the existing container,
     * leaving copies already filled in untouched. position serves both as a child index and as a
     * list index, so it must equal the value's place in the form. Example: with two copies, the
     * new one gets index 2 and size 3 is odd, so its background is transparent.
     */
    private void addMultipleView(int position) {
        LinearLayout layout = mFieldLayout.getChildAt(position).findViewById(R.id.multiple_layout);
        FormValue formValue = mCurrentForm.getValues().get(position);
        if (formValue.getMultipleValues() == null) {
            formValue.setMultipleValues(new ArrayList<>());
        }
        // The copy's name gets the localized additional prefix; its dependents and options are new
        // lists holding the same elements.
        FormValue val = new FormValue(MyApplication.Companion.getContext().getString(R.string.additional) + " " + formValue.getName(), formValue.getPosition(), formValue.getType(), formValue.isRequired(), false, null, new ArrayList<>(formValue.getDependents()), formValue.getDependencyOption(), new ArrayList<>(formValue.getMultiOptions()));
        formValue.getMultipleValues().add(val);
        boolean isEvenMultiple = formValue.getMultipleValues().size() % 2 == 0;
        initField(layout, formValue.getMultipleValues().get(formValue.getMultipleValues().size() - 1), false, false, -1, formValue.getMultipleValues().size() - 1, isEvenMultiple);
    }

    private void addSeparator(LinearLayout layout, View valueView) {
        valueView.findViewById(R.id.value_tv).setVisibility(View.GONE);
        valueView.findViewById(R.id.boolean_cb).setVisibility(View.GONE);
        valueView.findViewById(R.id.header_tv).setVisibility(View.GONE);
        valueView.findViewById(R.id.separator).setVisibility(View.VISIBLE);
        layout.addView(valueView);
    }

    /**
     * The options list is copied before the placeholder is inserted, so the model's list stays
     * unchanged. Spinner index p therefore means option p - 1, and index 0 means nothing is
     * chosen.
     */
    private void initMultiOptionSpinner(Spinner optionsSpinner, List<FormValue> mulitOptionsValues, int tagPos, int multPos, boolean isDependent) {
        FormValue empty = new FormValue(MyApplication.Companion.getContext().getString(R.string.select_option), 0, FormValueType.STRING, false, false, null, null, -1, null);
        mulitOptionsValues = new ArrayList<>(mulitOptionsValues);
        mulitOptionsValues.add(0, empty);
        FormsMultiOptionSpinAdapter multiOptionSpinAdapter = new FormsMultiOptionSpinAdapter(this, R.layout.spinner_text_item, mulitOptionsValues);
        optionsSpinner.setAdapter(multiOptionSpinAdapter);
        // The field position travels on the spinner's tag and is read back in the listener.
        optionsSpinner.setTag(tagPos);
        if (mulitOptionsValues.size() > 0) {
            optionsSpinner.setSelection(0, false);
        }
        // Only non-dependent spinners react to selections, so a dependent's own choice never
        // toggles any views.
        if (!isDependent) {
            optionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onMultiOptionChanged((int)optionsSpinner.getTag(), position, multPos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Turns the spinner index into an option index (the placeholder 0 becomes -1) and picks the
     * dependents layout to update. For a multiple value this is inside copy multPos of the
     * container; otherwise it is the field's own. Example: picking the third spinner entry gives
     * option 1.
     */
    private void onMultiOptionChanged(int pos, int selectedPos, int multPos) {
        selectedPos -= 1;
        FormValue formValue = mCurrentForm.getValues().get(pos);
        if (formValue.isMultiple()) {
            LinearLayout multiLayout = mFieldLayout.getChildAt(pos).findViewById(R.id.multiple_layout);
            FormValue multiFormVal = formValue.getMultipleValues().get(multPos);
            setDependentsLayoutVisibility(multiLayout.getChildAt(multPos).findViewById(R.id.dependents_layout), multiFormVal, selectedPos);
        } else {
            setDependentsLayoutVisibility(mFieldLayout.getChildAt(pos).findViewById(R.id.dependents_layout), formValue, selectedPos);
        }
    }

    /**
     * Shows dependent i when its dependency option is -1 or equals selectedPos, and hides it
     * otherwise. Example: dependents with options [-1, 0, 1] and selectedPos 1 show dependents 0
     * and 2; selectedPos -1 shows only dependent 0.
     */
    private void setDependentsLayoutVisibility(LinearLayout mDependentsLayout, FormValue pValue, int selectedPos) {
        if (pValue.getDependents() != null) {
            for (int i = 0; i < pValue.getDependents().size(); i++) {
                boolean shouldShowDependent = pValue.getDependents().get(i).getDependencyOption() == -1 || pValue.getDependents().get(i).getDependencyOption() == selectedPos;
                if (shouldShowDependent) {
                    mDependentsLayout.getChildAt(i).setVisibility(View.VISIBLE);
                } else {
                    mDependentsLayout.getChildAt(i).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The action name is the company prefix plus a fixed suffix, the same pattern used by all four
     * receivers; all but the error receiver get high priority. Received lists go to handleMyForms.
     */
    private void bindMyFormsReceiver() {
        mMyFormsReceiver = new MyFormsReceiver();
        mMyFormsReceiver.registerHandler(this);
        IntentFilter intFilt = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MY_FORMS_INTENT");
        intFilt.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mMyFormsReceiver, intFilt);
    }

    /**
     * Each unbinder checks for null and clears its field, so a second call without a new bind does
     * nothing.
     */
    private void unbindMyFormsReceiver() {
        if (mMyFormsReceiver != null) {
            mMyFormsReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mMyFormsReceiver);
            mMyFormsReceiver = null;
        }
    }

    /**
     * Delivers handleFormRequestCreated after a submitted request succeeds.
     */
    private void bindFormRequestCreatedReceiver() {
        mFormRequestCreatedReceiver = new FormRequestCreatedReceiver();
        mFormRequestCreatedReceiver.registerHandler(this);
        IntentFilter intFilt = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "CREATE_FORM_REQUEST_INTENT");
        intFilt.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mFormRequestCreatedReceiver, intFilt);
    }

    private void unbindFormRequestCreatedReceiver() {
        if (mFormRequestCreatedReceiver != null) {
            mFormRequestCreatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mFormRequestCreatedReceiver);
            mFormRequestCreatedReceiver = null;
        }
    }

    /**
     * Errors for every message type arrive here; handleErrorMessage keeps only those for request
     * creation.
     */
    private void bindErrorMessageReceiver() {
        mErrorMsgRcv = new ErrorMessageReceiver();
        mErrorMsgRcv.registerHandler(this);
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "ERROR_INTENT");
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mErrorMsgRcv, filter);
    }

    private void unbindErrorMessageReceiver() {
        if (mErrorMsgRcv != null) {
            mErrorMsgRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mErrorMsgRcv);
            mErrorMsgRcv = null;
        }
    }

    /**
     * The snackbar handler is empty, so messages from this receiver have no visible effect on this
     * screen.
     */
    private void bindSnackbarMessageReceiver() {
        mSnackbarMessageRcv = new SnackBarMessageReceiver();
        mSnackbarMessageRcv.registerHandler(this);
        IntentFilter intFilt = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "fntn_snackbar_msg_intent");
        intFilt.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).registerReceiver(mSnackbarMessageRcv, intFilt);
    }

    private void unbindSnackbarMessageReceiver() {
        if (mSnackbarMessageRcv != null) {
            mSnackbarMessageRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext()).unregisterReceiver(mSnackbarMessageRcv);
            mSnackbarMessageRcv = null;
        }
    }

    /**
     * Only the done button registers this listener. It collects the selected form's values into
     * mCurrentValues, stops at the first required value left empty, and sends the request only if
     * every value passed. Keys are the plain name for a single value, name_m_i for copy i, and
     * _d_k appended for the k-th matching dependent. Example: a multi-option "Car" with option 1
     * chosen and dependents with options [0, 1, 1] yields Car, Car_d_0 and Car_d_1.
     */
    @Override
    public void onClick(View view) {
        if (mNewRequestFormId != null) {
            mCurrentValues = new JsonObject();
            boolean canSend = true;
            for (FormValue value : mCurrentForm.getValues()) {
                View valueView = mFieldLayout.findViewWithTag(value.getPosition());
                // A missing view fails a required value silently, with no toast, and skips an
                // optional one.
                if (valueView == null) {
                    if (value.isRequired()) {
                        canSend = false;
                        break;
                    }
                    continue;
                }
                if (value.isMultiple()) {
                    for (int i = 0; i < value.getMultipleValues().size(); i++) {
                        // Copy i is read from child i of the container, which matches because
                        // copies are rendered in list order.
                        View multiLayoutChild = ((LinearLayout)valueView.findViewById(R.id.multiple_layout)).getChildAt(i);
                        FormValue mValue = value.getMultipleValues().get(i);
                        canSend = addFilledOutProperty(value.getName() + "_m_" + i, multiLayoutChild, mValue, false, -1);
                        if (canSend) {
                            // Dependents come from the top-level value; each copy was built with
                            // lists of the same dependents, so the indexes line up with its
                            // dependents layout.
                            if (value.getType() == FormValueType.MULTI_OPTION && value.getDependents() != null && value.getDependents().size() > 0) {
                                int dependentIndex = 0;
                                for (int j = 0; j < value.getDependents().size(); j++) {
                                    // Subtracting 1 undoes the placeholder, as in
                                    // onMultiOptionChanged.
                                    int chosenOption = ((Spinner) multiLayoutChild.findViewById(R.id.multi_option_spinner)).getSelectedItemPosition() - 1;
                                    // Only dependents whose dependency option equals the chosen
                                    // option are submitted. dependentIndex grows for each of them,
                                    // even for an optional one left empty that adds no key.
                                    if (chosenOption == value.getDependents().get(j).getDependencyOption()) {
                                        View mValueChild = ((LinearLayout) multiLayoutChild.findViewById(R.id.dependents_layout)).getChildAt(j);
                                        // Passing chosenOption as the current position, which
                                        // equals this dependent's option, makes the required check
                                        // apply.
                                        canSend = addFilledOutProperty(value.getName() + "_m_" + i + "_d_" + dependentIndex, mValueChild, value.getDependents().get(j), true, chosenOption);
                                        if (canSend) {
                                            dependentIndex++;
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            }
                            if (!canSend) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                } else {
                    canSend = addFilledOutProperty(value.getName(), valueView, value, false, -1);
                    if (canSend) {
                        if (value.getType() == FormValueType.MULTI_OPTION && value.getDependents() != null && value.getDependents().size() > 0) {
                            int dependentIndex = 0;
                            for (int j = 0; j < value.getDependents().size(); j++) {
                                int chosenOption = ((Spinner) valueView.findViewById(R.id.multi_option_spinner)).getSelectedItemPosition() - 1;
                                if (chosenOption == value.getDependents().get(j).getDependencyOption()) {
                                    View mValueChild = ((LinearLayout) valueView.findViewById(R.id.dependents_layout)).getChildAt(j);
                                    canSend = addFilledOutProperty(value.getName() + "_d_" + dependentIndex, mValueChild, value.getDependents().get(j), true, chosenOption);
                                    if (canSend) {
                                        dependentIndex++;
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        break;
                    }
                }
                if (!canSend) {
                    break;
                }
            }
            // On success the progress views stay visible until handleFormRequestCreated or
            // handleErrorMessage hides them. The request carries the form id, the collected values
            // and the current user id.
            if (canSend) {
                mProgressBar.setVisibility(View.VISIBLE);
                mProgressBarInterceptor.setVisibility(View.VISIBLE);
                team.uplink.app.model.manager.messages.FormsManager.createFormRequest(null, mNewRequestFormId, mCurrentValues, MyUserManager.getInstance().getUserId());
            }
        }
    }

    // return true if value is set or not required
    private boolean addFilledOutProperty(String propName, View valueView, FormValue value, boolean isDependent, int dependentLayoutCurrentPos) {
        // Returns false only for a required value that is empty and is either top-level or a
        // dependent matching dependentLayoutCurrentPos; that case also shows a toast. An empty
        // optional value adds no key and returns true.
        switch (value.getType()) {
            case STRING:
                String text = ((TextView)valueView.findViewById(R.id.string_et)).getText().toString();
                if (text.length() > 0) {
                    mCurrentValues.addProperty(propName, text);
                } else {
                    // Check if is dependent && current dependent position == option dependent position; If yes, show not set error
                    if (!isDependent || dependentLayoutCurrentPos == value.getDependencyOption()) {
                        if (value.isRequired()) {
                            showValueNotSetError(value.getName());
                            return false;
                        }
                    }
                }
                break;
            case BOOLEAN:
                // A checkbox always has a state, so a boolean value is always written and never
                // fails.
                boolean checked = ((CheckBox)valueView.findViewById(R.id.boolean_cb)).isChecked();
                mCurrentValues.addProperty(propName, checked);
                break;
            case INTEGER:
                String integerStr = ((TextView) valueView.findViewById(R.id.integer_et)).getText().toString();
                // Any text that Integer.parseInt rejects counts as not set: empty text, "12a", or
                // a number beyond int range such as 3000000000.
                try {
                    int integer = Integer.parseInt(integerStr);
                    mCurrentValues.addProperty(propName, integer);
                } catch (NumberFormatException e) {
                    // Check if is dependent && current dependent position == option dependent position; If yes, show not set error
                    if (!isDependent || dependentLayoutCurrentPos == value.getDependencyOption()) {
                        if (value.isRequired()) {
                            showValueNotSetError(value.getName());
                            return false;
                        }
                    }
                }
                break;
            case DATE:
                // Date and time values submit the displayed text, not the millisecond tag.
                String date = ((TextView)valueView.findViewById(R.id.date_et)).getText().toString();
                if (date.length() > 0) {
                    mCurrentValues.addProperty(propName, date);
                } else {
                    // Check if is dependent && current dependent position == option dependent position; If yes, show not set error
                    if (!isDependent || dependentLayoutCurrentPos == value.getDependencyOption()) {
                        if (value.isRequired()) {
                            showValueNotSetError(value.getName());
                            return false;
                        }
                    }
                }
                break;
            case TIME:
                String time = ((TextView)valueView.findViewById(R.id.time_et)).getText().toString();
                if (time.length() > 0) {
                    mCurrentValues.addProperty(propName, time);
                } else {
                    // Check if is dependent && current dependent position == option dependent position; If yes, show not set error
                    if (!isDependent || dependentLayoutCurrentPos == value.getDependencyOption()) {
                        if (value.isRequired()) {
                            showValueNotSetError(value.getName());
                            return false;
                        }
                    }
                }
                break;
            case MULTI_OPTION:
                // Stores the option index, which is the spinner index minus the placeholder; the
                // placeholder gives -1 and counts as not set.
                int selectedPos = ((Spinner)valueView.findViewById(R.id.multi_option_spinner)).getSelectedItemPosition() - 1;
                if (selectedPos >= 0) {
                    mCurrentValues.addProperty(propName, selectedPos);
                } else {
                    if (!isDependent || dependentLayoutCurrentPos == value.getDependencyOption()) {
                        if (value.isRequired()) {
                            showValueNotSetError(value.getName());
                            return false;
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Also hides the progress views, then shows the form_request_value_not_set string formatted
     * with the value's name.
     */
    private void showValueNotSetError(String name) {
        mProgressBar.setVisibility(View.GONE);
        mProgressBarInterceptor.setVisibility(View.GONE);
        Toaster.showToastShort(findViewById(android.R.id.content), String.format(MyApplication.Companion.getContext().getString(R.string.form_request_value_not_set), name));
    }

    private void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
        mProgressBarInterceptor.setVisibility(View.GONE);
    }

    private void showProgressBar() {
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBarInterceptor.setVisibility(View.VISIBLE);
    }

    /**
     * Reacts only to errors for request creation; the UI work is posted to the main thread with
     * runOnUiThread.
     */
    @Override
    public void handleErrorMessage(StatusCode error, MessageType type) {
        if (type == MessageType.CREATE_FORM_REQUEST) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), error, type);
                    hideProgressBar();
                }
            });
        }
    }

    /**
     * For each received id, scans the catalogue for a form with the same id, ignoring case, and
     * skips any form whose title starts with the literal Krank. A match is added only if the local
     * database holds the group for the form's peer-group topic, built with the current user id;
     * either way, the scan for that id ends at the first match. The result is sorted by Form's own
     * ordering, and the spinner is rebuilt on the UI thread.
     */
    @Override
    public void handleMyForms(List<String> formIds) {
        mMyForms = new ArrayList<>();
        for (String id : formIds) {
            for (Form form : mAllForms) {
                if (form.getTitle().startsWith("Krank")) {
                    continue;
                }
                if (id.equalsIgnoreCase(form.getId())) {
                    // the current form is in my forms - add the form to the list only if its peergroup is in my groups
                    if (DbManager.getInstance().getGroup(GroupsHelper.getPeerGroupTopic(form.getPeerGroupId(), MyUserManager.getInstance().getUserId())) != null) {
                        mMyForms.add(form);
                    }
                    break;
                }
            }
        }
        Collections.sort(mMyForms);
        runOnUiThread(() -> initSpinner());
    }

    /**
     * This and the other empty FormsHandler callbacks below are not used on this screen and do
     * nothing.
     */
    @Override
    public void handleAllForms(List<Form> forms) {}

    /**
     * Hides the progress views, confirms with a toast and closes the activity; requestId is not
     * used.
     */
    @Override
    public void handleFormRequestCreated(String requestId) {
        runOnUiThread(() -> {
            mProgressBar.setVisibility(View.GONE);
            mProgressBarInterceptor.setVisibility(View.GONE);
            Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.Companion.getContext().getString(R.string.form_request_created_successfully));
            finish();
        });
    }

    @Override
    public void handleMyFormRequests(List<FormRequest> requests) {}

    @Override
    public void handleAllFormRequests(List<FormRequest> requests) {}

    @Override
    public void handleFormRequestUpdated(String requestId, FormRequestState mNewState) {}

    @Override
    public void handleFormRequestDeleted(String requestId) {}

    /**
     * Snackbar messages are received while resumed but ignored here.
     */
    @Override
    public void handleSnackbarMessage(String msg) {}

}

/*
 * Shows one submitted form request read-only and lets someone other than the requester accept or
 * decline it while it is still in progress. onCreate parses the request from a JSON string and
 * then fills in the applicant, the state area, the value rows, the chat link and the toolbar. The
 * progress views are looked up there too, because the confirm dialog and both handlers use them.
 * An accept or decline is sent through FormsManager with the reason typed into a dialog. The
 * result comes back through local broadcast receivers bound in onResume and unbound in onPause,
 * which call handleFormRequestUpdated or handleErrorMessage to hide the progress and refresh the
 * state.
 */
package team.uplink.app.ui.controller.activities.form;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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

import java.util.List;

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
import team.uplink.app.model.objects.enums.FormValueType;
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
 * Acts as its own FormsHandler and ErrorMessageHandler, so the two receivers it registers call
 * straight back into this activity.
 */
public class FormRequestActivity extends BaseActivity implements FormsHandler, ErrorMessageHandler {

    /**
     * Reason field of the confirm dialog currently shown; showConfirmDialog reassigns it every
     * time a dialog opens, and both dialog buttons clear it.
     */
    private EditText mUpdateFormRequestEt;

    private ProgressBar mProgressBar;
    /**
     * Made visible and hidden together with mProgressBar while an update request is pending.
     */
    private View mProgressBarInterceptor;
    private FormRequestUpdatedReceiver mFormRequestUpdatedReceiver;
    private ErrorMessageReceiver mErrorRcv;

    /**
     * The request being shown, parsed in onCreate; handleFormRequestUpdated changes its state in
     * place so that setState can redraw.
     */
    private FormRequest mFormRequest;
    BottomSkittlesView mSkittlesView;
    private View.OnClickListener mSkittleClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form_request);

        // A custom deserializer is registered because FormRequestState inside the JSON is not
        // parsed by Gson's default enum handling.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(FormRequestState.class, new FormRequestStateDeserializer())
                .create();

        String json = null;
        // On a first start the JSON comes from the launching intent's "json" extra; after
        // recreation it is read from the saved bundle under the same key.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                json = extras.getString("json", null);
            }
        } else {
            json = savedInstanceState.getString("json");
        }

        // With no JSON, or JSON that parses to null, the activity finishes at once and builds no
        // views.
        if (json == null) {
            finish();
        } else {
            mFormRequest = gson.fromJson(json, FormRequest.class);
            if (mFormRequest == null) {
                finish();
            } else {
                // Shows the applicant's stored name when DbManager knows the requester, and
                // otherwise falls back to the raw requester value.
                User applicant = DbManager.getInstance().getUser(mFormRequest.getRequester());
                if (applicant != null) {
                    ((TextView) findViewById(R.id.applicant_tv)).setText(applicant.getName());
                } else {
                    ((TextView) findViewById(R.id.applicant_tv)).setText(mFormRequest.getRequester());
                }

                setState();

                initFields();

                initSkittles();

                // The progress views are only looked up here, after the fields are built, but they
                // must exist before the confirm dialog's OK button or either handler runs.
                mProgressBar = findViewById(R.id.progress_bar);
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
        // Adds the skittle listener only for forms tied to a peer group; onPause removes the same
        // listener again so it is not added twice.
        if (mFormRequest.getForm().getPeerGroupId() != null) {
            if (mSkittleClickListener != null) {
                mSkittlesView.addOnClickListener(mSkittleClickListener);
            }
        }
    }

    @Override
    protected void onPause() {
        // Both receivers are unbound before super.onPause, so no update or error callback reaches
        // the views while the activity is paused.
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
        if (mFormRequest != null) {
            // Saves the held request, whose state handleFormRequestUpdated may have changed.
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(FormRequestState.class, new FormRequestStateDeserializer())
                    .create();
            outState.putString("json", gson.toJson(mFormRequest, FormRequest.class));
        }
    }

    /**
     * Reveals the accept and decline icons; each one only opens a confirmation dialog, and nothing
     * is sent until OK is pressed there.
     */
    private void initIcons() {
        findViewById(R.id.icons).setVisibility(View.VISIBLE);

        findViewById(R.id.icons).findViewById(R.id.decline_icon).setOnClickListener(v -> {
            showConfirmDialog(FormRequestState.DECLINED);
        });

        findViewById(R.id.icons).findViewById(R.id.accept_icon).setOnClickListener(v -> {
            showConfirmDialog(FormRequestState.ACCEPTED);
        });
    }

    private void setState() {
        // Buttons appear only when the request is IN_PROGRESS and belongs to someone else; your
        // own requests, and decided ones, show a read-only state label and icon instead.
        if (mFormRequest.getState() == FormRequestState.IN_PROGRESS
                && !mFormRequest.isMyRequest()) {
            findViewById(R.id.state_tv).setVisibility(View.GONE);
            findViewById(R.id.state_icon).setVisibility(View.GONE);
            initIcons();
        } else {
            findViewById(R.id.icons).setVisibility(View.GONE);

            findViewById(R.id.state_tv).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.state_tv)).setText(mFormRequest.getState().getStringRepresentation(false));

            IconicsImageView stateIcon = ((IconicsImageView) findViewById(R.id.state_icon));
            stateIcon.setVisibility(View.VISIBLE);
            // Stays null for any state not listed below, so the icon view is then given no
            // drawable.
            IconicsDrawable drawable = null;
            switch (mFormRequest.getState()) {
                case IN_PROGRESS:
                    // Each state gets a 25dp icon: a grey alert for in progress, a green check for
                    // accepted and a red do-not-disturb for declined.
                    drawable = new IconicsDrawable(MyApplication.Companion.getContext())
                            .icon(CommunityMaterial.Icon.cmd_alert)
                            .color(IconicsColor.colorRes(R.color.grey))
                            .size(IconicsSize.dp(25));
                    break;
                case ACCEPTED:
                    drawable = new IconicsDrawable(MyApplication.Companion.getContext())
                            .icon(CommunityMaterial.Icon.cmd_check)
                            .color(IconicsColor.colorRes(R.color.green))
                            .size(IconicsSize.dp(25));
                    break;
                case DECLINED:
                    drawable = new IconicsDrawable(MyApplication.Companion.getContext())
                            .icon(CommunityMaterial.Icon.cmd_do_not_disturb)
                            .color(IconicsColor.colorRes(R.color.red))
                            .size(IconicsSize.dp(25));
                    break;
            }
            stateIcon.setIcon(drawable);
        }
    }

    void initSkittles() {
        // The chat link is wired only when the form has a peer group id, because the chat topic is
        // built from that id.
        if (mFormRequest.getForm().getPeerGroupId() != null) {
            findViewById(R.id.bottom_skittles_item_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goToChat();
                }
            });
        }
    }

    private void goToChat() {
        // Write-storage permission is checked first; if it is missing, Dexter asks for it, and the
        // chat opens only from the granted callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Dexter.withContext(MyApplication.Companion.getContext())
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            // Read permission is requested with request code 42, but the chat
                            // starts right after without waiting for the answer.
                            if (ContextCompat.checkSelfPermission(FormRequestActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                    != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(FormRequestActivity.this,
                                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
                            }
                            Intent intent = new Intent(MyApplication.Companion.getContext(), PeerGroupMessagingActivity.class);
                            // The topic joins peer group id and requester with a slash, e.g. group
                            // "g1" and requester "u7" give "g1/u7".
                            intent.putExtra("topic", mFormRequest.getForm().getPeerGroupId() + "/" + mFormRequest.getRequester());
                            startActivity(intent);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            Toaster.showToastShort(findViewById(android.R.id.content), R.string.storage_permission_denied);
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continues the permission request without showing any rationale
                            // first.
                            token.continuePermissionRequest();
                        }
                    })
                    .check();
        } else {
            // Write permission is already held, so this repeats the read-permission request and
            // the chat launch from the granted callback.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 42);
            }
            Intent intent = new Intent(MyApplication.Companion.getContext(), PeerGroupMessagingActivity.class);
            intent.putExtra("topic", mFormRequest.getForm().getPeerGroupId() + "/" + mFormRequest.getRequester());
            startActivity(intent);
        }
    }

    private void bindFormRequestUpdatedReceiver() {
        // A new receiver is created on every resume; unbind drops the old one, so at most one is
        // registered at a time.
        mFormRequestUpdatedReceiver = new FormRequestUpdatedReceiver();
        mFormRequestUpdatedReceiver.registerHandler(this);
        // The action is the company prefix plus a fixed suffix, so only broadcasts built with the
        // same prefix reach this receiver.
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance()
                .getPrefix() + "UPDATE_FORM_REQUEST_INTENT");
        // An IntentFilter priority of 1000 ranks this receiver ahead of lower-priority ones when
        // the broadcast manager delivers in order.
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mFormRequestUpdatedReceiver, filter);
    }

    private void unbindFormRequestUpdatedReceiver() {
        // The null check and reset make repeated unbinds harmless, for example an onPause without
        // a matching bind.
        if (mFormRequestUpdatedReceiver != null) {
            mFormRequestUpdatedReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mFormRequestUpdatedReceiver);
            mFormRequestUpdatedReceiver = null;
        }
    }

    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        // Same pattern as the form-request receiver, but for error broadcasts; handleErrorMessage
        // filters them by message type.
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
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Uses the form's title when one is present, and otherwise falls back to a generic
        // form-request label.
        if (mFormRequest != null && mFormRequest.getForm() != null) {
            getSupportActionBar().setTitle(mFormRequest.getForm().getTitle());
        } else {
            getSupportActionBar().setTitle(R.string.form_request);
        }

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The up arrow is reported as android.R.id.home, which onOptionsItemSelected turns into a
        // back press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills one inflated row v with the value stored under formValueKey and adds it to layout;
     * some branches skip the add, so the row stays off screen.
     */
    private void initField(LinearLayout layout, View v, FormValue formValue, String formValueKey) {
        // Optional fields get the localized "optional" word added to their header after a space;
        // required fields show the bare name.
        if (formValue.isRequired()) {
            ((TextView) v.findViewById(R.id.header_tv)).setText(formValue.getName());
        } else {
            ((TextView) v.findViewById(R.id.header_tv)).setText(formValue.getName()
                    + " " + MyApplication.Companion.getContext().getString(R.string.optional));
        }

        switch (formValue.getType()) {
            case STRING:
            case DATE:
            case TIME:
                v.findViewById(R.id.value_tv).setVisibility(View.VISIBLE);
                v.findViewById(R.id.boolean_cb).setVisibility(View.GONE);
                // For text-like types a null string leaves the row out of the layout entirely
                // rather than showing it empty.
                String stringValue = mFormRequest.getValues().get(formValueKey).getAsString();
                if (stringValue != null) {
                    ((TextView) v.findViewById(R.id.value_tv)).setText(stringValue);
                    layout.addView(v);
                }
                break;
            case BOOLEAN:
                v.findViewById(R.id.value_tv).setVisibility(View.GONE);
                v.findViewById(R.id.boolean_cb).setVisibility(View.VISIBLE);
                ((CheckBox) v.findViewById(R.id.boolean_cb)).setChecked(mFormRequest.getValues().get(formValueKey).getAsBoolean());
                // The checkbox is disabled so the stored answer is shown read-only.
                v.findViewById(R.id.boolean_cb).setEnabled(false);
                layout.addView(v);
                break;
            case INTEGER:
                v.findViewById(R.id.value_tv).setVisibility(View.VISIBLE);
                v.findViewById(R.id.boolean_cb).setVisibility(View.GONE);
                // Appending an empty string turns the int into its decimal text, e.g. 5 becomes
                // "5".
                String intValue = mFormRequest.getValues().get(formValueKey).getAsInt() + "";
                ((TextView) v.findViewById(R.id.value_tv)).setText(intValue);
                layout.addView(v);
                break;
            case MULTI_OPTION:
                v.findViewById(R.id.value_tv).setVisibility(View.VISIBLE);
                v.findViewById(R.id.boolean_cb).setVisibility(View.GONE);
                // The stored int is an index into the form's option list, e.g. 2 shows the name of
                // the third option.
                int option = mFormRequest.getValues().get(formValueKey).getAsInt();
                String optionName = formValue.getMultiOptions().get(option).getName();
                // An option without a name leaves the row out, the same way a null string does for
                // text fields.
                if (optionName != null) {
                    ((TextView) v.findViewById(R.id.value_tv)).setText(optionName);
                    layout.addView(v);
                }
                break;
        }
    }

    // Repeated values are stored under "<name>_m_<index>", dependents under "<key>_d_<index>"
    private void initFields() {
        // Rows are added in the form's own field order; for each field the value rows come first,
        // then the matching dependents, then a separator before the next repeat.
        LinearLayout layout = findViewById(R.id.layout);
        LayoutInflater inflater = getLayoutInflater();
        for (FormValue formValue : mFormRequest.getForm().getValues()) {

            if (formValue.isMultiple()) {
                int i = 0;
                // Repeats are read from index 0 upward until the first missing key, so a gap stops
                // the loop; e.g. keys _m_0, _m_1 and _m_3 show only the first two.
                while (mFormRequest.getValues().get(formValue.getName() + "_m_" + i) != null) {
                    View v = inflater.inflate(R.layout.form_request_field_item, null);
                    initField(layout, v, formValue, formValue.getName() + "_m_" + i);

                    if (formValue.getType() == FormValueType.MULTI_OPTION) {
                        if (formValue.getDependents() != null && formValue.getDependents().size() > 0) {
                            int j = 0;
                            for (FormValue dependent : formValue.getDependents()) {
                                // A dependent is shown only when its dependency option equals the
                                // option chosen in this repeat.
                                if (dependent.getDependencyOption() == mFormRequest.getValues()
                                        .get(formValue.getName() + "_m_" + i).getAsInt()) {
                                    View d = inflater.inflate(R.layout.form_request_field_item, null);
                                    initField(layout, d, dependent, formValue.getName() + "_m_" + i
                                            + "_d_" + j);
                                    // j counts only dependents that matched, so the dependent keys
                                    // are numbered densely per repeat, not by position in the
                                    // dependents list.
                                    j++;
                                }
                            }
                        }
                    }

                    i++;
                    // Looks ahead one index so that a separator goes only between repeats, never
                    // after the last; two repeats give exactly one separator.
                    if (mFormRequest.getValues().get(formValue.getName() + "_m_" + i) != null) {
                        addSeparator(layout, inflater.inflate(R.layout.form_request_field_item, null));
                    }
                }
            } else {
                View v = inflater.inflate(R.layout.form_request_field_item, null);
                initField(layout, v, formValue, formValue.getName());

                if (formValue.getType() == FormValueType.MULTI_OPTION) {
                    if (formValue.getDependents() != null && formValue.getDependents().size() > 0) {
                        int i = 0;
                        for (FormValue dependent : formValue.getDependents()) {
                            // Example: the chosen option is 1 and the dependents A, B and C depend
                            // on options 0, 1 and 1; B is read from "<name>_d_0" and C from
                            // "<name>_d_1".
                            if (dependent.getDependencyOption() == mFormRequest.getValues()
                                    .get(formValue.getName()).getAsInt()) {
                                View d = inflater.inflate(R.layout.form_request_field_item, null);
                                initField(layout, d, dependent, formValue.getName() + "_d_" + i);
                                i++;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reuses the field row layout, hiding header, value and checkbox so that only its separator
     * shows.
     */
    private void addSeparator(LinearLayout layout, View v) {
        v.findViewById(R.id.value_tv).setVisibility(View.GONE);
        v.findViewById(R.id.boolean_cb).setVisibility(View.GONE);
        v.findViewById(R.id.header_tv).setVisibility(View.GONE);
        v.findViewById(R.id.separator).setVisibility(View.VISIBLE);
        layout.addView(v);
    }

    private void showConfirmDialog(FormRequestState newState) {
        // -1 means no dialog; IN_PROGRESS leaves it unchanged, so only accept and decline open
        // one.
        int title = -1;
        switch (newState) {
            case ACCEPTED:
                title = R.string.accept;
                break;
            case DECLINED:
                title = R.string.decline;
                break;
            case IN_PROGRESS:
                break;
        }

        if (title != -1) {
            final MaterialDialog dialog = new MaterialDialog.Builder(FormRequestActivity.this)
                    .title(title)
                    .customView(R.layout.dialog_update_form_request, true)
                    .positiveText(android.R.string.ok)
                    .negativeText(android.R.string.cancel)
                    .cancelable(true)
                    .onPositive((dlg, which) -> {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBarInterceptor.setVisibility(View.VISIBLE);
                        // Sends the chosen state together with the typed reason; the progress
                        // views stay visible until handleFormRequestUpdated or handleErrorMessage
                        // hides them.
                        FormsManager.updateFormRequest(null, mFormRequest.getId(), newState, mUpdateFormRequestEt.getText().toString(), -1L);
                        mUpdateFormRequestEt.setText("");
                    })
                    .onNegative((dlg, which) -> mUpdateFormRequestEt.setText(""))
                    .show();

            // Assigned right after show() and before any button can be pressed, so both button
            // callbacks read this dialog's reason field.
            mUpdateFormRequestEt = dialog.getCustomView().findViewById(R.id.reason_et);
        }
    }

    /**
     * Only the update callback matters on this screen; the other FormsHandler callbacks are
     * intentionally left empty.
     */
    @Override
    public void handleAllForms(List<Form> forms) {

    }

    @Override
    public void handleMyForms(List<String> myForms) {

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
    public void handleFormRequestDeleted(String formRequestId) {

    }

    @Override
    public void handleErrorMessage(StatusCode status, MessageType type) {
        // Errors for other message types are ignored, so a failed update hides the progress and
        // shows the error, while unrelated errors leave the screen unchanged.
        if (type == MessageType.UPDATE_FORM_REQUEST) {
            // View changes are posted to the UI thread, so the handler works whichever thread the
            // receiver calls it from.
            runOnUiThread(() -> {
                mProgressBar.setVisibility(View.GONE);
                mProgressBarInterceptor.setVisibility(View.GONE);
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content), status, type);
            });
        }
    }

    @Override
    public void handleFormRequestUpdated(String formRequestId, FormRequestState newState) {
        runOnUiThread(() -> {
            mProgressBar.setVisibility(View.GONE);
            mProgressBarInterceptor.setVisibility(View.GONE);
            Toaster.showToastShort(findViewById(android.R.id.content), MyApplication.Companion.getContext()
                    .getString(R.string.form_request_updated_successfully));
            // Stores the new state on the held request before setState, which then hides the
            // buttons and shows the label and icon unless the state is again IN_PROGRESS.
            mFormRequest.setState(newState);
            setState();
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no menu entries of its
        // own.
        return true;
    }
}

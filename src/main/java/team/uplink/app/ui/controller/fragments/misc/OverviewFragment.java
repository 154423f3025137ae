/*
 * Builds the overview screen. onCreateView shows the current user's photo and name, then shows or
 * hides each menu entry according to the MyUserManager feature switches, and gives each visible
 * entry an integer tag that onClick switches on. onResume and setUserVisibleHint refresh the
 * unread badges; onResume also rebuilds the custom link rows from the local database and starts
 * the forms request. Form data arrives in two steps, onAllFormsReceived before onMyFormsReceived,
 * which decides mSickReportActive and only then makes the forms entry clickable through
 * setupForms. A news custom link is also asynchronous: showNewsLink shows a progress bar and
 * onNewsReceived hides it and opens the news.
 */
package team.uplink.app.ui.controller.fragments.misc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.manager.messages.FormsManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.objects.CustomLink;
import team.uplink.app.model.objects.Form;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.form.FormRequestsActivity;
import team.uplink.app.ui.controller.activities.form.SelectFormActivity;
import team.uplink.app.ui.controller.activities.misc.ApplicationsActivity;
import team.uplink.app.ui.controller.activities.misc.DataActivity;
import team.uplink.app.ui.controller.activities.misc.LoginActivity;
import team.uplink.app.ui.controller.activities.misc.SettingsActivity;
import team.uplink.app.ui.controller.activities.news.NewsActivity;
import team.uplink.app.ui.controller.activities.news.NewsCategoryActivity;
import team.uplink.app.ui.controller.activities.news.PdfNewsActivity;
import team.uplink.app.ui.controller.activities.news.WebNewsActivity;
import team.uplink.app.ui.controller.activities.pinboard.NotesActivity;
import team.uplink.app.ui.controller.activities.pinboard.PinboardsActivity;
import team.uplink.app.ui.controller.activities.site.SitesActivity;
import team.uplink.app.ui.controller.activities.suggestion.FeedbackActivity;
import team.uplink.app.ui.controller.activities.suggestion.SuggestionsActivity;
import team.uplink.app.ui.controller.activities.tags.SelectTagsActivty;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.activities.user.UsersActivity;

/**
 * Acts as the click listener for every fixed menu entry. Custom link rows use the inner
 * CustomLinkClickedListener instead, because their tags are strings rather than integers.
 */
public class OverviewFragment extends Fragment implements View.OnClickListener {

    /**
     * View tags for the fixed menu entries. onClick casts each clicked view's tag back to int and
     * switches on these values, so every view that gets this fragment as its listener must carry
     * one of them.
     */
    private static final int PINBOARDS_TAG = 0;
    private static final int MY_SUGGESTIONS_TAG = 1;
    private static final int USERS_TAG = 2;
    private static final int SETTINGS_TAG = 3;
    private static final int TUTORIAL_TAG = 4;
    private static final int LOGOUT_TAG = 5;
    private static final int APPLICATIONS_TAG = 6;
    private static final int TAGS_TAG = 7;
    private static final int DOCUMENTS_TAG = 8;
    private static final int TO_ADMIN_TAG = 9;
    private static final int FORMS_TAG = 10;
    private static final int SITES_TAG = 11;

    /**
     * Stays null when no user record exists at onCreateView, which is why updateUserView checks it
     * before loading.
     */
    private ImageView mUserIv;
    private TextView mGeneralTv;

    /**
     * Badge views for pinboards and applications are assigned only when a user record exists, so
     * the badge updaters do nothing while they are null.
     */
    private View mPinboardsBadgeIv;
    private TextView mPinboardsBadgeTv;

    private View mApplicationBadgeIv;
    private TextView mApplicationBadgeTv;

    /**
     * Hidden at creation when forms are disabled. Otherwise it stays visible but gets its tag and
     * click listener only later, in setupForms.
     */
    private View mFormsView;

    /**
     * Container that updateCustomLinks clears and refills with one row per displayable custom
     * link.
     */
    private LinearLayout mCustomLinksView;
    /**
     * Last list loaded from the database. CustomLinkClickedListener searches it to map a clicked
     * row back to its link.
     */
    private List<CustomLink> mCustomLinks;
    private CustomLinkClickedListener mLinkClickedListener;

    /**
     * Shown while a news custom link is being fetched and hidden again in onNewsReceived.
     */
    private View mProgressBar, mProgressInterceptor;

    /**
     * Set by onMyFormsReceived and read by setupForms and by the forms click. It is false until
     * the forms replies have arrived.
     */
    private boolean mSickReportActive;

    /**
     * Full forms list kept from onAllFormsReceived, so that onMyFormsReceived can match the user's
     * form ids against it.
     */
    private List<Form> mAllForms;
    private View mUserStateView;

    /**
     * Takes no arguments, so the fragment carries no argument bundle.
     */
    public static OverviewFragment newInstance() {
        OverviewFragment fragment = new OverviewFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_overview, container, false);

        // The user record may be absent. In that case the whole header block is skipped, and the
        // header and badge fields stay null.
        final User user = DbManager.getInstance().getUser(MyUserManager.getInstance().getUserId());

        if (user != null) {

            View userLl = view.findViewById(R.id.overview_user_ll);
            mUserIv = (ImageView) view.findViewById(R.id.overview_user_iv);

            // The profile opens through the host activity's startActivityForResult with request
            // code 312, so the result goes to the activity, not to this fragment.
            userLl.setOnClickListener((View v) -> {
                Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                intent.putExtra("userId", user.getId());
                getActivity().startActivityForResult(intent, 312);
            });

            // The signature joins the user id and the image timestamp, so a changed timestamp
            // gives a new cache key and forces a fresh download instead of reusing the cached
            // picture. The placeholder shows while loading and on failure.
            GlideApp.with(MyApplication.Companion.getContext())
                    .load(MediaUtils.getUserProfileGlideUrl(user.getId()))
                    .signature(new ObjectKey(user.getId() + user.getImageTimestamp()))
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .skipMemoryCache(false)
                    .dontAnimate()
                    .error(R.drawable.person_image_placeholder)
                    .placeholder(R.drawable.person_image_placeholder)
                    .into(mUserIv);

            TextView userTv = (TextView) view.findViewById(R.id.overview_user_tv);
            userTv.setText(user.getName());

            mPinboardsBadgeTv = (TextView) view.findViewById(R.id.overview_pinboards_badge_tv);
            mPinboardsBadgeIv = view.findViewById(R.id.overview_pinboards_badge_bg);

            mApplicationBadgeTv = (TextView) view.findViewById(R.id.overview_applications_badge_tv);
            mApplicationBadgeIv = view.findViewById(R.id.overview_applications_badge_bg);

            mUserStateView = view.findViewById(R.id.user_status_iv);
        }

        View pinboards = view.findViewById(R.id.overview_pinboards);

        // Each optional entry follows the same pattern: when its feature is on, it gets its tag
        // and this fragment as click listener; otherwise it is removed from the layout with GONE.
        if (MyUserManager.getInstance().arePinboardsEnabled()) {
            pinboards.setTag(PINBOARDS_TAG);
            pinboards.setOnClickListener(this);
        } else {
            pinboards.setVisibility(View.GONE);
        }

        View mySuggestions = view.findViewById(R.id.overview_my_suggestions);

        if (MyUserManager.getInstance().areSuggestionsEnabled()) {
            mySuggestions.setTag(MY_SUGGESTIONS_TAG);
            mySuggestions.setOnClickListener(this);

            // With whistleblowing on, the same entry is relabelled, and onClick then opens
            // FeedbackActivity instead of SuggestionsActivity.
            if (MyUserManager.getInstance().isWhistleblowingEnabled()) {
                TextView tv = (TextView) view.findViewById(R.id.overview_my_suggestions_tv);
                tv.setText(R.string.feedback);
            }
        } else {
            mySuggestions.setVisibility(View.GONE);
        }

        View applications = view.findViewById(R.id.overview_applications);
        if (MyUserManager.getInstance().areApplicationsEnabled()) {
            applications.setTag(APPLICATIONS_TAG);
            applications.setOnClickListener(this);
        } else {
            applications.setVisibility(View.GONE);
        }

        // Unlike the other entries, the forms entry is not made clickable here; that waits for the
        // forms replies handled in setupForms.
        mFormsView = view.findViewById(R.id.overview_forms);
        if (!MyUserManager.getInstance().areFormsEnabled()) {
            mFormsView.setVisibility(View.GONE);
        }

        View documents = view.findViewById(R.id.overview_documents);
        if (MyUserManager.getInstance().areDocumentsEnabled()) {
            documents.setTag(DOCUMENTS_TAG);
            documents.setOnClickListener(this);
        } else {
            documents.setVisibility(View.GONE);
        }

        TextView generalTv = (TextView) view.findViewById(R.id.general);
        generalTv.setTextColor(ContextCompat.getColor(MyApplication.Companion.getContext(), R.color.accent));

        View tags = view.findViewById(R.id.overview_tags);
        if (MyUserManager.getInstance().areSelectableTagsEnabled()) {
            tags.setTag(TAGS_TAG);
            tags.setOnClickListener(this);
        } else {
            tags.setVisibility(View.GONE);
        }

        View users = view.findViewById(R.id.overview_users);
        if (MyUserManager.getInstance().isStaffDirectoryEnabled()) {
            users.setTag(USERS_TAG);
            users.setOnClickListener(this);
        } else {
            users.setVisibility(View.GONE);
        }

        View sites = view.findViewById(R.id.overview_sites);
        if (MyUserManager.getInstance().areSitesEnabled()) {
            sites.setTag(SITES_TAG);
            sites.setOnClickListener(this);
        } else {
            sites.setVisibility(View.GONE);
        }

        mCustomLinksView = (LinearLayout) view.findViewById(R.id.custom_links_layout);

        // Settings and logout are always shown and need no feature check.
        View settings = view.findViewById(R.id.overview_settings);
        settings.setTag(SETTINGS_TAG);
        settings.setOnClickListener(this);

        View toAdmin = view.findViewById(R.id.overview_to_admin);
        // Visibility of the admin entry is set explicitly in both branches, so the layout default
        // does not matter.
        if (MyUserManager.getInstance().isAdmin()) {
            toAdmin.setVisibility(View.VISIBLE);
            toAdmin.setTag(TO_ADMIN_TAG);
            toAdmin.setOnClickListener(this);
        } else {
            toAdmin.setVisibility(View.GONE);
        }

        View logout = view.findViewById(R.id.overview_logout);
        logout.setTag(LOGOUT_TAG);
        logout.setOnClickListener(this);

        mProgressBar = view.findViewById(R.id.progress_bar);
        mProgressInterceptor = view.findViewById(R.id.progress_bar_interceptor);

        return view;
    }

    /**
     * Called only from onMyFormsReceived, after mSickReportActive has been decided. It picks the
     * entry label from that flag and attaches the FORMS_TAG click handling; repeated calls just
     * reassign the same tag and listener.
     */
    private void setupForms() {
        if (MyUserManager.getInstance().areFormsEnabled()) {
            mFormsView.setTag(FORMS_TAG);
            mFormsView.setOnClickListener(this);

            if (isSickReportActive()) {
                TextView tv = (TextView) mFormsView.findViewById(R.id.overview_forms_tv);
                tv.setText(R.string.form_requests_sick_reports);
            } else {
                TextView tv = (TextView) mFormsView.findViewById(R.id.overview_forms_tv);
                tv.setText(R.string.form_requests);
            }
        } else {
            mFormsView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        // Badges, custom links and forms are refreshed on every resume, so changes made in other
        // screens show up on return. The forms request passes null, and its results are handled by
        // onAllFormsReceived and then onMyFormsReceived.
        super.onResume();

        if (MyUserManager.getInstance().arePinboardsEnabled()) {
            updatePinboardsBadge();
        }

        if (MyUserManager.getInstance().areApplicationsEnabled()) {
            updateApplicationBadge();
        }

        updateCustomLinks();

        if (MyUserManager.getInstance().areFormsEnabled()) {
            FormsManager.getAllForms(null);
        }
    }

    private boolean isSickReportActive() {
        return mSickReportActive;
    }

    @Override
    public void onClick(View v) {

        // Unboxing the tag assumes it is a non-null Integer; a view without one of the *_TAG
        // values would throw here.
        switch ((int) v.getTag()) {

            case PINBOARDS_TAG:
                // Clears the notification count under key 5, the same key updatePinboardsBadge
                // reads, before the pinboards open.
                NotificationsManager.getInstance().resetNotifications(5);
                Intent intent = new Intent(getActivity(), PinboardsActivity.class);
                getActivity().startActivity(intent);
                break;

            case MY_SUGGESTIONS_TAG:
                PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());

                if (MyUserManager.getInstance().isWhistleblowingEnabled()) {
                    Intent whistleBlowerIntent = new Intent(getActivity(), FeedbackActivity.class);
                    getActivity().startActivity(whistleBlowerIntent);
                } else {
                    Intent suggestionIntent = new Intent(getActivity(), SuggestionsActivity.class);
                    getActivity().startActivity(suggestionIntent);
                }
                break;

            case USERS_TAG:
                Intent usersIntent = new Intent(getActivity(), UsersActivity.class);
                getActivity().startActivity(usersIntent);
                break;

            case SETTINGS_TAG:
                Intent settingsIntent = new Intent(getActivity(), SettingsActivity.class);
                getActivity().startActivity(settingsIntent);
                break;

            case TUTORIAL_TAG:

                break;

            case LOGOUT_TAG:
                showLogoutDialog();
                break;

            case APPLICATIONS_TAG:
                Intent applicationsIntent = new Intent(getActivity(), ApplicationsActivity.class);
                // Clears key 4, the counter behind the applications badge, and asks the host to
                // refresh its bottom navigation. The cast requires the host to be MainActivity.
                NotificationsManager.getInstance().resetNotifications(4);
                ((MainActivity) getActivity()).updateBottomNavigation(0);
                getActivity().startActivity(applicationsIntent);
                break;

            case TAGS_TAG:
                Intent noticeboardTagsIntent = new Intent(getActivity(), SelectTagsActivty.class);
                getActivity().startActivity(noticeboardTagsIntent);
                break;

            case DOCUMENTS_TAG:
                Intent documentsIntent = new Intent(getActivity(), DataActivity.class);
                getActivity().startActivity(documentsIntent);
                break;

            case TO_ADMIN_TAG:
                goToAdminTool();
                break;

            case FORMS_TAG:

                // The flag set in onMyFormsReceived chooses the screen: true opens
                // SelectFormActivity, false opens FormRequestsActivity.
                if (isSickReportActive()) {
                    Intent formRequestIntent = new Intent(getActivity(), SelectFormActivity.class);
                    getActivity().startActivity(formRequestIntent);
                } else {
                    Intent sickLeaveRequestIntent = new Intent(getActivity(), FormRequestsActivity.class);
                    getActivity().startActivity(sickLeaveRequestIntent);
                }
                break;

            case SITES_TAG:
                Intent sitesIntent = new Intent(getActivity(), SitesActivity.class);
                getActivity().startActivity(sitesIntent);
                break;
        }
    }

    private void goToAdminTool() {
        // Opens the fixed admin web address with ACTION_VIEW, and the system chooses which app
        // handles it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://portal.example/admin"));
        startActivity(browserIntent);
    }

    /**
     * Dispatches a clicked custom link by its type. Each handler looks up the link's param in the
     * local database and does nothing if it is missing, except NEWS, which starts a fetch instead.
     */
    private void showCustomLink(CustomLink customLink) {
        switch (customLink.getType()) {
            case DATA:
                showDataLink(customLink);
                break;

            case CHAT:
                showChatLink(customLink);
                break;

            case NEWS:
                showNewsLink(customLink);
                break;

            case PINBOARD:
                showPinboardLink(customLink);
                break;

            case NEWS_CATEGORY:
                showNewsCategoryLink(customLink);
                break;

            case TAG_COLLECTION:
                showTagCollectionLink(customLink);
                break;
        }
    }

    private void showDataLink(CustomLink customLink) {
        // For DATA links the param is a tag id; the tag's id and the link's title go on as the
        // extras "tag" and "title".
        Tag tag = DbTagsManager.getTag(customLink.getParam());
        if (tag != null) {
            Intent dataIntent = new Intent(getActivity(), DataActivity.class);
            dataIntent.putExtra("tag", tag.getId());
            dataIntent.putExtra("title", customLink.getTitle());
            getActivity().startActivity(dataIntent);
        }
    }

    private void showChatLink(CustomLink customLink) {
        // For CHAT links the param is a group id, and the chat screen is opened by that group's
        // topic.
        Group group = DbManager.getInstance().getGroup(customLink.getParam());
        if (group != null) {
            Intent tagGroupMessagingIntent = new Intent(MyApplication.Companion.getContext(), TagGroupMessagingActivity.class);
            tagGroupMessagingIntent.putExtra("topic", group.getTopic());
            getActivity().startActivity(tagGroupMessagingIntent);
        }
    }

    private void showNewsLink(CustomLink customLink) {
        // The progress bar stays visible until onNewsReceived hides it. The news is requested as a
        // list holding just the one id.
        mProgressBar.setVisibility(View.VISIBLE);
        List<String> newsIds = new ArrayList<>();
        newsIds.add(customLink.getParam());
        NewsManager.getSpecificNews(null, newsIds);
    }

    private void showPinboardLink(CustomLink customLink) {
        // PINBOARD links pass the pinboard's id and title to NotesActivity.
        Pinboard pinboard = DbManager.getInstance().getPinboard(customLink.getParam());
        if (pinboard != null) {
            Intent pinboardIntent = new Intent(MyApplication.Companion.getContext(), NotesActivity.class);
            pinboardIntent.putExtra("id", pinboard.getId());
            pinboardIntent.putExtra("title", pinboard.getTitle());
            getActivity().startActivity(pinboardIntent);
        }
    }

    private void showNewsCategoryLink(CustomLink customLink) {
        Tag tag = DbTagsManager.getTag(customLink.getParam());
        if (tag != null) {
            Intent newsCategoryIntent = new Intent(getActivity(), NewsCategoryActivity.class);
            newsCategoryIntent.putExtra("tag", tag.getId());
            newsCategoryIntent.putExtra("title", customLink.getTitle());
            getActivity().startActivity(newsCategoryIntent);
        }
    }

    /**
     * TAG_COLLECTION links open SitesActivity with both the link's own id and the tag id, unlike
     * the other tag-based links, which pass only the tag.
     */
    private void showTagCollectionLink(CustomLink customLink) {
        Tag tag = DbTagsManager.getTag(customLink.getParam());
        if (tag != null) {
            Intent sitesIntent = new Intent(getActivity(), SitesActivity.class);
            sitesIntent.putExtra("id", customLink.getId());
            sitesIntent.putExtra("tag", tag.getId());
            sitesIntent.putExtra("title", customLink.getTitle());
            getActivity().startActivity(sitesIntent);
        }
    }

    /**
     * Reloads only the profile picture, not the name, with the same cache signature as
     * onCreateView. It does nothing if the user record or the image view is missing.
     */
    public void updateUserView() {
        User user = DbManager.getInstance().getUser(MyUserManager.getInstance().getUserId());

        if (user != null) {

            if (mUserIv != null) {

                GlideApp.with(MyApplication.Companion.getContext())
                        .load(MediaUtils.getUserProfileGlideUrl(user.getId()))
                        .signature(new ObjectKey(user.getId() + user.getImageTimestamp()))
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .skipMemoryCache(false)
                        .dontAnimate()
                        .error(R.drawable.person_image_placeholder)
                        .placeholder(R.drawable.person_image_placeholder)
                        .into(mUserIv);
            }
        }
    }

    /**
     * Asks for a PIN before opening suggestions. The OK button starts disabled, and the text
     * watcher enables it only when the trimmed input is exactly four characters; for example "
     * 1234 " qualifies while "123" does not.
     */
    private void showEnterPinDialog() {

        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.enter_pin)
                .customView(R.layout.dialog_enter_pin, true)
                .positiveText(R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // On OK the entered PIN is handed to MyUserManager, and the remember-pin
                        // choice is saved to the default preferences before SuggestionsActivity
                        // opens.
                        TextView pinTv = (TextView) dialog.getCustomView().findViewById(R.id.pin);
                        String pin = pinTv.getText().toString();
                        MyUserManager.getInstance().setAnonymityPin(pin);

                        CheckBox rememberPinCb = (CheckBox) dialog.getCustomView().findViewById(R.id.remember_pin);
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean(MyApplication.Companion.getContext().getString(R.string.prefs_remember_pin), rememberPinCb.isChecked());
                        editor.apply();

                        Intent intent = new Intent(getActivity(), SuggestionsActivity.class);
                        getActivity().startActivity(intent);
                    }
                })
                .build();

        final View positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        positiveAction.setEnabled(false); // disabled by default

        EditText editText = (EditText) dialog.getCustomView().findViewById(R.id.pin);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // trim() removes only leading and trailing spaces, so inner spaces count toward
                // the four characters.
                positiveAction.setEnabled(charSequence.toString().trim().length() == 4);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        editText.requestFocus();
        // Forces the soft keyboard open so the PIN can be typed at once.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());

        CheckBox rememberPinCb = (CheckBox) dialog.getCustomView().findViewById(R.id.remember_pin);
        // Restores the checkbox from the same preference key that the OK handler writes, and
        // defaults to unchecked.
        rememberPinCb.setChecked(prefs.getBoolean(MyApplication.Companion.getContext().getString(R.string.prefs_remember_pin), false));

        // A widget colour of 0 is treated as unset, so both controls fall back to the app's accent
        // colour.
        int widgetColor = ThemeSingleton.get().widgetColor;

        MDTintHelper.setTint(rememberPinCb,
                widgetColor == 0 ? ContextCompat.
                        getColor(MyApplication.Companion.getContext(), R.color.accent) : widgetColor);

        MDTintHelper.setTint(editText,
                widgetColor == 0 ? ContextCompat.
                getColor(MyApplication.Companion.getContext(), R.color.accent) : widgetColor);

        dialog.show();
    }

    private void showLogoutDialog() {

        // Logout proceeds only on OK; cancelling or dismissing the dialog leaves everything
        // unchanged.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .content(R.string.really_logout)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .cancelable(true)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The stored user is deleted and the MQTT service stopped before the login
                        // screen opens. The clear-task and new-task flags drop the back stack so
                        // back navigation cannot return to the logged-in screens, and finish ends
                        // the current activity.
                        MyUserManager.getInstance().deleteMyUser();
                        MqttServiceDelegate.stopService(getContext());
                        Intent intent = new Intent(getActivity(), LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        getActivity().startActivity(intent);
                        getActivity().finish();
                    }
                });

        builder.show();
    }

    /**
     * Shows the unread count for key 5. Zero or negative hides both badge views, 1 to 99 shows the
     * number, and anything above 99 shows the ninety_nine_plus string; for example 42 shows "42"
     * and 150 shows the capped text.
     */
    public void updatePinboardsBadge() {

        if (mPinboardsBadgeTv != null && mPinboardsBadgeIv != null) {
            int notifications = NotificationsManager.getInstance().
                    getNotificationsInt(5);

            if (notifications <= 0) {

                mPinboardsBadgeTv.setVisibility(View.GONE);
                mPinboardsBadgeIv.setVisibility(View.GONE);

            } else {

                mPinboardsBadgeTv.setVisibility(View.VISIBLE);
                mPinboardsBadgeIv.setVisibility(View.VISIBLE);

                if (notifications > 99) {
                    mPinboardsBadgeTv.setText(MyApplication.Companion.getContext().getString(R.string.ninety_nine_plus));
                } else {
                    mPinboardsBadgeTv.setText(String.valueOf(notifications));
                }
            }
        }
    }

    /**
     * Same rules as updatePinboardsBadge, applied to key 4 and the applications badge views.
     */
    public void updateApplicationBadge() {

        if (mApplicationBadgeTv != null && mApplicationBadgeIv != null) {
            int notifications = NotificationsManager.getInstance().
                    getNotificationsInt(4);

            if (notifications <= 0) {

                mApplicationBadgeTv.setVisibility(View.GONE);
                mApplicationBadgeIv.setVisibility(View.GONE);

            } else {

                mApplicationBadgeTv.setVisibility(View.VISIBLE);
                mApplicationBadgeIv.setVisibility(View.VISIBLE);

                if (notifications > 99) {
                    mApplicationBadgeTv.setText(MyApplication.Companion.getContext().getString(R.string.ninety_nine_plus));
                } else {
                    mApplicationBadgeTv.setText(String.valueOf(notifications));
                }
            }
        }
    }

    /**
     * Rebuilds the custom link rows from the database. removeAllViews runs first so repeated
     * resumes don't duplicate rows. A link gets a row only if its target is known locally, so the
     * container can be visible yet empty when no link qualifies.
     */
    public void updateCustomLinks() {

        if (MyUserManager.getInstance().areCustomLinksEnabled()) {

            mLinkClickedListener = new CustomLinkClickedListener();
            mCustomLinks = DbManager.getInstance().
                    getCustomLinks();

            if (mCustomLinks.size() > 0) {

                mCustomLinksView.removeAllViews();
                mCustomLinksView.setVisibility(View.VISIBLE);

                // Loaded once for the whole loop, and used both to filter tag-based links and to
                // build the id list for NEWS links.
                List<Tag> myTags = DbTagsManager.getMyTags(true);

                for (CustomLink customLink : mCustomLinks) {

                    switch (customLink.getType()) {
                        case DATA:
                        case NEWS_CATEGORY:
                        case TAG_COLLECTION:

                            // Tag-based links show only if their param matches one of the user's
                            // tags, ignoring case. The inner break stops at the first match, so
                            // each link yields at most one row.
                            for (Tag tag : myTags) {
                                if (tag.getId().equalsIgnoreCase(customLink.getParam())) {
                                    View customLinkItem = LayoutInflater.from(getActivity()).
                                            inflate(R.layout.custom_link_item, null);
                                    // The row tag is the link id, or, when that is null, the type
                                    // value joined with the title. CustomLinkClickedListener
                                    // rebuilds the same key to find the link, so both places must
                                    // stay in step.
                                    if (customLink.getId() != null) {
                                        customLinkItem.setTag(customLink.getId());
                                    } else {
                                        customLinkItem.setTag(customLink.getType().getValue() + customLink.getTitle());
                                    }
                                    customLinkItem.setOnClickListener(mLinkClickedListener);
                                    TextView tv = (TextView) customLinkItem.findViewById(R.id.tv);
                                    tv.setText(customLink.getTitle());
                                    mCustomLinksView.addView(customLinkItem);

                                    // The signature is the current time divided by 86,400,000 ms,
                                    // which is the number of whole days since the epoch. The key
                                    // therefore changes once a day, and each icon is fetched again
                                    // at most daily; two loads twelve hours apart on the same UTC
                                    // day share a key. Failed loads show ic_link_grey.
                                    GlideApp.with(MyApplication.Companion.getContext())
                                            .load(MediaUtils.getLinkIconGlideUrl(customLink.getId()))
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                            .skipMemoryCache(false)
                                            .signature(new ObjectKey(System.currentTimeMillis() / (24 * 60 * 60 * 1000)))
                                            .dontAnimate()
                                            .error(R.drawable.ic_link_grey)
                                            .into((ImageView) customLinkItem.findViewById(R.id.overview_link_icon));
                                    break;
                                }
                            }
                            break;

                        case CHAT:

                            // CHAT links appear only when their group exists in the local
                            // database.
                            if (DbManager.getInstance().getGroup(customLink.getParam()) != null) {
                                View customLinkItem = getLayoutInflater().inflate(R.layout.custom_link_item, null);
                                if (customLink.getId() != null) {
                                    customLinkItem.setTag(customLink.getId());
                                } else {
                                    customLinkItem.setTag(customLink.getType().getValue() + customLink.getTitle());
                                }
                                customLinkItem.setOnClickListener(mLinkClickedListener);
                                TextView tv = (TextView) customLinkItem.findViewById(R.id.tv);
                                tv.setText(customLink.getTitle());
                                mCustomLinksView.addView(customLinkItem);

                                GlideApp.with(MyApplication.Companion.getContext())
                                        .load(MediaUtils.getLinkIconGlideUrl(customLink.getId()))
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .skipMemoryCache(false)
                                        .signature(new ObjectKey(System.currentTimeMillis() / (24 * 60 * 60 * 1000)))
                                        .dontAnimate()
                                        .error(R.drawable.ic_link_grey)
                                        .into((ImageView) customLinkItem.findViewById(R.id.overview_link_icon));
                            }
                            break;

                        case NEWS:

                            // links without tags are always shown, otherwise one of their tags must be known
                            boolean canShow = false;

                            // A null or empty tags value means the link is shown to everyone.
                            if (customLink.getTags() == null || customLink.getTags().length() == 0) {
                                canShow = true;
                            } else {
                                // The tags field is parsed as a JSON array of strings.
                                Gson gson = new GsonBuilder().create();
                                List<String> newsTags = gson.fromJson(customLink.getTags(),
                                        new TypeToken<List<String>>(){}.getType());

                                List<String> myTagIds = new ArrayList<>();
                                // A fixed tag id is added next to the user's own tags, so a NEWS
                                // link that lists that id passes the check for every user.
                                myTagIds.add("nq72nmE4qXg77rcV8SzZbCgBnivrcVPcaBHV2HpNhbvvLdJ4");
                                for (Tag tag : myTags) {
                                    myTagIds.add(tag.getId());
                                }

                                // One shared tag is enough, and the search stops at the first
                                // match.
                                for (String newsTag : newsTags) {
                                    if (myTagIds.contains(newsTag)) {
                                        canShow = true;
                                        break;
                                    }
                                }
                            }

                            if (canShow) {
                                View customLinkItem = getLayoutInflater().inflate(R.layout.custom_link_item, null);
                                if (customLink.getId() != null) {
                                    customLinkItem.setTag(customLink.getId());
                                } else {
                                    customLinkItem.setTag(customLink.getType().getValue() + customLink.getTitle());
                                }
                                customLinkItem.setOnClickListener(mLinkClickedListener);
                                TextView tv = (TextView) customLinkItem.findViewById(R.id.tv);
                                tv.setText(customLink.getTitle());
                                mCustomLinksView.addView(customLinkItem);

                                GlideApp.with(MyApplication.Companion.getContext())
                                        .load(MediaUtils.getLinkIconGlideUrl(customLink.getId()))
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .skipMemoryCache(false)
                                        .signature(new ObjectKey(System.currentTimeMillis() / (24 * 60 * 60 * 1000)))
                                        .dontAnimate()
                                        .error(R.drawable.ic_link_grey)
                                        .into((ImageView) customLinkItem.findViewById(R.id.overview_link_icon));
                            }
                            break;

                        case PINBOARD:

                            // PINBOARD links appear only when their pinboard exists locally.
                            if (DbManager.getInstance().getPinboard(customLink.getParam()) != null) {
                                View customLinkItem = getLayoutInflater().inflate(R.layout.custom_link_item, null);
                                if (customLink.getId() != null) {
                                    customLinkItem.setTag(customLink.getId());
                                } else {
                                    customLinkItem.setTag(customLink.getType().getValue() + customLink.getTitle());
                                }
                                customLinkItem.setOnClickListener(mLinkClickedListener);
                                TextView tv = (TextView) customLinkItem.findViewById(R.id.tv);
                                tv.setText(customLink.getTitle());
                                mCustomLinksView.addView(customLinkItem);

                                GlideApp.with(MyApplication.Companion.getContext())
                                        .load(MediaUtils.getLinkIconGlideUrl(customLink.getId()))
                                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                        .skipMemoryCache(false)
                                        .signature(new ObjectKey(System.currentTimeMillis() / (24 * 60 * 60 * 1000)))
                                        .dontAnimate()
                                        .error(R.drawable.ic_link_grey)
                                        .into((ImageView) customLinkItem.findViewById(R.id.overview_link_icon));
                            }
                            break;

                    }
                }

            } else {
                // Hides the container when the stored link list is empty; the outer else does the
                // same when custom links are disabled.
                mCustomLinksView.setVisibility(View.GONE);
            }
        } else {
            mCustomLinksView.setVisibility(View.GONE);
        }
    }

    /**
     * Maps a clicked row back to its link by rebuilding each link's key (its id, or type value
     * plus title) and comparing it with the row's tag. Every link whose key matches is opened.
     */
    private class CustomLinkClickedListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Rows are always tagged with strings in updateCustomLinks, so this cast holds for
            // them.
            String linkTag = (String) v.getTag();

            if (mCustomLinks != null) {
                for (CustomLink customLink : mCustomLinks) {

                    String checkKey;
                    if (customLink.getId() != null) {
                        checkKey = customLink.getId();
                    } else {
                        checkKey = customLink.getType().getValue() + customLink.getTitle();
                    }

                    if (linkTag.equals(checkKey)) {
                        showCustomLink(customLink);
                    }
                }
            }
        }
    }

    /**
     * Refreshes both badges whenever the fragment is reported as visible to the user, using the
     * same feature checks as onResume.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {

            if (MyUserManager.getInstance().arePinboardsEnabled()) {
                updatePinboardsBadge();
            }

            if (MyUserManager.getInstance().areApplicationsEnabled()) {
                updateApplicationBadge();
            }
        }
    }

    /**
     * Counterpart to showNewsLink. It always hides the progress bar, then opens only the first
     * item, whose type picks the screen; any other type leaves intent null and nothing opens. The
     * item goes as JSON under "json" together with calling_activity 0, via the host's
     * startActivityForResult with code 4321.
     */
    public void onNewsReceived(List<News> news) {
        mProgressBar.setVisibility(View.GONE);

        if (news != null && news.size() > 0) {
            Intent intent = null;

            News aNews = news.get(0);

            switch(aNews.getType()) {
                case NEWS_TEXT:
                    intent = new Intent(MyApplication.Companion.getContext(), NewsActivity.class);
                    break;

                case NEWS_PDF:
                    intent = new Intent(MyApplication.Companion.getContext(), PdfNewsActivity.class);
                    break;

                case NEWS_LINK:
                    intent = new Intent(MyApplication.Companion.getContext(), WebNewsActivity.class);
                    break;
            }

            if (intent != null) {
                Gson gson = new GsonBuilder().create();
                String newsJson = gson.toJson(news.get(0));
                intent.putExtra("json", newsJson);
                intent.putExtra("calling_activity", 0);

                getActivity().startActivityForResult(intent, 4321);
            }
        }
    }

    /**
     * First of the two forms replies. It stores the full list and then requests the user's own
     * forms, whose reply is handled by onMyFormsReceived. The reply is ignored if forms have been
     * disabled in the meantime.
     */
    public void onAllFormsReceived(List<Form> allForms) {

        if (MyUserManager.getInstance().areFormsEnabled()) {
            mAllForms = allForms;
            FormsManager.getMyForms(null);
        }
    }

    /**
     * Relies on mAllForms from onAllFormsReceived. The flag becomes true when any of the user's
     * form ids matches, ignoring case, the id of a form whose title starts with "Krank", and the
     * labelled break leaves both loops at the first hit. For example ids ["a1"] and a form a1 with
     * that title prefix give true; with no match it stays false.
     */
    public void onMyFormsReceived(List<String> myForms) {

        if (MyUserManager.getInstance().areFormsEnabled()) {
            boolean isSickReport = false;

            myForms:
            for (String s : myForms) {
                for (Form allForm : mAllForms) {
                    if (allForm.getTitle().startsWith("Krank")) {
                        if (s.equalsIgnoreCase(allForm.getId())) {
                            isSickReport = true;
                            break myForms;
                        }
                    }
                }
            }

            // The flag is replaced on every reply, so it can also switch back to false, and
            // setupForms then updates the entry to match.
            mSickReportActive = isSickReport;

            setupForms();
        }
    }
}

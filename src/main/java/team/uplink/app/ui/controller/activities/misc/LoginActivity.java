/*
 * Runs the login screen: it takes a user id and password, requires the terms checkbox, then starts
 * and binds the MQTT service and requests a chain of initial data sets. Each answer comes back
 * through a local broadcast receiver to one handler method. That method sets a received flag, may
 * send the next request and calls checkUpdateProgress, which updates the progress text and, once
 * every flag that is needed is set, opens the password-change dialog or moves on to the main or
 * no-keyguard screen. Failed requests are retried until a shared error count hits MAX_RETRIES.
 * Pausing while a login is running aborts it.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDTintHelper;
import com.afollestad.materialdialogs.internal.ThemeSingleton;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;

import de.cketti.mailto.EmailIntentBuilder;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.LoginHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.messages.ApplicationsManager;
import team.uplink.app.model.manager.messages.GroupsManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.manager.messages.PinboardsManager;
import team.uplink.app.model.manager.messages.TagsManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.Gender;
import team.uplink.app.model.objects.enums.UserState;
import team.uplink.app.model.util.ViewUtils;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.MinionResponseReceiver;
import team.uplink.app.mqtt.bcreceiver.group.MyAdminPeerGroupsReceiver;
import team.uplink.app.mqtt.bcreceiver.group.MyGroupsReceiver;
import team.uplink.app.mqtt.bcreceiver.news.GetNewsReceiver;
import team.uplink.app.mqtt.bcreceiver.opinion.OpinionsReceiver;
import team.uplink.app.mqtt.bcreceiver.pinboard.MyPinboardsReceiver;
import team.uplink.app.mqtt.bcreceiver.register.ConnectionStatusReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UserProfileReceiver;
import team.uplink.app.mqtt.bcreceiver.user.UsersReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.MinionResponseHandler;
import team.uplink.app.mqtt.handler.group.MyAdminPeerGroupsHandler;
import team.uplink.app.mqtt.handler.group.MyGroupsHandler;
import team.uplink.app.mqtt.handler.news.GetNewsHandler;
import team.uplink.app.mqtt.handler.opinion.OpinionsHandler;
import team.uplink.app.mqtt.handler.pinboard.MyPinboardsHandler;
import team.uplink.app.mqtt.handler.user.UserProfileHandler;
import team.uplink.app.mqtt.handler.user.UsersHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.service.MqttService;
import team.uplink.app.mqtt.service.MqttServiceDelegate;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.helper.Toaster;

/**
 * The activity is its own click listener, TextWatcher and handler for every receiver it registers,
 * so all network answers end up in the handle* methods below.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener,
		MinionResponseHandler, UserProfileHandler, UsersHandler, MyGroupsHandler,
		MyAdminPeerGroupsHandler, GetNewsHandler, OpinionsHandler, MyPinboardsHandler, ErrorMessageHandler,
		TextWatcher {

	/**
	 * True from a valid login click until the data chain finishes or is aborted. It blocks a
	 * second click, decides whether onResume registers receivers again, and tells onPause to tear
	 * down a login that is still running.
	 */
	private boolean mLoggingIn;
	/**
	 * These eleven received flags are counted by setProgressLoadingText and tested by
	 * checkUpdateProgress. Flags for disabled features are set to true without a request, so they
	 * still count toward the eleven. resetValues clears all of them.
	 */
	private boolean mAllTagsReceived;
	private boolean mMyTagsReceived;
	private boolean mMyUserReceived;
	private boolean mAllUsersReceived;
	private boolean mMyGroupsReceived;
	private boolean mMyAdminPeerGroupsReceived;
	private boolean mApplicationStatesReceived;
	private boolean mNewsReceived;
	private boolean mOpinionsReceived;
	private boolean mPinboardsReceived;
	private boolean mLikesReceived;
	/**
	 * Set to true in onCreate and cleared only when the profile reports a lastActive above zero.
	 * While it is true, finishing the chain opens the password-change dialog instead of leaving
	 * the screen.
	 */
	private boolean mIsFirstLogin;

	private EditText mUserNameEt;
	private EditText mCompanyEt;
	private EditText mPwEt;
	private CheckBox mTacCheckbox;
	private CheckBox mCustomCheckbox;
	TextView mCustomCheckboxTv;
	private TextView mProgressTv;
	private ProgressBar mProgressBar;
	private View mProgressBarInterceptor;

	/**
	 * Each receiver field is null while unregistered. A bind method creates a fresh instance and
	 * the matching unbind method sets it back to null, so unbinding twice is harmless.
	 */
	private MinionResponseReceiver mMinionResponseRcv;
	private UserProfileReceiver mUserProfileReceiver;
	private UsersReceiver mUsersReceiver;
	private MyGroupsReceiver mMyGroupsRcv;
	private MyAdminPeerGroupsReceiver mMyAdminPeerGroupsRcv;
	private GetNewsReceiver mGetNewsReceiver;
	private OpinionsReceiver mOpinionsReceiver;
	private MyPinboardsReceiver mPinboardsReceiver;
	private ErrorMessageReceiver mErrorRcv;
	private ConnectionStatusReceiver mConnectionStatusReceiver;

	/**
	 * Set both by the connection callback and by a true return from bindService in the timer.
	 * onPause unbinds only when it is set.
	 */
	private boolean mServiceBound;
	private MqttService mMqttService;
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mServiceBound = false;
			mMqttService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mServiceBound = true;
			// The cast works only if the service hands back its LocalBinder, which means it runs
			// in this process.
			MqttService.LocalBinder binder = (MqttService.LocalBinder) service;
			mMqttService = (MqttService) binder.getService();
		}
	};

	/**
	 * The trimmed, lower-cased user id (for example "  User1 " becomes "user1"). It is stored in
	 * MyUserManager and used again when a USER_PROFILE request is retried.
	 */
	private String mUserId;
	/**
	 * Set together by onTextChanged once the new-password fields pass validation. mOldPw is
	 * cleared after sending. mNewPw is kept until CHANGE_PASSWORD succeeds, because it then
	 * becomes the stored token.
	 */
	private String mOldPw;
	private String mNewPw;
	/**
	 * Views of the current password-change dialog. A new dialog replaces them each time it is
	 * built.
	 */
	private View mChangePwPositiveView;
	private EditText mOldPwEt;
	private EditText mNewPwEt;
	private EditText mValidatePwEt;

	/**
	 * One counter for all data requests, not one per message type. For example, six ALL_TAGS
	 * failures plus four USERS failures bring it to 10, and the next error of any listed type
	 * aborts the login. Only resetValues sets it back to zero.
	 */
	private int mErrorCount = 0;
	public static final int MAX_RETRIES = 10;

	/**
	 * Delayed task that starts and binds the service after resume. onPause cancels it and sets it
	 * to null.
	 */
	private Timer mBindTimer;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tablets follow the sensor, phones are locked to portrait. onConfigurationChanged repeats
		// the same rule.
		if (ViewUtils.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.activity_login);

		mUserNameEt = findViewById(R.id.input_userid_et);
		// Pre-fills the user id field with the last stored id, if one exists.
		String userName = MyUserManager.getInstance().getUserId();
		if (userName != null)
		{
			mUserNameEt.setText(userName);
		}

		mCompanyEt = findViewById(R.id.input_company_et);

		mPwEt = findViewById(R.id.input_password_et);

		Button login = findViewById(R.id.login_ok_btn);
		login.setOnClickListener(this);

		mTacCheckbox = findViewById(R.id.tac_checkbox);
		// Unchecked on every create, so the terms must be accepted again before each login.
		mTacCheckbox.setChecked(false);

		TextView tacTv = findViewById(R.id.tac_tv);
		// LinkMovementMethod makes the links inside these texts clickable.
		tacTv.setMovementMethod(LinkMovementMethod.getInstance());

		TextView privacyPolicyTv = findViewById(R.id.privacy_policy_tv);
		privacyPolicyTv.setMovementMethod(LinkMovementMethod.getInstance());

		mProgressBar = findViewById(R.id.login_progress_bar);
		mProgressBarInterceptor = findViewById(R.id.login_progress_bar_interceptor);
		mProgressTv = findViewById(R.id.login_progress_tv);

		mIsFirstLogin = true;
	}

	private void setCustomCheckbox() {
	}


	/**
	 * Opens an email composer through EmailIntentBuilder. The subject is "<company name>: "
	 * followed by forgot_pw_subject, and the body is forgot_pw_text.
	 */
	private void sendForgotPasswordEmail(View v) {
		String recipient = "";
		EmailIntentBuilder.from(this)
				.to(recipient)
				.subject(MyCompanyManager.getInstance().getName() + ": " + getString(R.string.forgot_pw_subject))
				.body(getString(R.string.forgot_pw_text))
				.start();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Receivers are registered again only while a login is running. If the user manager
		// reports a connection, the chain restarts at the all-tags request. Otherwise the login
		// flag and progress views are cleared.
		if (mLoggingIn) {
			// set bindings only when logging in
			if (MyUserManager.getInstance().isConnected())
			{
				bindMinionResponseReceiver();
				bindUsersReceiver();
				bindUserProfileReceiver();
				bindMyGroupsReceiver();
				bindMyAdminPeerGroupsReceiver();
				bindNewsReceiver();
				bindOpinionsReceiver();
				bindPinboardsReceiver();
				bindErrorReceiver();

				setProgressLoadingText();
				// The ALL_TAGS answer in handleMinionResponse sends the next request, so this
				// single call restarts the whole chain.
				TagsManager.getAllTags(null);
			}
			else
			{
				mLoggingIn = false;
				mProgressBar.setVisibility(View.GONE);
				mProgressBarInterceptor.setVisibility(View.GONE);
				mProgressTv.setVisibility(View.GONE);
			}

		}
		else {
			mProgressBar.setVisibility(View.GONE);
			mProgressBarInterceptor.setVisibility(View.GONE);
			mProgressTv.setVisibility(View.GONE);
		}

		// After a 100 ms delay, the task starts the service and binds it on the UI thread.
		mBindTimer = new Timer();
		mBindTimer.schedule(new TimerTask()
		{
			@Override
			public void run() {
                runOnUiThread(() -> {
                    // The null check stops a task that was already posted from binding after
                    // onPause has cancelled the timer and set it to null. The foreground check
                    // skips binding while the app is in the background.
                    if (mBindTimer != null && MyApplication.Companion.isInForeground()) {
                        MqttServiceDelegate.startService(MyApplication.Companion.getContext());
                        // A true return marks the service as bound so that onPause unbinds it,
                        // even before onServiceConnected has run.
                        if (bindService(new Intent(LoginActivity.this, MqttService.class),
                                mConnection, Context.BIND_AUTO_CREATE)) {
                            mServiceBound = true;
                        }
                    }
                });
			}
		}, 100);
	}

	@Override
	protected void onPause() {
		// All receivers are removed, so no handler runs while the screen is not in front.
		unbindMinionResponseReceiver();
		unbindUsersReceiver();
		unbindUserProfileReceiver();
		unbindMyGroupsReceiver();
		unbindMyAdminPeerGroupsReceiver();
		unbindNewsReceiver();
		unbindOpinionsReceiver();
		unbindPinboardsReceiver();
		unbindErrorReceiver();

		// Leaving the screen during a login aborts it. The password is cleared, the stored user is
		// deleted and MQTT is disconnected, so the next login starts from scratch.
		if (mLoggingIn) {
			mProgressBar.setVisibility(View.GONE);
			mProgressBarInterceptor.setVisibility(View.GONE);
			mProgressTv.setVisibility(View.GONE);
			mPwEt.setText("");

			MyUserManager.getInstance().deleteMyUser();
			MqttServiceDelegate.disconnect(MyApplication.Companion.getContext());
			mLoggingIn = false;
		}

		if (mBindTimer != null) {
			mBindTimer.cancel();
			mBindTimer = null;
		}

		if (mServiceBound) {
			unbindService(mConnection);
			mServiceBound = false;
		}

		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Applies the same tablet/phone orientation rule as onCreate.
		if (ViewUtils.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		// Any click while a login is running only shows a toast. The button is not disabled.
		if (mLoggingIn)
		{
			Toast.makeText(this, R.string.already_registered_or_logging_in, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Nothing is sent until the terms checkbox is ticked.
			if (mTacCheckbox.isChecked())
			{
				mLoggingIn = true;

				mProgressBar.setVisibility(View.VISIBLE);
				mProgressBarInterceptor.setVisibility(View.VISIBLE);
				// The progress text starts at 0 of the 11 data sets that setProgressLoadingText
				// counts.
				String pbTv = String.format(MyApplication.Companion.getContext()
						.getString(R.string.loading_basic_data), 0, 11);
				mProgressTv.setText(pbTv);
				mProgressTv.setVisibility(View.VISIBLE);

				String userName = mUserNameEt.getText().toString();
				String company = mCompanyEt.getText().toString();
				String pw = mPwEt.getText().toString();

				loginUser(userName, company, pw);
			}
			else
			{
				View v1 = findViewById(android.R.id.content);
				Toaster.showToastLong(v1, R.string.tac_not_accepted);
			}
		}
	}

	private void loginUser(final String userName, final String company, final String pw)
	{
		// The keyboard is hidden first, so the progress overlay is not covered.
		closeSoftKeyboard();

		mUserId = userName.trim().toLowerCase();

		// An empty password is rejected locally with an INVALID_PARAMS / CONNECT error, and
		// nothing is sent. The user id is not checked here.
		if (pw.length() > 0)
		{
			mLoggingIn = true;
			// Publishes the login state so MyUserManager also knows a login is running.
			MyUserManager.getInstance().setCurrentlyLoggingIn(mLoggingIn);

			// Receivers are registered before the service is started, so answers that follow the
			// connect are caught.
			bindMinionResponseReceiver();
			bindUsersReceiver();
			bindUserProfileReceiver();
			bindMyGroupsReceiver();
			bindMyAdminPeerGroupsReceiver();
			bindNewsReceiver();
			bindOpinionsReceiver();
			bindPinboardsReceiver();
			bindErrorReceiver();
			// The password is stored as the token. After a successful password change, the
			// CHANGE_PASSWORD handler replaces it with the new password.
			MyUserManager.getInstance().setUserId(mUserId);
			MyUserManager.getInstance().setToken(pw);
			// start service
			MqttServiceDelegate.startService(this);

			// Binds directly, without the delay that onResume uses. mConnection records the bound
			// state once the service connects.
			bindService(new Intent(this, MqttService.class), mConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content),
							StatusCode.INVALID_PARAMS, MessageType.CONNECT);

			mPwEt.setText("");

			mLoggingIn = false;
			mProgressBar.setVisibility(View.GONE);
			mProgressBarInterceptor.setVisibility(View.GONE);
			mProgressTv.setVisibility(View.GONE);
		}
	}

	/**
	 * Built again on every call. It rebinds the three password fields and the positive button to
	 * the new dialog's views.
	 */
	private void showChangePasswordDialog() {
		MaterialDialog dialog = new MaterialDialog.Builder(this)
				.title(R.string.first_login)
				.customView(R.layout.dialog_pw_change_prompt, true)
				.positiveText(R.string.ok)
				.negativeText(android.R.string.cancel)
				.onPositive((dialog1, which) -> {
					// The positive button does nothing unless onTextChanged captured both
					// passwords. The request's answer comes back as CHANGE_PASSWORD in
					// handleMinionResponse or handleErrorMessage.
					if (mOldPw != null && mNewPw != null)
					{
						UserMessagesManager.changePassword(null, mOldPw, mNewPw);
						mOldPw = null;
						mOldPwEt.setText("");
						mNewPwEt.setText("");
						mValidatePwEt.setText("");
						mChangePwPositiveView.setEnabled(false);
					}
				}).onNegative((dialog1, which) -> {
					mProgressBar.setVisibility(View.GONE);
					mProgressBarInterceptor.setVisibility(View.GONE);
					mProgressTv.setVisibility(View.GONE);
					mPwEt.setText("");

					MyUserManager.getInstance().deleteMyUser();
					MqttServiceDelegate.disconnect(MyApplication.Companion.getContext());
					resetValues();

					mLoggingIn = false;
				}).build();

		// Disabled until onTextChanged finds a valid new password.
		mChangePwPositiveView = dialog.getActionButton(DialogAction.POSITIVE);
		mChangePwPositiveView.setEnabled(false);

		mOldPwEt = dialog.getCustomView().findViewById(R.id.old_password);
		// The activity itself watches all three fields, and onTextChanged re-checks them after
		// each edit.
		mOldPwEt.addTextChangedListener(this);

		mNewPwEt = dialog.getCustomView().findViewById(R.id.new_password);
		mNewPwEt.addTextChangedListener(this);

		mValidatePwEt = dialog.getCustomView().findViewById(R.id.validate_password);
		mValidatePwEt.addTextChangedListener(this);

		TextView pwInfo = dialog.getCustomView().findViewById(R.id.password_info);
		// The value 10 shown here matches the minimum length that onTextChanged checks.
		pwInfo.setText(String.format(MyApplication.Companion.getContext()
				.getString(R.string.password_info), 10));

		// tint
		int widgetColor = ThemeSingleton.get().widgetColor;
		// Uses the dialog theme's widget color, or the app accent color when the theme leaves it
		// at 0.
		MDTintHelper.setTint(mOldPwEt, widgetColor == 0 ? ContextCompat.getColor
				(MyApplication.Companion.getContext(), R.color.accent)
				: widgetColor);

		MDTintHelper.setTint(mNewPwEt, widgetColor == 0 ? ContextCompat.getColor
				(MyApplication.Companion.getContext(), R.color.accent)
				: widgetColor);

		MDTintHelper.setTint(mValidatePwEt, widgetColor == 0 ? ContextCompat.getColor
				(MyApplication.Companion.getContext(), R.color.accent)
				: widgetColor);
		// end tint

		dialog.show();
	}

	/**
	 * Clears the eleven received flags, refreshes the text to 0 of 11 and resets the shared error
	 * count. mIsFirstLogin is left as it is.
	 */
	private void resetValues()
	{
		mAllTagsReceived = false;
		mMyTagsReceived = false;
		mMyUserReceived = false;
		mAllUsersReceived = false;
		mMyGroupsReceived = false;
		mMyAdminPeerGroupsReceived = false;
		mNewsReceived = false;
		mOpinionsReceived = false;
		mPinboardsReceived = false;
		mLikesReceived = false;
		mApplicationStatesReceived = false;
		setProgressLoadingText();

		mErrorCount = 0;
	}

	private void closeSoftKeyboard()
	{
		// Hides the keyboard only when some view has focus, because the window token is taken from
		// that view.
		View view = getCurrentFocus();
		if (view != null)
		{
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.create_group, menu);
		(getSupportActionBar()).setTitle(R.string.login);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();

		// The Up arrow behaves like the back key.
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back simply finishes the screen, so the login form is left without any teardown here.
		finish();
	}

	/**
	 * Counts the set flags and formats them with the fixed total of 11. For example, with both tag
	 * flags and the users flag set, progress is 3 and the text is formatted with (3, 11). Flags
	 * for disabled features that were set to true also count.
	 */
	private void setProgressLoadingText()
	{
		int progress = 0;

		if (mMyTagsReceived)
		{
			++progress;
		}

		if (mAllTagsReceived)
		{
			++progress;
		}

		if (mAllUsersReceived)
		{
			++progress;
		}

		if (mMyUserReceived)
		{
			++progress;
		}

		if (mMyGroupsReceived)
		{
			++progress;
		}

		if (mMyAdminPeerGroupsReceived)
		{
			++progress;
		}

		if (mNewsReceived)
		{
			++progress;
		}

		if (mOpinionsReceived)
		{
			++progress;
		}

		if (mPinboardsReceived)
		{
			++progress;
		}

		if (mLikesReceived)
		{
			++progress;
		}

		if (mApplicationStatesReceived)
		{
			++progress;
		}

		String loadingText = String.format(
				MyApplication.Companion.getContext().getString(R.string.loading_basic_data),
				progress, 11);
		mProgressTv.setText(loadingText);
	}

	/**
	 * The check is posted to the UI thread, where the handlers also change the flags.
	 */
	private synchronized void checkUpdateProgress()
	{
		runOnUiThread(() -> {
			// Each optional data set is required only when its feature is enabled. Likes depend on
			// the news setting, so with news disabled both the news and likes terms pass. The two
			// tag sets, the users and the own profile are always required.
			if (mLoggingIn &&
					mAllTagsReceived &&
					mMyTagsReceived &&
					mAllUsersReceived &&
					mMyUserReceived &&
					(mMyGroupsReceived || !MyUserManager.getInstance().areChatsEnabled()) &&
					(mMyAdminPeerGroupsReceived || !MyUserManager.getInstance().arePeerGroupsEnabled()) &&
					(mNewsReceived || !MyUserManager.getInstance().areNewsEnabled()) &&
					(mOpinionsReceived || !MyUserManager.getInstance().areOpinionsEnabled()) &&
					(mPinboardsReceived || !MyUserManager.getInstance().arePinboardsEnabled()) &&
					(mLikesReceived || !MyUserManager.getInstance().areNewsEnabled()) &&
					(mApplicationStatesReceived || !MyUserManager.getInstance().areApplicationsEnabled()))
			{
				// On a first login, mLoggingIn stays true and the password-change dialog opens.
				// Leaving the screen then waits for CHANGE_PASSWORD to succeed.
				if (mIsFirstLogin)
				{
					setProgressLoadingText();
					showChangePasswordDialog();
				}
				else
				{
					// If a device lock is mandatory and the keyguard is not secure,
					// NoKeyguardActivity opens. Otherwise sendActive is called and MainActivity
					// opens. Either way the task is cleared, so back cannot return to the login.
					KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
					mLoggingIn = false;
					MyUserManager.getInstance().setCurrentlyLoggingIn(mLoggingIn);

					if (MyUserManager.getInstance().isDeviceLockMandatoryEnabled()
							&& km != null && !km.isKeyguardSecure())
					{
						Intent intent = new Intent(this, NoKeyguardActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
					else
					{
						MyMessageManager.getInstance().sendActive(null);
						Intent intent = new Intent(this, MainActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(intent);
					}
					finish();
				}
			}
			else
			{
				setProgressLoadingText();
			}
		});
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The new password and its repeat must each be at least 10 characters and equal. For
		// example, "abcdefghij" in both enables OK, while 9 characters or a mismatch disables it.
		// The old-password field is read but not checked.
		if (mNewPwEt.getText().length() >= 10
				&& mValidatePwEt.getText().length() >= 10
				&& mNewPwEt.getText().toString().equals(mValidatePwEt.getText().toString())) {
			mProgressBar.setVisibility(View.VISIBLE);
			mProgressBarInterceptor.setVisibility(View.VISIBLE);

			mOldPw = mOldPwEt.getText().toString();
			mNewPw = mNewPwEt.getText().toString();
			mChangePwPositiveView.setEnabled(true);
		}
		else {
			// Clearing mOldPw makes the positive button do nothing, even if it was enabled
			// earlier.
			mOldPw = null;
			mChangePwPositiveView.setEnabled(false);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void handleMinionResponse(final MessageType messageType) {
		// Runs on the UI thread. Each case sets its flag and, when needed, sends the next request
		// in the chain.
		runOnUiThread(() -> {
            switch (messageType) {
                // The all-tags answer leads to the own-tags request.
                case ALL_TAGS: {
                    Log.i("all Tags", "allTags -> true");
                    mAllTagsReceived = true;
					LoginHelper.getInstance().setTagsLoaded();
                    checkUpdateProgress();
                    if (!mMyTagsReceived) {
                        TagsManager.getMyTags(null);
                    }
                    break;
                }
                // The own-tags answer leads to the users request.
                case MY_TAGS: {
                    Log.i("my Tags", "myTags -> true");
                    mMyTagsReceived = true;
                    checkUpdateProgress();
                    if (!mAllUsersReceived) {
                        UserMessagesManager.getUsers(null, null);
                    }
                    break;
                }
                case NEWS_LIKES: {
                    Log.i("news likes", "news likes -> true");
                    mLikesReceived = true;
                    checkUpdateProgress();
                    break;
                }
                case GET_APPLICATION_STATES: {
                    Log.i("application states", "application states -> true");
                    mApplicationStatesReceived = true;
                    checkUpdateProgress();
                    break;
                }
                // On a successful password change, the new password becomes the stored token, and
                // the service is disconnected and started again. The screen is then left with the
                // same keyguard routing that checkUpdateProgress uses.
                case CHANGE_PASSWORD: {
                    MyMessageManager.getInstance().sendActive(null);
                    MyUserManager.getInstance().setToken(mNewPw);
                    mNewPw = null;
                    MqttServiceDelegate.disconnect(this);
                    MqttServiceDelegate.startService(this);

                    mLoggingIn = false;
                    MyUserManager.getInstance().setCurrentlyLoggingIn(mLoggingIn);
                    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

                    if (MyUserManager.getInstance().isDeviceLockMandatoryEnabled()
                            && km != null && !km.isKeyguardSecure()) {
                        Intent intent = new Intent(this, NoKeyguardActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        Intent intent = new Intent(this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                    break;
                }
                // TOKEN starts the data chain: it marks the user as logged in, sends the FCM
                // token, clears the local data tables and requests the tags, application states
                // and user configuration.
                case TOKEN: {
                    setProgressLoadingText();
                    MyUserManager.getInstance().setLoggedIn(true);

                    // get fcm token and send it to server
                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            String token = task.getResult();
                            if (token != null) {
                                MyMessageManager.getInstance().sendFCMToken(null, token);
                            }
                        } else {
                            mProgressBar.setVisibility(View.GONE);
                            mProgressBarInterceptor.setVisibility(View.GONE);
                            mProgressTv.setVisibility(View.GONE);
                            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content),
                                    StatusCode.UNKNOWN_ERROR, messageType);

                            mPwEt.setText("");
                            MyUserManager.getInstance().deleteMyUser();
                            MqttServiceDelegate.disconnect(MyApplication.Companion.getContext());
                            resetValues();

                            mLoggingIn = false;
                        }
                    });
                    // get other data
                    DbManager.getInstance().deleteAllDataTables();
                    if (!mAllTagsReceived) {
                        TagsManager.getAllTags(null);
                    }

                    // Application states are marked received without a request when the feature is
                    // disabled.
                    if (mApplicationStatesReceived || !MyUserManager.getInstance().areApplicationsEnabled()) {
                        mApplicationStatesReceived = true;
                        checkUpdateProgress();
                    } else {
                        ApplicationsManager.getApplicationStates(null);
                    }

                    UserMessagesManager.getUserConfig(null, null, null, false, false,
                            true, false, false, false);
                    break;
                }
            }
        });
	}

	@Override
	public void handleUsers(List<User> userList) {
		// The users answer leads to the own-profile request for the id stored in MyUserManager.
		runOnUiThread(() -> {
            Log.i("all users", "all users -> true");
            mAllUsersReceived = true;
			LoginHelper.getInstance().setUsersLoaded();
            checkUpdateProgress();
            if (!mMyUserReceived) {
                UserMessagesManager.getUserProfile(null, MyUserManager.getInstance().getUserId());
            }
        });
	}

	@Override
	public void handleUserProfile(String userId, String name, Gender gender, long birthDay,
			String position,
			Tag department, Tag site, List<Tag> tags, long lastActive, String phoneNumber,
			String mail, JsonObject fields, UserState state) {
		runOnUiThread(() -> {
            Log.i("my user", "my user -> true");
            mMyUserReceived = true;

			// A lastActive above zero means the account has been used before, so the
			// password-change step is skipped.
			if(lastActive > 0){
				mIsFirstLogin = false;
			}

            // Each feature is requested only if it is enabled and not yet received. Otherwise its
            // flag is set right away, so checkUpdateProgress does not wait for it.
            if (!mMyGroupsReceived && MyUserManager.getInstance().areChatsEnabled()) {
				Log.i("login user profile", "getGroups");
                GroupsManager.getMyGroups(null);
            } else {
                mMyGroupsReceived = true;
            }

            if (!mMyAdminPeerGroupsReceived && MyUserManager.getInstance().arePeerGroupsEnabled()) {
                GroupsManager.getMyAdminPeerGroups(null);
            } else {
                mMyAdminPeerGroupsReceived = true;
            }

            // far-future timestamp in microseconds: load the newest entries
            if (!mNewsReceived && MyUserManager.getInstance().areNewsEnabled()) {
                NewsManager.getNews(null, 4102358400000000L, null);
            } else {
                mNewsReceived = true;
            }

            if (!mOpinionsReceived && MyUserManager.getInstance().areOpinionsEnabled()) {
                OpinionsManager.getOpinions(null, 4102358400000000L, null);
            } else {
                mOpinionsReceived = true;
            }

            if (!mPinboardsReceived && MyUserManager.getInstance().arePinboardsEnabled()) {
                PinboardsManager.getMyPinboards(null);
            } else {
                mPinboardsReceived = true;
            }

            // The answer to the broker-secret request is not tracked by any progress flag.
            MyMessageManager.getInstance().getBrokerSecret(null);

            checkUpdateProgress();
        });
	}

	@Override
	public void handleMyGroups(List<Group> groups) {
		runOnUiThread(() -> {
            Log.i("myGroups", "myGroups -> true");
            mMyGroupsReceived = true;
            checkUpdateProgress();
        });
	}

	@Override
	public void handleMyAdminPeerGroups(List<Group> groups) {
		runOnUiThread(() -> {
            Log.i("myAdminPeerGroups", "myAdminPeerGroups -> true");
            mMyAdminPeerGroupsReceived = true;
            checkUpdateProgress();
        });
	}

	@Override
	public void handleGetNews() {
		runOnUiThread(() -> {
            Log.i("news", "news -> true");
            mNewsReceived = true;
            // Likes are requested only after news has arrived.
            if (!mLikesReceived) {
                NewsManager.getLikes(null);
            }
            checkUpdateProgress();
        });
	}

	@Override
	public void handleOpinions(List<BaseOpinion> opinions) {
		runOnUiThread(() -> {
            Log.i("opinions", "opinions -> true");
            mOpinionsReceived = true;
            checkUpdateProgress();
        });
	}

	@Override
	public void handleMyPinboards(List<Pinboard> boards) {
		runOnUiThread(() -> {
            Log.i("pinboards", "pinboards -> true");

            // Pinboard answers count only while a login is running.
            if (mLoggingIn) {
                mPinboardsReceived = true;
                checkUpdateProgress();
            }
        });
	}

	@Override
	public void handleErrorMessage(StatusCode statusCode, MessageType messageType) {
		runOnUiThread(() -> {
            // Below the limit, each data type is requested again and the shared counter goes up.
            // CONNECT and CHANGE_PASSWORD errors do not raise the counter, and types not listed
            // here are ignored.
            if (mErrorCount < MAX_RETRIES) {
                switch (messageType) {
                    case ALL_TAGS: {
                        ++mErrorCount;
                        TagsManager.getAllTags(null);
                        break;
                    }
                    case MY_TAGS: {
                        ++mErrorCount;
                        TagsManager.getMyTags(null);
                        break;
                    }
                    case USERS: {
                        ++mErrorCount;
                        UserMessagesManager.getUsers(null, null);
                        break;
                    }
                    case USER_PROFILE: {
                        ++mErrorCount;
                        UserMessagesManager.getUserProfile(null, mUserId);
                        break;
                    }
                    case GROUPS: {
                        ++mErrorCount;
                        GroupsManager.getMyGroups(null);
                        break;
                    }
                    case ADMIN_PEER_GROUPS: {
                        ++mErrorCount;
                        GroupsManager.getMyAdminPeerGroups(null);
                        break;
                    }
                    case GET_NEWS: {
                        ++mErrorCount;
                        // Sends the same far-future timestamp request that handleUserProfile uses.
                        NewsManager.getNews(null, 4102358400000000L, null);
                        break;
                    }
                    case NEWS_LIKES: {
                        ++mErrorCount;
                        NewsManager.getLikes(null);
                        break;
                    }
                    case OPINIONS: {
                        ++mErrorCount;
                        OpinionsManager.getOpinions(null, 4102358400000000L, null);
                        break;
                    }
                    case MY_PINBOARDS: {
                        ++mErrorCount;
                        PinboardsManager.getMyPinboards(null);
                        break;
                    }
                    case GET_APPLICATION_STATES: {
                        ++mErrorCount;
                        ApplicationsManager.getApplicationStates(null);
                        break;
                    }
                    // A connect error ends the login and disconnects. Unlike the teardown after
                    // the retry limit, this branch leaves the stored user and the flags as they
                    // are.
                    case CONNECT: {
                        if (mLoggingIn) {
                            mProgressBar.setVisibility(View.GONE);
                            mProgressBarInterceptor.setVisibility(View.GONE);
                            mProgressTv.setVisibility(View.GONE);
                            ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content),
                                    statusCode, messageType);

                            mLoggingIn = false;
                            MyUserManager.getInstance().setCurrentlyLoggingIn(mLoggingIn);
                            MqttServiceDelegate.disconnect(MyApplication.Companion.getContext());
                        }
                        break;
                    }
                    // Shows the error and reopens a new password-change dialog. The counter is not
                    // raised, so the user can keep retrying while it stays below the limit.
                    case CHANGE_PASSWORD: {
                        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content),
                                statusCode, messageType);
                        mProgressBar.setVisibility(View.GONE);
                        mProgressBarInterceptor.setVisibility(View.GONE);
                        showChangePasswordDialog();
                        break;
                    }
                }
            } else {
                // Once the counter reaches MAX_RETRIES, any listed error aborts the login
                // completely: it clears the password and stored user, disconnects and resets all
                // flags.
                switch (messageType) {
                    case ALL_TAGS:
                    case MY_TAGS:
                    case USERS:
                    case USER_PROFILE:
                    case GROUPS:
                    case ADMIN_PEER_GROUPS:
                    case GET_NEWS:
                    case NEWS_LIKES:
                    case OPINIONS:
                    case MY_PINBOARDS:
                    case GET_APPLICATION_STATES:
                    case CONNECT:
                    case CHANGE_PASSWORD: {
                        mProgressBar.setVisibility(View.GONE);
                        mProgressBarInterceptor.setVisibility(View.GONE);
                        mProgressTv.setVisibility(View.GONE);

                        ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content),
                                statusCode, messageType);
                        mPwEt.setText("");

                        MyUserManager.getInstance().deleteMyUser();
                        MqttServiceDelegate.disconnect(MyApplication.Companion.getContext());
                        resetValues();

                        mLoggingIn = false;
                        break;
                    }
                }
            }
        });
	}

	/**
	 * Each bind creates a new receiver, registers this activity as its handler, and listens on the
	 * company prefix plus a fixed action with priority 1000. This one delivers MINION answers to
	 * handleMinionResponse.
	 */
	private void bindMinionResponseReceiver() {
		mMinionResponseRcv = new MinionResponseReceiver();
		mMinionResponseRcv.registerHandler(this);
		IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().
				getPrefix() + "MINION_INTENT");
		intentFilter.setPriority(1000);
		OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
				.registerReceiver(mMinionResponseRcv, intentFilter);
	}

	/**
	 * Removes the handler before unregistering and sets the field to null, so a second call does
	 * nothing.
	 */
	private void unbindMinionResponseReceiver() {
		if (mMinionResponseRcv != null) {
			mMinionResponseRcv.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
					.unregisterReceiver(mMinionResponseRcv);
			mMinionResponseRcv = null;
		}
	}

	/**
	 * Delivers user lists to handleUsers.
	 */
	private void bindUsersReceiver() {
		mUsersReceiver = new UsersReceiver();
		mUsersReceiver.registerHandler(this);
		IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().
				getPrefix() + "GET_USERS_INTENT");
		intentFilter.setPriority(1000);
		OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
				.registerReceiver(mUsersReceiver, intentFilter);
	}

	private void unbindUsersReceiver() {
		if (mUsersReceiver != null) {
			mUsersReceiver.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
					.unregisterReceiver(mUsersReceiver);
			mUsersReceiver = null;
		}
	}

	/**
	 * Delivers profile answers to handleUserProfile.
	 */
	private void bindUserProfileReceiver() {
		mUserProfileReceiver = new UserProfileReceiver();
		mUserProfileReceiver.registerHandler(this);
		IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().
				getPrefix() + "PROFILE_INTENT");
		intentFilter.setPriority(1000);
		OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
				.registerReceiver(mUserProfileReceiver, intentFilter);
	}

	private void unbindUserProfileReceiver() {
		if (mUserProfileReceiver != null) {
			mUserProfileReceiver.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
					.unregisterReceiver(mUserProfileReceiver);
			mUserProfileReceiver = null;
		}
	}

	/**
	 * Delivers group lists to handleMyGroups.
	 */
	private void bindMyGroupsReceiver() {
		mMyGroupsRcv = new MyGroupsReceiver();
		mMyGroupsRcv.registerHandler(this);
		IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().
				getPrefix() + "GROUP_GET_INTENT");
		intentFilter.setPriority(1000);
		OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
				.registerReceiver(mMyGroupsRcv, intentFilter);
	}

	private void unbindMyGroupsReceiver() {
		if (mMyGroupsRcv != null) {
			mMyGroupsRcv.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
					.unregisterReceiver(mMyGroupsRcv);
			mMyGroupsRcv = null;
		}
	}

	/**
	 * Delivers admin peer groups to handleMyAdminPeerGroups.
	 */
	private void bindMyAdminPeerGroupsReceiver() {
		mMyAdminPeerGroupsRcv = new MyAdminPeerGroupsReceiver();
		mMyAdminPeerGroupsRcv.registerHandler(this);
		IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().
				getPrefix() + "PEER_GROUP_GET_INTENT");
		intentFilter.setPriority(1000);
		OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
				.registerReceiver(mMyAdminPeerGroupsRcv, intentFilter);
	}

	private void unbindMyAdminPeerGroupsReceiver() {
		if (mMyAdminPeerGroupsRcv != null) {
			mMyAdminPeerGroupsRcv.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
					.unregisterReceiver(mMyAdminPeerGroupsRcv);
			mMyAdminPeerGroupsRcv = null;
		}
	}

	/**
	 * Delivers news answers to handleGetNews.
	 */
	private void bindNewsReceiver() {
		mGetNewsReceiver = new GetNewsReceiver();
		mGetNewsReceiver.registerHandler(this);
		IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().
				getPrefix() + "GET_NEWS_INTENT");
		intentFilter.setPriority(1000);
		OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
				.registerReceiver(mGetNewsReceiver, intentFilter);
	}

	private void unbindNewsReceiver() {
		if (mGetNewsReceiver != null) {
			mGetNewsReceiver.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
					.unregisterReceiver(mGetNewsReceiver);
			mGetNewsReceiver = null;
		}
	}

	/**
	 * Delivers opinions to handleOpinions. Its action suffix has no "_INTENT" ending.
	 */
	private void bindOpinionsReceiver() {
		mOpinionsReceiver = new OpinionsReceiver();
		mOpinionsReceiver.registerHandler(this);
		IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().
				getPrefix() + "GET_OPINIONS");
		intentFilter.setPriority(1000);
		OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
				.registerReceiver(mOpinionsReceiver, intentFilter);
	}

	private void unbindOpinionsReceiver() {
		if (mOpinionsReceiver != null) {
			mOpinionsReceiver.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
					.unregisterReceiver(mOpinionsReceiver);
			mOpinionsReceiver = null;
		}
	}

	/**
	 * Delivers pinboards to handleMyPinboards.
	 */
	private void bindPinboardsReceiver() {
		mPinboardsReceiver = new MyPinboardsReceiver();
		mPinboardsReceiver.registerHandler(this);
		IntentFilter intentFilter = new IntentFilter(MyCompanyManager.getInstance().
				getPrefix() + "MY_PINBOARDS_INTENT");
		intentFilter.setPriority(1000);
		OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
				.registerReceiver(mPinboardsReceiver, intentFilter);
	}

	private void unbindPinboardsReceiver() {
		if (mPinboardsReceiver != null) {
			mPinboardsReceiver.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
					.unregisterReceiver(mPinboardsReceiver);
			mPinboardsReceiver = null;
		}
	}

	/**
	 * Delivers error reports to handleErrorMessage, which drives the retry and abort logic.
	 */
	private void bindErrorReceiver() {
		mErrorRcv = new ErrorMessageReceiver();
		mErrorRcv.registerHandler(this);
		IntentFilter aFilter = new IntentFilter(MyCompanyManager.getInstance().
				getPrefix() + "ERROR_INTENT");
		aFilter.setPriority(1000);
		OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
				.registerReceiver(mErrorRcv, aFilter);
	}

	private void unbindErrorReceiver() {
		if (mErrorRcv != null) {
			mErrorRcv.unregisterHandler(this);
			OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
					.unregisterReceiver(mErrorRcv);
			mErrorRcv = null;
		}
	}

	/* Activity overrides */

	@Override
	public void onStart() {
		// These lifecycle hooks only call the superclass. Receiver and service handling lives in
		// onResume and onPause.
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}

/*
 * Holds the signed-in user's identity, profile, session flags and sync markers in one lazily
 * created singleton. Each value is read from default SharedPreferences once in the constructor,
 * kept in a field, and written back through the matching setter. updateBasicInfo clears local
 * tables and requests fresh data over MQTT, and responses such as the user profile come back
 * through setMyUserInfo. Logging out goes through setLoggedIn(false), which wipes the database,
 * preferences and storage, cancels background work and drops the singleton so the next getInstance
 * starts from empty preferences. Feature switches are mostly fixed values; a few depend on the
 * stored role or the user's tags.
 */
package team.uplink.app.model.manager;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.work.WorkManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import team.uplink.app.MyApplication;
import team.uplink.app.model.helper.LoginHelper;
import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.helper.UsersHelper;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.manager.messages.ApplicationsManager;
import team.uplink.app.model.manager.messages.NewsManager;
import team.uplink.app.model.manager.messages.OpinionsManager;
import team.uplink.app.model.manager.messages.PinboardsManager;
import team.uplink.app.model.manager.messages.TagsManager;
import team.uplink.app.model.manager.messages.UserMessagesManager;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.MqttDailyWorker;
import team.uplink.app.mqtt.MqttPeriodicWorker;
import team.uplink.app.mqtt.helper.MessageBroadcaster;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.objects.messages.user.UserProfileResponse;
import team.uplink.app.mqtt.util.MqttUtils;

public class MyUserManager {

    /**
     * Null until the first getInstance, and set back to null by reset.
     */
    private static MyUserManager sMyUserManager;

    // ----- preferences
    // user specific
    private String mUserId;
    /**
     * Built from the user id plus the device id and saved under "u_client_id"; stays null while
     * there is no user id.
     */
    private String mClientId;
    private String mToken;

    // profile
    private String mUsername;
    private String mPosition;
    private Tag mDepartment;
    private Tag mSite;

    /**
     * Both flags are saved to preferences and are only read or written while holding their static
     * lock below.
     */
    private final AtomicBoolean mConnected;
    private final AtomicBoolean mLoggedIn;
    private UserRole mRole;
    private String mSuggestionsToken;
    private String mAnonymityPin;

    // last message check
    private long mLatestMessagesCheckTimestamp;
    /**
     * Wall-clock milliseconds of the last check, unlike mLatestMessagesCheckTimestamp, which holds
     * a message timestamp.
     */
    private long mLatestMessagesCheck;

    // ----- extras
    private MqttUtils.ConnectionStatus mConnectionStatus;
    // logging in
    private static final Object connectLock = new Object();
    /**
     * The locks are static, so they stay the same objects when reset drops the instance and a new
     * one is built.
     */
    private static final Object loggedInLock = new Object();
    /**
     * Kept in memory only, so a new instance always starts with both set to false.
     */
    private boolean mCurrentlyLoggingIn;
    private boolean mCurrentlyUpdatingInfo;

    private SharedPreferences mPrefs;
    /**
     * Returned by getAnonymityPin while no pin, or an empty pin, is stored.
     */
    private static final String DEFAULT_PIN = "0000";

    private static final long FIVE_DAYS_IN_MICROS = 1000L * 60 * 60 * 24 * 5;

    // sentinel timestamp in microseconds used to fetch everything older than it
    private static final long FAR_FUTURE_TIMESTAMP = 4102358400000000L;

    // ----------------------------------------------------------------------------------------------------
    // singleton
    private MyUserManager() {
        // prefs
        mPrefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());

        // user specifics
        mUserId = mPrefs.getString("u_user_id", null);
        mClientId = mPrefs.getString("u_client_id", null);
        // The token defaults to an empty string rather than null; doCredentialsExist treats both
        // as missing.
        mToken = mPrefs.getString("u_token", "");
        mSuggestionsToken = mPrefs.getString("u_suggestions_token", null);
        mAnonymityPin = mPrefs.getString("u_anonymity_pin", null);

        // user profile
        mUsername = mPrefs.getString("u_name", null);
        mPosition = mPrefs.getString("u_position", null);
        // Department and site are stored as tag ids and turned back into tags through the tags
        // table. Whatever getTag returns for a missing or unknown id becomes the field value.
        mDepartment = DbTagsManager.getTag(mPrefs.getString("u_department", null));
        mSite = DbTagsManager.getTag(mPrefs.getString("u_site", null));

        mConnected = new AtomicBoolean(mPrefs.getBoolean("u_connected", false));
        mLoggedIn = new AtomicBoolean(mPrefs.getBoolean("u_logged_in", false));
        // -1 is the same value setRole writes for a null role.
        mRole = UserRole.fromInteger(mPrefs.getInt("u_role", -1));

        // -1 means not yet known; getLatestMessagesCheckTimestamp fills it from the chats database
        // when it is first read.
        mLatestMessagesCheckTimestamp = mPrefs.getLong("u_lmcts", -1);
        mLatestMessagesCheck = mPrefs.getLong("u_lmc", -1);
    }

    /**
     * Synchronized, so threads calling this for the first time at once still share a single
     * instance.
     */
    public static synchronized MyUserManager getInstance() {
        if (sMyUserManager == null) {
            sMyUserManager = new MyUserManager();
        }
        return sMyUserManager;
    }

    /**
     * Only drops the reference, so the next getInstance rebuilds every field from preferences.
     * After deleteMyUser this gives a blank user.
     */
    private static synchronized void reset() {
        sMyUserManager = null;
    }

    // ----------------------------------------------------------------------------------------------------
    // updating user related data
    public void updateBasicInfo(IMqttClient mqttClient) {
        // clear and reload tags
        DbTagsManager.deleteMyTagsTable();
        // Each section clears its local table before sending the request, so the replies refill an
        // empty table instead of merging with stale rows. The tags table is cleared above this
        // line, ahead of the other sections.
        TagsManager.getMyTags(mqttClient);

        // get current user profile
        UserMessagesManager.getUserProfile(mqttClient, MyUserManager.getInstance().getUserId());

        // get groups
        if (areChatsEnabled()) {
            // Groups are only cleared and reloaded while chats are enabled; peer groups below use
            // the same switch.
            DbManager.getInstance().deleteGroupsTable();
            team.uplink.app.model.manager.messages.GroupsManager.getMyGroups(mqttClient);
        }

        // get peer groups
        if (arePeerGroupsEnabled()) {
            DbManager.getInstance().deletePeerGroupDetailsTable();
            team.uplink.app.model.manager.messages.GroupsManager.getMyAdminPeerGroups(mqttClient);
        }

        // get news
        if (areNewsEnabled()) {
            DbNewsManager.deleteNewsTable();
            // The far-future sentinel is the upper time bound, so the first page starts from the
            // newest items.
            NewsManager.getNews(mqttClient, FAR_FUTURE_TIMESTAMP, null);
            NewsManager.getLikes(mqttClient);
        }

        // get opinions
        if (areOpinionsEnabled()) {
            DbManager.getInstance().deleteOpinionsTable();
            OpinionsManager.getOpinions(mqttClient, FAR_FUTURE_TIMESTAMP, null);
        }

        // get posts
        if (arePinboardsEnabled()) {
            DbManager.getInstance().deletePinboardsTable();
            PinboardsManager.getMyPinboards(mqttClient);
        }

        // get applications
        if (areApplicationsEnabled()) {
            // areApplicationsEnabled returns false, so this block does not run with the current
            // switches.
            DbApplicationsManager.deleteApplicationsTable();
            DbApplicationsManager.deleteApplicationStatesTable();
            ApplicationsManager.getApplicationStates(mqttClient);
        }
    }

    /**
     * Each setter saves its value at once. Department and site are resolved through the tags
     * table, and tag ids go into the database instead of preferences.
     */
    public void setMyUserInfo(UserProfileResponse profileResponse) {
        setUsername(profileResponse.getDisplayName());
        setPosition(profileResponse.getPosition());
        // If getTag finds nothing and returns null, setDepartment clears the stored department id.
        setDepartment(DbTagsManager.getTag(profileResponse.getDepartmentId()));
        setSite(DbTagsManager.getTag(profileResponse.getSite()));
        setTags(profileResponse.getTagIds());
        setRole(profileResponse.getRole());
    }

    // ----------------------------------------------------------------------------------------------------
    // getters and setters
    //user ids
    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
        // This only updates memory. setClientId then rebuilds the id from the new user id and
        // saves it under "u_client_id".
        mClientId = generateClientId();

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("u_user_id", mUserId);
        editor.apply();

        // create and record client id
        setClientId();
    }

    public String getClientId() {
        // With no user id, generateClientId returns null, so the id stays null and is tried again
        // on the next call.
        if (mClientId == null) {
            setClientId();
        }
        return mClientId;
    }

    private void setClientId() {
        mClientId = generateClientId();

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("u_client_id", mClientId);
        editor.apply();
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("u_token", mToken);
        editor.apply();
    }

    public String getSuggestionsToken() {
        return mSuggestionsToken;
    }

    public void setSuggestionsToken(String suggestionsToken) {
        mSuggestionsToken = suggestionsToken;

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("u_suggestions_token", mSuggestionsToken);
        editor.apply();
    }

    public String getAnonymityPin() {
        // Covers both a missing key (null) and a pin that was explicitly saved as empty.
        if (mAnonymityPin == null || mAnonymityPin.isEmpty()) {
            return DEFAULT_PIN;
        }
        return mAnonymityPin;
    }

    public void setAnonymityPin(String anonymityPin) {
        mAnonymityPin = anonymityPin;

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("u_anonymity_pin", mAnonymityPin);
        editor.apply();
    }

    // user info
    public String getUsername() {
        return mUsername;
    }

    private void setUsername(String username) {
        mUsername = username;

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("u_name", mUsername);
        editor.apply();
    }

    public String getPosition() {
        return mPosition;
    }

    private void setPosition(String position) {
        mPosition = position;

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("u_position", mPosition);
        editor.apply();
    }

    public Tag getDepartment() {
        return mDepartment;
    }

    private void setDepartment(Tag department) {
        mDepartment = department;

        // SharedPreferences treats putString with null as removing the key, so a missing
        // department reads back as null in the constructor.
        if (mDepartment == null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("u_department", null);
            editor.apply();
        } else {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("u_department", mDepartment.getId());
            editor.apply();
        }
    }

    public Tag getSite() {
        return mSite;
    }

    private void setSite(Tag site) {
        mSite = site;

        // Same rule as setDepartment: a null site removes "u_site".
        if (mSite == null) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("u_site", null);
            editor.apply();
        } else {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putString("u_site", mSite.getId());
            editor.apply();
        }
    }

    public List<Tag> getTags() {
        return DbTagsManager.getMyTags(false);
    }

    private void setTags(List<String> tagIds) {
        // Writes ids only. updateBasicInfo clears this table before fetching the profile, so the
        // ids received last make up the stored tag set.
        DbTagsManager.insertMyTags(tagIds);
    }

    public UserRole getRole() {
        return mRole;
    }

    private void setRole(UserRole role) {
        mRole = role;

        SharedPreferences.Editor editor = mPrefs.edit();
        // A null role is saved as -1, the same default the constructor passes to
        // UserRole.fromInteger.
        if (mRole != null) {
            editor.putInt("u_role", mRole.getValue());
        } else {
            editor.putInt("u_role", -1);
        }
        editor.apply();
    }

    // ----- latest messages check
    public long getLatestMessagesCheckTimestamp() {
        // The database fallback is cached in the field but not written to preferences, so every
        // new instance runs this query again until the setter is called.
        if (mLatestMessagesCheckTimestamp == -1) {
            mLatestMessagesCheckTimestamp = DbChatsManager.getLatestMessageTimestamp();
        }
        return mLatestMessagesCheckTimestamp;
    }

    public void setLatestMessagesCheckTimestamp(long latesetMessages) {
        // Saving a new timestamp also records the current time as the latest check, through
        // updateLatestMessagesCheck.
        mLatestMessagesCheckTimestamp = latesetMessages;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong("u_lmcts", mLatestMessagesCheckTimestamp);
        editor.apply();

        // automatically update
        updateLatestMessagesCheck();
    }

    public long getLatestMessagesCheck() {
        return mLatestMessagesCheck;
    }

    public void setLatestMessagesCheck(long latestMessagesCheck) {
        mLatestMessagesCheck = latestMessagesCheck;
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong("u_lmc", mLatestMessagesCheck);
        editor.apply();
    }

    public void updateLatestMessagesCheck() {
        // Wall-clock milliseconds, not a message timestamp.
        long check = System.currentTimeMillis();
        setLatestMessagesCheck(check);
    }

    // ----------------------------------------------------------------------------------------------------
    // generate client id
    private String generateClientId() {
        String clientId = null;
        // Returns null when the user id is null or empty. The setters then save null, and
        // getClientId tries again later.
        if (mUserId != null && mUserId.length() > 0) {
            String deviceId = Settings.Secure.getString(MyApplication.Companion.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            clientId = mUserId + deviceId;

            // clientId is limited to 100 characters
            if (clientId.length() > 100) {
                // Example: a 90-character user id plus a 16-character device id gives 106
                // characters; keeping the first 100 cuts the last 6 characters of the device id.
                clientId = clientId.substring(0, 100);
            }
        }
        return clientId;
    }

    // ----------------------------------------------------------------------------------------------------
    // topics
    public String getMyUserReceiveTopic() {
        return UsersHelper.getUserReceiveTopic(mUserId);
    }

    public String getMyClientReceiveTopic() {
        // Builds the client id on demand, the same way getClientId does, so the topic is based on
        // the current user id.
        if (mClientId == null) {
            setClientId();
        }
        return UsersHelper.getClientReceiveTopic(mClientId);
    }

    // ----------------------------------------------------------------------------------------------------
    // (re-)subscribe groups
    public void resubscribe(IMqttClient mqttClient) {
        // Subscribes again to every group currently stored in the local database, for example
        // after the MQTT client reconnects.
        GroupsManager.getInstance().subscribeToGroups(DbManager.getInstance().getGroups(), mqttClient);
    }

    // ----------------------------------------------------------------------------------------------------
    // delete user
    public void deleteMyUser() {
        // delete database
        DbManager.getInstance().deleteAllTables();

        // delete all preferences
        PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext()).edit().clear().apply();

        // delete all data
        MediaUtils.Storage.deleteFolders(MediaUtils.Storage.getStorageFolders());

        // delete token
        new Thread(() -> {
            try {
                // Failures are only printed, so the wipe and reset continue even when the token
                // cannot be deleted.
                FirebaseMessaging.getInstance().deleteToken();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }).start();

        // delete user manager
        reset();
    }

    // ----------------------------------------------------------------------------------------------------
    // check if my user
    public boolean isMyUserId(String userId) {
        // Both ids must be non-null; two nulls never count as a match.
        return (mUserId != null && userId != null && mUserId.equals(userId));
    }

    public boolean isMyClientId(String clientId) {
        // Same null rule as isMyUserId, applied to the client id.
        return (mClientId != null && clientId != null && mClientId.equals(clientId));
    }

    // ----------------------------------------------------------------------------------------------------
    // extras
    public boolean isConnected() {
        synchronized (connectLock) {
            return mConnected.get();
        }
    }

    public void setConnected(boolean connected) {
        synchronized (connectLock) {
            // The flag ends up equal to connected in either case. Example: stored false and
            // connected true swaps it; stored true and connected true leaves it true. The value
            // saved is read back from the flag.
            mConnected.compareAndSet(!connected, connected);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean("u_connected", mConnected.get());
            editor.apply();
        }
    }

    public boolean isLoggedIn() {
        synchronized (loggedInLock) {
            return mLoggedIn.get();
        }
    }

    public void setLoggedIn(boolean loggedIn) {
        synchronized (loggedInLock) {
            // Same compare-and-set pattern as setConnected, so the flag always ends equal to
            // loggedIn.
            mLoggedIn.compareAndSet(!loggedIn, loggedIn);
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean("u_logged_in", mLoggedIn.get());
            editor.apply();

            // On true, both workers are scheduled. On false, deleteMyUser first clears all
            // preferences, including the flag just written, and resets the singleton; this
            // instance keeps its old in-memory values after that.
            if (mLoggedIn.get()) {
                // schedule the daily and periodic jobs
                MqttDailyWorker.schedule();
                MqttPeriodicWorker.schedule();
            } else {
                // delete me
                MyUserManager.getInstance().deleteMyUser();
                // stop the scheduled jobs and log out
                WorkManager.getInstance(MyApplication.Companion.getContext()).cancelAllWorkByTag("MqttDailyJob");
                WorkManager.getInstance(MyApplication.Companion.getContext()).cancelAllWorkByTag("MqttPeriodicWorker");
                WorkManager.getInstance(MyApplication.Companion.getContext()).cancelAllWorkByTag("job_mqtt_tag");
                WorkManager.getInstance(MyApplication.Companion.getContext()).cancelAllWorkByTag("MqttDefaultMessageJob");
                // The logout broadcast goes out only after data is wiped and the work tagged with
                // all four tags is cancelled.
                MessageBroadcaster.broadcastLoggedOut();
            }
        }
    }

    // ----- extra functionality
    public boolean areOpinionsEnabled() {
        return true;
    }

    public boolean areNewsEnabled() {
        return true;
    }

    public boolean areSitesEnabled() {
        return false;
    }

    public boolean areChatsEnabled() {
        return true;
    }

    public boolean arePeerGroupsEnabled() {
        // Peer groups are on exactly when chats are on.
        return areChatsEnabled();
    }

    public boolean arePinboardsEnabled() {
        return true;
    }

    public boolean areApplicationsEnabled() {
        return false;
    }

    public boolean areFormsEnabled() {
        return false;
    }

    public boolean areSuggestionsEnabled() {
        return true;
    }

    public boolean areDocumentsEnabled() {
        return true;
    }

    public boolean areDoneMarksEnabled() {
        return true;
    }

    public boolean isStaffDirectoryEnabled() {
        // Only the LITE role is excluded, so a null or unknown role still enables the staff
        // directory.
        return mRole != UserRole.LITE;
    }

    public boolean isWhistleblowingEnabled() {
        return false;
    }

    // ----- admin functionality
    public boolean areSelectableTagsEnabled() {
        return true;
    }

    public boolean areCustomLinksEnabled() {
        return true;
    }

    public boolean arePrivateGroupsEnabled() {
        // Same rule as isStaffDirectoryEnabled: every role except LITE, null included.
        return mRole != UserRole.LITE;
    }

    public boolean areOneOnOneGroupsEnabled() {
        return true;
    }

    public boolean isDeviceLockMandatoryEnabled() {
        // the role is still read, but the device lock is never mandatory
        mRole.getValue();
        // The role must be non-null here, because getValue is called on it before the constant is
        // returned.
        return false;
    }

    public boolean isPinOnForegroundEnabled() {
        // the role is still read, but the pin on foreground is never enabled
        mRole.getValue();
        // Same as isDeviceLockMandatoryEnabled: needs a non-null role and always returns false.
        return false;
    }

    public boolean isAdmin() {
        // The user counts as admin if any of their tags has an id listed in
        // TagsHelper.ADMIN_SCOPES.
        List<String> admins = Arrays.asList(TagsHelper.ADMIN_SCOPES);

        boolean foundAdmin = false;
        // The loop stops at the first match; with no tags the method returns false.
        List<Tag> myTags = DbTagsManager.getMyTags(true);

        for (Tag tag : myTags) {
            if (admins.contains(tag.getId())) {
                foundAdmin = true;
                break;
            }
        }

        return foundAdmin;
    }

    // ----- user profile
    public boolean isUserProfileEditable() {
        return true;
    }

    public boolean isPasswordEditable() {
        return true;
    }

    public boolean isCurrentlyLoggingIn() {
        return mCurrentlyLoggingIn;
    }

    public void setCurrentlyLoggingIn(boolean currentlyLoggingIn) {
        // LoginHelper is reset on every change, whether the flag is set to true or to false.
        LoginHelper.reset();
        mCurrentlyLoggingIn = currentlyLoggingIn;
        Log.i("logging in", "" + mCurrentlyLoggingIn);
    }

    public boolean isCurrentlyUpdatingInfo() {
        return mCurrentlyUpdatingInfo;
    }

    public void setCurrentlyUpdatingInfo(boolean currentlyUpdatingInfo) {
        LoginHelper.reset();
        mCurrentlyUpdatingInfo = currentlyUpdatingInfo;
        Log.i("updating info", "" + mCurrentlyUpdatingInfo);
    }

    public boolean doCredentialsExist() {
        // Needs both a non-empty user id and a non-empty token. A fresh install has a null id and
        // an empty token, so it returns false.
        return ((mUserId != null && mUserId.length() > 0) && mToken != null && mToken.length() > 0);
    }

    public void setConnectionStatus(MqttUtils.ConnectionStatus connectionStatus) {
        // Kept in memory only; reset and a new instance bring it back to null.
        mConnectionStatus = connectionStatus;
    }

    public MqttUtils.ConnectionStatus getConnectionStatus() {
        return mConnectionStatus;
    }
}

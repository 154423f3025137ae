/*
 * Turns app-internal broadcasts into system notifications for chat messages, news, opinions,
 * pinboard notes, applications and generic placeholder alerts, but only while the app is in the
 * background. onReceive checks the system and preference switches and the office-time window,
 * loads the per-run sound, vibration and light flags into fields, and then picks a builder method
 * by comparing the intent action against the company prefix plus a fixed suffix. The builder
 * methods read those fields and post the result through NotificationManagerCompat. When the user
 * has a PIN lock enabled, the detailed builders are replaced by setLockMessagesNotification, which
 * shows only a content-free alert. Before a real notification is posted,
 * cancelDefaultMessageNotification is called so that a generic alert under DEFAULT_ID never sits
 * next to a real one.
 */
package team.uplink.app.model.bcreceiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.app.TaskStackBuilder;
import androidx.work.WorkManager;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import team.uplink.app.GlideApp;
import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.GroupsHelper;
import team.uplink.app.model.helper.OfficeTimeHelper;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.model.objects.Group;
import team.uplink.app.model.objects.News;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.mqtt.bcreceiver.MarkAsReadReceiver;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.helper.gson.GsonInterfaceAdapter;
import team.uplink.app.mqtt.helper.gson.StatusCodeDeserializer;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.mqtt.objects.messages.BaseIdMessage;
import team.uplink.app.mqtt.objects.messages.BaseResponseMessage;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.mqtt.objects.messages.pinboard.CreateNoteResponse;
import team.uplink.app.mqtt.service.NotificationReplyService;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.news.NewsActivity;
import team.uplink.app.ui.controller.activities.news.PdfNewsActivity;
import team.uplink.app.ui.controller.activities.news.WebNewsActivity;
import team.uplink.app.ui.controller.activities.pinboard.NotesActivity;

/**
 * Each broadcast creates a fresh instance, so the three preference flags below live for one
 * onReceive call and for any Glide callback that call starts.
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * These are notification channel ids passed to each NotificationCompat.Builder. The channels
     * themselves must already exist on API 26 and later for the notifications to appear there.
     */
    public static final String DEFAULT_CHANNEL_ID = "uplink_default_messages_id";
    public static final String CHAT_CHANNEL_ID = "uplink_chat_messages_id";
    public static final String NEWS_CHANNEL_ID = "uplink_news_id";
    public static final String OPINION_CHANNEL_ID = "uplink_opinions_id";
    public static final String APPLICATIONS_CHANNEL_ID = "uplink_applications_id";
    public static final String PINBOARDS_CHANNEL_ID = "uplink_pinboards_id";

    /**
     * These are the notification ids handed to notify(). Because news, opinions, pinboards and
     * applications each use a fixed id, a new item replaces the previous one of its kind. Chat
     * uses the group's hashCode instead, and DEFAULT_ID is shared by the generic and lock alerts.
     * MESSAGE_ID and USERS_ID are not used by this class.
     */
    public static final int DEFAULT_ID = 10;
    public static final int MESSAGE_ID = 0;
    public static final int USERS_ID = 1;
    public static final int NEWS_ID = 2;
    public static final int OPINION_ID = 3;
    public static final int APPLICATION_ID = 4;
    public static final int PINBOARD_ID = 5;

    /**
     * These flags are filled from shared preferences in onReceive before any builder method runs,
     * and every builder reads them. If a builder method is called without going through onReceive
     * first, all three stay false.
     */
    private boolean mSound;
    private boolean mVibrate;
    private boolean mFlashLight;

    /**
     * This is the entry point for every app broadcast. Foreground state, the notification switches
     * and office time decide whether anything is shown, and the action string then selects a
     * single branch. An action that matches no branch does nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("NotificationReceiver", "onReceive");
        // While the app is visible, every notification this app owns is removed, and the default
        // alert and its scheduled work are cancelled. Nothing new is posted.
        if (MyApplication.Companion.isInForeground()) {
            //own notifications are not needed in the foreground
            NotificationManagerCompat.from(MyApplication.Companion.getContext()).cancelAll();
            cancelDefaultMessageNotification();
        } else {
            Log.i("NotificationReceiver", "in background");
            Bundle extras = intent.getExtras();
            // Preferences are read from the application context rather than the receiver's context
            // argument, so the same store is used however the broadcast arrives.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
            // On API 26 and later the system-level switch and per-channel settings are the only
            // gate. Below that there are no channels, so the in-app pref_notifications switch
            // (default true) is also required.
            boolean showNotification = NotificationManagerCompat.from(MyApplication.Companion.getContext()).areNotificationsEnabled();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                //notifications are enabled and the option in the settings is also enabled
                showNotification = (showNotification && sharedPref.getBoolean(MyApplication.Companion.getContext().getString(R.string.pref_notifications), true));
            }
            // Notifications are posted only inside OfficeTimeHelper's office-time window. Outside
            // it, or when notifications are disabled, the final else cancels the default alert
            // instead.
            if (showNotification && OfficeTimeHelper.getInstance().currentlyInOfficeTime()) {
                // Each of the three flags defaults to true when the user has never touched the
                // preference.
                mSound = sharedPref.getBoolean(MyApplication.Companion.getContext().getString(R.string.prefs_sound), true);
                mVibrate = sharedPref.getBoolean(MyApplication.Companion.getContext().getString(R.string.pref_vibrate), true);
                mFlashLight = sharedPref.getBoolean(MyApplication.Companion.getContext().getString(R.string.pref_flash_light), true);
                // Actions are namespaced with the company prefix, so a broadcast sent with another
                // prefix matches none of the branches. Each branch calls intent.getAction() again,
                // so an intent without an action throws here.
                if (intent.getAction().equals(MyCompanyManager.getInstance().getPrefix() + "MSG_REC")) {
                    if (sharedPref.getBoolean(MyApplication.Companion.getContext().getString(R.string.pref_notifications_chat_messages), true)) {
                        // With a PIN lock active, only a content-free lock alert is shown, so no
                        // message text, sender or image reaches the lock screen.
                        if (MyUserManager.getInstance().isPinOnForegroundEnabled()) {
                            setLockMessagesNotification(MessageType.TEXT);
                        } else {
                            setMessageNotification(extras);
                        }
                    } else {
                        // When chat notifications are switched off, the only effect is that any
                        // pending generic alert is removed.
                        cancelDefaultMessageNotification();
                    }
                } else if (intent.getAction().equals(MyCompanyManager.getInstance().getPrefix() + "NEWS_PUBLISHED_INTENT")) {
                    // A real item has arrived, so the generic placeholder alert and its scheduled
                    // job are dropped before filtering. They are dropped even if the item is then
                    // filtered out.
                    cancelDefaultMessageNotification();
                    String topic = extras.getString("NEWS_PUBLISHED_TOPIC");
                    News news = DbNewsManager.getNewsWithTopic(topic);
                    if (news != null) {
                        // The news preference is a string choice that defaults to "only
                        // important". With "all" every item is shown. With "only important" only
                        // items flagged as push are shown. Any other value, such as a "none"
                        // choice, shows nothing.
                        String notifications = sharedPref.getString(MyApplication.Companion.getContext().getString(R.string.pref_notifications_news), MyApplication.Companion.getContext().getString(R.string.only_important));
                        if (notifications.equals(MyApplication.Companion.getContext().getString(R.string.all)) ||
                                (news.isPush() && notifications.equals(MyApplication.Companion.getContext().getString(R.string.only_important)))) {
                            if (MyUserManager.getInstance().isPinOnForegroundEnabled()) {
                                setLockMessagesNotification(MessageType.NEWS_TEXT);
                            } else {
                                setNewsNotification(news);
                            }
                        }
                    }
                } else if (intent.getAction().equals(MyCompanyManager.getInstance().getPrefix() + "OPINION_PUBLISHED_INTENT")) {
                    cancelDefaultMessageNotification();
                    // The extra key says ID, but its value is used as a topic for the database
                    // lookup. If the opinion is not in the local database yet, nothing is shown.
                    String topic = extras.getString("OPINION_PUBLISHED_ID");
                    BaseOpinion opinion = DbManager.getInstance().getOpinionWithTopic(topic);
                    if (opinion != null) {
                        String notifications = sharedPref.getString(MyApplication.Companion.getContext().getString(R.string.pref_notifications_opinions), MyApplication.Companion.getContext().getString(R.string.only_important));
                        if (notifications.equals(MyApplication.Companion.getContext().getString(R.string.all)) ||
                                (opinion.isPush() && notifications.equals(MyApplication.Companion.getContext().getString(R.string.only_important)))) {
                            if (MyUserManager.getInstance().isPinOnForegroundEnabled()) {
                                setLockMessagesNotification(MessageType.OPINION);
                            } else {
                                setOpinionNotification(opinion);
                            }
                        }
                    }
                } else if (intent.getAction().equals(MyCompanyManager.getInstance().getPrefix() + "CREATE_NOTE_INTENT")) {
                    // Unlike news and opinions, the note arrives as a JSON string in the extras
                    // instead of being looked up by topic.
                    cancelDefaultMessageNotification();
                    String resp = extras.getString("CREATE_NOTE_RESPONSE");


                    // These adapters let Gson build the interface-typed fields of
                    // CreateNoteResponse and turn status codes into the StatusCode enum. Without
                    // them, reflection-based parsing of those fields would not produce the
                    // expected types.
                    GsonBuilder gb = new GsonBuilder();
                    gb.registerTypeAdapter(BaseResponseMessage.class, new GsonInterfaceAdapter<BaseResponseMessage>());
                    gb.registerTypeAdapter(BaseIdMessage.class, new GsonInterfaceAdapter<BaseIdMessage>());
                    gb.registerTypeAdapter(CommMessage.class, new GsonInterfaceAdapter<CommMessage>());
                    gb.registerTypeAdapter(StatusCode.class, new StatusCodeDeserializer());

                    Gson gson = gb.create();

                    // Gson returns null for a null string, so a missing CREATE_NOTE_RESPONSE extra
                    // leads to no notification rather than an exception here.
                    CreateNoteResponse note = gson.fromJson(resp, CreateNoteResponse.class);
                    if (note != null) {
                        String notifications = sharedPref.getString(MyApplication.Companion.getContext().getString(R.string.pref_notifications_pinboards), MyApplication.Companion.getContext().getString(R.string.only_important));
                        // Both accepted values lead to a notification here, so any note passes
                        // when the preference is "all" or "only important", without looking at a
                        // push flag.
                        if (notifications.equals(MyApplication.Companion.getContext().getString(R.string.all)) ||
                                (notifications.equals(MyApplication.Companion.getContext().getString(R.string.only_important)))) {
                            if (MyUserManager.getInstance().isPinOnForegroundEnabled()) {
                                setLockMessagesNotification(MessageType.CREATE_NOTE);
                            } else {
                                setPinboardNotification(note);
                            }
                        }
                    }
                } else if (intent.getAction().equals(MyCompanyManager.getInstance().getPrefix() + "DEFAULT_NOTIFICATION_INTENT")) {
                    // This branch does not cancel first, because it posts under the same
                    // DEFAULT_ID, which replaces the earlier generic alert. The type string is
                    // mapped to a MessageType by MessageType.fromString.
                    setDefaultMessagesNotification(MessageType.fromString(extras.getString("DEFAULT_NOTIFICATION_TYPE")));
                } else if (intent.getAction().equals(MyCompanyManager.getInstance().getPrefix() + "CREATE_APPLICATION_INTENT")) {
                    // Applications use a plain on/off preference, default on, and have no "only
                    // important" level. They also skip the PIN-lock alternative used by the other
                    // branches.
                    cancelDefaultMessageNotification();
                    String topic = extras.getString("CREATE_APPLICATION_TOPIC");
                    Application application = DbApplicationsManager.getApplicationWithTopic(topic);
                    if (application != null) {
                        // The database lookup happens before the preference check, so a missing
                        // application is skipped whatever the setting is.
                        if (sharedPref.getBoolean(MyApplication.Companion.getContext().getString(R.string.pref_notifications_applications), true)) {
                            setApplicationNotification(application);
                        }
                    }
                }
            } else {
                // Reached when notifications are disabled or the time is outside office hours. The
                // stale generic alert is removed so it does not linger.
                cancelDefaultMessageNotification();
            }
        }
    }

    /**
     * Removes the generic alert posted under DEFAULT_ID and cancels all WorkManager jobs tagged
     * "MqttDefaultMessageJob", so a queued job cannot post that alert again afterwards. The check
     * only confirms the notification service exists before touching it.
     */
    private void cancelDefaultMessageNotification() {
        if (MyApplication.Companion.getContext().getSystemService(Context.NOTIFICATION_SERVICE) != null) {
            NotificationManagerCompat.from(MyApplication.Companion.getContext()).cancel(DEFAULT_ID);
            WorkManager.getInstance(MyApplication.Companion.getContext()).cancelAllWorkByTag("MqttDefaultMessageJob");
        }
    }

    /**
     * Builds a conversation-style notification for one chat group. The message is loaded by id,
     * its group is resolved to a target activity and an avatar, and the last messages of the group
     * are added to a MessagingStyle. The notification is posted under the group's hashCode, so
     * each group keeps one updating notification.
     */
    private void setMessageNotification(Bundle extras) {
        Log.i("NotificationReceiver", "setMessageNotification");
        // The message must already be stored locally. An unknown id gives null and the method
        // returns without posting anything.
        String msgId = extras.getString("MSG_REC_ID");
        CommMessage message = DbChatsManager.getMessage(msgId);

        // Messages without an author, or written by the current user, never produce a
        // notification.
        if (message != null && message.getUserId() != null && !MyUserManager.getInstance().isMyUserId(message.getUserId())) {
            Intent resultIntent = null;
            //1. get the group
            Group g = DbManager.getInstance().getGroup(message.getTopic());
            // The group type selects which chat activity the notification opens. A type with no
            // case leaves resultIntent null, and then nothing is posted.
            if (g != null) {
                switch (g.getGroupType()) {
                    case TAG:
                        resultIntent = new Intent(MyApplication.Companion.getContext(), TagGroupMessagingActivity.class);
                        break;
                    case PEER:
                        resultIntent = new Intent(MyApplication.Companion.getContext(), PeerGroupMessagingActivity.class);
                        break;
                    case USER:
                        resultIntent = new Intent(MyApplication.Companion.getContext(), UserGroupMessagingActivity.class);
                        break;
                    case ONE_ON_ONE:
                        resultIntent = new Intent(MyApplication.Companion.getContext(), OneOnOneMessagingActivity.class);
                        break;
                }
            } else {
                //Die Gruppe wurde nicht gefunden => wir sind also in einer PeerGroup, in die wir via Einladung aufgenommen wurden
                String groupId = DbManager.getInstance().getPeerGroupId(message.getTopic());
                if (groupId != null) {
                    // In this fallback the group is loaded by the peer group id, and its topic and
                    // owner are then overwritten in memory with the invitation topic and that
                    // topic's owner. The avatar choice and the intent extras below depend on those
                    // overwritten values.
                    g = DbManager.getInstance().getGroup(groupId);
                    if (g != null) {
                        g.setTopic(message.getTopic());
                        g.setOwnerId(DbManager.getInstance().getPeerGroupOwner(message.getTopic()));
                        resultIntent = new Intent(MyApplication.Companion.getContext(), PeerGroupMessagingActivity.class);
                    }
                }
            }
            // A real chat notification is about to be built, so the generic placeholder alert is
            // cleared first. It is cleared even when the group turns out to be muted.
            if (resultIntent != null && g != null) {
                cancelDefaultMessageNotification();
                // For a muted group the method ends here without posting, after clearing the
                // default alert.
                if (!g.isMuted()) {
                    // The opened activity finds its conversation through this topic extra. For an
                    // invited peer group this is the overwritten invitation topic.
                    resultIntent.putExtra("topic", g.getTopic());


                    // The URL picks the avatar image. The ObjectKey combines the id with an image
                    // timestamp and is used as Glide's cache signature, so a changed timestamp
                    // makes Glide load the image again instead of reusing an old cached bitmap.
                    GlideUrl thumbnailUrl = null;
                    ObjectKey objectKey = null;
                    //check the group type to find the right image to show
                    //für Gruppen nehmen wir das Gruppen-Image, für 1-zu-1 das des Gesprächspartners

                    switch (g.getGroupType()) {
                        // For a peer group, the avatar is the inviting owner's profile picture. If
                        // the current user owns the group, the group picture is shown instead.
                        case PEER:
                            if (!MyUserManager.getInstance().isMyUserId(g.getOwnerId())) {
                                //ein Partner hat mich eingeladen
                                User u = DbManager.getInstance().getUser(g.getOwnerId());
                                if (u != null) {
                                    thumbnailUrl = MediaUtils.getUserProfileGlideUrl(u.getId());
                                    objectKey = new ObjectKey(u.getId() + u.getImageTimestamp());
                                }
                            } else {
                                //das Image des Owners, also von mir, wird nicht mehr benötigt
                                //the owner id and its separator are cut off the end of the topic
                                String tmpTopic = g.getTopic().substring(0, (g.getTopic().length() - g.getOwnerId().length() - 1));
                                // Worked example of the trimming: topic "grp42_u1234" (11
                                // characters) with owner id "u1234" (5 characters) gives
                                // substring(0, 11 - 5 - 1) = "grp42", which is the group part used
                                // for the picture URL.
                                thumbnailUrl = MediaUtils.getGroupProfileGlideUrl(tmpTopic);
                                objectKey = new ObjectKey(tmpTopic + g.getImageTimestamp());
                            }
                            break;
                        case USER:
                        case TAG:
                            thumbnailUrl = MediaUtils.getGroupProfileGlideUrl(g.getTopic());
                            objectKey = new ObjectKey(g.getTopic() + g.getImageTimestamp());
                            break;
                        case ONE_ON_ONE:
                            //die Members der 1-zu-1 sind gespeichert
                            User notMyself = null;
                            // Without stored fixed members no avatar is chosen, and the
                            // placeholder path below is used.
                            if (g.getFixedMembers() != null) {
                                Gson gson = new Gson();
                                // fixedMembers holds a JSON array of user ids. The first id that
                                // is not the current user is looked up, and the loop stops there.
                                // An empty array or an unknown user leaves notMyself null and
                                // falls back to the placeholder image.
                                List<String> fixedMembers = gson.fromJson(g.getFixedMembers(), new TypeToken<List<String>>() {
                                }.getType());
                                for (String member : fixedMembers) {
                                    if (!MyUserManager.getInstance().isMyUserId(member)) {
                                        notMyself = DbManager.getInstance().getUser(member);
                                        break;
                                    }
                                }
                                if (notMyself != null) {
                                    thumbnailUrl = MediaUtils.getUserProfileGlideUrl(notMyself.getId());
                                    objectKey = new ObjectKey(notMyself.getId() + notMyself.getImageTimestamp());
                                }
                            }
                            break;
                    }

                    // With no avatar URL the notification is built right away with the bundled
                    // placeholder image. Otherwise Glide loads the image asynchronously and builds
                    // the same notification in its callbacks.
                    if (thumbnailUrl == null) {
                        NotificationCompat.MessagingStyle ms = new NotificationCompat.MessagingStyle(new Person.Builder().setName(MyApplication.Companion.getContext().getString(R.string.me)).build());
                        ms.setConversationTitle(GroupsHelper.getGroupTitle(g));
                        // DbChatsManager.getMessages receives the group topic, the fixed long and
                        // the group's stored message count. Whatever list it returns becomes the
                        // conversation history shown in the notification.
                        List<CommMessage> lastMsgs = DbChatsManager.getMessages(g.getTopic(), 4102358400000000L, g.getMessageCount());
                        // The loop walks from the last element to the first, so the list's final
                        // element is added to the style first and its first element is added last.
                        for (int i = lastMsgs.size() - 1; i >= 0; i--) {
                            // The stored timestamp is divided by 1000 before use. For example,
                            // 1700000000000000 becomes 1700000000000. Each message's sender is a
                            // Person built from its display name only.
                            ms.addMessage(new NotificationCompat.MessagingStyle.Message(CommMessageHelper.getTextRepresentation(null, lastMsgs.get(i)), lastMsgs.get(i).getTimestamp() / 1000, new Person.Builder().setName(lastMsgs.get(i).getDisplayName()).build()));
                        }


                        // DEFAULT_ALL asks for the default sound, vibration and lights. The
                        // explicit setSound, setLights and setVibrate calls below override it
                        // where enabled. On API 26 and later the channel's own settings take
                        // precedence over all of these.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.Companion.getContext(), CHAT_CHANNEL_ID)
                                .setSmallIcon(R.drawable.ic_status_bar)
                                .setLargeIcon(BitmapFactory.decodeResource(MyApplication.Companion.getContext().getResources(),
                                        R.drawable.group_image_placeholder))
                                .setDefaults(Notification.DEFAULT_ALL)
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setStyle(ms)
                                .setAutoCancel(true);

                        // The vibration pattern is a 0 ms wait, 100 ms buzz, 10 ms pause and 50 ms
                        // buzz. The LED is green, on for 500 ms and off for 2000 ms.
                        if (mSound) {
                            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        }
                        if (mFlashLight) {
                            builder.setLights(Color.GREEN, 500, 2000);
                        }
                        if (mVibrate) {
                            builder.setVibrate(new long[]{0, 100, 10, 50});
                        }
                        // Creates an explicit intent for an Activity in your app
                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.Companion.getContext());
                        stackBuilder.addNextIntent(resultIntent);
                        // The group hashCode is the request code, so each group gets its own
                        // PendingIntent. FLAG_CANCEL_CURRENT replaces an older one for the same
                        // group, and FLAG_ONE_SHOT lets a tap fire only once.
                        PendingIntent resultPendingIntent =
                                stackBuilder.getPendingIntent(g.hashCode(),
                                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                        builder.setContentIntent(resultPendingIntent);

                        String replyLabel = MyApplication.Companion.getContext().getString(R.string.reply);
                        // The RemoteInput key "not_reply_msg" is where the typed reply is stored.
                        // The reply handler must read the same key.
                        RemoteInput remoteInput = new RemoteInput.Builder("not_reply_msg").setLabel(MyApplication.Companion.getContext().getString(R.string.reply)).build();
                        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.fab_send,
                                replyLabel, getReplyPendingIntent(g.getTopic(), g.getGroupType()))
                                .addRemoteInput(remoteInput)
                                .setAllowGeneratedReplies(true)
                                .build());

                        // This mark-as-read broadcast carries the topic and the group hashCode.
                        // That hashCode is also the id this notification is posted under below.
                        Intent markAsReadIntent = new Intent(MyApplication.Companion.getContext(), MarkAsReadReceiver.class);
                        markAsReadIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "MARK_AS_READ_INTENT");
                        markAsReadIntent.putExtra("topic", g.getTopic());
                        markAsReadIntent.putExtra("id", g.hashCode());

                        // FLAG_UPDATE_CURRENT with the group hashCode as request code keeps one
                        // mark-as-read intent per group and refreshes its extras on each new
                        // message.
                        PendingIntent markAsReadActionIntent = PendingIntent.getBroadcast(MyApplication.Companion.getContext(), g.hashCode(), markAsReadIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                        builder.addAction(R.drawable.ic_read, MyApplication.Companion.getContext().getString(R.string.mark_as_read), markAsReadActionIntent);


                        // Posting under the group hashCode replaces the group's earlier
                        // notification instead of stacking a new one per message.
                        NotificationManagerCompat.from(MyApplication.Companion.getContext()).notify(g.hashCode(), builder.build());
                    } else {
                        // These effectively-final copies are needed because the anonymous Glide
                        // target captures them, while g and resultIntent are reassigned above.
                        Group finalG = g;
                        Intent finalResultIntent = resultIntent;
                        // The avatar is loaded as a bitmap, cropped to a circle and cached under
                        // the ObjectKey signature. Exactly one of the two callbacks below then
                        // builds and posts the notification.
                        GlideApp.with(MyApplication.Companion.getContext())
                                .asBitmap()
                                .load(thumbnailUrl)
                                .apply(RequestOptions.circleCropTransform())
                                .signature(objectKey)
                                .into(new SimpleTarget<Bitmap>() {
                                    // Called on success with the cropped avatar as the large icon.
                                    // Apart from that icon, it repeats the synchronous build,
                                    // including the history query at the time the callback runs.
                                    @Override
                                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                                        NotificationCompat.MessagingStyle ms = new NotificationCompat.MessagingStyle(new Person.Builder().setName(MyApplication.Companion.getContext().getString(R.string.me)).build());
                                        ms.setConversationTitle(GroupsHelper.getGroupTitle(finalG));
                                        List<CommMessage> lastMsgs = DbChatsManager.getMessages(finalG.getTopic(), 4102358400000000L, finalG.getMessageCount());
                                        for (int i = lastMsgs.size() - 1; i >= 0; i--) {
                                            ms.addMessage(new NotificationCompat.MessagingStyle.Message(CommMessageHelper.getTextRepresentation(null, lastMsgs.get(i)), lastMsgs.get(i).getTimestamp() / 1000, new Person.Builder().setName(lastMsgs.get(i).getDisplayName()).build()));
                                        }

                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.Companion.getContext(), CHAT_CHANNEL_ID)
                                                .setSmallIcon(R.drawable.ic_status_bar)
                                                .setLargeIcon(resource)
                                                .setDefaults(Notification.DEFAULT_ALL)
                                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                .setStyle(ms)
                                                .setAutoCancel(true);

                                        if (mSound) {
                                            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                        }
                                        if (mFlashLight) {
                                            builder.setLights(Color.GREEN, 500, 2000);
                                        }
                                        if (mVibrate) {
                                            builder.setVibrate(new long[]{0, 100, 10, 50});
                                        }
                                        // Creates an explicit intent for an Activity in your app
                                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.Companion.getContext());
                                        stackBuilder.addNextIntent(finalResultIntent);

                                        // This copy creates the content PendingIntent with
                                        // FLAG_MUTABLE, whereas the synchronous path uses
                                        // FLAG_IMMUTABLE. The request code and the
                                        // one-shot/cancel-current behaviour are the same.
                                        PendingIntent resultPendingIntent =
                                                stackBuilder.getPendingIntent(
                                                        finalG.hashCode(),
                                                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE
                                                );
                                        builder.setContentIntent(resultPendingIntent);

                                        String replyLabel = MyApplication.Companion.getContext().getString(R.string.reply);
                                        RemoteInput remoteInput = new RemoteInput.Builder("not_reply_msg").setLabel(MyApplication.Companion.getContext().getString(R.string.reply)).build();
                                        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.fab_send,
                                                replyLabel, getReplyPendingIntent(finalG.getTopic(), finalG.getGroupType()))
                                                .addRemoteInput(remoteInput)
                                                .setAllowGeneratedReplies(true)
                                                .build());

                                        Intent markAsReadIntent = new Intent(MyApplication.Companion.getContext(), MarkAsReadReceiver.class);
                                        markAsReadIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "MARK_AS_READ_INTENT");
                                        markAsReadIntent.putExtra("topic", finalG.getTopic());
                                        markAsReadIntent.putExtra("id", finalG.hashCode());

                                        PendingIntent markAsReadActionIntent = PendingIntent.getBroadcast(MyApplication.Companion.getContext(), finalG.hashCode(), markAsReadIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                                        builder.addAction(R.drawable.ic_read, MyApplication.Companion.getContext().getString(R.string.mark_as_read), markAsReadActionIntent);


                                        NotificationManagerCompat.from(MyApplication.Companion.getContext()).notify(finalG.hashCode(), builder.build());
                                    }

                                    // On a failed image load, the notification is still posted,
                                    // with the placeholder large icon, so a network error does not
                                    // suppress the chat alert.
                                    @Override
                                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                        // The superclass handler runs first, and the notification
                                        // is built afterwards.
                                        super.onLoadFailed(errorDrawable);
                                        NotificationCompat.MessagingStyle ms = new NotificationCompat.MessagingStyle(new Person.Builder().setName(MyApplication.Companion.getContext().getString(R.string.me)).build());
                                        ms.setConversationTitle(GroupsHelper.getGroupTitle(finalG));

                                        List<CommMessage> lastMsgs = DbChatsManager.getMessages(finalG.getTopic(), 4102358400000000L, finalG.getMessageCount());
                                        for (int i = lastMsgs.size() - 1; i >= 0; i--) {
                                            ms.addMessage(new NotificationCompat.MessagingStyle.Message(CommMessageHelper.getTextRepresentation(null, lastMsgs.get(i)), lastMsgs.get(i).getTimestamp() / 1000, new Person.Builder().setName(lastMsgs.get(i).getDisplayName()).build()));
                                        }

                                        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.Companion.getContext(), CHAT_CHANNEL_ID)
                                                .setSmallIcon(R.drawable.ic_status_bar)
                                                .setLargeIcon(BitmapFactory.decodeResource(MyApplication.Companion.getContext().getResources(),
                                                        R.drawable.group_image_placeholder))
                                                .setDefaults(Notification.DEFAULT_ALL)
                                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                .setStyle(ms)
                                                .setAutoCancel(true);

                                        if (mSound) {
                                            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                                        }
                                        if (mFlashLight) {
                                            builder.setLights(Color.GREEN, 500, 2000);
                                        }
                                        if (mVibrate) {
                                            builder.setVibrate(new long[]{0, 100, 10, 50});
                                        }
                                        // Creates an explicit intent for an Activity in your app
                                        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.Companion.getContext());
                                        stackBuilder.addNextIntent(finalResultIntent);

                                        PendingIntent resultPendingIntent =
                                                stackBuilder.getPendingIntent(
                                                        finalG.hashCode(),
                                                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE

                                                );
                                        builder.setContentIntent(resultPendingIntent);

                                        String replyLabel = MyApplication.Companion.getContext().getString(R.string.reply);
                                        RemoteInput remoteInput = new RemoteInput.Builder("not_reply_msg").setLabel(MyApplication.Companion.getContext().getString(R.string.reply)).build();
                                        builder.addAction(new NotificationCompat.Action.Builder(R.drawable.fab_send,
                                                replyLabel, getReplyPendingIntent(finalG.getTopic(), finalG.getGroupType()))
                                                .addRemoteInput(remoteInput)
                                                .setAllowGeneratedReplies(true)
                                                .build());

                                        Intent markAsReadIntent = new Intent(MyApplication.Companion.getContext(), MarkAsReadReceiver.class);
                                        markAsReadIntent.setAction(MyCompanyManager.getInstance().getPrefix() + "MARK_AS_READ_INTENT");
                                        markAsReadIntent.putExtra("topic", finalG.getTopic());
                                        markAsReadIntent.putExtra("id", finalG.hashCode());

                                        PendingIntent markAsReadActionIntent = PendingIntent.getBroadcast(MyApplication.Companion.getContext(), finalG.hashCode(), markAsReadIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                                        builder.addAction(R.drawable.ic_read, MyApplication.Companion.getContext().getString(R.string.mark_as_read), markAsReadActionIntent);


                                        NotificationManagerCompat.from(MyApplication.Companion.getContext()).notify(finalG.hashCode(), builder.build());
                                    }
                                });

                    }
                }
            }
        }
    }

    /**
     * Builds the PendingIntent behind the inline reply action, keyed by topic.hashCode(), so every
     * group shares one reply intent per topic and FLAG_UPDATE_CURRENT refreshes its extras.
     */
    private PendingIntent getReplyPendingIntent(String topic, GroupType type) {

        PendingIntent replyIntent = null;

        // From API 24 on, direct reply is handled in the background by NotificationReplyService,
        // which receives the topic and the numeric group type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Intent replyIntentWithAction = new Intent(MyApplication.Companion.getContext(), NotificationReplyService.class);
            replyIntentWithAction.setAction("action_reply");
            replyIntentWithAction.putExtra("not_reply_topic", topic);
            // The group type is sent as its getValue() number rather than the enum, so the service
            // must map it back.
            replyIntentWithAction.putExtra("not_reply_grouptype", type.getValue());

            replyIntent = PendingIntent.getService(MyApplication.Companion.getContext(),
                    topic.hashCode(),
                    replyIntentWithAction,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            // Below API 24 the reply opens the matching chat activity with the "action_reply"
            // action instead. Only TAG, PEER and USER have a case here. Any other type leaves
            // resultIntent null, and null is returned.
            Intent resultIntent = null;
            switch (type) {
                case TAG:
                    resultIntent = new Intent(MyApplication.Companion.getContext(), TagGroupMessagingActivity.class);
                    break;
                case PEER:
                    resultIntent = new Intent(MyApplication.Companion.getContext(), PeerGroupMessagingActivity.class);
                    break;
                case USER:
                    resultIntent = new Intent(MyApplication.Companion.getContext(), UserGroupMessagingActivity.class);
                    break;
            }
            if (resultIntent != null) {
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                resultIntent.setAction("action_reply");
                resultIntent.putExtra("not_reply_topic", topic);

                // FLAG_ONE_SHOT together with FLAG_UPDATE_CURRENT means the existing intent for
                // this topic gets the new extras, and it can be sent only once.
                replyIntent = PendingIntent.getActivity(MyApplication.Companion.getContext(),
                        topic.hashCode(),
                        resultIntent,
                        PendingIntent.FLAG_ONE_SHOT |
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            }
        }
        return replyIntent;
    }

    /**
     * Shows one news item under the fixed NEWS_ID, so a newer item replaces the older
     * notification. The news type selects the text, PDF or web activity that opens on tap.
     */
    private void setNewsNotification(News news) {
        Intent resultIntent = null;
        // A news type other than the three listed leaves resultIntent null. The notification is
        // still posted, but its back stack then has no target intent.
        switch (news.getType()) {
            case NEWS_TEXT:
                resultIntent = new Intent(MyApplication.Companion.getContext(), NewsActivity.class);
                break;
            case NEWS_PDF:
                resultIntent = new Intent(MyApplication.Companion.getContext(), PdfNewsActivity.class);
                break;
            case NEWS_LINK:
                resultIntent = new Intent(MyApplication.Companion.getContext(), WebNewsActivity.class);
                break;
        }
        if (resultIntent != null) {
            resultIntent.putExtra("topic", news.getTopic());
            // calling_activity 2 is passed unchanged to the opened activity. The same value is
            // used for opinions.
            resultIntent.putExtra("calling_activity", 2);
        }
        String title = MyApplication.Companion.getContext().getString(R.string.new_news);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.Companion.getContext(), NEWS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_status_bar)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setContentText(news.getTitle())
                .setTicker(news.getTitle())
                .setAutoCancel(true);

        if (mSound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if (mFlashLight) {
            builder.setLights(Color.GREEN, 500, 2000);
        }
        if (mVibrate) {
            builder.setVibrate(new long[]{0, 100, 10, 50});
        }

        // Creates an explicit intent for an Activity in your app
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.Companion.getContext());
        // addParentStack adds the parent activities declared in the manifest for the chosen news
        // activity, so Back from the opened item goes through them instead of leaving the app.
        switch (news.getType()) {
            case NEWS_TEXT:
                stackBuilder.addParentStack(NewsActivity.class);
                break;
            case NEWS_PDF:
                stackBuilder.addParentStack(PdfNewsActivity.class);
                break;
            case NEWS_LINK:
                stackBuilder.addParentStack(WebNewsActivity.class);
                break;
        }
        if (resultIntent != null) {
            stackBuilder.addNextIntent(resultIntent);
        }
        // Request code 0 is shared with the opinion and pinboard content intents. Their intents
        // target different activities, so they do not replace one another.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        builder.setContentIntent(resultPendingIntent);

        NotificationManagerCompat.from(MyApplication.Companion.getContext()).notify(NEWS_ID, builder.build());
    }

    /**
     * Opens the board messaging screen for the opinion's topic. The from_notification extra lets
     * that screen tell this entry apart from normal navigation. The notification is posted under
     * the fixed OPINION_ID.
     */
    private void setOpinionNotification(BaseOpinion opinion) {
        Intent resultIntent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
        resultIntent.putExtra("topic", opinion.getTopic());
        resultIntent.putExtra("from_notification", true);
        resultIntent.putExtra("calling_activity", 2);

        String title = MyApplication.Companion.getContext().getString(R.string.new_opinion);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.Companion.getContext(), OPINION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_status_bar)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setContentText(opinion.getTitle())
                .setTicker(opinion.getTitle())
                .setAutoCancel(true);

        if (mSound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if (mFlashLight) {
            builder.setLights(Color.GREEN, 500, 2000);
        }
        if (mVibrate) {
            builder.setVibrate(new long[]{0, 100, 10, 50});
        }
        // Creates an explicit intent for an Activity in your app
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.Companion.getContext());
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(0,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        builder.setContentIntent(resultPendingIntent);
        // The fixed id means only the newest opinion notification is visible at a time.
        NotificationManagerCompat.from(MyApplication.Companion.getContext()).notify(OPINION_ID, builder.build());

    }

    /**
     * Shows a new pinboard note as a one-message conversation titled with the pinboard name,
     * posted on the chat channel under PINBOARD_ID.
     */
    private void setPinboardNotification(CreateNoteResponse note) {
        Pinboard pinboard = DbManager.getInstance().getPinboard(note.getPinboardId());
        User user = DbManager.getInstance().getUser(note.getUserId());

        // Both the pinboard and the author must be stored locally. Notes written by the current
        // user are skipped, like chat messages.
        if (pinboard != null && user != null && user.getId() != null && !MyUserManager.getInstance().isMyUserId(user.getId())) {

            Intent intent = new Intent(MyApplication.Companion.getContext(), NotesActivity.class);
            intent.putExtra("id", pinboard.getId());
            intent.putExtra("title", pinboard.getTitle());
            NotificationCompat.MessagingStyle ms = new NotificationCompat.MessagingStyle(new Person.Builder().setName(MyApplication.Companion.getContext().getString(R.string.me)).build());
            ms.setConversationTitle(pinboard.getTitle());
            // The note text goes through the same text conversion as chat messages, and the note
            // timestamp is divided by 1000 in the same way.
            ms.addMessage(new NotificationCompat.MessagingStyle.Message(CommMessageHelper.getTextRepresentation(null, note.getMsg()), note.getTimestamp() / 1000, new Person.Builder().setName(user.getName()).build()));


            NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.Companion.getContext(), CHAT_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_status_bar)
                    .setLargeIcon(BitmapFactory.decodeResource(MyApplication.Companion.getContext().getResources(),
                            R.drawable.group_image_placeholder))
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setStyle(ms)
                    .setAutoCancel(true);

            if (mSound) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            if (mFlashLight) {
                builder.setLights(Color.GREEN, 500, 2000);
            }
            if (mVibrate) {
                builder.setVibrate(new long[]{0, 100, 10, 50});
            }
            // Creates an explicit intent for an Activity in your app
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.Companion.getContext());
            // The parent stack of NotesActivity is added before the notes screen itself, so Back
            // leads to its declared parents.
            stackBuilder.addParentStack(NotesActivity.class);
            stackBuilder.addNextIntent(intent);

            PendingIntent resultPendingIntent =
                    stackBuilder.getPendingIntent(
                            0,
                            PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE
                    );
            builder.setContentIntent(resultPendingIntent);

            // The fixed PINBOARD_ID replaces any earlier note notification, whichever pinboard it
            // came from.
            NotificationManagerCompat.from(MyApplication.Companion.getContext()).notify(PINBOARD_ID, builder.build());


        }
    }

    /**
     * Announces a new application and opens the board messaging screen for its topic. The
     * notification has no extra flags and no parent stack.
     */
    private void setApplicationNotification(Application application) {
        Intent resultIntent = new Intent(MyApplication.Companion.getContext(), BoardMessagingActivity.class);
        resultIntent.putExtra("topic", application.getTopic());

        String title = MyApplication.Companion.getContext().getString(R.string.new_application);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.Companion.getContext(), APPLICATIONS_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_status_bar)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentTitle(title)
                .setContentText(application.getTitle())
                .setTicker(application.getTitle())
                .setAutoCancel(true);

        if (mSound) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if (mFlashLight) {
            builder.setLights(Color.GREEN, 500, 2000);
        }
        if (mVibrate) {
            builder.setVibrate(new long[]{0, 100, 10, 50});
        }
        // Creates an explicit intent for an Activity in your app
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(MyApplication.Companion.getContext());
        stackBuilder.addNextIntent(resultIntent);
        // APPLICATION_ID is used both as the PendingIntent request code and as the notification
        // id, which keeps this content intent apart from the news, opinion and pinboard ones that
        // use code 0.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(APPLICATION_ID,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
        builder.setContentIntent(resultPendingIntent);
        NotificationManagerCompat.from(MyApplication.Companion.getContext()).notify(APPLICATION_ID, builder.build());
    }


    /**
     * Posts a generic "there may be new content" alert under DEFAULT_ID, without touching the
     * database. The MessageType decides which preference is checked and which strings are shown.
     */
    private void setDefaultMessagesNotification(MessageType type) {
        Log.i("NotificationReceiver", "set default notification");
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
        String msg = null;
        String title = null;
        // All chat media types share one check. For types with no case, or when the preference
        // rejects the item, title stays null and nothing is posted.
        switch (type) {
            case TEXT:
            case IMAGE:
            case FILE:
            case VIDEO:
                if (sharedPref.getBoolean(MyApplication.Companion.getContext().getString(R.string.pref_notifications_chat_messages), true)) {
                    title = MyApplication.Companion.getContext().getString(R.string.notification_possible_chat_messages_title);
                    msg = MyApplication.Companion.getContext().getString(R.string.notification_possible_chat_messages_text);
                }
                break;
            case NEWS_TEXT:
            case NEWS_PDF:
            case NEWS_LINK:
                String notifications = sharedPref.getString(MyApplication.Companion.getContext().getString(R.string.pref_notifications_news), MyApplication.Companion.getContext().getString(R.string.only_important));
                // For news, opinions and notes, both "all" and "only important" lead to the alert.
                // There is no per-item push flag here, since no item has been loaded.
                if (notifications != null && notifications.equals(MyApplication.Companion.getContext().getString(R.string.all)) || notifications.equals(MyApplication.Companion.getContext().getString(R.string.only_important))) {
                    title = MyApplication.Companion.getContext().getString(R.string.notification_possible_news_title);
                    msg = MyApplication.Companion.getContext().getString(R.string.notification_possible_news_text);
                }
                break;
            case OPINION:
                notifications = sharedPref.getString(MyApplication.Companion.getContext().getString(R.string.pref_notifications_opinions), MyApplication.Companion.getContext().getString(R.string.only_important));
                if (notifications != null && notifications.equals(MyApplication.Companion.getContext().getString(R.string.all)) || notifications.equals(MyApplication.Companion.getContext().getString(R.string.only_important))) {
                    title = MyApplication.Companion.getContext().getString(R.string.notification_possible_opinions_title);
                    msg = MyApplication.Companion.getContext().getString(R.string.notification_possible_opinions_text);
                }
                break;
            case CREATE_NOTE:
                notifications = sharedPref.getString(MyApplication.Companion.getContext().getString(R.string.pref_notifications_pinboards), MyApplication.Companion.getContext().getString(R.string.only_important));
                if (notifications != null && notifications.equals(MyApplication.Companion.getContext().getString(R.string.all)) || notifications.equals(MyApplication.Companion.getContext().getString(R.string.only_important))) {
                    title = MyApplication.Companion.getContext().getString(R.string.notification_possible_note_title);
                    msg = MyApplication.Companion.getContext().getString(R.string.notification_possible_note_text);
                }
                break;
        }
        // The title is set only together with msg, so checking the title alone is enough to know
        // both are present.
        if (title != null) {
            Intent resultIntent = new Intent(MyApplication.Companion.getContext(), MainActivity.class);
            // Tapping opens MainActivity on the groups page, selected through the pager_position
            // extra.
            resultIntent.putExtra("pager_position", MainActivity.MAIN_GROUPS_FRAGMENT_INDEX);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.Companion.getContext(), DEFAULT_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_status_bar)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setTicker(msg)
                    .setAutoCancel(true);

            if (mSound) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            if (mFlashLight) {
                builder.setLights(Color.GREEN, 500, 2000);
            }
            if (mVibrate) {
                builder.setVibrate(new long[]{0, 100, 10, 50});
            }
            // NEW_TASK together with CLEAR_TASK starts MainActivity in a fresh task, removing any
            // activities left in the app's existing task.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // This is an immutable activity PendingIntent with request code 0. Its extras are
            // fixed, so no update flag is needed.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(MyApplication.Companion.getContext(), 0, resultIntent,
                            PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(resultPendingIntent);

            // Reusing DEFAULT_ID is what lets cancelDefaultMessageNotification remove this alert
            // later, once the real content arrives.
            NotificationManagerCompat.from(MyApplication.Companion.getContext()).notify(DEFAULT_ID, builder.build());
        }
    }

    /**
     * Used instead of the detailed builders when a PIN lock is active. It shows only a category
     * title and a generic text, under DEFAULT_ID, opening MainActivity. The strings differ from
     * the default alert's "possible" texts because content has actually arrived.
     */
    private void setLockMessagesNotification(MessageType type) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MyApplication.Companion.getContext());
        String msg = null;
        String title = null;
        // Only the four types that onReceive passes here have a case. For any other type, or a
        // rejecting preference, nothing is posted.
        switch (type) {
            case TEXT:
                if (sharedPref.getBoolean(MyApplication.Companion.getContext().getString(R.string.pref_notifications_chat_messages), true)) {
                    title = MyApplication.Companion.getContext().getString(R.string.notification_possible_chat_messages_title);
                    msg = MyApplication.Companion.getContext().getString(R.string.notification_chat_messages_text);
                }
                break;
            case NEWS_TEXT:
                String notifications = sharedPref.getString(MyApplication.Companion.getContext().getString(R.string.pref_notifications_news), MyApplication.Companion.getContext().getString(R.string.only_important));
                if (notifications != null && notifications.equals(MyApplication.Companion.getContext().getString(R.string.all)) || notifications.equals(MyApplication.Companion.getContext().getString(R.string.only_important))) {
                    title = MyApplication.Companion.getContext().getString(R.string.notification_possible_news_title);
                    msg = MyApplication.Companion.getContext().getString(R.string.notification_news_text);
                }
                break;
            case OPINION:
                notifications = sharedPref.getString(MyApplication.Companion.getContext().getString(R.string.pref_notifications_opinions), MyApplication.Companion.getContext().getString(R.string.only_important));
                if (notifications != null && notifications.equals(MyApplication.Companion.getContext().getString(R.string.all)) || notifications.equals(MyApplication.Companion.getContext().getString(R.string.only_important))) {
                    title = MyApplication.Companion.getContext().getString(R.string.notification_possible_opinions_title);
                    msg = MyApplication.Companion.getContext().getString(R.string.notification_opinions_text);
                }
                break;
            case CREATE_NOTE:
                notifications = sharedPref.getString(MyApplication.Companion.getContext().getString(R.string.pref_notifications_pinboards), MyApplication.Companion.getContext().getString(R.string.only_important));
                if (notifications != null && notifications.equals(MyApplication.Companion.getContext().getString(R.string.all)) || notifications.equals(MyApplication.Companion.getContext().getString(R.string.only_important))) {
                    title = MyApplication.Companion.getContext().getString(R.string.notification_possible_note_title);
                    msg = MyApplication.Companion.getContext().getString(R.string.notification_note_text);
                }
                break;
        }
        if (title != null) {
            Intent resultIntent = new Intent(MyApplication.Companion.getContext(), MainActivity.class);
            resultIntent.putExtra("pager_position", MainActivity.MAIN_GROUPS_FRAGMENT_INDEX);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(MyApplication.Companion.getContext(), DEFAULT_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_status_bar)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setTicker(msg)
                    .setAutoCancel(true);

            if (mSound) {
                builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            }
            if (mFlashLight) {
                builder.setLights(Color.GREEN, 500, 2000);
            }
            if (mVibrate) {
                builder.setVibrate(new long[]{0, 100, 10, 50});
            }
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(MyApplication.Companion.getContext(), 0, resultIntent,
                            PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(resultPendingIntent);

            // The old default alert and its scheduled job are cancelled before posting, so a
            // pending job cannot replace this lock alert afterwards under the same id.
            cancelDefaultMessageNotification();
            NotificationManagerCompat.from(MyApplication.Companion.getContext()).notify(DEFAULT_ID, builder.build());
        }
    }
}

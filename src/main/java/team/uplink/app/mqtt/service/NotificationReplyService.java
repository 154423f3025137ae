/*
 * Handles taps and inline replies coming from chat notifications, on the worker thread of an
 * IntentService. If the intent carries reply text, that text becomes a text message and is sent,
 * and the topic's group notification count is set to 0. Without reply input, the chat activity
 * matching the group type is opened. In the background it builds its own MQTT client through
 * MqttJobPublisher, connects, sends and disconnects. It is also that client's callback, so
 * arriving messages go to MyMessageManager and delivery tokens go to ChatMessageManager.
 */
package team.uplink.app.mqtt.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;

import team.uplink.app.MyApplication;
import team.uplink.app.model.manager.NotificationsManager;
import team.uplink.app.model.manager.messages.ChatMessageManager;
import team.uplink.app.model.manager.messages.MyMessageManager;
import team.uplink.app.mqtt.helper.CommMessageHelper;
import team.uplink.app.mqtt.helper.MqttJobPublisher;
import team.uplink.app.mqtt.impl.MqttException;
import team.uplink.app.mqtt.interfaces.IMqttCallback;
import team.uplink.app.mqtt.interfaces.IMqttClient;
import team.uplink.app.mqtt.interfaces.IMqttMessage;
import team.uplink.app.mqtt.objects.enums.GroupType;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;

public class NotificationReplyService extends IntentService implements IMqttCallback {
    
    public static final String ACTION_RESPOND = "action_reply";
    
    public NotificationReplyService() {
        super("NotificationReplyService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyApplication.Companion.getContext());

        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        String topic = intent.getStringExtra("not_reply_topic");
        // The default of -1 marks a missing group type, which the check below rejects.
        int notificationGroupType = intent.getIntExtra("not_reply_grouptype", -1);

        // An intent without a topic or a group type is ignored entirely: nothing is sent, opened
        // or cancelled.
        if (notificationGroupType >= 0 && topic != null) {
            Intent activityIntent = null;

            // RemoteInput results exist only for an inline reply. A plain tap has none and takes
            // the else branch, which opens a chat.
            if (remoteInput != null) {
                CharSequence userReply = remoteInput.getCharSequence("not_reply_msg");

                // If the reply text is null, no message is sent, but the group notification count
                // is still reset below.
                if (userReply != null) {
                    CommMessage msg = CommMessageHelper.createNewTextMessage(userReply.toString(), topic, null);
                    sendTextMessage(msg);
                }

                NotificationsManager.getInstance().setGroupNotification(topic, 0);
            }
            else {
                // Open appropriate message activity
                switch (GroupType.fromInteger(notificationGroupType)) {
                    case TAG:
                        activityIntent = new Intent(MyApplication.Companion.getContext(), TagGroupMessagingActivity.class);
                        break;

                    case USER:
                        activityIntent = new Intent(MyApplication.Companion.getContext(), UserGroupMessagingActivity.class);
                        break;

                    case ONE_ON_ONE:
                        activityIntent = new Intent(MyApplication.Companion.getContext(), OneOnOneMessagingActivity.class);
                        break;
                }
            }

            // If intent is null, we have to cancel the notification.
            if (activityIntent != null) {
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
                // context and not from an activity.
                activityIntent.putExtra("topic", topic);
                activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Cancel the summary notification before starting the activity
                notificationManager.cancel(1);

                startActivity(activityIntent);
            }
            else {
                // Reached after a reply or for an unmatched group type. It cancels the
                // notification whose id is topic.hashCode().
                notificationManager.cancel(topic.hashCode());
            }
        }
    }

    /**
     * Set only on the background send path. messageArrived passes it on, so messages for the
     * separate client are handled with that client. It keeps referring to the last client after
     * the disconnect.
     */
    IMqttClient mMqttClient;

    private void sendTextMessage(CommMessage msg) {
        // In the foreground, null is passed as the client, and ChatMessageManager sends over the
        // app's own connection.
        if (!MyApplication.Companion.isInForeground()) {
            // App is not in foreground, so connect a separate client to send the message
            mMqttClient = MqttJobPublisher.initMqttClient(this);

            if (mMqttClient != null) {
                // Sends only if the connect succeeded, the device is online and the client reports
                // itself connected. Otherwise the reply is not sent, and the client is still
                // disconnected below.
                if (MqttJobPublisher.connectToBroker(mMqttClient, this) &&
                        MqttJobPublisher.isOnline() &&
                        mMqttClient.isConnected()) {

                    ChatMessageManager.sendTextMessage(mMqttClient, msg);
                }
                // not from deliveryComplete: Paho refuses a disconnect on its callback thread, and the client stayed connected
                MqttJobPublisher.disconnectFromBroker(mMqttClient);
            }
        } else {
            // App is in foreground, so its own connection sends the message
            ChatMessageManager.sendTextMessage(null, msg);
        }
    }

    @Override
    public void messageArrived(String topic, IMqttMessage message) {
        try {
            // The payload bytes are decoded with the platform default charset, which is UTF-8 on
            // Android. An MqttException is printed and swallowed, so one bad message does not stop
            // the callback.
            MyMessageManager.getInstance().handleMessage(mMqttClient, topic, new String(message.getPayload()));
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Passes each delivery token of the separate client to ChatMessageManager.
        ChatMessageManager.deliveryComplete(token);
    }

    @Override
    public void connectionLost(Throwable cause) {
        //Ignore
    }
}

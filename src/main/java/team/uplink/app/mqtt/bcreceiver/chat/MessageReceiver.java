package team.uplink.app.mqtt.bcreceiver.chat;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.mqtt.handler.chat.MessageHandler;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;

/* A chat message arrived and is stored: hands it to the handlers (the open chat) instead of a notification. */
public class MessageReceiver extends LocalBroadcastReceiver {

    private List<MessageHandler> mMessageHandlers = new ArrayList<>();

    public void registerHandler(MessageHandler handler) {
        if (!mMessageHandlers.contains(handler)) {
            mMessageHandlers.add(handler);
        }
    }

    public void unregisterHandler(MessageHandler handler) {
        mMessageHandlers.remove(handler);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        String messageId = intent.getStringExtra("MSG_REC_ID");
        CommMessage message = messageId == null ? null : DbChatsManager.getMessage(messageId);
        if (message != null) {
            for (MessageHandler handler : mMessageHandlers) {
                handler.handleMessage(message);
            }
        }
    }
}

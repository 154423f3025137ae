/*
 * Passes a form request's id and its new state to each registered FormsHandler via
 * handleFormRequestUpdated. The state arrives as an int extra and is turned into a
 * FormRequestState by FormRequestState.fromInteger before dispatch.
 */
package team.uplink.app.mqtt.bcreceiver.form;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.handler.form.FormsHandler;

public class FormRequestUpdatedReceiver extends LocalBroadcastReceiver {

    private List<FormsHandler> mHandlers;

    public FormRequestUpdatedReceiver() {
        mHandlers = new ArrayList<>();
    }

    public void registerHandler(FormsHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(FormsHandler handler) {
        mHandlers.remove(handler);
    }

    public void clearHandlers() {
        mHandlers.clear();
    }

    public boolean hasHandlers() {
        return mHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();

        Bundle bundle = intent.getExtras();
        String id = bundle.getString("UPDATE_FORM_REQUEST_ID");
        // Bundle.getInt returns 0 when the key is absent, so a missing state extra reaches
        // fromInteger as 0 rather than failing here. The state is converted once and shared by all
        // handlers.
        FormRequestState newState = FormRequestState.fromInteger(bundle.getInt("UPDATE_FORM_REQUEST_NEW_STATE"));

        for (FormsHandler h : mHandlers) {
            // Only the id is checked for null. newState is passed on exactly as fromInteger
            // returned it.
            if (id != null) {
                h.handleFormRequestUpdated(id, newState);
            }
        }
    }
}

/*
 * Parses the list of all form requests from a broadcast's JSON extra and delivers it to registered
 * FormsHandler instances through handleAllFormRequests. The other form receivers use the same
 * FormsHandler type, each calling a different method on it. So one handler object can be
 * registered with several receivers.
 */
package team.uplink.app.mqtt.bcreceiver.form;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.objects.FormRequest;
import team.uplink.app.model.objects.enums.FormRequestState;
import team.uplink.app.mqtt.handler.form.FormsHandler;
import team.uplink.app.mqtt.helper.gson.FormRequestStateDeserializer;

public class AllFormRequestsReceiver extends LocalBroadcastReceiver {

    /**
     * Handlers in registration order, each held at most once by equals.
     */
    private List<FormsHandler> mHandlers;

    public AllFormRequestsReceiver() {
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
        String json = bundle.getString("ALL_FORM_REQUESTS_JSON");
        // FormRequestStateDeserializer is registered so that FormRequestState values inside each
        // FormRequest are decoded by it, not by Gson's default enum mapping.
        List<FormRequest> formRequests = (new GsonBuilder()
                .registerTypeAdapter(FormRequestState.class, new FormRequestStateDeserializer())
                .create()).fromJson(json, new TypeToken<List<FormRequest>>() {}.getType());

        for (FormsHandler h : mHandlers) {
            // The null test sits inside the loop, so a null result skips every handler, but the
            // parse still runs even with no handlers. All handlers share one list instance.
            if (formRequests != null) {
                h.handleAllFormRequests(formRequests);
            }
        }
    }
}

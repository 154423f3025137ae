/*
 * Reads a JSON array of strings from the MY_FORMS_JSON extra and passes the list to each
 * registered FormsHandler via handleMyForms. Unlike AllFormsReceiver, it decodes the elements as
 * plain String values, not Form objects.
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
import team.uplink.app.mqtt.handler.form.FormsHandler;

public class MyFormsReceiver extends LocalBroadcastReceiver {

    private List<FormsHandler> mHandlers;

    public MyFormsReceiver() {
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
        // True once at least one handler is registered; clearHandlers makes it false again.
        return mHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();

        Bundle bundle = intent.getExtras();
        String json = bundle.getString("MY_FORMS_JSON");
        // For example '["a","b"]' yields a two-element list. A null extra yields null, and an
        // element that is a JSON object makes fromJson throw.
        List<String> forms = (new GsonBuilder()
                .create()).fromJson(json, new TypeToken<List<String>>() {}.getType());

        for (FormsHandler h : mHandlers) {
            // Handlers run in registration order, and only when the list is non-null.
            if (forms != null) {
                h.handleMyForms(forms);
            }
        }
    }
}

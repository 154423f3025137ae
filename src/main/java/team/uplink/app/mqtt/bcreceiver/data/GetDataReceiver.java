/*
 * Decodes a JSON array of Data from a broadcast and hands the resulting list to every registered
 * GetDataHandler. Parsing happens once per broadcast, before the loop, so all handlers get the
 * same list instance.
 */
package team.uplink.app.mqtt.bcreceiver.data;

import android.content.Context;
import android.content.Intent;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.objects.Data;
import team.uplink.app.mqtt.handler.data.GetDataHandler;

public class GetDataReceiver extends LocalBroadcastReceiver {

    /**
     * Handlers in registration order, each held at most once by equals.
     */
    private List<GetDataHandler> mDataHandler;

    public GetDataReceiver() {
        mDataHandler = new ArrayList<>();
    }

    public void registerHandler(GetDataHandler handler) {
        if(!mDataHandler.contains(handler)) {
            mDataHandler.add(handler);
        }
    }

    public void unregisterHandler(GetDataHandler handler) {
        mDataHandler.remove(handler);
    }

    public void clearHandlers() {
        mDataHandler.clear();
    }

    public boolean hasHandlers() {
        return mDataHandler.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();

        String json = intent.getExtras().getString("GET_DATA_JSON");
        // Gson returns null for a null JSON string, as when GET_DATA_JSON is missing; malformed
        // JSON makes fromJson throw instead. The anonymous TypeToken keeps the element type, so
        // the items decode as Data.
        List<Data> list = (new GsonBuilder()
                .create()).fromJson(json, new TypeToken<List<Data>>() {}.getType());

        // A null list is dropped without calling any handler. An empty array "[]" still reaches
        // each handler as an empty list.
        if (list != null) {
            for (GetDataHandler g : mDataHandler) {
                g.handleData(list);
            }
        }
    }
}

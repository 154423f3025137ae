/*
 * Turns a JSON list of pinboards from a broadcast extra into Pinboard model objects and hands the
 * whole list to every registered MyPinboardsHandler. The handler list is kept free of duplicates
 * by registerHandler, so each handler is called once per broadcast, in the order it was
 * registered.
 */
package team.uplink.app.mqtt.bcreceiver.pinboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.objects.Pinboard;
import team.uplink.app.mqtt.handler.pinboard.MyPinboardsHandler;
import team.uplink.app.mqtt.objects.PinboardIf;

public class MyPinboardsReceiver extends LocalBroadcastReceiver {
    /**
     * Handlers in registration order; duplicates are judged by equals through contains.
     */
    private List<MyPinboardsHandler> mMyPinboardsHandlers;

    public MyPinboardsReceiver() {
        mMyPinboardsHandlers = new ArrayList<>();
    }

    public void registerHandler(MyPinboardsHandler handler) {
        // A handler already present is skipped, so registering it twice has no effect and one
        // unregisterHandler call removes it fully.
        if (!mMyPinboardsHandlers.contains(handler)) {
            mMyPinboardsHandlers.add(handler);
        }
    }

    public void unregisterHandler(MyPinboardsHandler handler) {
        mMyPinboardsHandlers.remove(handler);
    }

    public void clearHandlers() {
        mMyPinboardsHandlers.clear();
    }

    public boolean hasHandlers() {
        return mMyPinboardsHandlers.size() > 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();

        Bundle extras = intent.getExtras();
        String json = extras.getString("MY_PINBOARDS_JSON");

        // create the gson object
        Gson gson = new GsonBuilder().create();

        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds a List
        // of PinboardIf rather than a list of generic maps.
        Type listType = new TypeToken<List<PinboardIf>>() {}.getType();
        List<PinboardIf> pinboards = gson.fromJson(json, listType);

        List<Pinboard> myPinboards = new ArrayList<>();
        for (PinboardIf p : pinboards) {
            // Only id, title and tags are kept from each parsed entry; the tags pass through
            // TagsHelper.getTags with its flag set to true.
            myPinboards.add(new Pinboard(p.getId(), p.getTitle(), TagsHelper.getTags(p.getTags(), true)));
        }

        // Every handler gets the same list instance, so a change one handler makes to it is seen
        // by the handlers after it.
        for (MyPinboardsHandler ph : mMyPinboardsHandlers) {
            ph.handleMyPinboards(myPinboards);
        }
    }
}

/*
 * Decodes a JSON list of sites from a broadcast extra with a plain Gson instance and hands it to
 * every registered SitesHandler. All handlers share the one list built per broadcast, and none are
 * called when parsing yields null.
 */
package team.uplink.app.mqtt.bcreceiver.site;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.mqtt.handler.site.SitesHandler;
import team.uplink.app.mqtt.objects.SiteIf;

public class SitesReceiver extends LocalBroadcastReceiver {
    /**
     * Handlers in registration order; registerHandler keeps them free of duplicates.
     */
    private List<SitesHandler> mHandlers;

    public SitesReceiver() {
        mHandlers = new ArrayList<>();
    }

    public void registerHandler(SitesHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(SitesHandler handler) {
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

        Bundle extras = intent.getExtras();
        String json = extras.getString("SITES_JSON");

        // create the gson object
        Gson gson = new GsonBuilder().create();

        // The TypeToken keeps the element type, so Gson builds SiteIf entries instead of generic
        // maps.
        Type listType = new TypeToken<List<SiteIf>>() {
        }.getType();
        List<SiteIf> sites = gson.fromJson(json, listType);
        // A null result, from an absent or empty extra, skips dispatch, while "[]" still reaches
        // every handler as an empty list.
        if (sites != null) {
            for (SitesHandler sh : mHandlers) {
                sh.handleSites(sites);
            }
        }
    }
}

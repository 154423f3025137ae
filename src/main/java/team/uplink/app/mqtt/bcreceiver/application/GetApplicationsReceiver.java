/*
 * Turns a JSON list of applications carried in an intent into Application objects and hands the
 * whole list to each registered handler. Gson parses the string into ApplicationIf records. Each
 * record is then converted field by field: its tags are run through TagsHelper, and its state is
 * mapped by DbApplicationsManager. Unlike the single-application receivers, this one builds its
 * objects from the payload rather than reading them back from the database.
 */
package team.uplink.app.mqtt.bcreceiver.application;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.helper.broadcast.LocalBroadcastReceiver;
import team.uplink.app.model.manager.db.DbApplicationsManager;
import team.uplink.app.model.objects.Application;
import team.uplink.app.mqtt.handler.application.GetApplicationsHandler;
import team.uplink.app.mqtt.objects.ApplicationIf;

public class GetApplicationsReceiver extends LocalBroadcastReceiver {
    /**
     * Deduplicated by equals in registerHandler; the ArrayList order sets the dispatch order.
     */
    private List<GetApplicationsHandler> mHandlers = new ArrayList<>();

    public void registerHandler(GetApplicationsHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void unregisterHandler(GetApplicationsHandler handler) {
        mHandlers.remove(handler);
    }

    public void clearHandlers() {
        mHandlers.clear();
    }

    public boolean hasHandlers() {
        return (mHandlers.size() > 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        consumeBroadcast();
        Bundle extras = intent.getExtras();

        // read application response
        String responseJson = extras.getString("GET_APPLICATIONS_JSON");
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        // The anonymous TypeToken subclass captures the generic type List<ApplicationIf>, so Gson
        // builds ApplicationIf elements instead of generic maps.
        List<ApplicationIf> applicationIfs = gson.fromJson(responseJson, new TypeToken<List<ApplicationIf>>(){}.getType());
        // Starts empty, so an empty JSON array yields an empty list that is still dispatched to
        // every handler.
        List<Application> applications = new ArrayList<>();
        // convert ApplicationIf to Application
        for (ApplicationIf applicationIf : applicationIfs) {
            // Arguments are positional, so their order must match the Application constructor:
            // topic, title, text, timestamp, creator, creator name, tags, then state.
            Application application = new Application(applicationIf.getTopic(), applicationIf.getTitle(),
                    applicationIf.getText(), applicationIf.getTimestamp(), applicationIf.getCreator(),
                    applicationIf.getCreatorName(), TagsHelper.getTags(applicationIf.getTags(), true),
                    DbApplicationsManager.getApplicationState(applicationIf.getState()));
            applications.add(application);
        }

        // Every handler receives the same list instance, so a change made by one handler is seen
        // by the handlers called after it.
        for (GetApplicationsHandler handler : mHandlers) {
            handler.handleApplications(applications);
        }
    }
}

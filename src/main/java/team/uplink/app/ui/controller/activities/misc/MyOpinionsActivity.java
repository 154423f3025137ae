/*
 * Shows the user's own polls full screen and relays the server's answers to them. A receiver
 * registered only while the screen is resumed passes each list to the fragment's update on the
 * main thread.
 */
package team.uplink.app.ui.controller.activities.misc;

import android.content.IntentFilter;
import android.os.Bundle;

import java.util.List;

import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.objects.BaseOpinion;
import team.uplink.app.mqtt.bcreceiver.opinion.MyOpinionsReceiver;
import team.uplink.app.mqtt.handler.opinion.MyOpinionsHandler;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.fragments.opinion.MyOpinionsFragment;

/**
 * The user's own polls (MyOpinionsFragment), opened from the home screen's menu on the polls tab. The fragment asks
 * the server for them; the answers (MY_OPINIONS_INTENT) come here and are handed to its list.
 */
public class MyOpinionsActivity extends BaseActivity implements MyOpinionsHandler {

    /**
     * Created once and reused across resume cycles; only its handler and registration come and go.
     */
    private final MyOpinionsReceiver mMyOpinionsReceiver = new MyOpinionsReceiver();
    private MyOpinionsFragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragment = MyOpinionsFragment.newInstance(true);
        // The fragment fills the window's content view, so this activity sets no layout of its
        // own.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler is attached before registering so the first broadcast has a target; onPause
        // undoes both in reverse order.
        mMyOpinionsReceiver.registerHandler(this);
        OrderEnabledLocalBroadcastManager.getInstance(this).registerReceiver(mMyOpinionsReceiver, new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MY_OPINIONS_INTENT"));
    }

    @Override
    protected void onPause() {
        OrderEnabledLocalBroadcastManager.getInstance(this).unregisterReceiver(mMyOpinionsReceiver);
        mMyOpinionsReceiver.unregisterHandler(this);
        super.onPause();
    }

    @Override
    public void handleMyOpinions(List<BaseOpinion> opinions) {
        runOnUiThread(() -> mFragment.update(opinions));
    }
}

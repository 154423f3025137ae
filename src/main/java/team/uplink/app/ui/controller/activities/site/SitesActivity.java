/*
 * Lists the sites for one link and opens a site's page when it is tapped. Each onResume registers
 * a sites receiver and an error receiver, attaches the swipe listener and calls setUpdating, which
 * shows the spinner after 50 ms and requests sites for mLinkId. handleSites sorts the list, hands
 * it to the adapter and stops the spinner; a GET_SITES error shows a message and stops it too.
 * Swiping to refresh takes the same setUpdating path. onPause removes both receivers and the swipe
 * listener, so updates reach the screen only while it is resumed.
 */
package team.uplink.app.ui.controller.activities.site;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Collections;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.ErrorMessageHelper;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.messages.SitesManager;
import team.uplink.app.mqtt.bcreceiver.ErrorMessageReceiver;
import team.uplink.app.mqtt.bcreceiver.site.SitesReceiver;
import team.uplink.app.mqtt.handler.ErrorMessageHandler;
import team.uplink.app.mqtt.handler.site.SitesHandler;
import team.uplink.app.mqtt.objects.SiteIf;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.mqtt.objects.enums.StatusCode;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.site.SitesAdapter;

@SuppressWarnings("WeakerAccess")
public class SitesActivity
        extends BaseActivity
        implements SitesHandler, ErrorMessageHandler {

    /**
     * Link id from the "id" extra or saved state; null when none was given.
     */
    private String mLinkId;
    private boolean mIsCustomLink;
    /**
     * Example: extras without "title" give the R.string.sites text, but when the intent has no
     * extras at all the title stays null.
     */
    private String mTitle;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;

    private SitesAdapter mSitesAdapter;
    private CustomSwipeRefreshListener mSwipeRefreshListener;
    private SitesReceiver mSitesReceiver;
    private ErrorMessageReceiver mErrorRcv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sites);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Bundle b = intent.getExtras();
            if (b != null) {
                mLinkId = b.getString("id", null);
                mTitle = b.getString("title",
                        MyApplication.Companion.getContext().getString(R.string.sites));
            }
        }
        else {
            mLinkId = savedInstanceState.getString("id", null);
            mTitle = savedInstanceState.getString("title",
                    MyApplication.Companion.getContext().getString(R.string.sites));
        }

        // True exactly when a link id was supplied.
        mIsCustomLink = mLinkId != null;

        // The adapter reports taps to an OnSiteClickListener, which opens SiteActivity.
        mSitesAdapter = new SitesAdapter(new OnSiteClickListener());
        mRecyclerView = findViewById(R.id.recycler_view);

        //noinspection ConstantConditions
        mRecyclerView.setLayoutManager(new LinearLayoutManager(MyApplication.Companion.getContext()));
        mRecyclerView.setAdapter(mSitesAdapter);

        mSwipeRefreshLayout = findViewById(R.id.srl);
        initAppBar();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("id", mLinkId);
        outState.putString("title", mTitle);
    }

    @Override
    protected void onResume() {
        super.onResume();

        bindSitesReceiver();

        bindErrorReceiver();

        // A new listener is created after each pause, because onPause sets this field to null.
        if (mSwipeRefreshListener == null) {
            mSwipeRefreshListener = new CustomSwipeRefreshListener();
        }

        mSwipeRefreshLayout.setOnRefreshListener(mSwipeRefreshListener);
        // Clears any spinner left from before the pause; setUpdating turns it on again 50 ms later
        // together with a new request.
        if (mSwipeRefreshLayout != null && mSwipeRefreshLayout.isRefreshing()) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        setUpdating();
    }

    @Override
    protected void onPause() {
        unbindSitesReceiver();

        unbindErrorReceiver();

        // Detached so a swipe during the pause cannot start a request while no receiver is bound.
        mSwipeRefreshLayout.setOnRefreshListener(null);
        mSwipeRefreshListener = null;
        super.onPause();
    }

    private class CustomSwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            // A swipe follows the same path as onResume: spinner on, then a new request.
            setUpdating();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        //noinspection ConstantConditions
        getSupportActionBar().setTitle(mTitle);

        return true;
    }


    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling the default back handling.
        finish();
    }

    private void bindSitesReceiver() {
        // A new receiver is created on every resume; onPause's unbind leaves at most one
        // registered at a time.
        mSitesReceiver = new SitesReceiver();
        //noinspection ConstantConditions
        mSitesReceiver.registerHandler(this);
        IntentFilter sFilter = new IntentFilter(
                MyCompanyManager.getInstance().getPrefix() + "SITES_INTENT");
        // The action is the company prefix plus "SITES_INTENT"; the filter gets
        // SYSTEM_HIGH_PRIORITY.
        sFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mSitesReceiver, sFilter);
    }

    private void unbindSitesReceiver() {
        if (mSitesReceiver != null) {
            mSitesReceiver.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mSitesReceiver);
            mSitesReceiver = null;
        }
    }

    private void bindErrorReceiver() {
        mErrorRcv = new ErrorMessageReceiver();
        mErrorRcv.registerHandler(this);
        // Errors arrive on the prefix plus "ERROR_INTENT" and are filtered by message type in
        // handleErrorMessage.
        IntentFilter fFilter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() +
                "ERROR_INTENT");
        fFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mErrorRcv, fFilter);
    }

    private void unbindErrorReceiver() {
        if (mErrorRcv != null) {
            mErrorRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mErrorRcv);
            mErrorRcv = null;
        }
    }

    @Override
    public void handleSites(List<SiteIf> sites) {
        // Sorting and the adapter update both run on the UI thread; Collections.sort reorders the
        // given list in place by the SiteIf natural order.
        runOnUiThread(() -> {
            Collections.sort(sites);
            mSitesAdapter.update(sites);
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void handleErrorMessage(StatusCode erCode, MessageType erType) {
        // Only GET_SITES failures are shown here; errors for any other message type are ignored by
        // this screen.
        switch (erType) {
            case GET_SITES:
                ErrorMessageHelper.showErrorMessage(findViewById(android.R.id.content),
                        erCode, erType);
                // Posting to the view runs the spinner change on the UI thread.
                mSwipeRefreshLayout.post(() -> mSwipeRefreshLayout.setRefreshing(false));
                break;
            default:
                break;
        }
    }

    /**
     * A null site is ignored; otherwise the site's title, text and tag id are passed under the
     * "title", "text" and "tag" keys that SiteActivity reads.
     */
    public class OnSiteClickListener {

        public void onClick(SiteIf site) {
            if (site != null) {
                Intent intent = new Intent(SitesActivity.this, SiteActivity.class);
                intent.putExtra("title", site.getTitle());
                intent.putExtra("text", site.getText());
                intent.putExtra("tag", site.getTagId());
                startActivity(intent);
            }
        }
    }

    private void setUpdating() {
        // Nothing happens if onCreate has not yet set the recycler view.
        if (mRecyclerView != null) {
            // Example: a resume at time t shows the spinner and sends the request at about t + 50
            // ms; handleSites or a GET_SITES error later turns the spinner off.
            mSwipeRefreshLayout.postDelayed(() -> {
                mSwipeRefreshLayout.setRefreshing(true);
                // mLinkId is passed as is, so it is null when no link id was supplied.
                SitesManager.getSites(null, mLinkId);
            }, 50);
        }
    }

}

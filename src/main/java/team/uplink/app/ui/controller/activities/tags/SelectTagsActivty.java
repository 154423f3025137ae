/*
 * Lets the user choose which selectable tags they follow. The checked state lives in one map keyed
 * by tag id, filled from the stored own tags in onCreate and shared by two adapters: the full list
 * and a search-result list. Search narrows the full list by case-insensitive substring. Done
 * compares the map with the stored own tags and sends add and remove requests. It then waits until
 * both halves have reported through the MinionResponseReceiver, which is bound only while resumed,
 * before hiding the progress views and showing a toast.
 */
package team.uplink.app.ui.controller.activities.tags;

import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.helper.broadcast.OrderEnabledLocalBroadcastManager;
import team.uplink.app.model.manager.MyCompanyManager;
import team.uplink.app.model.manager.db.DbTagsManager;
import team.uplink.app.model.manager.messages.TagsManager;
import team.uplink.app.model.objects.Tag;
import team.uplink.app.model.objects.enums.TagType;
import team.uplink.app.mqtt.bcreceiver.MinionResponseReceiver;
import team.uplink.app.mqtt.handler.MinionResponseHandler;
import team.uplink.app.mqtt.objects.enums.MessageType;
import team.uplink.app.ui.controller.activities.BaseActivity;
import team.uplink.app.ui.controller.adapters.tag.SelectTagsAdapter;
import team.uplink.app.ui.controller.helper.Toaster;

public class SelectTagsActivty extends BaseActivity implements SearchView.OnQueryTextListener,
        View.OnClickListener, MinionResponseHandler {
    /**
     * Values stored as view tags so onClick can tell the select-all row from the done row.
     */
    private static final int SELECT_ALL_TAG = 0;
    private static final int DONE_TAG = 1;
    /**
     * Selectable tags, loaded once in onCreate; they are both the full list and the source for
     * search.
     */
    List<Tag> mTags;
    /**
     * Holds one entry per tag in mTags. The same map instance is passed to both adapters and is
     * updated in place.
     */
    HashMap<String, Boolean> mCheckedStates;
    private String mSearchQueryString;
    private SelectTagsAdapter mMembersAdapter;
    private SelectTagsAdapter mSearchMembersAdapter;

    private RecyclerView mSearchMembersRv;
    private SearchView mSearchView;
    private CheckBox mAllCheckbox;

    private View mDoneLayout;
    private boolean mAllState;

    private View mProgressBarInterceptor;
    private ProgressBar mProgressBar;

    private MinionResponseReceiver mMinionResponseRcv;

    /**
     * Set when the add half and the remove half of a Done update have finished; a half with
     * nothing to send is marked finished at once.
     */
    private boolean mItemsAdded;
    private boolean mItemsRemoved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_tags);

        mCheckedStates = new HashMap<>();
        mTags = DbTagsManager.getTags(TagType.SELECTABLE);
        List<Tag> myTags = DbTagsManager.getMyTags(false);
        for (Tag tag : mTags) {
            // Initial state is membership in the stored own tags, found with List.contains and so
            // with Tag's equals.
            mCheckedStates.put(tag.getId(), myTags.contains(tag));
        }

        mSearchView = findViewById(R.id.add_item_sv);
        mSearchQueryString = "";
        // The search field stays expanded, but focus is cleared and the soft keyboard is kept
        // hidden, so the keyboard does not open on entry.
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setFocusable(true);
        mSearchView.clearFocus();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        mSearchView.setOnQueryTextListener(this);
        // Regaining focus with a non-empty query shows the result list again.
        mSearchView.setOnQueryTextFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                if (mSearchQueryString != null && mSearchQueryString.length() > 0) {
                    mSearchMembersRv.setVisibility(View.VISIBLE);
                }
            }
        });
        // Both adapters get their own listener instance, but the same state map.
        mMembersAdapter = new SelectTagsAdapter(mTags, mCheckedStates, new OnCheckboxClickedListener());
        RecyclerView mRecyclerView = findViewById(R.id.items_rv);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(MyApplication.Companion.getContext()));
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setAdapter(mMembersAdapter);

        mSearchMembersAdapter = new SelectTagsAdapter(new ArrayList<>(), mCheckedStates,
                new OnCheckboxClickedListener());
        mSearchMembersRv = findViewById(R.id.search_rv);
        mSearchMembersRv.setLayoutManager(new LinearLayoutManager(MyApplication.Companion.getContext()));
        mSearchMembersRv.setItemAnimator(null);
        mSearchMembersRv.setAdapter(mSearchMembersAdapter);
        // The result list stays hidden until there is a non-empty query.
        mSearchMembersRv.setVisibility(View.GONE);

        mDoneLayout = findViewById(R.id.done_layout);
        mDoneLayout.setTag(DONE_TAG);
        mDoneLayout.setOnClickListener(this);

        mAllCheckbox = findViewById(R.id.all_items_checkbox);
        View mAddAllLayout = findViewById(R.id.all_items);
        mAddAllLayout.setTag(SELECT_ALL_TAG);
        mAddAllLayout.setOnClickListener(this);

        initAppBar();

        mProgressBar = findViewById(R.id.progress_bar);
        mProgressBarInterceptor = findViewById(R.id.progress_bar_interceptor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only between onResume and onPause, because it consumes the
        // broadcast; an update whose responses came while paused is completed from the stored tags.
        bindMinionResponseReceiver();
        checkStoredTags();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unbindMinionResponseReceiver();
    }

    /**
     * While an update is shown as running, completes it once the stored own tags match the
     * checked states.
     */
    private void checkStoredTags() {
        if (mProgressBar.getVisibility() != View.VISIBLE) {
            return;
        }
        List<Tag> myTags = DbTagsManager.getMyTags(false);
        for (Tag tmpTag : mTags) {
            if (mCheckedStates.get(tmpTag.getId()) != myTags.contains(tmpTag)) {
                return;
            }
        }
        mItemsAdded = true;
        mItemsRemoved = true;
        checkUpdateState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.empty_menu, menu);
        getSupportActionBar().setTitle(R.string.interests);
        return true;
    }

    private void initAppBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.interests);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Refilters mTags with the current query and shows the results; the adapter receives the
     * shared state map again.
     */
    private void doSearch() {
        if (mSearchQueryString != null) {
            mSearchMembersAdapter.updateTags(queryItems(mSearchQueryString), mCheckedStates);
            mSearchMembersRv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        mSearchQueryString = s;
        // A non-empty submit shows its results and then clears the field, without submitting the
        // empty text.
        if (mSearchQueryString.length() > 0) {
            doSearch();
            mSearchView.setOnQueryTextListener(null);
            mSearchView.setQuery("", false);
            mSearchView.setOnQueryTextListener(this);
        } else {
            // An empty submit restores the hint and hides and empties the result list.
            mSearchView.setQueryHint(MyApplication.Companion.getContext().getString(R.string.add_members));
            mSearchMembersRv.setVisibility(View.GONE);
            mSearchMembersAdapter.updateTags(new ArrayList<>(), mCheckedStates);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        mSearchQueryString = s;
        // Every text change refilters; clearing the text hides and empties the results.
        if (mSearchQueryString.length() > 0) {
            doSearch();
        } else {
            mSearchMembersRv.setVisibility(View.GONE);
            mSearchMembersAdapter.updateTags(new ArrayList<>(), mCheckedStates);
        }
        return true;
    }

    public void onQueryFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            if (mSearchQueryString != null && mSearchQueryString.length() > 0) {
                mSearchMembersRv.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Keeps mTags order and matches when the lowercased name contains the lowercased query.
     * Example: "Spo" matches "Sports" and "eSports".
     */
    private List<Tag> queryItems(String query) {
        List<Tag> queriedTags = new ArrayList<>();
        for (Tag user : mTags) {
            if (user.getName().toLowerCase().contains(query.toLowerCase())) {
                queriedTags.add(user);
            }
        }
        return queriedTags;
    }

    private void checkUpdateState() {
        // Finishes only when both halves are done, then resets both flags so the next Done starts
        // again from false.
        if (mItemsAdded && mItemsRemoved) {
            mProgressBar.setVisibility(View.GONE);
            mProgressBarInterceptor.setVisibility(View.GONE);
            Toaster.showToastShort(findViewById(android.R.id.content),
                    getString(R.string.tags_updated));
            mItemsAdded = false;
            mItemsRemoved = false;
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two layouts given integer tags in onCreate use this listener, so the cast
        // holds.
        int tag = (Integer) v.getTag();
        switch (tag) {
            case SELECT_ALL_TAG:
                // Toggles select-all and writes the new value into every entry, which overwrites
                // any single choices. Done is shown only when toggled on.
                mAllState = !mAllState;
                mAllCheckbox.setChecked(mAllState);
                for (Tag tmpTag : mTags) {
                    mCheckedStates.put(tmpTag.getId(), mAllState);
                }
                mMembersAdapter.updateStates(mCheckedStates);
                mSearchMembersAdapter.updateStates(mCheckedStates);
                if (mAllState) {
                    mDoneLayout.setVisibility(View.VISIBLE);
                } else {
                    mDoneLayout.setVisibility(View.GONE);
                }
                break;
            case DONE_TAG:
                // Builds the difference from the stored own tags. Example: stored {A, B} and
                // checked {B, C} give added [C] and removed [A].
                List<Tag> myTags = DbTagsManager.getMyTags(false);
                List<String> addedIds = new ArrayList<>();
                List<String> removedIds = new ArrayList<>();
                for (Tag tmpTag : mTags) {
                    if (mCheckedStates.get(tmpTag.getId())) {
                        if (!myTags.contains(tmpTag)) {
                            addedIds.add(tmpTag.getId());
                        }
                    } else {
                        if (myTags.contains(tmpTag)) {
                            removedIds.add(tmpTag.getId());
                        }
                    }
                }
                // When there are changes, the progress views stay up until checkUpdateState sees
                // both flags set. If only one list is empty, its flag is set here and the other
                // half's response completes the update.
                if (addedIds.size() > 0 || removedIds.size() > 0) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBarInterceptor.setVisibility(View.VISIBLE);
                    if (addedIds.size() > 0) {
                        TagsManager.addTags(null, addedIds);
                    } else {
                        mItemsAdded = true;
                    }
                    if (removedIds.size() > 0) {
                        TagsManager.removeTags(null, removedIds);
                    } else {
                        mItemsRemoved = true;
                        // Only this branch checks at once, because it is the last step; when both
                        // lists are empty, the else branch below runs instead.
                        checkUpdateState();
                    }
                } else {
                    // With no difference, no request is sent and only a toast is shown.
                    Toaster.showToastShort(findViewById(android.R.id.content),
                            MyApplication.Companion.getContext().getString(R.string.no_changes_detected));
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void handleMinionResponse(MessageType action) {
        // The response switch runs on the UI thread, because it changes views.
        runOnUiThread(() -> {
            switch (action) {
                case MY_TAGS:
                    // A MY_TAGS response only redraws the full list; the state map is not reloaded
                    // from storage.
                    if (mMembersAdapter != null) {
                        mMembersAdapter.update();
                    }
                    checkStoredTags();
                    break;
                case ADD_TAGS:
                    Log.i("all Tags", "allTags -> true");
                    mItemsAdded = true;
                    checkUpdateState();
                    break;
                case REMOVE_TAGS:
                    Log.i("news likes", "news likes -> true");
                    mItemsRemoved = true;
                    checkUpdateState();
                    break;
                default:
                    break;
            }
        });
    }

    private void bindMinionResponseReceiver() {
        mMinionResponseRcv = new MinionResponseReceiver();
        mMinionResponseRcv.registerHandler(this);
        // Listens for the company prefix plus "MINION_INTENT" at priority 1000, as the receivers
        // of the other screens do.
        IntentFilter filter = new IntentFilter(MyCompanyManager.getInstance().getPrefix() + "MINION_INTENT");
        filter.setPriority(1000);
        OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                .registerReceiver(mMinionResponseRcv, filter);
    }

    private void unbindMinionResponseReceiver() {
        // The null guard makes repeated unbinds do nothing.
        if (mMinionResponseRcv != null) {
            mMinionResponseRcv.unregisterHandler(this);
            OrderEnabledLocalBroadcastManager.getInstance(MyApplication.Companion.getContext())
                    .unregisterReceiver(mMinionResponseRcv);
            mMinionResponseRcv = null;
        }
    }

    /**
     * Toggles one tag's entry and pushes the new value to both adapters, so the row matches in
     * both lists. The select-all box is unchecked, but the other entries keep their values, and
     * Done is shown.
     */
    public class OnCheckboxClickedListener {
        public void onCheckboxClick(String id) {
            if (mAllState) {
                mAllState = false;
                mAllCheckbox.setChecked(false);
            }
            mCheckedStates.put(id, !mCheckedStates.get(id));
            mMembersAdapter.updateTag(id, mCheckedStates.get(id));
            mSearchMembersAdapter.updateTag(id, mCheckedStates.get(id));
            if (mDoneLayout.getVisibility() != View.VISIBLE) {
                mDoneLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}

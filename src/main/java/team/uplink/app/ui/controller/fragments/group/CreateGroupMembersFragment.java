/*
 * Runs the member-picking page of group creation: a search box over local users with the USER
 * role, and a list of chosen members. Search results come from DbManager and fill a second list.
 * Clicking a result adds the user to the member adapter and to CreateGroupManager, clears the
 * query and hides the results. Removing a member in the adapter removes it from the manager. Both
 * changes are reported to the host BaseEditGroupActivity through afterMembersChanged. With an
 * empty query, all users stay listed only while no member has been chosen. mSearchQueryString
 * holds the last query and drives the rule that shows results again when the box regains focus.
 */
package team.uplink.app.ui.controller.fragments.group;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import team.uplink.app.MyApplication;
import team.uplink.app.R;
import team.uplink.app.model.listeners.MembersChangedListener;
import team.uplink.app.model.listeners.UserClickedListener;
import team.uplink.app.model.manager.CreateGroupManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.User;
import team.uplink.app.model.objects.enums.UserRole;
import team.uplink.app.ui.controller.activities.group.BaseEditGroupActivity;
import team.uplink.app.ui.controller.adapters.user.CreateMembersAdapter;
import team.uplink.app.ui.controller.adapters.user.SearchUsersAdapter;

public class CreateGroupMembersFragment extends Fragment implements UserClickedListener, SearchView.OnQueryTextListener {

    private SearchView mSearchView;
    private RecyclerView mMembersRv;
    private CreateMembersAdapter mMembersAdapter;

    private String mSearchQueryString;

    private SearchUsersAdapter mSearchUsersAdapter;
    private RecyclerView mSearchMembersRv;

    public static CreateGroupMembersFragment newInstance() {
        return new CreateGroupMembersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.fragment_create_group_members, container, false);

        mSearchView = ret.findViewById(R.id.create_group_add_member_sv);
        // Starts empty rather than null, so the focus rule shows nothing until a query is typed.
        mSearchQueryString = "";
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setFocusable(true);
        mSearchView.requestFocusFromTouch();
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Shows results again only when the box gains focus while a non-empty query is
                // stored.
                if (b && mSearchQueryString != null && mSearchQueryString.length() > 0) {
                    mSearchMembersRv.setVisibility(View.VISIBLE);
                }
            }
        });

        // The adapter reports the removed member's id, and the manager removes the member by that
        // id; the position is not used here.
        mMembersAdapter = new CreateMembersAdapter(new MembersChangedListener(){
            @Override
            public void onMemberRemoved(int position, String memberId) {
                CreateGroupManager.getInstance().removeMember(memberId);
                ((BaseEditGroupActivity)getActivity()).afterMembersChanged();
            }
        });

        mMembersRv = ret.findViewById(R.id.create_group_members_rv);
        mMembersRv.setLayoutManager(new LinearLayoutManager(MyApplication.Companion.getContext()));
        mMembersRv.setAdapter(mMembersAdapter);

        // Starts with an empty list, which is replaced a few lines below.
        mSearchUsersAdapter = new SearchUsersAdapter(new ArrayList<>(), this);

        mSearchMembersRv = ret.findViewById(R.id.create_group_search_members_rv);
        mSearchMembersRv.setLayoutManager(new LinearLayoutManager(MyApplication.Companion.getContext()));
        mSearchMembersRv.setAdapter(mSearchUsersAdapter);

        // Before any typing, the results list shows every USER-role user.
        mSearchUsersAdapter.updateUsers(DbManager.getInstance().getUsers(UserRole.USER));
        mSearchMembersRv.setVisibility(View.VISIBLE);
        return ret;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Prefill runs on every view creation, whatever the group title is.
        prefillFields();
    }

    private void doSearch() {
        // Replaces the results with the DbManager query for the stored text and shows them.
        if (mSearchQueryString != null) {
            mSearchUsersAdapter.updateUsers(DbManager.getInstance().queryUsers(UserRole.USER, mSearchQueryString));
            mSearchMembersRv.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onQueryTextChange(String query) {
        mSearchQueryString = query;
        // Typing "an" queries with "an"; clearing the box shows every user again while no member
        // is chosen, and hides and empties the results once there is at least one.
        if (query.length() > 0) {
            doSearch();
        }
        else {
            if (CreateGroupManager.getInstance().getMembers().size() == 0) {
                mSearchMembersRv.setVisibility(View.VISIBLE);
                mSearchUsersAdapter.updateUsers(DbManager.getInstance().getUsers(UserRole.USER));
            }
            else {
                mSearchMembersRv.setVisibility(View.GONE);
                mSearchUsersAdapter.updateUsers(new ArrayList<>());
            }
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mSearchQueryString = query;
        if (query.length() > 0) {
            doSearch();
            // The listener is detached while the box is cleared, so setQuery("") does not reach
            // onQueryTextChange and wipe the results just shown; mSearchQueryString keeps the
            // submitted text.
            mSearchView.setOnQueryTextListener(null);
            mSearchView.setQuery("", false);
            mSearchView.setOnQueryTextListener(this);
        }
        else {
            // An empty submit restores the hint and hides and empties the results.
            mSearchView.setQueryHint(MyApplication.Companion.getContext().getString(R.string.add_members));
            mSearchMembersRv.setVisibility(View.GONE);
            mSearchUsersAdapter.updateUsers(new ArrayList<>());
        }
        ((BaseEditGroupActivity) getActivity()).hideSofKeyboard(mSearchView.getWindowToken());
        return true;
    }

    /**
     * Uses the same rule as the focus listener set in onCreateView.
     */
    public void onQueryFocusChanged(View v, boolean focused) {
        if (focused && mSearchQueryString != null && mSearchQueryString.length () > 0) {
            mSearchMembersRv.setVisibility(View.VISIBLE);
        }
    }

    private void prefillFields()  {
        // Loads the members already held by the manager, then applies the empty-query rule to
        // decide whether every user is listed.
        mMembersAdapter.updateMembers(CreateGroupManager.getInstance().getGroup().getMembers());
        onQueryTextChange("");
    }


    @Override
    public void onUserClicked(User user) {
        // add user to the form
        mMembersAdapter.addUser(user);
        // The user goes into both the adapter and the manager, so the list on screen and the
        // manager's members change together.
        CreateGroupManager.getInstance().addMember(user);
        mSearchMembersRv.setVisibility(View.GONE);
        mSearchQueryString = "";
        // With the listener attached, this reaches onQueryTextChange(""); at least one member now
        // exists, so the results stay hidden and are emptied.
        mSearchView.setQuery("", false);
        ((BaseEditGroupActivity)getActivity()).afterMembersChanged();
    }
}

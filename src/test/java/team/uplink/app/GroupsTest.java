/*
 * Drives the app's group screens end to end against StandInServer: each test logs anna in through
 * LoginTest.logIn, taps through real activities, and checks both the server's State and the app's
 * DbManager. Server state is seeded or read under the lock on server.state(), and screens are
 * awaited with mHost.until before being touched, because the app answers asynchronously. The
 * helpers chain in a fixed order: annaLogsIn, then a screen opener, then titleThenMembers and
 * pickMember on the create or edit pages. The lookups row and item search the current screen's
 * lists by visible text, returning null until the text shows, so the waits keep trying.
 */
package team.uplink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static team.uplink.app.Views.find;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Groups;
import standin.StandInServer;
import standin.State;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.model.objects.Group;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.chat.MulticastMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.PeerGroupMessagingOverviewActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.group.CreateGroupActivity;
import team.uplink.app.ui.controller.activities.group.EditGroupActivity;
import team.uplink.app.ui.controller.activities.group.GroupProfileActivity;
import team.uplink.app.ui.controller.activities.group.PeerGroupsActivity;
import team.uplink.app.ui.controller.activities.group.SelectCreateGroupActivty;
import team.uplink.app.ui.controller.activities.misc.MultiSelectUsersActivty;
import team.uplink.app.ui.controller.activities.user.UserProfileActivity;
import team.uplink.app.ui.controller.adapters.chat.PeerGroupMessagesOverviewAdapter;

/** Groups: anna starts chats and groups, edits, leaves and deletes them, and looks after her peer group. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Topic key for every group seeded here; the assertions look the group up by it at the server
     * and in DbManager.
     */
    private static final String LUNCH = "t/h/lunch";

    /**
     * A new host for each test; its until(label, condition) waits for a condition, and current()
     * is the activity on top, which every lookup below reads.
     */
    @Rule
    public final AppHost mHost = new AppHost();

    /** A private group the server holds before anna logs in. */
    private static void seedGroup(StandInServer server, String topic, String title, String owner, String... members) {
        // Builds the group straight into the server's state, so the app learns of it only at
        // login, or through an explicit push as in aGroupTheServerCreatesReachesItsMembers.
        State.Group g = new State.Group();
        g.topic = topic;
        g.title = title;
        // Type 1 is the value the create flow's groups are matched on in serverGroup, so seeded
        // and created groups have the same type.
        g.type = 1;
        g.owner = owner;
        // The owner is not added automatically; callers list every member, owner included, e.g.
        // seedGroup(..., "anna", "anna", "carla") gives two members.
        g.members.addAll(Arrays.asList(members));
        // Writes under the same lock on the state object that serverGroup and the log checks take,
        // so the put is not interleaved with their reads.
        synchronized (server.state()) {
            server.state().groups.put(topic, g);
        }
    }

    /** Anna logs in (she allowed the storage access the app asks for) and sees her chats. */
    private MainActivity annaLogsIn() {
        // Grants both storage permissions on the shadowed application so the app's permission
        // checks pass and no prompt stops the login flow.
        shadowOf(mHost.app()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Password must match the account the server holds for anna;
        // aWrongPasswordIsRefusedWithTheAppsError shows what a mismatch leads to.
        LoginTest.logIn(mHost, "anna", "anna-pass-1");
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);
        // The row for Ben Hofer stands for a loaded chat list; later helpers search that list and
        // would find nothing before it is filled.
        mHost.until("the chats", () -> row(R.id.groups_recycler_view, "Ben Hofer") != null);
        // Safe to cast only because the wait on the line before has seen MainActivity on top.
        return (MainActivity) mHost.current();
    }

    /**
     * Generic wait-then-cast: waits under the class's simple name as label until the top activity
     * is an instance, then returns it typed.
     */
    private <T extends Activity> T until(Class<T> screen) {
        mHost.until(screen.getSimpleName(), () -> screen.isInstance(mHost.current()));
        return screen.cast(mHost.current());
    }

    /** From the main screen's new-chat button to the create screen. */
    private SelectCreateGroupActivty openTheCreateScreen() {
        // The new-chat button is tapped on the MainActivity that annaLogsIn returned.
        annaLogsIn().findViewById(R.id.main_new_chat_fab).performClick();
        return until(SelectCreateGroupActivty.class);
    }

    /** The group's profile, opened from its image in the chats list. */
    private GroupProfileActivity openTheProfileOf(String title) {
        // Logs in first, so each test using this helper must seed its group before calling it.
        annaLogsIn();
        // Seeded groups may reach the list after the Ben Hofer row that annaLogsIn waited for, so
        // the group's own row is awaited too.
        mHost.until("the group's row", () -> row(R.id.groups_recycler_view, title) != null);
        // The tap goes to the row's image view rather than the row itself; tapping the row is what
        // openThePeerGroup does to open a chat.
        row(R.id.groups_recycler_view, title).findViewById(R.id.group_item_image_iv).performClick();
        return until(GroupProfileActivity.class);
    }

    /** On the create (or edit) screen: the title typed on the first page, then on to the members. */
    private void titleThenMembers(Activity screen, String title) {
        // Used for both CreateGroupActivity and EditGroupActivity, which share these view ids; the
        // field can appear late, so it is awaited rather than read at once.
        mHost.until("the title field", () -> screen.findViewById(R.id.create_group_name_et) != null);
        EditText titleEt = screen.findViewById(R.id.create_group_name_et);
        titleEt.setText(title);
        // The same next control moves from the title page to the members page here, and later
        // finishes the create or edit.
        screen.findViewById(R.id.create_group_next_layout).performClick();
        // One step lets the page change settle before the members page is searched.
        mHost.step();
    }

    /** On the members page: a colleague picked from the search list. */
    private void pickMember(Activity screen, String name) {
        ((SearchView) screen.findViewById(R.id.create_group_add_member_sv)).setQuery(name.substring(0, 3), false);
        // Only the first three letters are typed and the query is not submitted, e.g. "Ben Hofer"
        // becomes "Ben", so this relies on the list filtering as the user types.
        mHost.until(name + " in the search list", () -> row(R.id.create_group_search_members_rv, name) != null);
        row(R.id.create_group_search_members_rv, name).performClick();
        mHost.step();
    }

    /**
     * Fills the prompt and taps its send control; callers check delivery at the server, not here.
     */
    private void send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_prompt_et)).setText(text);
        chat.findViewById(R.id.message_prompt_enter).performClick();
    }

    /**
     * Finds the server's group of the given type whose members are exactly the listed ids, in any
     * order.
     */
    private State.Group serverGroup(StandInServer server, int type, String... members) {
        synchronized (server.state()) {
            for (State.Group g : server.state().groups.values()) {
                // containsAll plus equal size means an exact match for distinct ids: members
                // {anna, ben} match ("ben", "anna"), while {anna, ben, carla} fail on size.
                if (g.type == type && g.members.containsAll(Arrays.asList(members)) && g.members.size() == members.length) {
                    return g;
                }
            }
        }
        // Null when no group matches; callers either assert it is non-null or read fields from it
        // directly.
        return null;
    }

    @Test
    public void aOneOnOneChatStartsFromTheCreateScreen() {
        // Called first in every test here, before the app is launched through annaLogsIn.
        StandInServer server = AppHost.server();
        openTheCreateScreen();
        // Tapping a single colleague on the create screen starts a one-on-one chat without the
        // group pages.
        mHost.until("carla in the list", () -> row(R.id.members_rv, "Carla Novak") != null);
        row(R.id.members_rv, "Carla Novak").performClick();

        OneOnOneMessagingActivity chat = until(OneOnOneMessagingActivity.class);
        // The tests expect a one-on-one chat to be type 4 at the server, holding exactly carla and
        // anna.
        State.Group created = serverGroup(server, 4, "carla", "anna");
        // Ties the opened chat to the server's group: the topic passed in the intent extra must be
        // the one the server created.
        assertEquals(created.topic, chat.getIntent().getStringExtra("topic"));
    }

    @Test
    public void aGroupsProfileShowsItsMembers() {
        StandInServer server = AppHost.server();
        // Owner anna plus carla, both listed as members, so the profile should show two member
        // rows.
        seedGroup(server, LUNCH, "Lunch", "anna", "anna", "carla");
        openTheProfileOf("Lunch");
        mHost.until("carla among the members", () -> row(R.id.group_profile_members_rv, "Carla Novak") != null);
        // Carla's row was awaited above, so the list is filled by now and anna's row can be
        // checked directly.
        assertTrue(row(R.id.group_profile_members_rv, "Anna Berger") != null);
    }

    @Test
    public void aOneOnOneChatStartsFromAUsersProfile() {
        StandInServer server = AppHost.server();
        seedGroup(server, LUNCH, "Lunch", "anna", "anna", "carla");
        openTheProfileOf("Lunch");
        mHost.until("carla among the members", () -> row(R.id.group_profile_members_rv, "Carla Novak") != null);
        row(R.id.group_profile_members_rv, "Carla Novak").performClick();

        UserProfileActivity profile = until(UserProfileActivity.class);
        // The message button is tapped only once it is visible; a tap before then would not be a
        // user's tap.
        mHost.until("the message button", () -> profile.findViewById(R.id.user_profile_fab).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.user_profile_fab).performClick();

        until(OneOnOneMessagingActivity.class);
        // Checks only that a matching chat exists; the topic is compared in
        // aOneOnOneChatStartsFromTheCreateScreen.
        assertTrue(serverGroup(server, 4, "carla", "anna") != null);
    }

    @Test
    public void aPrivateGroupIsCreatedAndTakesMessages() {
        StandInServer server = AppHost.server();
        // The new-group entry on the create screen leads to CreateGroupActivity rather than to a
        // chat.
        openTheCreateScreen().findViewById(R.id.new_group_item).performClick();
        CreateGroupActivity create = until(CreateGroupActivity.class);
        titleThenMembers(create, "Project X");
        pickMember(create, "Ben Hofer");
        // Second tap on the next control, now on the members page, finishes the creation.
        create.findViewById(R.id.create_group_next_layout).performClick();

        UserGroupMessagingActivity chat = until(UserGroupMessagingActivity.class);
        // Anna is counted as a member though only Ben was picked, since the match requires exactly
        // these two.
        State.Group created = serverGroup(server, 1, "ben", "anna");
        assertEquals("Project X", created.title);
        assertEquals("anna", created.owner);
        send(chat, "Kick-off at nine");
        // Delivery is checked at the server: any stored message on the topic whose inner "t" field
        // holds the text, the same field text() fills.
        mHost.until("the text at the server", () -> server.state().messages(created.topic).stream()
                .anyMatch(m -> "Kick-off at nine".equals(m.inner.get("t").getAsString())));
    }

    /** The title and member chosen before the device turns are still the group's after it. */
    @Test
    public void aGroupBeingCreatedKeepsItsTitleAndMembersThroughARotation() {
        StandInServer server = AppHost.server();
        openTheCreateScreen().findViewById(R.id.new_group_item).performClick();
        CreateGroupActivity create = until(CreateGroupActivity.class);
        titleThenMembers(create, "Project Z");
        pickMember(create, "Ben Hofer");
        // recreate rebuilds the top activity as a configuration change would; the returned
        // instance replaces create for every later tap.
        CreateGroupActivity turned = (CreateGroupActivity) mHost.recreate();
        // One step lets the new instance restore its state before its members list is read.
        mHost.step();
        // item rather than row: the member entry is matched as a direct child of the list.
        assertTrue(item(R.id.create_group_members_rv, "Ben Hofer") != null);
        turned.findViewById(R.id.create_group_next_layout).performClick();

        until(UserGroupMessagingActivity.class);
        // The title typed on the old instance must have reached the server through the new one.
        assertEquals("Project Z", serverGroup(server, 1, "ben", "anna").title);
    }

    @Test
    public void aPrivateGroupIsCreatedWithAPicture() throws Exception {
        StandInServer server = AppHost.server();
        openTheCreateScreen().findViewById(R.id.new_group_item).performClick();
        CreateGroupActivity create = until(CreateGroupActivity.class);
        // The picture buttons are awaited because the create screen's pages fill after the
        // activity starts.
        mHost.until("the picture's buttons", () -> create.findViewById(R.id.create_group_load_image_layout) != null);
        // she picks a picture from the device's documents; the cropper the app starts answers with it cropped
        create.findViewById(R.id.create_group_load_image_layout).performClick();
        // The screen's pick request is taken from what UsersTest.answeredHere returns for it, so
        // it can be answered by hand.
        Intent pick = UsersTest.answeredHere(create).intent;
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3APictures%2Fteam.jpg");
        // Registers JPEG bytes from UsersTest.jpeg() for the picked URI, so the app can read the
        // image through the content resolver.
        shadowOf(mHost.app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(UsersTest.jpeg()));
        // Answers the pick request with the picked URI; the app is expected to follow it with a
        // crop request.
        mHost.result(pick, Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = UsersTest.answeredHere(create).intent;
        // Runs the real cropper activity with the crop request, so the cropped result comes from
        // the cropper library itself.
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        // Feeds the cropper's result code and intent back to the create screen as its answer.
        mHost.result(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        titleThenMembers(create, "Project Y");
        pickMember(create, "Ben Hofer");
        create.findViewById(R.id.create_group_next_layout).performClick();

        // The create screen finishing is the signal that creation and upload are done, since the
        // group chat screen is not awaited here.
        mHost.until("the picture uploaded", () -> create.isFinishing());
        State.Group created = serverGroup(server, 1, "ben", "anna");
        assertEquals("Project Y", created.title);
        // The server must hold a picture filed under "gp" and the new group's topic.
        assertTrue(server.media().picture("gp", created.topic) != null);
        mHost.until("the group in the chats tab", () -> mHost.current() instanceof MainActivity
                && row(R.id.groups_recycler_view, "Project Y") != null);
    }

    @Test
    public void aTitleWithASlashIsRefused() {
        StandInServer server = AppHost.server();
        openTheCreateScreen().findViewById(R.id.new_group_item).performClick();
        CreateGroupActivity create = until(CreateGroupActivity.class);
        // The title holds a slash; everything after this is expected not to create a group.
        titleThenMembers(create, "North/South");
        pickMember(create, "Ben Hofer");
        create.findViewById(R.id.create_group_next_layout).performClick();

        // Fifty steps give the app time to send a request if it were going to, before the absence
        // of one is asserted.
        for (int i = 0; i < 50; i++) {
            mHost.step();
        }
        // Still on the create screen means the title was not accepted.
        assertTrue(mHost.current() instanceof CreateGroupActivity);
        synchronized (server.state()) {
            // No log line mentions group_create, so nothing was sent to create the group; read
            // under the state lock.
            assertFalse(server.state().log.stream().anyMatch(l -> l.contains("group_create")));
        }
    }

    @Test
    public void aGroupsTitleAndMembersAreEdited() {
        StandInServer server = AppHost.server();
        // Anna owns this group, so the profile offers her the edit button tapped below.
        seedGroup(server, LUNCH, "Lunch", "anna", "anna", "carla");
        GroupProfileActivity profile = openTheProfileOf("Lunch");
        profile.findViewById(R.id.group_profile_fab).performClick();
        EditGroupActivity edit = until(EditGroupActivity.class);
        // The edit screen reuses the create screen's title page.
        titleThenMembers(edit, "Lunch club");
        // a submitted search keeps its results
        ((SearchView) edit.findViewById(R.id.create_group_add_member_sv)).setQuery("Ben", true);
        // After a submitted search the result row must still be there, before pickMember types its
        // own query.
        mHost.until("ben in the submitted search's list", () -> row(R.id.create_group_search_members_rv, "Ben Hofer") != null);
        pickMember(edit, "Ben Hofer");
        mHost.until("carla among the members", () -> item(R.id.create_group_members_rv, "Carla Novak") != null);
        // Carla is removed with her entry's cancel icon, which leaves exactly anna and ben.
        item(R.id.create_group_members_rv, "Carla Novak").findViewById(R.id.create_group_member_item_cancel_iv).performClick();
        mHost.step();
        edit.findViewById(R.id.create_group_next_layout).performClick();

        // The edit screen finishing marks the edit as sent.
        mHost.until("the edit done", edit::isFinishing);
        State.Group lunch = server.state().groups.get(LUNCH);
        assertEquals("Lunch club", lunch.title);
        // Sorted before comparing because the server's member order is not fixed, e.g. [ben, anna]
        // becomes [anna, ben].
        assertEquals(List.of("anna", "ben"), lunch.members.stream().sorted().toList());
        // The app's local copy must pick up the new title too, not only the server.
        mHost.until("the new title in the app", () -> "Lunch club".equals(DbManager.getInstance().getGroup(LUNCH).getTitle()));
    }

    /** The first entry of the long-press dialog, then OK. */
    private void longPressFirstChoice(String title) {
        // The long press opens a dialog of choices for the group.
        row(R.id.groups_recycler_view, title).performLongClick();
        MaterialDialog choices = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Entries are awaited because the dialog's list is laid out after the dialog opens.
        mHost.until("the choices", () -> choices.getRecyclerView().getChildCount() > 0);
        choices.getRecyclerView().getChildAt(0).performClick();
        // The step lets the confirmation dialog open; the latest dialog read next is that one, not
        // the choices.
        mHost.step();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void aGroupIsLeft() {
        StandInServer server = AppHost.server();
        // Carla owns the group and anna is only a member; the same first choice then removes anna
        // instead of the group.
        seedGroup(server, LUNCH, "Lunch", "carla", "carla", "anna");
        annaLogsIn();
        mHost.until("the group's row", () -> row(R.id.groups_recycler_view, "Lunch") != null);
        longPressFirstChoice("Lunch");

        // The group stays at the server with anna gone from its members.
        mHost.until("anna out of the group", () -> !server.state().groups.get(LUNCH).members.contains("anna"));
        mHost.until("the group gone from the app", () -> DbManager.getInstance().getGroup(LUNCH) == null);
    }

    @Test
    public void anOwnGroupIsDeleted() {
        StandInServer server = AppHost.server();
        // Anna is owner and sole member; here the first choice removes the whole group at the
        // server.
        seedGroup(server, LUNCH, "Solo", "anna", "anna");
        annaLogsIn();
        mHost.until("the group's row", () -> row(R.id.groups_recycler_view, "Solo") != null);
        longPressFirstChoice("Solo");

        mHost.until("the group deleted at the server", () -> !server.state().groups.containsKey(LUNCH));
        // Deleting also clears the group from the app's local store.
        mHost.until("the group gone from the app", () -> DbManager.getInstance().getGroup(LUNCH) == null);
    }

    @Test
    public void aGroupTheServerCreatesReachesItsMembers() {
        StandInServer server = AppHost.server();
        // Logs in before seeding, so the app can only learn of the group through the push below.
        annaLogsIn();
        seedGroup(server, LUNCH, "Friday lunch", "ben", "ben", "anna");
        // Pushes the seeded group to its members with the "g_c" kind, as the server would after
        // creating it.
        Groups.push(server, server.state().groups.get(LUNCH), "g_c");

        mHost.until("the new group's row", () -> row(R.id.groups_recycler_view, "Friday lunch") != null);
        Group group = DbManager.getInstance().getGroup(LUNCH);
        // Both members, ben and anna, reach the local store with the group.
        assertEquals(2, group.getMembers().size());
    }

    private static JsonObject text(String text) {
        // Builds the inner message body: "ty" set to "t" and the text under "t", the field the
        // delivery checks read back.
        JsonObject inner = new JsonObject();
        inner.addProperty("ty", "t");
        inner.addProperty("t", text);
        return inner;
    }

    /** Anna, admin of the Linz peers, opens the peer group from her chats. */
    private PeerGroupsActivity openThePeerGroup() {
        // Anna's chats already include the peer group row, which is awaited like any other.
        annaLogsIn();
        mHost.until("the peer group's row", () -> row(R.id.groups_recycler_view, "Linz peers") != null);
        row(R.id.groups_recycler_view, "Linz peers").performClick();
        return until(PeerGroupsActivity.class);
    }

    @Test
    public void anAdminReadsTheMessagesAcrossHerPeerGroup() {
        StandInServer server = AppHost.server();
        // Seeds one message for each peer on that peer's own topic, with the sender's device and
        // user ids.
        server.state().addMessage("pg-linz/ben", "ben-phone", "ben", text("Van is back"));
        server.state().addMessage("pg-linz/carla", "carla-phone", "carla", text("Need a day off"));
        openThePeerGroup();
        // The overview entry's label comes from the app's own string resource, so the row is found
        // by its displayed text.
        String overview = mHost.app().getString(R.string.overview);
        mHost.until("the overview entry", () -> row(R.id.peer_groups_overview_recycler_view, overview) != null);
        row(R.id.peer_groups_overview_recycler_view, overview).performClick();

        PeerGroupMessagingOverviewActivity across = until(PeerGroupMessagingOverviewActivity.class);
        RecyclerView messages = across.findViewById(R.id.messenger_recycler_view);
        // Both texts must reach the overview's adapter, read through holds.
        mHost.until("ben's and carla's texts", () -> holds(messages, "Van is back") && holds(messages, "Need a day off"));
    }

    @Test
    public void anAdminMessagesSeveralPeersAtOnce() {
        StandInServer server = AppHost.server();
        PeerGroupsActivity peers = openThePeerGroup();
        shadowOf(peers).clickMenuItem(R.id.action_new_broadcast);
        MultiSelectUsersActivty select = until(MultiSelectUsersActivty.class);
        // Selecting all users, then done, sends to every peer of the group.
        select.findViewById(R.id.all_users_item).performClick();
        select.findViewById(R.id.done_layout).performClick();

        MulticastMessagingActivity multicast = until(MulticastMessagingActivity.class);
        send(multicast, "Meeting moved to 10");
        // One text typed once must arrive at each peer's own topic, ben's and carla's.
        for (String topic : List.of("pg-linz/ben", "pg-linz/carla")) {
            mHost.until("the text on " + topic, () -> server.state().messages(topic).stream()
                    .anyMatch(m -> "Meeting moved to 10".equals(m.inner.get("t").getAsString())));
        }
    }

    @Test
    public void anAdminPicksOnePeerByTappingHisCheckBox() {
        // The server is started though its handle is not kept; the test checks only the app's
        // intent.
        AppHost.server();
        shadowOf(openThePeerGroup()).clickMenuItem(R.id.action_new_broadcast);
        MultiSelectUsersActivty select = until(MultiSelectUsersActivty.class);
        mHost.until("ben's row", () -> row(R.id.members_rv, "Ben Hofer") != null);
        View ben = row(R.id.members_rv, "Ben Hofer");
        View box = ben.findViewById(R.id.user_item_checkbox);
        // Aims at the middle of the box from its left, top, width and height; e.g. left 10 and
        // width 40 give x = 30.
        float x = box.getLeft() + box.getWidth() / 2f, y = box.getTop() + box.getHeight() / 2f;
        // Down at time 0 and up at 10 ms on the same point is a short tap, routed through the row
        // to the checkbox.
        ben.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        ben.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        mHost.step();
        select.findViewById(R.id.done_layout).performClick();

        // Only ben was tapped, so the multicast screen gets a user list of just "ben".
        assertEquals(List.of("ben"), until(MulticastMessagingActivity.class).getIntent().getStringArrayListExtra("users"));
    }

    /** Whether the overview's list holds a message with the text. */
    private static boolean holds(RecyclerView list, String text) {
        // The list of messages may be null before it loads, and entries are null-checked too, so
        // the wait keeps trying instead of failing.
        List<CommMessage> held = ((PeerGroupMessagesOverviewAdapter) list.getAdapter()).getMessages();
        return held != null && held.stream().anyMatch(m -> m != null && text.equals(m.getText()));
    }

    // ---------------------------------------------------------------- finding what a screen shows

    /** The clickable row of the current screen's list that shows the text. */
    private View row(int listId, String text) {
        // Null when the current screen has no such list, e.g. during a screen change, so callers'
        // waits keep trying.
        RecyclerView list = mHost.current().findViewById(listId);
        // Row matching is done by Views.row on the found list.
        return list == null ? null : Views.row(list, text);
    }

    /** The item of the current screen's list that shows the text. */
    private View item(int listId, String text) {
        // Unlike row, returns the direct child of the list that contains the text anywhere inside
        // it, found with Views.find.
        RecyclerView list = mHost.current().findViewById(listId);
        // The null check in the loop test returns null at once when the list is absent.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

}

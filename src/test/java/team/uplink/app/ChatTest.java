/*
 * Exercises chat features end to end. Each test resets the server with AppHost.server(), logs the
 * anna account in through the real screens and opens a chat row. The Ben rule meanwhile drives a
 * second MQTT client that subscribes to t/# and publishes raw JSON payloads. Assertions poll with
 * until(), which steps the main looper, services and activities each round. They check one of
 * three views of the same conversation: the server's recorded state, the app's database read
 * through DbChatsManager and DbManager, or the RecyclerView on screen.
 */
package team.uplink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static team.uplink.app.Views.find;
import static team.uplink.app.Views.row;
import static team.uplink.app.Views.shows;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;

import java.util.List;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;


import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.manager.db.DbChatsManager;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.mqtt.objects.enums.MessageStatus;
import team.uplink.app.mqtt.objects.messages.communication.CommMessage;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.chat.BaseMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.OneOnOneMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.TagGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.chat.UserGroupMessagingActivity;
import team.uplink.app.ui.controller.activities.misc.ForwardMessageActivity;
import team.uplink.app.ui.controller.activities.misc.SearchMessagesActivity;
import team.uplink.app.ui.controller.adapters.chat.BaseMessengerAdapter;

/** Chats between two seeded users: anna in the app, ben on a second client of the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Key of the one-on-one chat between the two seeded accounts; server lookups, database reads
     * and Ben's publishes all use it.
     */
    private static final String TOPIC = "t/h/anna-ben";

    /**
     * The host rule ends the app's process after each test, so no chat state carries over between
     * tests.
     */
    @Rule
    public final AppHost mHost = new AppHost();

    /**
     * Ben disconnects in after(); a test that never calls connects() leaves his client null, which
     * after() skips.
     */
    @Rule
    public final Ben mBen = new Ben();

    /** Anna logs in and opens her chat with Ben from the chats tab. */
    private OneOnOneMessagingActivity annaOpensTheChatWithBen() {
        // "Ben Hofer" is the title of that chat's row in the chats tab.
        return annaOpens("Ben Hofer", OneOnOneMessagingActivity.class);
    }

    /** Anna logs in and opens the chat of the row from the chats tab. */
    private <T extends Activity> T annaOpens(String title, Class<T> screen) {
        // she allowed the storage access the app asks for before it opens a chat
        org.robolectric.Shadows.shadowOf(mHost.app()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The login goes through the real screens on the same host, so the app's stored session
        // comes from this run only.
        LoginTest.logIn(mHost, "anna", "anna-pass-1");
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);
        // The row exists only once the chat list has loaded; row() returns null until then, so it
        // is polled before the click.
        mHost.until("the chat row", () -> row(mHost.current().findViewById(R.id.groups_recycler_view), title) != null);
        row(mHost.current().findViewById(R.id.groups_recycler_view), title).performClick();
        // isInstance is used because the screen class is a parameter; the cast below is checked by
        // this wait.
        mHost.until("the chat", () -> screen.isInstance(mHost.current()));
        return screen.cast(mHost.current());
    }




    @Test
    public void aTextSentInTheChatIsDeliveredAndTheOtherUserReceivesIt() throws Exception {
        StandInServer server = AppHost.server();
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        // Ben subscribes after the chat opens, so only what is published from then on lands in his
        // received list.
        mBen.connects("t/#");

        ((EditText) chat.findViewById(R.id.message_prompt_et)).setText("Hello Ben");
        chat.findViewById(R.id.message_prompt_enter).performClick();

        // The match is a substring of the raw payload, so the text is found inside whatever JSON
        // the app sends.
        mHost.until("ben's copy", () -> mBen.received.stream().anyMatch(m -> m.contains("Hello Ben")));
        // Exactly one message on the topic: a resend or duplicate publish would raise the count.
        assertEquals(1, server.state().messages(TOPIC).size());
        // The DELIVERED status is set after the server's answer reaches the app, so it is polled
        // rather than asserted at once.
        mHost.until("the delivered mark", () -> delivered("Hello Ben"));
    }

    /**
     * Checks only the first stored message with exactly this text among up to 50 read for the
     * topic. It returns false when the text is missing, so it can be polled until the status turns
     * DELIVERED.
     */
    private static boolean delivered(String text) {
        for (CommMessage message : DbChatsManager.getMessages(TOPIC, Long.MAX_VALUE, 50)) {
            if (text.equals(message.getText())) {
                return message.getStatus() == MessageStatus.DELIVERED;
            }
        }
        return false;
    }

    @Test
    public void typingIsShownToTheOtherSide() throws Exception {
        AppHost.server();
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        mBen.connects("t/#");

        // anna types: ben is told
        ((EditText) chat.findViewById(R.id.message_prompt_et)).setText("Hel");
        // Anna's typing is seen when a payload on Ben's subscription carries both the c_t type Ben
        // uses below and her account name.
        mHost.until("anna's typing at ben", () -> mBen.received.stream().anyMatch(m -> m.contains("c_t") && m.contains("anna")));

        // ben types: anna's chat shows it
        mBen.publish(TOPIC, "{\"ty\":\"c_t\",\"u\":\"ben\"}".getBytes(), 0, false);
        // The typing indicator is read from the adapter's state, not from a drawn row.
        RecyclerView messages = chat.findViewById(R.id.messenger_recycler_view);
        mHost.until("ben's typing in the chat", () -> ((BaseMessengerAdapter) messages.getAdapter()).typingVisible());
    }

    @Test
    public void theHistoryIsLoadedWhenTheChatOpens() throws Exception {
        AppHost.server();
        mBen.connects("t/#");
        // Published before anna logs in, so the text can reach the chat only through the history
        // loaded when it opens.
        mBen.publish(TOPIC, "{\"ty\":\"t\",\"t\":\"Sent before you came\"}".getBytes(), 1, false);
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();

        // shows() searches the whole window, so the text may be in any row.
        mHost.until("the earlier text", () -> shows(chat.getWindow().getDecorView(), "Sent before you came"));

        // a text shows as typed: no markup is read from it and its line breaks stay
        mBen.publish(TOPIC, "{\"ty\":\"t\",\"t\":\"Fish <b>or</b> meat?\\nOr both\"}".getBytes(), 1, false);
        // The escaped \n in the JSON becomes a real line break, and the tags stay literal in the
        // expected string. A match proves the text was neither read as HTML nor joined into one
        // line.
        mHost.until("the text as typed", () -> shows(chat.getWindow().getDecorView(), "Fish <b>or</b> meat?\nOr both"));
    }

    @Test
    public void aSentTextCanBeDeleted() throws Exception {
        StandInServer server = AppHost.server();
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        ((EditText) chat.findViewById(R.id.message_prompt_et)).setText("Delete me");
        chat.findViewById(R.id.message_prompt_enter).performClick();
        mHost.until("the delivered mark", () -> delivered("Delete me"));
        // The id is read from the database after delivery, so it is the message the server knows.
        String id = message("Delete me").getId();

        // a long click on the row hands the message to the screen, which offers its actions
        chat.onLongClickedOnMessage(id, "anna");
        // The first dialog lists the actions; delete opens a confirm dialog, which the next line
        // accepts through its positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // The server's copy goes first; the app then drops its own, checked next.
        mHost.until("the server's delete", () -> server.state().messages(TOPIC).isEmpty());
        // message() returns null once no stored message of the topic has the text.
        mHost.until("the text gone", () -> message("Delete me") == null);
    }

    @Test
    public void afterDeletingHerTextsBensTextIsShownOnce() throws Exception {
        // The one-on-one chat variant of the shared scenario below.
        olderTextsAreShownOnceAfterDeletes("Ben Hofer", TOPIC, OneOnOneMessagingActivity.class);
    }

    @Test
    public void theChannelsOlderTextsAreShownOnceAfterDeletes() throws Exception {
        // The same scenario in a tag group channel, with its own topic and screen class.
        olderTextsAreShownOnceAfterDeletes("Team North", "t/g/team-north", TagGroupMessagingActivity.class);
    }

    /**
     * Anna wrote from her tablet and Ben answered before she logged in on the phone; her last text reaches the
     * phone while it shows the chats tab. She opens the chat (which asks the server twice for older texts) and
     * deletes her texts: Ben's stays, once.
     */
    private void olderTextsAreShownOnceAfterDeletes(String title, String topic, Class<? extends BaseMessagingActivity> screen) throws Exception {
        StandInServer server = AppHost.server();
        // The channel may already hold seeded texts, so counts are relative. With before = 2, the
        // server must reach 4 once the tablet and Ben have published.
        int before = server.state().messages(topic).size();
        mBen.connects("t/#");
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("anna");
        options.setPassword("anna-pass-1".toCharArray());
        // A second client id on the same account acts as anna's other device.
        MqttClient tablet = new MqttClient("ssl://northwind.example:8883", "anna-tablet", new MemoryPersistence());
        tablet.connect(options);
        tablet.publish(topic, "{\"ty\":\"t\",\"t\":\"Meeting at ten\"}".getBytes(), 1, false);
        mBen.publish(topic, "{\"ty\":\"t\",\"t\":\"Ok, noted\"}".getBytes(), 1, false);
        // Both texts must be at the server before the phone logs in, so they come to it as
        // history.
        mHost.until("both texts at the server", () -> server.state().messages(topic).size() == before + 2);
        // Granted as in annaOpens, since the app asks for storage access before it opens a chat.
        org.robolectric.Shadows.shadowOf(mHost.app()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LoginTest.logIn(mHost, "anna", "anna-pass-1");
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);
        // Published after the main screen is current, so this text arrives live while the chats
        // tab shows.
        tablet.publish(topic, "{\"ty\":\"t\",\"t\":\"Room 4\"}".getBytes(), 1, false);
        tablet.disconnect();
        // The live text must be stored before the chat opens, so the history requests overlap a
        // message the app already has.
        mHost.until("her last text on the phone", () -> message(topic, "Room 4") != null);
        mHost.until("the chat row", () -> row(mHost.current().findViewById(R.id.groups_recycler_view), title) != null);
        row(mHost.current().findViewById(R.id.groups_recycler_view), title).performClick();
        mHost.until("the chat", () -> screen.isInstance(mHost.current()));
        BaseMessagingActivity chat = screen.cast(mHost.current());
        Thread.sleep(300); // the phone is busy drawing the chat while the server answers its two asks for older texts
        RecyclerView messages = chat.findViewById(R.id.messenger_recycler_view);
        // The older text shows only after the history answers arrive.
        mHost.until("the earlier texts", () -> shows(messages, "Meeting at ten"));

        for (String text : new String[] {"Meeting at ten", "Room 4"}) {
            // The author is given as anna, since these are her own texts.
            chat.onLongClickedOnMessage(message(topic, text).getId(), "anna");
            ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
            ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
            // Waiting for the local delete keeps each round's getLatestDialog() on that round's
            // dialogs.
            mHost.until("the delete of " + text, () -> message(topic, text) == null);
        }
        // Only Ben's new text is left at the server: before + 1, e.g. 2 + 1 = 3 with two seeded
        // texts.
        assertEquals(before + 1, server.state().messages(topic).size());
        List<CommMessage> rows = ((BaseMessengerAdapter) messages.getAdapter()).getMessages();
        assertEquals(before + 3, rows.size()); // two "deleted" lines, Ben's text and what the chat held before
        // Exactly one row with Ben's text: the two history requests and the deletes must not add
        // it twice.
        assertEquals(1, rows.stream().filter(m -> "Ok, noted".equals(m.getText())).count());
    }

    /**
     * Shorthand for the one-on-one topic.
     */
    private static CommMessage message(String text) {
        return message(TOPIC, text);
    }

    /**
     * Returns the first match among up to 50 stored messages of the topic, or null; each test uses
     * distinct texts, so the first match is the one meant.
     */
    private static CommMessage message(String topic, String text) {
        for (CommMessage message : DbChatsManager.getMessages(topic, Long.MAX_VALUE, 50)) {
            if (text.equals(message.getText())) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void theOtherUserCanBeReportedFromHisMessage() throws Exception {
        StandInServer server = AppHost.server();
        mBen.connects("t/#");
        // Sent before anna logs in, so it reaches the chat as history.
        mBen.publish(TOPIC, "{\"ty\":\"t\",\"t\":\"Something rude\"}".getBytes(), 1, false);
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        mHost.until("ben's text", () -> message("Something rude") != null);

        // The author is given as ben, so the offered actions are those for another user's message.
        chat.onLongClickedOnMessage(message("Something rude").getId(), "ben");
        ShadowDialog.getLatestDialog().findViewById(R.id.report_user).performClick();

        mHost.until("the report at the server", () -> !server.state().reports.isEmpty());
        // The report's "i" field holds the reported account and "by" the reporter.
        assertEquals("ben", server.state().reports.get(0).get("i").getAsString());
        assertEquals("anna", server.state().reports.get(0).get("by").getAsString());
    }

    @Test
    public void aMessageCanBeMarkedDone() throws Exception {
        StandInServer server = AppHost.server();
        mBen.connects("t/#");
        mBen.publish(TOPIC, "{\"ty\":\"t\",\"t\":\"Please check\"}".getBytes(), 1, false);
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        mHost.until("ben's text", () -> message("Please check") != null);

        chat.onLongClickedOnMessage(message("Please check").getId(), "ben");
        ShadowDialog.getLatestDialog().findViewById(R.id.mark_as_done).performClick();

        // get(0) is Ben's text, the only message on the topic; its done marks are keyed by account
        // name.
        mHost.until("the mark at the server", () -> server.state().messages(TOPIC).get(0).doneMarks.containsKey("anna"));
        mHost.until("anna's mark in the app", () -> message("Please check").getDoneMarks().stream()
                .anyMatch(mark -> "anna".equals(mark.getUserId())));
    }

    @Test
    public void olderHistoryLoadsWhenScrollingUp() throws Exception {
        AppHost.server();
        mBen.connects("t/#");
        // Sixty texts, more than the app shows at first.
        for (int i = 1; i <= 60; i++) {
            mBen.publish(TOPIC, ("{\"ty\":\"t\",\"t\":\"Text " + i + "\"}").getBytes(), 1, false);
        }
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        RecyclerView messages = chat.findViewById(R.id.messenger_recycler_view);
        // At least 50 but fewer than 60 shows that only part of the history was loaded at first.
        mHost.until("the first page", () -> messages.getAdapter().getItemCount() >= 50);
        assertTrue(messages.getAdapter().getItemCount() < 60);

        // the list is reversed: the older texts lie above
        mHost.until("the oldest text", () -> {
            // Each poll scrolls far up again to ask for another page, since one scroll loads at
            // most one more.
            messages.scrollBy(0, -100000);
            // The filter skips null entries in the adapter's list.
            return ((BaseMessengerAdapter) messages.getAdapter()).getMessages().stream()
                    .anyMatch(m -> m != null && "Text 1".equals(m.getText()));
        });
    }

    @Test
    public void annaLeavesTheChat() throws Exception {
        StandInServer server = AppHost.server();
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();

        Toolbar toolbar = chat.findViewById(R.id.messenger_toolbar);
        // The menu item is polled for because the toolbar's menu may not be built when the chat
        // first shows.
        mHost.until("the chat's menu", () -> toolbar.getMenu().findItem(R.id.messenger_menu_item_delete_group) != null);
        toolbar.getMenu().findItem(R.id.messenger_menu_item_delete_group).getActionView().performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // The server must have removed anna from the group's members.
        mHost.until("anna out of the chat", () -> !server.state().groups.get(TOPIC).members.contains("anna"));
        // Leaving also closes the chat screen.
        assertTrue(chat.isFinishing());
    }

    @Test
    public void messagesAreFoundBySearch() throws Exception {
        AppHost.server();
        mBen.connects("t/#");
        mBen.publish(TOPIC, "{\"ty\":\"t\",\"t\":\"Lunch at noon?\"}".getBytes(), 1, false);
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        mHost.until("ben's text", () -> message("Lunch at noon?") != null);

        Toolbar toolbar = chat.findViewById(R.id.messenger_toolbar);
        mHost.until("the chat's menu", () -> toolbar.getMenu().findItem(R.id.messenger_menu_item_search) != null);
        // The search item's action view opens a separate activity, which the host starts on its
        // next step.
        toolbar.getMenu().findItem(R.id.messenger_menu_item_search).getActionView().performClick();
        mHost.until("the search", () -> mHost.current() instanceof SearchMessagesActivity);

        ((SearchView) mHost.current().findViewById(R.id.messages_search_sv)).setQuery("lunch", false);
        RecyclerView found = mHost.current().findViewById(R.id.search_messages_recycler_view);
        // The query is lower case and the text is not, so a match shows the search ignores case.
        mHost.until("the match", () -> shows(found, "Lunch at noon?"));
        // Only the one matching text is listed.
        assertEquals(1, found.getAdapter().getItemCount());
    }

    @Test
    public void aTextIsForwardedToAnotherChat() throws Exception {
        StandInServer server = AppHost.server();
        mBen.connects("t/#");
        mBen.publish(TOPIC, "{\"ty\":\"t\",\"t\":\"Pass it on\"}".getBytes(), 1, false);
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        mHost.until("ben's text", () -> message("Pass it on") != null);

        chat.onLongClickedOnMessage(message("Pass it on").getId(), "ben");
        ShadowDialog.getLatestDialog().findViewById(R.id.forward).performClick();
        mHost.until("the forward screen", () -> mHost.current() instanceof ForwardMessageActivity);
        ForwardMessageActivity forward = (ForwardMessageActivity) mHost.current();
        // tapRow picks the target chat in the forward screen's list.
        ShareTest.tapRow(forward.findViewById(R.id.groups_recycler_view), "Team North");
        forward.findViewById(R.id.done_layout).performClick();

        // Ben's t/# subscription also covers the channel, so the forwarded copy reaches his list.
        mHost.until("ben's copy in team north", () -> mBen.received.stream()
                .anyMatch(m -> m.contains("t/g/team-north") && m.contains("Pass it on")));
        // The forward is stored under anna, not under Ben who wrote the text.
        assertEquals("anna", server.state().messages("t/g/team-north").get(0).userId);
        // The forward screen closes once it has sent.
        mHost.until("the forward screen done", forward::isFinishing);
    }

    @Test
    public void aTextSentOfflineIsMarkedAndSentWhenTheDeviceIsOnlineAgain() throws Exception {
        StandInServer server = AppHost.server();
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        // With the network off and the server stopped, neither a reconnect nor a send can succeed.
        mHost.online(false);
        server.stop();
        mHost.until("the lost connection", () -> !MyUserManager.getInstance().isConnected());

        ((EditText) chat.findViewById(R.id.message_prompt_et)).setText("Are you there?");
        chat.findViewById(R.id.message_prompt_enter).performClick();
        RecyclerView messages = chat.findViewById(R.id.messenger_recycler_view);
        // The last child is the newest row; the visible forward_rl view is what the test treats as
        // the failed mark.
        mHost.until("the failed mark", () -> shows(messages.getChildAt(messages.getChildCount() - 1), "Are you there?")
                && messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.forward_rl).getVisibility() == View.VISIBLE);
        // The text stays PENDING in the database until it can be sent.
        assertEquals(MessageStatus.PENDING, message("Are you there?").getStatus());

        // back online: the app connects again and sends what is pending
        server = server.restart();
        // Ben connects only now, to the restarted server, so his list holds only what is sent
        // after the restart.
        mBen.connects("t/#");
        // The connectivity broadcast is what tells the app it can connect again.
        mHost.online(true);
        mHost.until("ben's copy", () -> mBen.received.stream().anyMatch(m -> m.contains("Are you there?")));
        mHost.until("the delivered mark", () -> delivered("Are you there?"));
        // One message at the server: the pending text was sent once, not again on each reconnect.
        assertEquals(1, server.state().messages(TOPIC).size());
    }

    @Test
    public void annaDeletesTheChatBenLeft() throws Exception {
        StandInServer server = AppHost.server();
        OneOnOneMessagingActivity chat = annaOpensTheChatWithBen();
        mBen.connects("t/#");
        // Ben asks the server from his own client to take him out of the chat, so the app learns
        // of it only through the server.
        mBen.publish("b/m/v1/group_remove_me", ("{\"p\":\"" + TOPIC + "\",\"d\":1}").getBytes(), 1, false);
        // the chat itself knows (it takes the stored group on the UI thread), not only the database
        mHost.until("ben gone from the chat", () -> Views.shows(chat.findViewById(R.id.messenger_recycler_view), "Ben Hofer was removed"));

        Toolbar toolbar = chat.findViewById(R.id.messenger_toolbar);
        toolbar.getMenu().findItem(R.id.messenger_menu_item_delete_group).getActionView().performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        // A log entry from anna on the group_delete topic shows the app asked the server to delete
        // the group.
        mHost.until("the delete at the server", () -> server.state().log.stream().anyMatch(l -> l.startsWith("anna b/m/v1/group_delete")));
        // The server has dropped the group itself, not only anna's membership.
        assertFalse(server.state().groups.containsKey(TOPIC));
        // The app removes its stored group once the server has answered.
        mHost.until("the chat gone in the app", () -> DbManager.getInstance().getGroup(TOPIC) == null);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void aTextSentInTheTeamsChannelReachesItsMembers() throws Exception {
        StandInServer server = AppHost.server();
        // Team North opens as a tag group screen, not a one-on-one chat.
        TagGroupMessagingActivity chat = annaOpens("Team North", TagGroupMessagingActivity.class);
        mBen.connects("t/#");

        ((EditText) chat.findViewById(R.id.message_prompt_et)).setText("Hello team");
        chat.findViewById(R.id.message_prompt_enter).performClick();

        mHost.until("ben's copy", () -> mBen.received.stream().anyMatch(m -> m.contains("t/g/team-north") && m.contains("Hello team")));
        // The channel's first stored message is anna's, as the only sender in this test.
        assertEquals("anna", server.state().messages("t/g/team-north").get(0).userId);
        // Her own text must also show in the channel's list.
        mHost.until("the text in the channel", () -> shows(chat.findViewById(R.id.messenger_recycler_view), "Hello team"));
    }

    @Test
    public void aTextSentInAPrivateGroupReachesItsMembersAndTheirAnswerIsShown() throws Exception {
        StandInServer server = AppHost.server();
        // North leads is a private group, on the t/h/north-leads topic.
        UserGroupMessagingActivity chat = annaOpens("North leads", UserGroupMessagingActivity.class);
        mBen.connects("t/#");

        ((EditText) chat.findViewById(R.id.message_prompt_et)).setText("Agenda for Monday?");
        chat.findViewById(R.id.message_prompt_enter).performClick();
        mHost.until("ben's copy", () -> mBen.received.stream().anyMatch(m -> m.contains("t/h/north-leads") && m.contains("Agenda for Monday?")));

        // Ben answers in the same group, which the app must show live.
        mBen.publish("t/h/north-leads", "{\"ty\":\"t\",\"t\":\"Budget first\"}".getBytes(), 1, false);
        mHost.until("ben's answer in the group", () -> shows(chat.findViewById(R.id.messenger_recycler_view), "Budget first"));
        // Two messages at the server: anna's question and Ben's answer.
        assertEquals(2, server.state().messages("t/h/north-leads").size());
    }
}

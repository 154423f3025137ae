package team.uplink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import standin.News;
import standin.StandInServer;
import standin.State;
import team.uplink.app.model.manager.db.DbNewsManager;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.misc.SearchNewsActivity;
import team.uplink.app.ui.controller.activities.misc.AttachmentsActivity;
import team.uplink.app.ui.controller.activities.misc.PdfActivity;
import team.uplink.app.ui.controller.activities.news.NewsActivity;
import team.uplink.app.ui.controller.activities.news.NewsCategoryActivity;
import team.uplink.app.ui.controller.activities.news.PdfNewsActivity;
import team.uplink.app.ui.controller.activities.news.WebNewsActivity;
import team.uplink.app.ui.objects.views.skittles.BottomSkittlesItem;

/** News from the app's start: the news tab, opening, liking, confirming and commenting a news item. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * Topic of the seeded welcome item, used as the key in the server's news map and in
     * `DbNewsManager.getNewsWithTopic`.
     */
    private static final String WELCOME = "t/n/welcome";

    @Rule
    public final AppHost mHost = new AppHost();

    /** A news item of the server, for anna's tags. */
    static State.NewsItem newsItem(StandInServer server, String topic, String title, String type) {
        // The new item is stored in the server map, not only returned, so callers can still change
        // fields such as tags, confirmation or push on the returned object before the app loads
        // it.
        State.NewsItem n = new State.NewsItem();
        n.topic = topic;
        n.title = title;
        // Type `d_nl` gets an address built from the topic, which the web news test opens; every
        // other type gets a plain body starting with "About ".
        n.text = type.equals("d_nl") ? "https://northwind.example:8042/v1/n?x=" + topic : "About " + title;
        n.type = type;
        n.creator = "ben";
        n.time = 1718003000L;
        // The single tag is at index 0, which is why `theNewsTabListsTheUsersNews` replaces it
        // with `set(0, ...)` to move an item out of the user's reach.
        n.tags.add("all-staff");
        // Stored under its topic, so a second call with the same topic replaces the earlier item;
        // `published` relies on this key to take it out again.
        server.state().news.put(topic, n);
        return n;
    }

    /** Anna logs in (storage allowed, as the app asks before a board opens) and sees the news tab. */
    static MainActivity logInAsAnna(AppHost host) {
        // Both storage permissions are granted before login, so no permission request interrupts
        // the flows that later open a board.
        shadowOf(host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        LoginTest.logIn(host, "anna", "anna-pass-1");
        host.until("the main screen", () -> host.current() instanceof MainActivity);
        return (MainActivity) host.current();
    }

    /** Opens the news item with the title from the news tab. */
    private Activity open(String title) {
        // The list fills after the screen appears, so the condition rebuilds the lookup on each
        // check until the row exists.
        mHost.until("the row " + title, () -> row(mHost.current().findViewById(R.id.news_recycler_view), title) != null);
        // `row` binds a fresh holder on every call, so the view from the wait condition isn't
        // kept; the click goes to a newly bound one whose listener was set by the adapter's
        // binding.
        row(mHost.current().findViewById(R.id.news_recycler_view), title).performClick();
        // Any activity other than `MainActivity` counts as opened, so callers check the concrete
        // type themselves.
        mHost.until("the news item", () -> !(mHost.current() instanceof MainActivity));
        return mHost.current();
    }

    /**
     * The clickable part of the row of a list that shows the text, the row bound as the list binds it when
     * shown (Robolectric lays out only the first rows).
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static View row(RecyclerView list, String text) {
        // Walks every adapter position, not only laid-out children, so rows beyond the first
        // screen are found as well.
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each position gets a new, detached holder of its view type; the holder is never
            // added to the list, so the returned view is not one that is on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View found = find(holder.itemView, text);
            if (found != null) {
                View clickable = found;
                // Climbs from the matching text towards the item root until a view with a click
                // listener is found, e.g. from a title `TextView` up to the row layout that
                // handles the tap.
                while (clickable != holder.itemView && !clickable.hasOnClickListeners()) {
                    clickable = (View) clickable.getParent();
                }
                // The first position whose text matches decides the result: if no view up to the
                // item root takes clicks, null is returned without looking at later rows.
                return clickable.hasOnClickListeners() ? clickable : null;
            }
        }
        return null;
    }

    static View find(View view, String text) {
        // Prefix match on visible text views only, so "png" matches a label that starts with
        // "png", and `row(list, "Team North kickoff")` also matches a longer title.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        // Invisible or gone groups are skipped as a whole, so text inside a hidden container is
        // never returned; the search is depth-first and returns the first hit.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The skittle (0 like, 1 confirm, 2 comments) of a news screen. */
    static BottomSkittlesItem skittle(View view, int index) {
        // Matches on the item's own index rather than on visibility, so unlike `find` a hidden
        // skittle is still returned.
        if (view instanceof BottomSkittlesItem && ((BottomSkittlesItem) view).getIndex() == index) {
            return (BottomSkittlesItem) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BottomSkittlesItem found = skittle(((ViewGroup) view).getChildAt(i), index);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theNewsTabListsTheUsersNews() {
        // Only the items seeded here are added; the titles the test waits for come from the
        // server's own starting state.
        StandInServer server = AppHost.server();
        State.NewsItem other = newsItem(server, "t/n/running", "Running club tour", "d_n");
        other.tags.set(0, "running-club");
        logInAsAnna(mHost);
        RecyclerView list = mHost.current().findViewById(R.id.news_recycler_view);
        mHost.until("the news", () -> row(list, "Team North kickoff") != null && row(list, "Welcome to Uplink") != null);
        // Checked only after the two expected rows appear, so a null here means the differently
        // tagged item was filtered out, not that the list was still loading.
        assertEquals(null, row(list, "Running club tour"));
    }

    @Test
    public void aTextNewsItemOpensAndIsMarkedRead() {
        StandInServer server = AppHost.server();
        logInAsAnna(mHost);
        Activity news = open("Welcome to Uplink");

        assertTrue(news instanceof NewsActivity);
        assertTrue(find(news.getWindow().getDecorView(), "Company news, chats and polls in one place.") != null);
        // The server marks the item read through the app's report, so this waits on the server
        // side first.
        mHost.until("read by anna", () -> server.state().news.get(WELCOME).readBy.contains("anna"));
        // The device-side copy must also reach a read count of 2, so the local database is updated
        // as well as the server.
        mHost.until("the read count", () -> DbNewsManager.getNewsWithTopic(WELCOME).getReadCount() == 2);
    }

    @Test
    public void aNewsItemShowsItsPhotoAndOpensItsAttachments() {
        AppHost.server();
        logInAsAnna(mHost);
        Activity news = open("Team North kickoff");
        android.widget.ImageView photo = news.findViewById(R.id.news_item_image_iv);
        // The photo counts as shown only when the view is visible and a drawable has been set.
        mHost.until("the photo", () -> photo.getVisibility() == View.VISIBLE && photo.getDrawable() != null);

        RecyclerView attachments = news.findViewById(R.id.attachments_rv);
        // `attachments` stays valid after returning, because `row` rebuilds holders from the
        // adapter on each call.
        row(attachments, "png").performClick();
        mHost.until("the attached picture", () -> mHost.current() instanceof AttachmentsActivity);
        mHost.current().finish();
        // Identity comparison: finishing the viewer must return to the same news activity
        // instance, not to a recreated one.
        mHost.until("back in the news", () -> mHost.current() == news);
        row(attachments, "pdf").performClick();
        mHost.until("the attached PDF", () -> mHost.current() instanceof PdfActivity);
    }

    @Test
    public void aPdfNewsItemOpens() {
        newsItem(AppHost.server(), "t/n/handbook", "Staff handbook", "d_np");
        logInAsAnna(mHost);
        // Type `d_np` must open the PDF screen rather than the text news screen.
        assertTrue(open("Staff handbook") instanceof PdfNewsActivity);
    }

    @Test
    public void aWebNewsItemOpens() {
        newsItem(AppHost.server(), "t/n/site", "Our new site", "d_nl");
        logInAsAnna(mHost);
        Activity web = open("Our new site");
        assertTrue(web instanceof WebNewsActivity);

        // The up arrow is sent as the home menu item, as the toolbar would send it.
        shadowOf(web).clickMenuItem(android.R.id.home); // the up arrow: back to the home screen, which stays
        mHost.until("the home screen", () -> mHost.current() instanceof MainActivity);
        // The main screen must be current and not finishing, i.e. up navigation did not close it
        // while returning.
        assertFalse(mHost.current().isFinishing());
    }

    @Test
    public void aNewsItemIsLikedAndUnliked() {
        StandInServer server = AppHost.server();
        logInAsAnna(mHost);
        Activity news = open("Welcome to Uplink");

        skittle(news.getWindow().getDecorView(), 0).performClick();
        // The like state is read from the local database, then checked against the server's
        // `likedBy` set.
        mHost.until("anna's like", () -> DbNewsManager.getNewsWithTopic(WELCOME).isLike());
        assertTrue(server.state().news.get(WELCOME).likedBy.contains("anna"));
        assertEquals(2, DbNewsManager.getNewsWithTopic(WELCOME).getLikesCount());

        // A second tap on the same skittle toggles the like off.
        skittle(news.getWindow().getDecorView(), 0).performClick();
        mHost.until("the like taken back", () -> !DbNewsManager.getNewsWithTopic(WELCOME).isLike());
        assertFalse(server.state().news.get(WELCOME).likedBy.contains("anna"));
    }

    @Test
    public void aNewsItemThatAsksForItIsConfirmed() {
        StandInServer server = AppHost.server();
        // The confirmation field is set on the stored item before login, so the app loads the item
        // with it and offers the confirm skittle.
        newsItem(server, "t/n/rules", "House rules", "d_n").confirmation = "c";
        logInAsAnna(mHost);
        Activity news = open("House rules");

        skittle(news.getWindow().getDecorView(), 1).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        mHost.until("confirmed", () -> DbNewsManager.getNewsWithTopic("t/n/rules").isConfirmed());
        assertTrue(server.state().news.get("t/n/rules").confirmedBy.contains("anna"));

        news.onBackPressed(); // the news tab's row shows it
        String confirmed = mHost.app().getString(R.string.confirmed);
        // Because `row` returns a view from a detached holder, `getRootView` only climbs to that
        // holder's item view, so `find` searches the whole freshly bound row for the localized
        // confirmed label.
        mHost.until("the row confirmed", () -> mHost.current() instanceof MainActivity
                && find(row(mHost.current().findViewById(R.id.news_recycler_view), "House rules").getRootView(), confirmed) != null);
    }

    @Test
    public void pullToRefreshShowsTheServersNews() {
        StandInServer server = AppHost.server();
        logInAsAnna(mHost);
        RecyclerView list = mHost.current().findViewById(R.id.news_recycler_view);
        mHost.until("the news tab", () -> row(list, "Welcome to Uplink") != null);
        // Added after the list has loaded, so the new row can only come from the refresh below.
        newsItem(server, "t/n/parking", "Parking rules", "d_n");
        SwipeRefreshLayout pull = mHost.current().findViewById(R.id.frag_news_srl);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        // Both rows are required, so a refresh that dropped the items already shown would fail
        // here.
        mHost.until("the server's news", () -> row(list, "Parking rules") != null && row(list, "Welcome to Uplink") != null);
    }

    @Test
    public void aCategoryOpensFromTheOverview() {
        StandInServer server = AppHost.server();
        newsItem(server, "t/n/all", "For all staff", "d_n");
        logInAsAnna(mHost);
        link("Team North news");
        mHost.until("the category", () -> mHost.current() instanceof NewsCategoryActivity);

        RecyclerView list = mHost.current().findViewById(R.id.all_news_rv);
        mHost.until("its news", () -> row(list, "Team North kickoff") != null);
        // The item tagged for all staff is absent from the category's list, so the category screen
        // shows only its own news.
        assertEquals(null, row(list, "For all staff"));
    }

    @Test
    public void aNewsLinkOpensItsItemFromTheOverview() {
        AppHost.server();
        logInAsAnna(mHost);
        link("Welcome news");
        mHost.until("the news item", () -> mHost.current() instanceof NewsActivity);
        assertTrue(find(mHost.current().getWindow().getDecorView(), "Company news, chats and polls in one place.") != null);
    }

    /** The overview's link that the server sent, tapped. */
    private void link(String title) {
        // Searched only inside the overview's links container, so a matching text elsewhere on the
        // screen is ignored.
        View link = find(mHost.current().findViewById(R.id.custom_links_layout), title);
        // Climbs from the text to the first ancestor that handles clicks, as `row` does for list
        // rows.
        while (!link.hasOnClickListeners()) {
            link = (View) link.getParent();
        }
        link.performClick();
    }

    @Test
    public void commentsOnANewsItemAreReadAndWritten() {
        comments(mHost, WELCOME, () -> {
            logInAsAnna(mHost);
            // Skittle index 2 is the comments skittle of the news screen.
            skittle(open("Welcome to Uplink").getWindow().getDecorView(), 2).performClick();
        });
    }

    @Test
    public void newsTheServerPublishesIsListedAndNotified() {
        StandInServer server = AppHost.server();
        logInAsAnna(mHost);
        mHost.until("the news tab", () -> row(mHost.current().findViewById(R.id.news_recycler_view), "Welcome to Uplink") != null);
        // Published while the news tab is open, so the new row must arrive without a refresh.
        News.publish(server, published(server, "t/n/canteen", "Canteen reopens"));
        mHost.until("the new row", () -> row(mHost.current().findViewById(R.id.news_recycler_view), "Canteen reopens") != null);

        // while anna is away, an important one: the push wakes the app, which notifies
        mHost.leaveAndReturn(() -> {
            // The urgent item is created and published inside the leave-and-return block, so it
            // reaches the app only while it is in the background.
            State.NewsItem urgent = published(server, "t/n/fire-drill", "Fire drill at ten");
            urgent.push = true;
            News.publish(server, urgent);
            // The push, not the publish, is what wakes the app here; the wait then checks that a
            // notification shows the item's title as its text.
            NotificationsTest.pushArrives();
            android.app.NotificationManager manager = mHost.app().getSystemService(android.app.NotificationManager.class);
            mHost.until("the notification", () -> shadowOf(manager).getAllNotifications().stream()
                    .anyMatch(n -> "Fire drill at ten".equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))));
        });
    }

    /** A news item the server has not published yet. */
    private static State.NewsItem published(StandInServer server, String topic, String title) {
        // The item is built through `newsItem` and then taken out of the server map, so it is
        // unknown to the server until `News.publish`.
        State.NewsItem n = newsItem(server, topic, title, "d_n");
        server.state().news.remove(topic);
        // Uses the current epoch second instead of the fixed time, e.g. 1,700,000,000,123 ms gives
        // 1,700,000,000.
        n.time = System.currentTimeMillis() / 1000;
        return n;
    }

    @Test
    public void newsAreSearched() {
        logInAsAnna(mHost);
        // Searching from the news tab must open the news search screen, not the message search.
        Activity search = search(mHost, MainActivity.MAIN_NEWS_FRAGMENT_INDEX, "kickoff");
        assertTrue(search instanceof SearchNewsActivity);
        RecyclerView list = search.findViewById(R.id.search_messages_recycler_view);
        mHost.until("the match", () -> row(list, "Team North kickoff") != null);
        // "Welcome to Uplink" does not contain "kickoff", so it must not appear among the results.
        assertEquals(null, row(list, "Welcome to Uplink"));
    }

    /** On a tab of the main screen, the toolbar's search, the text typed into it. */
    static Activity search(AppHost host, int tab, String text) {
        MainActivity main = (MainActivity) host.current();
        // Selects the tab through its bottom navigation skittle; `step` lets the tab switch settle
        // before the toolbar menu is used.
        skittle(main.getBottomNavigation(), tab).performClick();
        host.step();
        ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.main_menu_item_search, 0);
        // Any activity other than the main screen counts as the search screen; the query is then
        // typed and submitted (`true`) in one call.
        host.until("the search", () -> host.current() != main);
        ((android.widget.SearchView) host.current().findViewById(R.id.messages_search_sv)).setQuery(text, true);
        return host.current();
    }

    /** Ben commented on the topic; anna opens its comments board, sees his and writes hers, stored and shown. */
    static void comments(AppHost host, String topic, Runnable open) {
        StandInServer server = AppHost.server();
        // The comment is stored before `open` runs, so the board shows it on first load rather
        // than as a live message.
        server.state().addMessage(topic, "ben-phone", "ben", com.google.gson.JsonParser.parseString("{\"ty\":\"t\",\"t\":\"Great idea\"}").getAsJsonObject());
        open.run();
        host.until("the comments", () -> host.current() instanceof BoardMessagingActivity);
        Activity board = host.current();
        host.until("ben's comment", () -> Views.shows(board.findViewById(R.id.messenger_recycler_view), "Great idea"));

        ((EditText) board.findViewById(R.id.message_prompt_et)).setText("Thanks, Ben");
        board.findViewById(R.id.message_prompt_enter).performClick();
        // Two messages means the existing comment plus the new one; a duplicate send would make
        // the count 3 and the wait would never end.
        host.until("anna's comment stored", () -> server.state().messages(topic).size() == 2);
        host.until("and shown", () -> Views.shows(board.findViewById(R.id.messenger_recycler_view), "Thanks, Ben"));
    }
}

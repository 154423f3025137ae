/*
 * Drives the app through AppHost, from anna's login to the polls tab, and checks each kind of poll
 * against a StandInServer whose state the tests read and change directly. The poll helper adds
 * extra polls to that state before login. logInAndFind logs in and waits for a row, item finds
 * shown rows by their text, and votes counts the votes the server holds for one option index.
 * Checks that depend on the app or the server wait with mHost.until. Toasts that come up without a
 * server round trip are asserted at once.
 */
package team.uplink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.State;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.chat.BoardMessagingActivity;
import team.uplink.app.ui.controller.activities.misc.MyOpinionsActivity;
import team.uplink.app.ui.controller.activities.misc.SearchOpinionsActivity;
import team.uplink.app.ui.controller.activities.news.NewsActivity;

/** Polls from the app's start: the polls tab, voting in each kind of poll, polls inside news, comments. */
@RunWith(RobolectricTestRunner.class)
public class PollsTest {

    /**
     * Topic of the Team lunch poll. The tests use it without ever adding it, so AppHost.server()
     * must already hold it.
     */
    private static final String LUNCH = "t/o/team-lunch";

    @Rule
    public final AppHost mHost = new AppHost();

    /** A poll of the server for anna's tags. */
    static State.Poll poll(StandInServer server, String topic, String title, String type, String... options) {
        State.Poll p = new State.Poll();
        p.topic = topic;
        p.title = title;
        p.text = "Asked by Ben";
        p.type = type;
        p.creator = "ben";
        p.time = 1718004000L;
        p.tags.add("all-staff");
        p.options.addAll(List.of(options));
        server.state().polls.put(topic, p);
        return p;
    }

    private RecyclerView polls() {
        return mHost.current().findViewById(R.id.opinions_recycler_view);
    }

    /** The shown row (a child of the list) that holds the text. */
    private static View item(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (NewsTest.find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Anna's polls tab, once it shows the poll. */
    private View logInAndFind(String title) {
        NewsTest.logInAsAnna(mHost);
        // Waiting for the row first means the list has loaded before anything else is asserted
        // about it.
        mHost.until("the poll " + title, () -> item(polls(), title) != null);
        return item(polls(), title);
    }

    /**
     * The poll's votes map each voter to a list of zero-based option indexes. A voter counts once
     * if their list contains the option. For example, for a map of {anna: [0, 2]}, option 2 counts
     * 1 and option 1 counts 0.
     */
    private static int votes(StandInServer server, String topic, int option) {
        int n = 0;
        for (List<Integer> v : server.state().polls.get(topic).votes.values()) if (v.contains(option)) n++;
        return n;
    }

    @Test
    public void thePollsTabListsTheUsersPolls() {
        StandInServer server = AppHost.server();
        // The running-club tag does not reach anna. Because logInAndFind waits for Team lunch to
        // show, the null check on Next run runs against a list that has already loaded.
        poll(server, "t/o/run", "Next run", "y", "Yes", "No").tags.set(0, "running-club");
        logInAndFind("Team lunch");
        assertNull(item(polls(), "Next run"));
    }

    @Test
    public void aPollShowsItsPicture() {
        AppHost.server();
        logInAndFind("Team lunch");
        // The picture may load after the row appears, so visibility is polled instead of asserted
        // once.
        mHost.until("the picture", () -> item(polls(), "Team lunch").findViewById(R.id.image_iv).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aYesNoVoteShowsTheResults() {
        StandInServer server = AppHost.server();
        logInAndFind("Team lunch").findViewById(R.id.yes_btn).performClick();

        mHost.until("anna's vote", () -> server.state().polls.get(LUNCH).votes.containsKey("anna"));
        // The yes button stores option index 0 for anna, the first option of the yes/no poll.
        assertEquals(List.of(0), server.state().polls.get(LUNCH).votes.get("anna"));
        // The results view shows 100 because anna's is the only vote, so her option gets all of
        // it.
        mHost.until("the results", () -> NewsTest.find(item(polls(), "Team lunch"), "100") != null);
    }

    @Test
    public void aRatingVoteIsCounted() {
        StandInServer server = AppHost.server();
        poll(server, "t/o/canteen", "Rate the canteen", "r", "1", "2", "3", "4", "5");
        // The fourth star stands for option 4, which sits at index 3 in the list 1 to 5. That is
        // why the count checks index 3.
        logInAndFind("Rate the canteen").findViewById(R.id.opinion_rating_star_four).performClick();

        mHost.until("the rating", () -> votes(server, "t/o/canteen", 3) == 1);
        mHost.until("the results", () -> item(polls(), "Rate the canteen").findViewById(R.id.opinion_result).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aSingleChoiceVoteIsCounted() {
        StandInServer server = AppHost.server();
        poll(server, "t/o/party", "Party venue", "m", "Boat", "Barn", "Bar");
        View row = logInAndFind("Party venue");
        // In a single-choice poll a tap on an option votes at once, with no vote button. Barn is
        // index 1.
        NewsTest.find(row, "Barn").performClick();

        mHost.until("the choice", () -> votes(server, "t/o/party", 1) == 1);
        mHost.until("the results", () -> item(polls(), "Party venue").findViewById(R.id.opinion_result).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aMultipleChoiceVoteIsCounted() {
        StandInServer server = AppHost.server();
        poll(server, "t/o/days", "Office days", "c", "Mon", "Tue", "Wed");
        // In a multiple-choice poll, a tap on an option only selects it. The vote button sends all
        // the selected options together, so anna's list becomes [0, 2] for Mon and Wed.
        NewsTest.find(logInAndFind("Office days"), "Mon").performClick();
        mHost.until("Wed shown", () -> NewsTest.find(item(polls(), "Office days"), "Wed") != null);
        NewsTest.find(item(polls(), "Office days"), "Wed").performClick();
        // Lets the second selection settle before the vote button reads the selected options.
        mHost.step();
        item(polls(), "Office days").findViewById(R.id.vote_btn).performClick();

        mHost.until("the choices", () -> server.state().polls.get("t/o/days").votes.containsKey("anna"));
        assertEquals(List.of(0, 2), server.state().polls.get("t/o/days").votes.get("anna"));
    }

    @Test
    public void aSecondVoteIsAnsweredAsAlreadyVoted() {
        StandInServer server = AppHost.server();
        View row = logInAndFind("Team lunch");
        // meanwhile anna said no on another device
        server.state().polls.get(LUNCH).votes.put("anna", new java.util.ArrayList<>(List.of(1)));
        row.findViewById(R.id.yes_btn).performClick();

        String alreadyVoted = mHost.app().getString(R.string.already_voted);
        mHost.until("the answer", () -> alreadyVoted.equals(ShadowToast.getTextOfLatestToast()));
        // The vote from the other device (option 1) is left in place, not replaced by the yes tap.
        assertEquals(List.of(1), server.state().polls.get(LUNCH).votes.get("anna"));
    }

    @Test
    public void aVoteWithoutAChoiceAndASecondVoteAreAnswered() {
        StandInServer server = AppHost.server();
        poll(server, "t/o/days", "Office days", "c", "Mon", "Tue", "Wed");
        logInAndFind("Office days").findViewById(R.id.vote_btn).performClick();
        // Asserted without waiting, because the app refuses an empty selection itself before
        // sending anything.
        assertEquals(mHost.app().getString(R.string.no_option_selected), ShadowToast.getTextOfLatestToast());

        NewsTest.find(item(polls(), "Office days"), "Mon").performClick();
        mHost.step();
        item(polls(), "Office days").findViewById(R.id.vote_btn).performClick();
        mHost.until("the results", () -> item(polls(), "Office days").findViewById(R.id.opinion_result).getVisibility() == View.VISIBLE);
        item(polls(), "Office days").findViewById(R.id.vote_btn).performClick();
        assertEquals(mHost.app().getString(R.string.already_voted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMultipleChoiceVoteOnItsBoardNeedsAChoice() {
        StandInServer server = AppHost.server();
        poll(server, "t/o/days", "Office days", "c", "Mon", "Tue", "Wed");
        // Tapping the row body opens the poll's board instead of voting.
        logInAndFind("Office days").findViewById(R.id.opinion_item_ll).performClick();
        mHost.until("the board", () -> mHost.current() instanceof BoardMessagingActivity);
        Activity board = mHost.current();
        // The board's options show only after R.id.layout is clicked, and they may load late. So
        // the wait checks both that the options view exists and that it holds Mon.
        board.findViewById(R.id.layout).performClick();
        mHost.until("the board's options", () -> board.findViewById(R.id.opinion_options) != null
                && NewsTest.find(board.findViewById(R.id.opinion_options), "Mon") != null);
        board.findViewById(R.id.vote_btn).performClick();
        String noOption = mHost.app().getString(R.string.no_option_selected);
        mHost.until("the hint", () -> noOption.equals(ShadowToast.getTextOfLatestToast()));

        NewsTest.find(board.findViewById(R.id.opinion_options), "Mon").performClick();
        mHost.step();
        board.findViewById(R.id.vote_btn).performClick();
        mHost.until("the vote at the server", () -> server.state().polls.get("t/o/days").votes.containsKey("anna"));
        assertEquals(List.of(0), server.state().polls.get("t/o/days").votes.get("anna"));
    }

    @Test
    public void aChoicePollInsideANewsItemIsVotedIn() {
        StandInServer server = AppHost.server();
        poll(server, "t/o/picnic", "Picnic?", "m", "Park", "Lake");
        State.NewsItem news = NewsTest.newsItem(server, "t/n/summer", "Summer party", "d_n");
        // The poll is linked to the news item by its topic, so it shows inside NewsActivity's own
        // opinions list, not in the polls tab.
        news.opinions.add("t/o/picnic");
        NewsTest.logInAsAnna(mHost);
        mHost.until("the news row", () -> NewsTest.row(mHost.current().findViewById(R.id.news_recycler_view), "Summer party") != null);
        NewsTest.row(mHost.current().findViewById(R.id.news_recycler_view), "Summer party").performClick();
        mHost.until("the news item", () -> mHost.current() instanceof NewsActivity);
        RecyclerView inside = mHost.current().findViewById(R.id.opinions);
        mHost.until("its poll", () -> item(inside, "Picnic?") != null);

        // Lake is index 1 of the single-choice picnic poll, and one tap votes for it.
        NewsTest.find(item(inside, "Picnic?"), "Lake").performClick();
        mHost.until("the vote", () -> votes(server, "t/o/picnic", 1) == 1);
    }

    @Test
    public void commentsOnAPollAreReadAndWritten() {
        // NewsTest.comments gets the action that opens the board of the Team lunch poll. The
        // shared comment checks then run on the LUNCH topic.
        NewsTest.comments(mHost, LUNCH, () -> logInAndFind("Team lunch").findViewById(R.id.opinion_item_ll).performClick());
    }

    @Test
    public void pollsAreSearched() {
        poll(AppHost.server(), "t/o/party", "Party venue", "m", "Boat", "Barn");
        logInAndFind("Party venue");
        // The search term lunch matches Team lunch but not Party venue. Party venue is shown in
        // the tab first, so its absence from the results comes from the search, not from a list
        // that had not loaded.
        Activity search = NewsTest.search(mHost, MainActivity.MAIN_OPINIONS_FRAGMENT_INDEX, "lunch");
        assertTrue(search instanceof SearchOpinionsActivity);
        RecyclerView list = search.findViewById(R.id.search_messages_recycler_view);
        mHost.until("the match", () -> item(list, "Team lunch") != null);
        assertNull(item(list, "Party venue"));
    }

    @Test
    public void myPollsAreListed() {
        // no poll reaches anna's tags; she asked the running club, which they do not reach either
        StandInServer server = AppHost.server();
        // With Team lunch removed and anna's own poll tagged running-club, no poll reaches her
        // tags. Her poll can then appear only through the my-opinions list, which is reached from
        // the opinions tab's toolbar menu.
        server.state().polls.remove(LUNCH);
        State.Poll mine = poll(server, "t/o/desks", "New desks?", "y", "Yes", "No");
        mine.creator = "anna";
        mine.tags.set(0, "running-club");
        MainActivity main = NewsTest.logInAsAnna(mHost);
        NewsTest.skittle(main.getBottomNavigation(), MainActivity.MAIN_OPINIONS_FRAGMENT_INDEX).performClick();
        mHost.step();
        ((androidx.appcompat.widget.Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(R.id.main_menu_item_my_opinions, 0);
        // polls() reads opinions_recycler_view from the current activity, so it also finds the
        // list in MyOpinionsActivity.
        mHost.until("anna's poll", () -> mHost.current() instanceof MyOpinionsActivity && item(polls(), "New desks?") != null);
    }

    @Test
    public void anOpenQuestionIsAnsweredOnItsBoard() {
        // an open question has no options to vote for: its answers are written and read on its board
        NewsTest.comments(mHost, "t/o/motto", () -> {
            // Type o has no options. The poll is added inside the action handed to
            // NewsTest.comments, using StandInServer.running() instead of AppHost.server().
            poll(StandInServer.running(), "t/o/motto", "Our motto?", "o");
            logInAndFind("Our motto?").findViewById(R.id.opinion_item_ll).performClick();
        });
    }
}

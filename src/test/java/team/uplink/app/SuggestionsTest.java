/*
 * Drives the app in a Robolectric host through the suggestion and whistleblowing screens, then
 * checks both what the screens show and what the StandInServer recorded, read through
 * Suggestions.of(mServer). Every test begins with annaLogsIn, which fetches the server and logs
 * in; the other helpers build on it to open a list, send through the form or reopen a screen.
 * Loading is asynchronous, so each step waits with mHost.until for a visible condition instead of
 * asserting at once. texts and startingWith read only visible, non-empty texts through
 * Views.collect.
 */
package team.uplink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static team.uplink.app.Views.collect;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.Suggestions;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.chat.SuggestionMessagingActivity;
import team.uplink.app.ui.controller.activities.suggestion.CreateSuggestionActivity;
import team.uplink.app.ui.controller.activities.suggestion.FeedbackActivity;
import team.uplink.app.ui.controller.activities.suggestion.SuggestionsActivity;
import team.uplink.app.ui.controller.activities.suggestion.WhistleblowingActivity;

/** Suggestions and whistleblowing reports over the suggestions API, from anna's app. */
@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {

    /**
     * A fresh host for each test; current() is whatever activity is in front at the moment it is
     * called.
     */
    @Rule
    public final AppHost mHost = new AppHost();

    /**
     * Null until annaLogsIn runs, so any assertion on the server must come after a login helper.
     */
    private StandInServer mServer;

    private void annaLogsIn() {
        // Kept so the assertions can read what this server recorded while the app used it.
        mServer = AppHost.server();
        LoginTest.logIn(mHost, "anna", "anna-pass-1");
        // The helpers that follow click views of the overview, so they rely on MainActivity being
        // in front when this returns.
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);
    }

    /** Anna opens "my suggestions" from the overview; the app gets its token and asks for her list. */
    private SuggestionsActivity annaOpensHerSuggestions() {
        annaLogsIn();
        mHost.current().findViewById(R.id.overview_my_suggestions).performClick();
        mHost.until("the suggestions", () -> mHost.current() instanceof SuggestionsActivity);
        // Both conditions are needed: the token alone is set before the list request answers, so
        // the spinner of the swipe layout must also have stopped before the list is read.
        mHost.until("the list loaded", () -> MyUserManager.getInstance().getSuggestionsToken() != null
                && !((SwipeRefreshLayout) mHost.current().findViewById(R.id.suggestions_srl)).isRefreshing());
        return (SuggestionsActivity) mHost.current();
    }

    /** From a list screen, the menu's "new" opens the form; anna fills and sends it, and the form closes. */
    private void annaSends(String title, String text) {
        // Acts on the current activity, so the caller must be on a list screen whose menu has
        // action_new.
        shadowOf(mHost.current()).clickMenuItem(R.id.action_new);
        mHost.until("the form", () -> mHost.current() instanceof CreateSuggestionActivity);
        ((EditText) mHost.current().findViewById(R.id.title_et)).setText(title);
        ((EditText) mHost.current().findViewById(R.id.text_et)).setText(text);
        mHost.current().findViewById(R.id.done_layout).performClick();
        // Only waits for the form to go away; whether the server got the entry is checked by the
        // caller.
        mHost.until("the form closed", () -> !(mHost.current() instanceof CreateSuggestionActivity));
    }

    /** A screen opened by its intent (back to a list: it is shown anew). */
    private void annaOpens(Class<? extends Activity> list) {
        mHost.current().startActivity(new Intent(mHost.current(), list));
        // isInstance lets the same wait serve any list class passed in.
        mHost.until("the list", () -> list.isInstance(mHost.current()));
    }

    private List<String> texts(int viewId) {
        List<String> texts = new ArrayList<>();
        collect(mHost.current().findViewById(viewId), texts);
        return texts;
    }

    /** Whether a shown text of the view starts with the given one (a chat message ends in its hidden time). */
    private List<String> startingWith(int viewId, String text) {
        // Returns every match instead of a boolean; callers test isEmpty, so an empty list means
        // nothing visible starts with the text.
        List<String> found = new ArrayList<>();
        for (String t : texts(viewId)) {
            if (t.startsWith(text)) {
                found.add(t);
            }
        }
        return found;
    }

    @Test
    public void mySuggestionsOpenFromTheOverview() {
        SuggestionsActivity suggestions = annaOpensHerSuggestions();

        assertEquals(mHost.app().getString(R.string.my_suggestions), suggestions.getSupportActionBar().getTitle());
        assertNotNull(Suggestions.of(mServer));
        // A fresh account has no suggestions, so the adapter is expected to hold zero items.
        assertEquals(0, ((androidx.recyclerview.widget.RecyclerView) suggestions.findViewById(R.id.suggestions_rv)).getAdapter().getItemCount());
    }

    @Test
    public void aSentSuggestionIsListed() {
        annaOpensHerSuggestions();
        annaSends("Bike racks", "More bike racks at the Linz entrance, please.");
        // titles() maps each title to the id of the suggestion; the server side is checked before
        // the list is.
        assertTrue(Suggestions.of(mServer).titles().containsKey("Bike racks"));

        // Reopening the list makes it load again, so the new entry can appear in it.
        annaOpens(SuggestionsActivity.class);
        mHost.until("the suggestion in the list", () -> texts(R.id.suggestions_rv).contains("Bike racks"));
        assertTrue(texts(R.id.suggestions_rv).contains("More bike racks at the Linz entrance, please."));
        assertTrue(texts(R.id.suggestions_rv).contains(mHost.app().getString(R.string.pending_suggestion)));
    }

    @Test
    public void aSuggestionWithoutTextIsNotSent() {
        annaOpensHerSuggestions();
        shadowOf(mHost.current()).clickMenuItem(R.id.action_new);
        mHost.until("the form", () -> mHost.current() instanceof CreateSuggestionActivity);
        ((EditText) mHost.current().findViewById(R.id.title_et)).setText("Bike racks");
        mHost.current().findViewById(R.id.done_layout).performClick();
        // One step and no wait, because nothing is expected to happen: the form must stay open,
        // its progress bar hidden and no title must reach the server.
        mHost.step();

        assertTrue(Suggestions.of(mServer).titles().isEmpty());
        assertEquals(View.GONE, mHost.current().findViewById(R.id.progress_bar).getVisibility());
        assertFalse(mHost.current().isFinishing());
    }

    @Test
    public void aSuggestionsConversation() {
        annaOpensHerSuggestions();
        annaSends("Bike racks", "More bike racks at the Linz entrance, please.");
        annaOpens(SuggestionsActivity.class);
        mHost.until("the suggestion in the list", () -> texts(R.id.suggestions_rv).contains("Bike racks"));
        // findViewById returns the first row with this id; with a single suggestion that is the
        // one just sent.
        mHost.current().findViewById(R.id.item).performClick();
        mHost.until("the conversation", () -> mHost.current() instanceof SuggestionMessagingActivity);

        ((EditText) mHost.current().findViewById(R.id.message_prompt_et)).setText("Ten would do.");
        mHost.current().findViewById(R.id.message_prompt_enter).performClick();
        // The message view appends a hidden time to its text, so the match is on the start of the
        // text and not on equality.
        mHost.until("her message", () -> !startingWith(R.id.messenger_recycler_view, "Ten would do.").isEmpty());
        String id = Suggestions.of(mServer).titles().get("Bike racks");
        assertEquals(List.of("Ten would do."), Suggestions.of(mServer).conversation(id));

        // the suggestions team answers while she is away; back in the app she reads it
        mHost.leaveAndReturn(() -> Suggestions.of(mServer).answer(id, "We will order them."));
        mHost.until("the team's answer", () -> !startingWith(R.id.messenger_recycler_view, "We will order them.").isEmpty());
    }

    @Test
    public void aWrongTokenIsRefusedWithTheAppsError() {
        annaLogsIn();
        // a token from an earlier session that the suggestions API does not know
        MyUserManager.getInstance().setSuggestionsToken("not-a-token-of-this-server");
        mHost.current().findViewById(R.id.overview_my_suggestions).performClick();
        // The app's own error string must be the latest toast, and the screen is expected to stay
        // on the suggestions list.
        mHost.until("the error", () -> mHost.app().getString(R.string.get_suggestions_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(mHost.current() instanceof SuggestionsActivity);
    }

    @Test
    public void theWhistleblowingScreensOpenAndSendAReport() {
        annaLogsIn();
        // the overview's tile leads here only with whistleblowing switched on, which the app keeps off
        annaOpens(FeedbackActivity.class);
        mHost.current().findViewById(R.id.whistleblowing_item).performClick();
        mHost.until("the reports", () -> mHost.current() instanceof WhistleblowingActivity);
        // The same two-part wait as for the suggestions list, since the whistleblowing screen uses
        // the same swipe layout and token.
        mHost.until("the list loaded", () -> MyUserManager.getInstance().getSuggestionsToken() != null
                && !((SwipeRefreshLayout) mHost.current().findViewById(R.id.suggestions_srl)).isRefreshing());

        annaSends("Invoices", "Invoices are being backdated in sales.");
        String id = Suggestions.of(mServer).titles().get("Invoices");
        // The id comes from the title map; a report sent from this screen is expected to be stored
        // with type 1.
        assertEquals(1, Suggestions.of(mServer).type(id));

        annaOpens(WhistleblowingActivity.class);
        // Reopened, like the suggestions list, so the report shows up after a fresh load.
        mHost.until("the report in the list", () -> texts(R.id.suggestions_rv).contains("Invoices"));
    }
}

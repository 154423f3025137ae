package team.uplink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static team.uplink.app.Views.find;
import static team.uplink.app.Views.collect;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import standin.Pinboards;
import standin.State;
import team.uplink.app.model.helper.DateHelper;
import team.uplink.app.model.manager.db.DbManager;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.pinboard.NotesActivity;
import team.uplink.app.ui.controller.activities.pinboard.PinboardsActivity;

/** Pinboards and their notes: anna in the app, ben (another member of Team North) on a second client. */
@RunWith(RobolectricTestRunner.class)
public class PinboardsTest {

    /**
     * Id of the seeded board, used as the key of the server's pinboards map and in the note
     * messages.
     */
    private static final String BOARD = "pb-north";

    @Rule
    public final AppHost mHost = new AppHost();

    /**
     * Assigned when a test starts the server; `storedNote` dereferences it, so it must be set
     * before that is called.
     */
    private StandInServer mServer;
    @Rule
    public final Ben mBen = new Ben();

    private PinboardsActivity annaOpensThePinboards() {
        mServer = AppHost.server();
        LoginTest.logIn(mHost, "anna", "anna-pass-1");
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);
        mHost.current().findViewById(R.id.overview_pinboards).performClick();
        // The overview tile opens the pinboard list; the returned activity is the current one once
        // it is a `PinboardsActivity`.
        mHost.until("the pinboards", () -> mHost.current() instanceof PinboardsActivity);
        return (PinboardsActivity) mHost.current();
    }

    private NotesActivity annaOpensTheBoard() {
        annaOpensThePinboards();
        mHost.until("the board in the list", () -> row(R.id.pinboards_overview_recycler_view, "Team North board") != null);
        row(R.id.pinboards_overview_recycler_view, "Team North board").performClick();
        mHost.until("the notes", () -> mHost.current() instanceof NotesActivity);
        // Waits for the board's seeded note, so callers start from a loaded board with exactly
        // that one note.
        mHost.until("the board's note", () -> texts(R.id.notes_recycler_view).contains("Bring your badge on Monday"));
        return (NotesActivity) mHost.current();
    }

    /** Anna types a note and sends it; the app asks for the day it is valid until (null: she keeps the day it offers). */
    private void annaAddsANote(String text, Calendar validUntil) {
        ((EditText) mHost.current().findViewById(R.id.message_prompt_et)).setText(text);
        mHost.current().findViewById(R.id.message_prompt_enter).performClick();
        // The date picker is shown as a fragment after the click, so `step` runs the pending work
        // before it is looked up by tag.
        mHost.step();
        DatePickerDialog picker = (DatePickerDialog) ((NotesActivity) mHost.current()).getSupportFragmentManager()
                .findFragmentByTag("Date Picker");
        // With null the picker keeps its preselected day, which the offered-day test checks
        // against today.
        if (validUntil != null) {
            picker.onDayOfMonthSelected(validUntil.get(Calendar.YEAR), validUntil.get(Calendar.MONTH), validUntil.get(Calendar.DAY_OF_MONTH));
        }
        // OK is pressed on the picker's own dialog view; the final `step` lets the note be sent
        // before the caller waits.
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        mHost.step();
    }

    private State.Note storedNote(String text) {
        // Iterates the notes while holding the state's monitor, so code that locks the same object
        // cannot change the list mid-loop.
        synchronized (mServer.state()) {
            for (State.Note n : mServer.state().pinboards.get(BOARD).notes) {
                // First note with exactly equal text wins; null when the board has none.
                if (n.text.equals(text)) {
                    return n;
                }
            }
        }
        return null;
    }

    /** The texts of the shown rows of a list. */
    private List<String> texts(int listId) {
        List<String> texts = new ArrayList<>();
        collect(mHost.current().findViewById(listId), texts);
        return texts;
    }

    /** The view of a list's row that takes clicks (or long clicks), around the shown text. */
    private View row(int listId, String text) {
        RecyclerView list = mHost.current().findViewById(listId);
        // Only laid-out children are searched, unlike `NewsTest.row`, so the row must be on
        // screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View found = find(list.getChildAt(i), text);
            if (found != null) {
                View clickable = found;
                // Also stops at long-clickable views, because note rows are deleted with a long
                // press rather than a tap.
                while (clickable != list && !clickable.hasOnClickListeners() && !clickable.isLongClickable()) {
                    clickable = (View) clickable.getParent();
                }
                // Reaching the list itself means nothing in the row takes clicks, so null is
                // returned.
                return clickable == list ? null : clickable;
            }
        }
        return null;
    }


    /** The last second (epoch seconds) of the day: the app makes a note valid until 23:59:59 of the chosen day. */
    private static long endOfDay(Calendar day) {
        // Works on a clone so the caller's calendar stays unchanged for later use.
        Calendar end = (Calendar) day.clone();
        end.set(Calendar.HOUR_OF_DAY, 23);
        end.set(Calendar.MINUTE, 59);
        end.set(Calendar.SECOND, 59);
        // Milliseconds keep the original value, and the division drops them, e.g. 14:05:30.250
        // becomes 23:59:59.250 and then the whole second 23:59:59.
        return end.getTimeInMillis() / 1000;
    }

    private static String expiresAt(long micros) {
        // Builds the label exactly as the app formats it, from a microsecond time, so the
        // comparison doesn't depend on locale.
        return MyApplication.Companion.getContext().getString(R.string.expires_at, DateHelper.getDayFormattedFromMicros(micros));
    }

    @Test
    public void thePinboardsOpenFromTheOverview() {
        annaOpensThePinboards();
        mHost.until("the user's pinboard", () -> texts(R.id.pinboards_overview_recycler_view).contains("Team North board"));
        assertTrue(texts(R.id.pinboards_overview_recycler_view).contains("Team North"));
    }

    @Test
    public void aPinboardOpensWithItsNotes() {
        annaOpensTheBoard();
        assertEquals("Team North board", ((NotesActivity) mHost.current()).getSupportActionBar().getTitle());
        // The seeded note's fixed microsecond expiry is formatted the same way and must appear in
        // the board.
        assertTrue(texts(R.id.notes_recycler_view).contains(expiresAt(4102358400000000L)));
    }

    @Test
    public void aNoteValidUntilAChosenDayReachesTheOtherMember() throws Exception {
        annaOpensTheBoard();
        // The second member connects before the note is sent, so the broadcast is in his received
        // list.
        mBen.connects("u/p/ben");
        Calendar inTenDays = Calendar.getInstance();
        inTenDays.add(Calendar.DAY_OF_MONTH, 10);
        annaAddsANote("Desk move on Friday", inTenDays);

        mHost.until("the note in anna's board", () -> texts(R.id.notes_recycler_view).contains("Desk move on Friday"));
        // The server stores expiry in microseconds; dividing by 1,000,000 gives epoch seconds to
        // compare with the end of the chosen day.
        assertEquals(endOfDay(inTenDays), storedNote("Desk move on Friday").expires / 1000000);
        assertTrue(texts(R.id.notes_recycler_view).contains(expiresAt(storedNote("Desk move on Friday").expires)));
        mHost.until("the note at ben's", () -> mBen.received.stream().anyMatch(m -> m.contains("p_n") && m.contains("Desk move on Friday")));
    }

    @Test
    public void aNoteWithTheOfferedDayAndTheOtherMembersNoteShowInTheBoard() throws Exception {
        annaOpensTheBoard();
        annaAddsANote("Coffee machine fixed", null);
        mHost.until("anna's note", () -> texts(R.id.notes_recycler_view).contains("Coffee machine fixed"));
        // The offered day is expected to be today, since the stored expiry must equal today's last
        // second.
        assertEquals(endOfDay(Calendar.getInstance()), storedNote("Coffee machine fixed").expires / 1000000);

        // ben pins a note from his phone: it shows in anna's open board
        mBen.connects("u/p/ben");
        // Reuses the expiry of the note just stored, so the other member's note carries a valid
        // time without building one here.
        mBen.publish("t/m/v1/pinboard_note", ("{\"m\":{\"t\":\"Parking closed Monday\"},\"x\":\"" + BOARD
                + "\",\"e\":" + storedNote("Coffee machine fixed").expires + ",\"d\":7}").getBytes(), 1, false);
        mHost.until("ben's note in anna's board", () -> texts(R.id.notes_recycler_view).contains("Parking closed Monday"));
        // The board shows the author's display name next to a note from another member.
        assertTrue(texts(R.id.notes_recycler_view).contains("Ben Hofer"));
    }

    @Test
    public void pinboardsCreatedAndRemovedForHerTagsReachHerList() {
        mServer = AppHost.server();
        LoginTest.logIn(mHost, "anna", "anna-pass-1");
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);
        // Waits for the seeded board to be in the local database first, so the later removal is a
        // real change rather than data that was never loaded.
        mHost.until("her pinboards loaded", () -> DbManager.getInstance().getPinboard(BOARD) != null);
        Pinboards.of(mServer).createPinboard("pb-sales", "Sales corner", List.of("dep-sales"));
        Pinboards.of(mServer).createPinboard("pb-ops", "Ops corner", List.of("dep-ops"));
        Pinboards.of(mServer).deletePinboard(BOARD);
        // Waits for one creation and the deletion to reach the local database through pushes; the
        // second board's absence is checked only through the list below.
        mHost.until("the pushes", () -> DbManager.getInstance().getPinboard("pb-sales") != null
                && DbManager.getInstance().getPinboard(BOARD) == null);

        mHost.current().findViewById(R.id.overview_pinboards).performClick();
        mHost.until("the pinboards", () -> mHost.current() instanceof PinboardsActivity);
        mHost.until("the new pinboard", () -> texts(R.id.pinboards_overview_recycler_view).contains("Sales corner"));
        // An exact list: the deleted board and the board for the other tag are both missing, and
        // only the new board and its second text remain.
        assertEquals(List.of("Sales corner", "Sales"), texts(R.id.pinboards_overview_recycler_view));
    }

    @Test
    public void anEmptyNoteIsNotSent() {
        annaOpensTheBoard();
        // Log size before the tap, so only entries written after it are searched.
        int before = mServer.state().log.size();
        mHost.current().findViewById(R.id.message_prompt_enter).performClick();
        mHost.step();

        // No date picker fragment means an empty prompt stops before asking for a day.
        assertNull(((NotesActivity) mHost.current()).getSupportFragmentManager().findFragmentByTag("Date Picker"));
        assertTrue(mServer.state().log.subList(before, mServer.state().log.size()).stream().noneMatch(l -> l.contains("pinboard_note")));
        // Still only the seeded note on the server.
        assertEquals(1, mServer.state().pinboards.get(BOARD).notes.size());
    }

    @Test
    public void anAuthorDeletesHerNote() {
        NotesActivity notes = annaOpensTheBoard();
        row(R.id.notes_recycler_view, "Bring your badge on Monday").performLongClick();
        mHost.step();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView items = dialog.getRecyclerView();
        // The dialog's list is measured and laid out by hand; `RecyclerView` creates holders only
        // during layout, so without this `findViewHolderForAdapterPosition` would return null.
        items.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        items.layout(0, 0, 600, items.getMeasuredHeight());
        items.findViewHolderForAdapterPosition(0).itemView.performClick();

        mHost.until("the note gone from the board", () -> !texts(R.id.notes_recycler_view).contains("Bring your badge on Monday"));
        // The board's only note was removed on the server as well.
        assertTrue(mServer.state().pinboards.get(BOARD).notes.isEmpty());
        // Deleting keeps the user on the same notes screen instance.
        assertEquals(notes, mHost.current());
    }
}

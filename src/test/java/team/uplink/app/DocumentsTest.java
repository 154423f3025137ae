package team.uplink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static team.uplink.app.Views.collect;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Documents;
import standin.StandInServer;
import standin.State;
import team.uplink.app.model.helper.TagsHelper;
import team.uplink.app.model.util.MediaUtils;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.misc.DataActivity;
import team.uplink.app.ui.controller.activities.misc.PdfActivity;

/** The documents: opened from the overview, a folder per tag, a PDF opened, a document deleted by whom may. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own host; every helper reads
     * the current activity from it.
     */
    @Rule
    public final AppHost mHost = new AppHost();

    /** Logs anna in and opens the documents from the overview's tile. */
    private void openDocuments() {
        LoginTest.logIn(mHost, "anna", "anna-pass-1");
        // The overview tile is looked up only once MainActivity is current, because on the login
        // screen findViewById would find no tile.
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);
        mHost.current().findViewById(R.id.overview_documents).performClick();
        mHost.until("the documents", () -> mHost.current() instanceof DataActivity);
    }

    /** Opens the folder of a tag and waits for the server's list of its documents. */
    private void openFolder(String name, String document) {
        // The tag folders arrive from the server after DataActivity starts. Waiting here keeps
        // click from throwing its "no row" AssertionError too early.
        mHost.until("the folder " + name, () -> rows().contains(name));
        click(name, false);
        // Waiting on a document known to be in the folder, rather than on any change, shows that
        // the folder's own list has come back.
        mHost.until("the documents of " + name, () -> rows().contains(document));
    }

    @Test
    public void theDocumentsOpenFromTheOverviewAFolderPerTag() {
        // The returned server is not needed here; the call is made so the test has a running
        // server.
        AppHost.server();
        openDocuments();
        assertTrue(rows().contains("Sales"));
        openFolder("All staff", "Staff handbook.pdf");
        assertTrue(rows().contains("Holiday plan.txt"));
        // "Price list.pdf" lies in the Sales folder, so its absence shows the list holds only the
        // opened tag's documents.
        assertFalse(rows().contains("Price list.pdf"));
    }

    @Test
    public void aPdfDocumentIsDownloadedAndOpened() throws Exception {
        AppHost.server();
        openDocuments();
        openFolder("All staff", "Staff handbook.pdf");
        click("Staff handbook.pdf", false);
        mHost.until("the PDF screen", () -> mHost.current() instanceof PdfActivity);

        // The stored path is keyed by the file name and the tag id "all-staff", not by the
        // folder's display name.
        byte[] file = Files.readAllBytes(Paths.get(MediaUtils.Storage.getStoragePath("Staff handbook.pdf", "all-staff")));
        // ISO-8859-1 maps each byte to one char, so the prefix check reads the raw file header.
        assertTrue(new String(file, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));

        // the stored file is gone when the screen is made anew (a rotation): it is downloaded again and shown
        Files.delete(Paths.get(MediaUtils.Storage.getStoragePath("Staff handbook.pdf", "all-staff")));
        // Recreating the activity while the file is missing makes PdfActivity fetch it again.
        mHost.recreate();
        mHost.until("the PDF shown again", () -> mHost.current().findViewById(R.id.pdfView).getBackground() != null);
        // the pages' grey backdrop: pdfium has no natives in the host, so loadComplete never comes
        assertEquals(ContextCompat.getColor(mHost.app(), R.color.grey_light),
                ((ColorDrawable) mHost.current().findViewById(R.id.pdfView).getBackground()).getColor());
        // The same path exists again after recreation, so the file was downloaded anew and not
        // just kept in memory.
        assertTrue(MediaUtils.fileExists(MediaUtils.Storage.getStoragePath("Staff handbook.pdf", "all-staff")));
    }

    @Test
    public void anAdminDeletesADocumentAndItLeavesTheList() {
        StandInServer server = AppHost.server();
        // The admin scope goes into State before openDocuments logs in, so anna's account already
        // carries it.
        makeAdmin(server.state(), "anna");
        openDocuments();
        openFolder("Sales", "Price list.pdf");
        // The long tap opens the delete confirmation; its positive button is pressed on the next
        // line.
        click("Price list.pdf", true);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        mHost.until("the document gone", () -> !rows().contains("Price list.pdf"));
        // The count is read from the same State the server answers from, so this checks that the
        // delete reached the server and not only the list.
        assertEquals(2, server.state().documents.size());
    }

    @Test
    public void aRowBelowADeletedDocumentOpensTheDocumentItShows() {
        StandInServer server = AppHost.server();
        makeAdmin(server.state(), "anna");
        openDocuments();
        openFolder("All staff", "Staff handbook.pdf");
        click("Holiday plan.txt", true);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        mHost.until("the document gone", () -> !rows().contains("Holiday plan.txt"));

        // the row the list really shows (moved up), not one bound afresh
        RecyclerView list = mHost.current().findViewById(R.id.data_recycler_view);
        // The row found next must be the one the list moved up after the removal, so the removal
        // animation has to finish first.
        mHost.until("the list settled", () -> !list.isAnimating());
        // Views.row takes the laid-out child, unlike this class's click helper. The dialog text
        // must name the document that row displays, not the one deleted.
        Views.row(list, "Staff handbook.pdf").performLongClick();
        assertEquals(mHost.app().getString(R.string.delete_document_content, "Staff handbook.pdf"),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void aUserWhoIsNoAdminIsNotOfferedTheDelete() {
        AppHost.server();
        openDocuments();
        openFolder("Sales", "Price list.pdf");
        click("Price list.pdf", true);
        // Without an admin scope the long tap shows no dialog in this test.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDocumentAddedOnTheServerShowsUpInTheOpenFolder() {
        StandInServer server = AppHost.server();
        openDocuments();
        openFolder("All staff", "Staff handbook.pdf");

        State.Document doc = new State.Document();
        doc.id = "Canteen menu.pdf";
        doc.tag = "all-staff";
        doc.creator = "ben";
        // The document is added on the server alone, with no action in the app. Its id is the name
        // the row shows, and its tag matches the open folder.
        Documents.create(server, doc);
        mHost.until("the new document", () -> rows().contains("Canteen menu.pdf"));
    }

    /** Gives the user an admin scope: a SYSTEM tag whose id the app counts as admin. */
    static void makeAdmin(State state, String userId) {
        State.TagDef admin = new State.TagDef();
        // The first entry of the app's own ADMIN_SCOPES is used, so the test follows whatever id
        // the app checks.
        admin.id = TagsHelper.ADMIN_SCOPES[0];
        admin.name = "Administrators";
        admin.type = "x";
        // The tag is stored under its own id, and that same id is added to the account's tags.
        state.tags.put(admin.id, admin);
        state.account(userId).tags.add(admin.id);
    }

    /** The texts of the document list's rows, each bound as the list binds it when shown. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<String> rows() {
        List<String> texts = new ArrayList<>();
        // Texts of all rows go into one flat list, so contains matches any single text of any row,
        // not a whole row.
        for (View row : boundRows()) collect(row, texts);
        return texts;
    }

    /** Taps (or long-taps) the row showing the text, as the list binds it. */
    private void click(String text, boolean longClick) {
        for (View row : boundRows()) {
            List<String> texts = new ArrayList<>();
            collect(row, texts);
            if (texts.contains(text)) {
                // The tap lands on the row's R.id.item view, not on the holder's root.
                View item = row.findViewById(R.id.item);
                if (longClick) item.performLongClick();
                else item.performClick();
                // step lets the work the tap started run before the caller inspects the result.
                mHost.step();
                return;
            }
        }
        // The failure lists the rows' current texts to show what the list held instead.
        throw new AssertionError("no row " + text + " in " + rows());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<View> boundRows() {
        List<View> rows = new ArrayList<>();
        // Returns no rows while another screen is current, so a rows() condition inside until
        // stays false instead of throwing.
        if (!(mHost.current() instanceof DataActivity)) return rows;
        RecyclerView list = mHost.current().findViewById(R.id.data_recycler_view);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each position gets a new holder of its view type, bound as the list would bind it.
            // The holders are never attached to the list, and each call binds every item again.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }
}

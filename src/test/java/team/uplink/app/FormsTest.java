package team.uplink.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static team.uplink.app.Views.collect;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.State;
import team.uplink.app.model.manager.MyUserManager;
import team.uplink.app.model.objects.ApplicationState;
import team.uplink.app.ui.controller.activities.MainActivity;
import team.uplink.app.ui.controller.activities.form.CreateFormRequestActivity;
import team.uplink.app.ui.controller.activities.form.CreateSickReportActivity;
import team.uplink.app.ui.controller.activities.form.FormRequestActivity;
import team.uplink.app.ui.controller.activities.form.FormRequestsActivity;
import team.uplink.app.ui.controller.activities.form.SelectFormActivity;
import team.uplink.app.ui.controller.activities.form.SickReportActivity;
import team.uplink.app.ui.controller.activities.form.SickReportsActivity;
import team.uplink.app.ui.controller.activities.misc.ApplicationsActivity;
import team.uplink.app.ui.controller.activities.site.SiteActivity;
import team.uplink.app.ui.controller.activities.site.SitesActivity;

/**
 * Forms and sick reports, applications and sites. The app's flags keep these off; the tests run the
 * app as a build with them on (FeaturesOn answers the three flags), from its start through its own
 * overview tiles, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FormsTest.FeaturesOn.class, instrumentedPackages = "team.uplink.app.model.manager")
public class FormsTest {

    /** A build with forms, applications and sites switched on. */
    @Implements(MyUserManager.class)
    public static class FeaturesOn {
        @Implementation
        public boolean areFormsEnabled() {
            return true;
        }

        @Implementation
        public boolean areApplicationsEnabled() {
            return true;
        }

        @Implementation
        public boolean areSitesEnabled() {
            return true;
        }
    }

    /**
     * JUnit makes a new test instance per test, so each test gets its own host.
     */
    @Rule
    public final AppHost mHost = new AppHost();

    /** The class's Config gives it a sandbox of its own, whose server the next class's AppHost cannot see: it stops here. */
    @AfterClass
    public static void stopServer() {
        // running() can give null when no test of the class started a server, hence the check.
        StandInServer server = StandInServer.running();
        if (server != null) {
            server.stop();
        }
    }

    // ---------------------------------------------------------------- forms and sick reports

    @Test
    public void aFormRequestIsSubmittedAndListed() {
        seedForms(AppHost.server().state());
        openForms("anna", "anna-pass-1", R.id.forms_item, FormRequestsActivity.class);
        clickMenuItem(R.id.action_new);
        mHost.until("the new request screen", () -> mHost.current() instanceof CreateFormRequestActivity);
        Spinner forms = mHost.current().findViewById(R.id.spinner);
        // The spinner fills from the server, so the test waits for its two entries; position 1 is
        // then expected to be the form with the Item and Count fields.
        mHost.until("anna's forms", () -> forms.getAdapter().getCount() == 2);
        forms.setSelection(1);
        mHost.step();
        // A missing "Item" field means selecting did not build the fields, so the listener is
        // fired by hand for the same position.
        if (field("Item", R.id.string_et) == null) {
            forms.getOnItemSelectedListener().onItemSelected(forms, null, 1, 1); // the host laid nothing out
        }
        ((EditText) field("Item", R.id.string_et)).setText("Laptop");
        ((EditText) field("Count", R.id.integer_et)).setText("2");
        // The first done tap is made while the server lacks the form and must be refused; the tap
        // after it, with the form restored, is the real submit.
        submitRefused("form-equipment");
        mHost.current().findViewById(R.id.done_layout).performClick();

        mHost.until("back at the requests", () -> mHost.current() instanceof FormRequestsActivity);
        // The row text is the form's title and its format "{Item} ({Count})" filled with the
        // values: "Equipment: " + "Laptop (2)".
        mHost.until("the new request", () -> rows(R.id.rv).contains("Equipment: Laptop (2)"));
    }

    @Test
    public void aSickReportIsSubmittedAndListed() {
        StandInServer server = AppHost.server();
        seedForms(server.state());
        openForms("anna", "anna-pass-1", R.id.sick_reports_item, SickReportsActivity.class);
        clickMenuItem(R.id.action_new);
        mHost.until("the new sick report screen", () -> mHost.current() instanceof CreateSickReportActivity);
        Spinner forms = mHost.current().findViewById(R.id.spinner);
        mHost.until("the sick report form", () -> forms.getAdapter().getCount() == 1);
        // The sick report spinner has one entry, so its listener is fired for position 0 to build
        // the fields.
        forms.getOnItemSelectedListener().onItemSelected(forms, null, 0, 0);
        // The Von date field comes filled in. Its text is kept because the list shows reports by
        // the format "{Von}", so the new row carries that date.
        String from = ((TextView) field("Von", R.id.date_et)).getText().toString();
        submitRefused("form-sick");
        mHost.current().findViewById(R.id.done_layout).performClick();

        mHost.until("back at the sick reports", () -> mHost.current() instanceof SickReportsActivity);
        mHost.until("the new sick report", () -> rows(R.id.rv).contains(from));
        // The row also names the requester as the server's account data gives it.
        assertTrue(rows(R.id.rv).contains("Anna Berger"));
    }

    @Test
    public void aHandlerAcceptsASickReportWithAValidUntilDate() {
        StandInServer server = AppHost.server();
        seedForms(server.state());
        // The report's Von date "03.06.2024" is also the row text the list shows for it.
        State.FormRequest sick = request(server.state(), "form-sick", "Von", "03.06.2024");
        // ben is admin of the peer group, so his list holds anna's report.
        openForms("ben", "ben-pass-2", R.id.sick_reports_item, SickReportsActivity.class);
        mHost.until("anna's sick report", () -> rows(R.id.rv).contains("03.06.2024"));
        clickRow(R.id.rv, "03.06.2024", R.id.item);
        mHost.until("the sick report", () -> mHost.current() instanceof SickReportActivity);

        mHost.current().findViewById(R.id.set_healthy_btn).performClick();
        mHost.step();
        // The date picker is found by the fragment tag the screen gives it.
        DatePickerDialog picker = (DatePickerDialog) ((AppCompatActivity) mHost.current()).getSupportFragmentManager().findFragmentByTag("Date Picker");
        Calendar until = Calendar.getInstance();
        until.add(Calendar.DAY_OF_MONTH, 3);
        // Selecting a day alone does not report it; notifyOnDateListener then delivers the date as
        // a confirmed pick.
        picker.onDayOfMonthSelected(until.get(Calendar.YEAR), until.get(Calendar.MONTH), until.get(Calendar.DAY_OF_MONTH));
        picker.notifyOnDateListener();

        mHost.until("the report accepted", () -> mHost.current().findViewById(R.id.set_healthy_btn).getVisibility() == View.GONE);
        assertEquals(1, sick.state);
        assertEquals("ben", sick.changedBy);
        // Calendar months count from 0, hence MONTH + 1. A pick of 5 June 2024 is expected as
        // "05.06.2024" under "discharge_date".
        assertEquals(String.format("%02d.%02d.%d", until.get(Calendar.DAY_OF_MONTH), until.get(Calendar.MONTH) + 1, until.get(Calendar.YEAR)),
                sick.values.get("discharge_date").getAsString());
    }

    @Test
    public void aHandlerDeclinesARequestWithAReason() {
        StandInServer server = AppHost.server();
        seedForms(server.state());
        // request adds Count 0 for the equipment form, so the row reads "Equipment: Desk (0)".
        State.FormRequest equipment = request(server.state(), "form-equipment", "Item", "Desk");
        openForms("ben", "ben-pass-2", R.id.forms_item, FormRequestsActivity.class);
        mHost.until("anna's request", () -> rows(R.id.rv).contains("Equipment: Desk (0)"));
        // a decline the server refuses (anna took the request back meanwhile, then filed it again)
        clickRow(R.id.rv, "Equipment: Desk (0)", R.id.icon_item_left);
        server.state().formRequests.remove(equipment.id);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertRefused(R.string.update_form_request_error);
        // The same object is put back, so the assertions below read the record the server updates.
        server.state().formRequests.put(equipment.id, equipment);

        clickRow(R.id.rv, "Equipment: Desk (0)", R.id.icon_item_left);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.reason_et)).setText("Not in the budget");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // A handled request leaves the handler's list, so the wait ends once the row is gone.
        mHost.until("the request handled", () -> !rows(R.id.rv).contains("Equipment: Desk (0)"));
        // State 2 with the entered reason is what the server keeps for this decline.
        assertEquals(2, equipment.state);
        assertEquals("Not in the budget", equipment.reason);
    }

    @Test
    public void aHandlerOpensARequestAndAcceptsIt() {
        StandInServer server = AppHost.server();
        seedForms(server.state());
        State.FormRequest equipment = request(server.state(), "form-equipment", "Item", "Chair");
        openForms("ben", "ben-pass-2", R.id.forms_item, FormRequestsActivity.class);
        mHost.until("anna's request", () -> rows(R.id.rv).contains("Equipment: Chair (0)"));
        // A tap on R.id.item opens the request's own screen, unlike the left icon used for
        // declining.
        clickRow(R.id.rv, "Equipment: Chair (0)", R.id.item);
        mHost.until("the request", () -> mHost.current() instanceof FormRequestActivity);

        mHost.current().findViewById(R.id.accept_icon).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The wait reads the server's record, not the screen, because the accept is checked by
        // what reached the server.
        mHost.until("the request accepted", () -> equipment.state == 1);
    }

    @Test
    public void aSickReportWithoutItsStartDateIsNotSent() {
        StandInServer server = AppHost.server();
        seedForms(server.state());
        openForms("anna", "anna-pass-1", R.id.sick_reports_item, SickReportsActivity.class);
        clickMenuItem(R.id.action_new);
        mHost.until("the new sick report screen", () -> mHost.current() instanceof CreateSickReportActivity);
        Spinner forms = mHost.current().findViewById(R.id.spinner);
        mHost.until("the sick report form", () -> forms.getAdapter().getCount() == 1);
        forms.getOnItemSelectedListener().onItemSelected(forms, null, 0, 0);
        ((TextView) field("Von", R.id.date_et)).setText("");
        // Von is the form's required field, so with it emptied the done tap must neither leave the
        // screen nor send anything.
        mHost.current().findViewById(R.id.done_layout).performClick();
        mHost.step();

        assertTrue(mHost.current() instanceof CreateSickReportActivity);
        // No request reached the server's store at all.
        assertTrue(server.state().formRequests.isEmpty());
    }

    // ---------------------------------------------------------------- applications

    @Test
    public void theApplicationsAreListedAndOnesStateChanged() {
        StandInServer server = AppHost.server();
        logIn("anna", "anna-pass-1");
        mHost.current().findViewById(R.id.overview_applications).performClick();
        mHost.until("the applications", () -> mHost.current() instanceof ApplicationsActivity);
        mHost.until("the listed applications", () -> rows(R.id.rv).contains("New coffee machine"));
        assertTrue(rows(R.id.rv).contains("More bike parking"));

        // The states spinner is taken from a freshly bound row for that application.
        Spinner states = boundRow(R.id.rv, "New coffee machine").itemView.findViewById(R.id.states_spinner);
        int done = 0;
        while (!((ApplicationState) states.getAdapter().getItem(done)).getText().equals("Done")) done++;
        // The listener is called directly, as a user's pick of that entry would trigger it.
        states.getOnItemSelectedListener().onItemSelected(states, null, done, done);
        // The server keeps the state as "done" under the application's id "t/a/coffee-machine".
        mHost.until("the new state", () -> "done".equals(server.state().applications.get("t/a/coffee-machine").state));
        // done changes in the loop, so the lambda needs this effectively final copy.
        int chosen = done;
        // A row bound anew after the change must select the same entry, showing the list took the
        // new state.
        mHost.until("the row in its new state", () -> ((Spinner) boundRow(R.id.rv, "New coffee machine").itemView
                .findViewById(R.id.states_spinner)).getSelectedItemPosition() == chosen);
    }

    // ---------------------------------------------------------------- sites

    @Test
    public void theSitesAreListedAndOneOpensWithItsPeople() {
        AppHost.server();
        logIn("anna", "anna-pass-1");
        mHost.current().findViewById(R.id.overview_sites).performClick();
        mHost.until("the sites", () -> mHost.current() instanceof SitesActivity);
        mHost.until("the listed sites", () -> rows(R.id.recycler_view).contains("Linz office"));
        assertTrue(rows(R.id.recycler_view).contains("Sales floor"));

        clickRow(R.id.recycler_view, "Sales floor", R.id.item);
        mHost.until("the site", () -> mHost.current() instanceof SiteActivity);
        mHost.until("the site's people", () -> rows(R.id.users_rv).contains("Carla Novak"));
        assertTrue(rows(R.id.users_rv).contains("Anna Berger"));
        // Ben's absence shows the people list holds only the site's own members.
        assertFalse(rows(R.id.users_rv).contains("Ben Hofer"));
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The office's peer group: Ben handles what its peers (everyone else holding "all-staff") file
     * with its two forms; each peer's chat with the handlers is in the peer's groups.
     */
    static void seedForms(State state) {
        State.PeerGroup office = new State.PeerGroup();
        office.id = "pg-office";
        office.title = "Office";
        office.tag = "all-staff";
        // ben as the group's admin is the handler for the other peers' requests in the tests.
        office.admins.add("ben");
        state.peerGroups.put(office.id, office);
        // One chat per peer, with topic "pg-office/" plus the peer, e.g. "pg-office/anna", holding
        // that peer and ben.
        for (String peer : new String[]{"anna", "carla"}) {
            State.Group chat = new State.Group();
            chat.topic = office.id + "/" + peer;
            chat.title = office.title;
            chat.type = 2;
            chat.owner = "ben";
            chat.members.add(peer);
            chat.members.add("ben");
            state.groups.put(chat.topic, chat);
        }
        // The field types decide which inputs field finds later: Item in string_et, Count in
        // integer_et, Von in date_et.
        state.forms.put("form-equipment", form("form-equipment", "Equipment", "{Item} ({Count})", "Item", "s", "Count", "i"));
        state.forms.put("form-sick", form("form-sick", "Krankmeldung", "{Von}", "Von", "d", "Comment", "s"));
    }

    /**
     * Only the first field is required; both forms belong to pg-office and the "all-staff" tag, so
     * every peer holding that tag can file them.
     */
    private static State.Form form(String id, String title, String format, String required, String requiredType, String optional, String optionalType) {
        State.Form form = new State.Form();
        form.id = id;
        form.title = title;
        form.peerGroup = "pg-office";
        form.tag = "all-staff";
        form.format = format;
        State.FormField first = new State.FormField();
        first.name = required;
        first.type = requiredType;
        first.required = true;
        State.FormField second = new State.FormField();
        second.name = optional;
        second.type = optionalType;
        form.fields.add(first);
        form.fields.add(second);
        return form;
    }

    /** A request anna filed earlier, still in progress. */
    private static State.FormRequest request(State state, String formId, String field, String value) {
        State.FormRequest request = new State.FormRequest();
        // The id comes from the form id, so a second call for the same form would replace the
        // first request in the map.
        request.id = "request-" + formId;
        request.form = formId;
        request.requester = "anna";
        request.changedBy = "anna";
        // The time is taken from the server's own clock so the request sorts with the server's
        // other records.
        request.time = state.nowMicros();
        request.values = new JsonObject();
        request.values.addProperty(field, value);
        // Equipment requests get Count 0, so the format "{Item} ({Count})" yields e.g. "Desk (0)".
        if (formId.equals("form-equipment")) request.values.addProperty("Count", 0);
        state.formRequests.put(request.id, request);
        return request;
    }

    private void logIn(String user, String password) {
        LoginTest.logIn(mHost, user, password);
        mHost.until("the main screen", () -> mHost.current() instanceof MainActivity);
    }

    /** From the overview's forms tile (ready once the server named the user's forms) to one of its lists. */
    private void openForms(String user, String password, int choice, Class<?> list) {
        logIn(user, password);
        View tile = mHost.current().findViewById(R.id.overview_forms);
        // Tapping the tile before its listener is set would do nothing, so the wait comes first.
        mHost.until("the forms tile", tile::hasOnClickListeners);
        tile.performClick();
        mHost.until("the choice of forms or sick reports", () -> mHost.current() instanceof SelectFormActivity);
        // choice is the button on SelectFormActivity that leads to forms or to sick reports.
        mHost.current().findViewById(choice).performClick();
        mHost.until("the list", () -> list.isInstance(mHost.current()));
    }

    /** Chooses a toolbar menu item once the screen shows it. */
    private void clickMenuItem(int id) {
        mHost.until("the menu item", () -> {
            android.view.MenuItem item = ((Toolbar) mHost.current().findViewById(R.id.toolbar)).getMenu().findItem(id);
            // The menu is built after the screen starts, so the item must both exist and be
            // visible before it is clicked.
            return item != null && item.isVisible();
        });
        shadowOf(mHost.current()).clickMenuItem(id);
        // step runs what the menu click started, such as the next activity's start.
        mHost.step();
    }

    /** Taps done on a create screen while the server has lost the form (put back after): the refusal shows. */
    private void submitRefused(String formId) {
        // remove returns the form so it can be put back unchanged after the refusal.
        State.Form form = StandInServer.running().state().forms.remove(formId);
        mHost.current().findViewById(R.id.done_layout).performClick();
        assertRefused(R.string.create_form_request_error);
        // Restored only after the refusal is checked, so the caller's next done tap finds the form
        // on the server.
        StandInServer.running().state().forms.put(formId, form);
    }

    /** The progress and its touch interceptor go once the server refused, and the screen says why. */
    private void assertRefused(int error) {
        // The check waits for the progress to go, since the refusal comes back from the server.
        mHost.until("the progress hidden", () -> mHost.current().findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        // The interceptor is checked at the same moment; if left visible it would block further
        // taps.
        assertEquals(View.GONE, mHost.current().findViewById(R.id.progress_bar_interceptor).getVisibility());
        // The toast must carry the given error string.
        assertEquals(mHost.app().getString(error), ShadowToast.getTextOfLatestToast());
    }

    /** The input of the form field with the given name on the create screens. */
    private View field(String name, int input) {
        // R.id.layout holds one child per form field, each with its label in R.id.tv.
        ViewGroup fields = mHost.current().findViewById(R.id.layout);
        for (int i = 0; i < fields.getChildCount(); i++) {
            View field = fields.getChildAt(i);
            CharSequence label = ((TextView) field.findViewById(R.id.tv)).getText();
            // The label only has to start with the name, so a label with more text after the name
            // still matches.
            if (label.toString().startsWith(name)) return field.findViewById(input);
        }
        // null tells the caller that no field with that name was built.
        return null;
    }

    /** The texts of a list's rows, each bound as the list binds it when shown. */
    private List<String> rows(int listId) {
        List<String> texts = new ArrayList<>();
        for (RecyclerView.ViewHolder holder : boundRows(listId)) collect(holder.itemView, texts);
        return texts;
    }

    private RecyclerView.ViewHolder boundRow(int listId, String text) {
        for (RecyclerView.ViewHolder holder : boundRows(listId)) {
            List<String> texts = new ArrayList<>();
            collect(holder.itemView, texts);
            if (texts.contains(text)) return holder;
        }
        // The failure lists the list's current texts to show what it held instead.
        throw new AssertionError("no row " + text + " in " + rows(listId));
    }

    /** Taps a view of the row showing the text, as the list binds it. */
    private void clickRow(int listId, String text, int viewId) {
        // viewId picks the target in the row: R.id.item opens an entry, R.id.icon_item_left starts
        // a decline.
        boundRow(listId, text).itemView.findViewById(viewId).performClick();
        mHost.step();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<RecyclerView.ViewHolder> boundRows(int listId) {
        List<RecyclerView.ViewHolder> rows = new ArrayList<>();
        // A screen without this list yields null, so no rows are returned and a waiting condition
        // stays false.
        RecyclerView list = mHost.current().findViewById(listId);
        RecyclerView.Adapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // Each position gets a new holder of its view type, bound as the list would bind it.
            // The holders are never attached, and each call binds every item again.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            rows.add(holder);
        }
        return rows;
    }
}

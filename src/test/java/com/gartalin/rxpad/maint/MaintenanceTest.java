/*
 * Robolectric tests for the maintenance screens: loading demo data, the dataviewer tabs and
 * signature viewers, delete mode, the cleaner and clearing the data. setUp marks the device as on
 * the pharmacy Wi-Fi and runs AsyncTasks inline. It also stores the license and SSID preferences
 * and reloads them. Helpers build state either through the UI (demo) or straight through
 * baseDatabaseObject (demoWithSignatures). They then drive the dataviewer through its action bar
 * tabs, an options menu built by hand and list row clicks, and read results from dialogs, toasts
 * and database counts. Tests that need background work held back swap the executor for a list and
 * run its entries by hand.
 */
package com.gartalin.rxpad.maint;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.gartalin.rxpad.AppStart;
import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.objects.hipaaObject;
import com.gartalin.rxpad.objects.scriptObject;
import com.gartalin.rxpad.objects.signatureObject;
import com.gartalin.rxpad.objects.signaturePoint;
import com.gartalin.rxpad.preferences.preferences;
import com.gartalin.rxpad.views.signatureView;
import com.gartalin.rxpad.views.singleScriptListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppStart.device("PharmacyWiFi");
        // Inline execution means each button's background work has finished once the click and the
        // looper idle return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("license", true)
                .putString(context.getString(R.string.pharmacy_ssid_key), "PharmacyWiFi").commit();
        // Re-reads the committed values into preferences, so the app code under test sees the
        // license and SSID.
        preferences.ReloadPreferences(context);
    }

    /** Maintenance's Demo (50 scripts, _id 1 then deleted), confirmed; leaves the counts dialog showing. */
    private maintenance demo() {
        maintenance activity = Robolectric.buildActivity(maintenance.class).setup().get();
        // The demo button opens a confirmation dialog; tapping its vdiag_ok fills the data, and
        // idling lets the counts dialog appear.
        activity.findViewById(R.id.mtn_demodb).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.vdiag_ok).performClick();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Demo data plus delivery signatures of 6 points on Rx 2 and on Rx 3, and a HIPAA signature for Rx 2's patient. */
    private void demoWithSignatures() throws Exception {
        demo();
        baseDatabaseObject db = baseDatabaseObject.GetDatabase(context);
        // The first two scripts in GetScripts(null, null) order take the delivery signatures, and
        // the first one's patient gets the HIPAA signature.
        List<scriptObject> scripts = db.GetScripts(null, null);
        for (int i = 0; i < 2; i++) {
            signatureObject sig = new signatureObject();
            sig.Date = "03152024"; sig.Time = "1430"; sig.PickupName = "JANE DOE"; sig.PickupId = "D123";
            sig.RelationToPat = "SP"; sig.Counseling = 2;
            for (int p = 0; p < 6; p++) {
                signaturePoint point = new signaturePoint();
                // x runs 0, 10 … 50 at y 20, and only the point with p 0 is marked as the start of
                // a stroke.
                point.x = 10 * p; point.y = 20; point.isFirst = p == 0;
                sig.Points.add(point);
            }
            db.AddSignature(sig, new long[] { scripts.get(i).ID });
        }
        hipaaObject hipaa = new hipaaObject();
        hipaa.Date = "03152024"; hipaa.Time = "1431"; hipaa.Pat_ID = scripts.get(0).Pat_ID;
        // Two points are enough for the HIPAA viewer to report a count of 2.
        hipaa.AddPoint((short) 1, (short) 2, true, false);
        hipaa.AddPoint((short) 3, (short) 4, false, false);
        db.AddHSignature(hipaa);
        // Closes this handle once the rows are written; each test opens its own handle when it
        // needs counts.
        db.Close();
    }

    private static ListView tab(dataviewer dv, int position) {
        // Selecting a navigation item switches tabs; the idle lets the fragment transaction finish
        // before the fragment is looked up by the tab's text.
        dv.getActionBar().setSelectedNavigationItem(position);
        ShadowLooper.idleMainLooper();
        ListView list = dv.getFragmentManager().findFragmentByTag(
                dv.getActionBar().getSelectedTab().getText().toString()).getView().findViewById(R.id.dataview_list);
        // A manual measure and a 480 by 800 layout give the ListView child row views, which
        // getChildAt needs in the long-press test.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static void tapFirstRow(ListView list) {
        // Clicks position 0 with a freshly built row view and id 0; the idle lets any dialog the
        // click opens show.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();
    }

    private static Menu menu(dataviewer dv) {
        // The PopupMenu only supplies an empty Menu; onCreatePanelMenu fills it with the
        // dataviewer's options, so performIdentifierAction can fire them directly.
        Menu menu = new PopupMenu(dv, dv.findViewById(R.id.pager)).getMenu();
        dv.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The viewer the tapped button started, with its loaded signature's text and the number of points drawn. */
    private static String viewer() throws Exception {
        // Takes the intent the tapped button started and loads its target class by name, so any
        // viewer activity can be built with that same intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Activity viewer = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                started.getComponent().getClassName()), started).setup().get();
        ShadowLooper.idleMainLooper();
        // The point count is appended with no separator, so a text ending in a phone number
        // followed by 2 points reads as one string.
        return viewer.getTitle() + "\n" + text(viewer.getWindow().getDecorView(), R.id.sig_text)
                + ((signatureView) viewer.findViewById(R.id.sig_view)).points.size();
    }

    /** Waits (bounded) for a message dialog that a background thread posts. */
    private static AlertDialog awaitMessage() throws InterruptedException {
        // At most 2000 rounds of 10 ms sleeps, about 20 seconds. ProgressDialog extends
        // AlertDialog, so it is excluded explicitly to wait for the real message.
        for (int i = 0; i < 2000; i++) {
            ShadowLooper.idleMainLooper();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest instanceof AlertDialog && !(latest instanceof ProgressDialog) && latest.isShowing())
                return (AlertDialog) latest;
            Thread.sleep(10);
        }
        throw new AssertionError("no message dialog");
    }

    @Test
    public void demoFillsFiftyScriptsAndShowsTheCounts() {
        maintenance activity = demo();

        AlertDialog counts = (AlertDialog) ShadowDialog.getLatestDialog();
        // Shows 49 scripts rather than 50 because the demo removes _id 1; no signatures exist yet.
        assertEquals("Demo Data has:\n49 script(s)\n3 patient(s)\n0 script signature(s)\n0 hipaa signature(s)",
                shadowOf(counts).getMessage().toString());
        assertTrue(preferences.demoMode);
        // The neutral button dismisses the counts and finishes the maintenance screen.
        counts.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dataViewerListsTabsOpensDetailsAndViewersAndTotals() throws Exception {
        demoWithSignatures();
        maintenance maint = Robolectric.buildActivity(maintenance.class).setup().get();
        maint.findViewById(R.id.mtn_dataviewer).performClick();
        // Builds the dataviewer from the intent the maintenance button started, keeping the
        // controller so the activity can be paused and resumed later.
        ActivityController<dataviewer> controller = Robolectric.buildActivity(dataviewer.class,
                shadowOf(maint).getNextStartedActivity()).setup();
        dataviewer dv = controller.get();

        int[] rows = new int[4];
        // Tabs 0 to 3 hold scripts, patients, delivery signatures and HIPAA signatures. 49, 3, 2
        // and 1 match the totals dialog checked at the end.
        for (int t = 0; t < 4; t++) rows[t] = tab(dv, t).getAdapter().getCount();
        assertArrayEquals(new int[] { 49, 3, 2, 1 }, rows);

        // The first signature row opens a detail dialog, whose view button starts the delivery
        // signature viewer.
        tapFirstRow(tab(dv, 2));
        View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Name: JANE DOE", text(detail, R.id.dialog_pickupname));
        assertEquals("This signature has 6 points.", text(detail, R.id.dialog_notes));
        detail.findViewById(R.id.dialog_viewsig).performClick();
        assertEquals("View Delivery Signature\nMar 15, 2024 2:30 pm\nPickup Name: JANE DOE\nPickup ID: D123\n"
                + "Relation: Spouse\nCounceling was Given\n6", viewer());
        // Brings the dataviewer back through pause and resume, as when a viewer opened over it is
        // left.
        controller.pause().resume();

        tapFirstRow(tab(dv, 0));
        // The first script's detail dialog opens the HIPAA viewer for its patient, which shows the
        // patient's details and the two stored points.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_viewhipaa).performClick();
        assertEquals("View HIPAA Signature\nMar 15, 2024 2:31 pm\nSMITH,JOHN\n100 MAIN ST\nLINDON, UT 84042\n"
                + "(555) 555-0101" + "2", viewer());
        controller.pause().resume();

        // dvm_totals shows the database totals, which must agree with the per-tab row counts
        // above.
        menu(dv).performIdentifierAction(R.id.dvm_totals, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("The database currently has:\n49 Script(s)\n3 Patient(s)\n2 Script Signature(s)\n1 HIPAA Signature(s)",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** A delivery signature on two scripts of $1.10 and $2.20. */
    @Test
    public void signatureViewerTotalsItsScriptsToTheCent() throws Exception {
        demo();
        baseDatabaseObject db = baseDatabaseObject.GetDatabase(context);
        List<scriptObject> scripts = db.GetScripts(null, null);
        // Amounts are written straight into scripts_enc1 as strings. The viewer must add 1.10 and
        // 2.20 to exactly 3.30, not a float value such as 3.3000000000000003.
        db.ExecSQL("update scripts_enc1 set amount = '1.10' where _id = " + scripts.get(0).ID);
        db.ExecSQL("update scripts_enc1 set amount = '2.20' where _id = " + scripts.get(1).ID);
        signatureObject sig = new signatureObject();
        sig.Date = "03152024"; sig.Time = "1430"; sig.PickupName = "JANE DOE"; sig.RelationToPat = "SP";
        long id = db.AddSignature(sig, new long[] { scripts.get(0).ID, scripts.get(1).ID });
        db.Close();

        // Opens the viewer directly with the id that AddSignature returned, bypassing the
        // dataviewer.
        Activity viewer = Robolectric.buildActivity(viewSigPortrait.class, new Intent(context, viewSigPortrait.class)
                .putExtra(viewSigActivity.INTENT_KEYS.ID, id)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals("Amount: $3.30", text(viewer.getWindow().getDecorView(), R.id.sig_scriptamount));
    }

    /** Delete Mode, the first row checked, Delete, Continue: the toast. */
    private static String deleteFirstRow(dataviewer dv, int position) {
        ListView list = tab(dv, position);
        // Menu item 0 toggles Delete Mode, after which a row click ticks the row instead of
        // opening its details.
        menu(dv).performIdentifierAction(0, 0);
        tapFirstRow(list);
        View tabView = (View) list.getParent();
        assertEquals("1 Selected", text(tabView, R.id.dataview_totals));
        tabView.findViewById(R.id.dataview_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void deleteModeRemovesScriptsAndPatientsAndUndoesSignatures() throws Exception {
        demoWithSignatures();
        dataviewer dv = Robolectric.buildActivity(dataviewer.class).setup().get();
        baseDatabaseObject db = baseDatabaseObject.GetDatabase(context);

        // Deleting the first script also deletes the delivery signature attached to it: scripts
        // drop from 49 to 48 and signatures from 2 to 1.
        assertEquals("Successfully deleted 1 script\nand 1 script signature", deleteFirstRow(dv, 0));
        assertEquals(48, tab(dv, 0).getAdapter().getCount());
        assertEquals(1, db.GetSigCount());
        assertEquals("Successfully deleted 1 delivery signature", deleteFirstRow(dv, 2));
        assertEquals(0, db.GetSigCount());
        // Deleting the other signature leaves its script in place: no script still refers to
        // sig_id 2, and the script count stays 48.
        assertEquals(0, db.GetScripts("sig_id", "2").size());
        assertEquals(48, db.GetRxCount());
        assertEquals("Successfully deleted 1 HIPAA signature", deleteFirstRow(dv, 3));
        assertEquals(0, db.GetHipaaCount());
        // Deleting the first patient takes its 24 scripts with it: patients go from 3 to 2 and
        // scripts from 48 to 24.
        assertEquals("Successfully deleted 1 patient\nand 24 scripts", deleteFirstRow(dv, 1));
        assertEquals(2, db.GetPatCount());
        assertEquals(24, db.GetRxCount());
        // No files are left in the app's files directory once every signature is gone.
        assertEquals(0, context.fileList().length);
        db.Close();
    }

    /** Runs the background steps held back until now, with their results. */
    private static void runLater(List<Runnable> later) {
        // Each entry is run from the head, then the looper is idled, so results posted back and
        // any tasks they queue are handled before the loop checks again.
        while (!later.isEmpty()) {
            later.remove(0).run();
            ShadowLooper.idleMainLooper();
        }
    }

    /** A script deleted and the Patients and HIPAA tabs opened; their work is done but not shown when the screen rotates. */
    @Test
    public void rotatingTheViewerWhileTabsLoadAndDeleteKeepsOneCopyOfEachTab() throws Exception {
        demoWithSignatures();
        List<Runnable> later = new ArrayList<>();
        // From here on, background tasks are only queued in the list, so the test decides when
        // they run.
        ShadowPausedAsyncTask.overrideExecutor(later::add);
        ActivityController<dataviewer> controller = Robolectric.buildActivity(dataviewer.class).setup();
        // Runs the dataviewer's initial loading tasks so the first tab has rows to click.
        runLater(later);
        ListView list = tab(controller.get(), 0);
        menu(controller.get()).performIdentifierAction(0, 0);
        tapFirstRow(list);
        ((View) list.getParent()).findViewById(R.id.dataview_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        controller.get().getActionBar().setSelectedNavigationItem(1);
        ShadowLooper.idleMainLooper();
        controller.get().getActionBar().setSelectedNavigationItem(3);
        ShadowLooper.idleMainLooper();
        // Three tasks are pending at this point: the confirmed delete and the loads for the
        // Patients and HIPAA tabs.
        assertEquals(3, later.size());
        // Runs the task bodies without idling, so whatever they post is still queued on the main
        // looper when the activity is recreated.
        later.forEach(Runnable::run);
        later.clear();

        // After the recreation, runLater delivers the queued results and runs whatever loads the
        // new activity starts.
        controller.recreate();
        runLater(later);
        // Restores inline execution for the tab() calls below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The recreated activity must hold a single fragment, with no leftover copies from the old
        // one.
        assertEquals(1, controller.get().getFragmentManager().getFragments().size());
        assertEquals(1, tab(controller.get(), 3).getAdapter().getCount());
        // The script tab shows 48 rows, so the delete finished across the recreation.
        assertEquals(48, tab(controller.get(), 0).getAdapter().getCount());
    }

    /** The HIPAA signature deleted, its dialog cancelled before the result comes back. */
    @Test
    public void cancellingADeleteStillReloadsTheList() throws Exception {
        demoWithSignatures();
        dataviewer dv = Robolectric.buildActivity(dataviewer.class).setup().get();
        ListView list = tab(dv, 3);
        menu(dv).performIdentifierAction(0, 0);
        tapFirstRow(list);
        ((View) list.getParent()).findViewById(R.id.dataview_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) ShadowLooper.runMainLooperOneTask();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Calls the cancel listener directly, as a back press on the dialog would.
        shadowOf(progress).getOnCancelListener().onCancel(progress);
        ShadowLooper.idleMainLooper();
        // Even after the cancel, the HIPAA tab reloads and shows the deleted signature gone.
        assertEquals(0, tab(dv, 3).getAdapter().getCount());
    }

    /** Every script, then every patient, deleted; Delete Mode turned off and on again. */
    @Test
    public void deletingEveryRowThenTogglingDeleteModeSelectsNothing() throws Exception {
        demo();
        dataviewer dv = Robolectric.buildActivity(dataviewer.class).setup().get();
        // Runs on tab 0 (scripts) and then tab 1 (patients), each time in a fresh Delete Mode.
        for (int t = 0; t < 2; t++) {
            ListView list = tab(dv, t);
            menu(dv).performIdentifierAction(0, 0);
            int rows = list.getAdapter().getCount();
            // Ticks every row, passing each position as its id as well.
            for (int i = 0; i < rows; i++) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            ((View) list.getParent()).findViewById(R.id.dataview_delete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(0, tab(dv, t).getAdapter().getCount());
            // Delete Mode is turned off and on again; since nothing is selected, the bottom bar
            // with the delete button must stay hidden.
            menu(dv).performIdentifierAction(0, 0);
            menu(dv).performIdentifierAction(0, 0);
            assertEquals(View.GONE, ((View) list.getParent()).findViewById(R.id.dataview_bottom).getVisibility());
        }
    }

    @Test
    public void longPressInDeleteModeShowsTheScriptWithoutTickingIt() throws Exception {
        demo();
        dataviewer dv = Robolectric.buildActivity(dataviewer.class).setup().get();
        menu(dv).performIdentifierAction(0, 0);
        singleScriptListView list = (singleScriptListView) tab(dv, 0);
        View row = list.getChildAt(0);
        // Touches the centre of the first laid-out row.
        float x = row.getWidth() / 2f, y = row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Two seconds of looper time pass with the finger down, enough for a long press, before
        // the up event with event time 2000.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 2000, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The long press opens the script dialog but leaves the selection empty.
        assertEquals(0, list.GetSelected().size());
    }

    @Test
    public void cleanerRemovesOldUnsignedScriptsAndCountsOldSignedOnes() throws Exception {
        demoWithSignatures();
        baseDatabaseObject db = baseDatabaseObject.GetDatabase(context);
        // 31 * 86400000L is 2,678,400,000 ms, 31 days. The long literal keeps the product from
        // overflowing an int, and it puts rows _id 2 to 9 past the 30-day age entered below.
        db.ExecSQL("update scripts_enc1 set date = " + (System.currentTimeMillis() - 31 * 86400000L) + " where _id < 10");
        db.Close();
        maintenance maint = Robolectric.buildActivity(maintenance.class).setup().get();
        maint.findViewById(R.id.mtn_cleandb).performClick();
        cleaner activity = Robolectric.buildActivity(cleaner.class, shadowOf(maint).getNextStartedActivity()).setup().get();

        EditText age = activity.findViewById(R.id.clean_age);
        // An empty age is rejected with a toast, and no confirmation dialog appears.
        age.setText("");
        activity.findViewById(R.id.clean_dateBtn).performClick();
        assertEquals("Enter the age in days", ShadowToast.getTextOfLatestToast());
        age.setText("30");
        activity.findViewById(R.id.clean_dateBtn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation shows the cut-off; only its fixed opening is checked, since the rest
        // depends on the current time.
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("You will remove scripts older than\n"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The clean runs on a background thread, so the result dialog is polled for.
        AlertDialog done = awaitMessage();
        // Of the eight aged rows (_id 2 to 9), the six without signatures are removed and the two
        // signed ones are counted and kept, leaving 49 - 6 = 43.
        assertEquals("Cleaned 6 scripts from database.\nThere are 2 scripts with signatures\nthat were not deleted.",
                shadowOf(done).getMessage().toString());
        assertEquals(43, db.GetRxCount());
        db.Close();
        // The neutral button ends the cleaner with RESULT_OK.
        done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void clearDataEmptiesTablesAndSignatureFiles() throws Exception {
        demoWithSignatures();
        maintenance activity = Robolectric.buildActivity(maintenance.class).setup().get();

        activity.findViewById(R.id.mtn_cleardb).performClick();
        // Confirms the clear; the work then runs off the main thread and ends with a message
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.vdiag_ok).performClick();

        assertEquals("Data has been cleared.", shadowOf(awaitMessage()).getMessage().toString());
        baseDatabaseObject db = baseDatabaseObject.GetDatabase(context);
        // All four tables must be empty.
        assertArrayEquals(new int[] { 0, 0, 0, 0 },
                new int[] { db.GetRxCount(), db.GetPatCount(), db.GetSigCount(), db.GetHipaaCount() });
        db.Close();
        // Clearing also removes every file in the app's files directory.
        assertEquals(0, context.fileList().length);
    }
}

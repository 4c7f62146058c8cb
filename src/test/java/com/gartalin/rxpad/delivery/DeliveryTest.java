/*
 * Walks the delivery screens over the demo data. Search either queues a results intent or, on the
 * phone and LTCF tabs, opens a partial list first. Results sends the picked scripts to delivery,
 * or first to HIPAA signing when a patient needs it, and delivery collects pickup details before
 * starting the signature pad that stores the signature. setUp turns the gsd_immediate preference
 * off, runs AsyncTasks inline and loads the demo data through main's Demo button, so each test
 * starts with 99 scripts. Each screen is built from the intent the previous one queued, read with
 * started or next, and answers are fed back with receiveResult, so a screen is tested on its own
 * while the hand-offs use real intents. Screens that use worker threads are waited for with
 * settle.
 */
package com.gartalin.rxpad.delivery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gartalin.rxpad.AppStart;
import com.gartalin.rxpad.R;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.main;
import com.gartalin.rxpad.objects.scriptObject;
import com.gartalin.rxpad.objects.singleScriptObject;
import com.gartalin.rxpad.preferences.preferences;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Delivery (main's Deliver button, delivery/*) on the demo data: Rx 2-100, multiples of ten RANDOM (patient 3, HIPAA), other even ones SMITH (patient 2, HIPAA), odd ones JOHNSON (patient 1). */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * main with the demo data loaded; tests that begin at its Deliver button use it.
     */
    private main home;

    @Before
    public void setUp() {
        AppStart.device("PharmacyWiFi");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The preference is committed and reloaded into the static fields before main is built, so
        // every screen sees it off.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(ctx.getString(R.string.gsd_immediate_key), false).commit();
        preferences.ReloadPreferences(ctx);
        home = Robolectric.buildActivity(main.class).setup().get();
        home.findViewById(R.id.main_demoBtn).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * After building through resume, idling runs work the screen posted, such as filling lists,
     * before the test looks at it.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Waits (bounded) for a screen's worker thread: its progress dialog is dismissed when it is done. */
    private static void settle() throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, ending as soon as the latest dialog is no
        // longer showing; the screen must already have shown its progress dialog.
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private static Intent started() {
        // Reads the started-activity queue shared by every screen in the application; each call
        // removes one intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Intent next(Class<?> type) {
        Intent intent = started();
        // Checking the component makes a step fail at the point where the wrong screen was
        // started.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static void click(ListView list, int position, boolean longClick) {
        // The row comes straight from the adapter, so the click works whether or not the list has
        // laid out that position.
        View row = list.getAdapter().getView(position, null, list);
        // The long-click listener is called directly; both paths pass the position as the row id
        // too.
        if (longClick) list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        else list.performItemClick(row, position, position);
        ShadowLooper.idleMainLooper();
    }

    /** Touches the pad: each tap is a down and an up, each a point. */
    private static void sign(Activity pad, int taps) {
        View view = pad.findViewById(R.id.sig_view);
        for (int i = 0; i < taps; i++) {
            // Tap i goes down at (10 + 30i, 10) and up at (20 + 30i, 40), so taps do not overlap;
            // 3 taps give 6 points and 2 taps give 4.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10 + 30 * i, 10, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20 + 30 * i, 40, 0));
        }
        // Done saves the signature; idling runs the save's posted work and sets the pad's result.
        pad.findViewById(R.id.sig_done).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Adds Rx 200 for DOE (patient record 4), who has no LTCF code and needs HIPAA. */
    private void addDoe() throws Exception {
        singleScriptObject rx = new singleScriptObject();
        rx.Script.Num("200");
        rx.Script.FillNum("1");
        rx.Script.Amount = "5.00";
        rx.Patient.Name = "DOE,JANE";
        rx.Patient.PatRecNum = "4";
        rx.Patient.LTCFCode = null;
        rx.Patient.HipaaRequired = true;
        baseDatabaseObject db = baseDatabaseObject.GetDatabase(ctx);
        db.Open();
        // AddSScript stores the script together with its patient and must report success.
        assertTrue(db.AddSScript(rx));
        db.Close();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private <T extends ListActivity> T partial(search screen, String typed, Class<T> type) throws Exception {
        ((EditText) screen.findViewById(R.id.search_text)).setText(typed);
        screen.findViewById(R.id.search_find).performClick();
        T list = start(type, next(type));
        settle();
        return list;
    }

    @Test
    public void scriptSearchSendsNumberAndTogglesEmptyListsAllScanFillsBox() throws Exception {
        home.findViewById(R.id.main_deliverBtn).performClick();
        search screen = start(search.class, next(search.class));
        EditText box = screen.findViewById(R.id.search_text);
        // "4" with the patient toggle: the number is sent left-padded to ten digits, and the
        // results list every script of Rx 4's patient, patient 2, with 40 rows all preselected (50
        // even numbers from 2 to 100, less the 10 multiples of ten).
        box.setText("4");
        screen.findViewById(R.id.search_patient).performClick();
        screen.findViewById(R.id.search_find).performClick();
        Intent found = next(results.class);
        Bundle extras = found.getExtras();
        assertEquals("RX", extras.getString("searchBy"));
        assertEquals("0000000004", extras.getString("searchText"));
        assertTrue(extras.getBoolean("sel_match") && extras.getBoolean("sel_patient") && !extras.getBoolean("sel_family"));
        singleScriptListView list = start(results.class, found).findViewById(R.id.res_list);
        assertEquals(40, list.getCount());
        assertEquals(40, list.GetSelected().size());

        // An empty box sends only searchBy ALL, and results list all 99 demo scripts.
        box.setText("");
        screen.findViewById(R.id.search_find).performClick();
        found = next(results.class);
        assertEquals(1, found.getExtras().size());
        assertEquals("ALL", found.getStringExtra("searchBy"));
        assertEquals(99, ((ListView) start(results.class, found).findViewById(R.id.res_list)).getCount());

        // Scan starts the scan action; the SCAN_RESULT extra of its answer is written into the
        // search box.
        screen.findViewById(R.id.search_scan).performClick();
        Intent scan = started();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "12"));
        assertEquals("12", box.getText().toString());
    }

    @Test
    public void scriptSearchListsEachFillOfTheNumberOnce() throws Exception {
        baseDatabaseObject db = baseDatabaseObject.GetDatabase(ctx);
        db.Open();
        // With ID cleared and fill 2, Rx 4 is added again as a second fill; the expected 41 rows
        // are the 40 from the search above plus this fill, each listed once.
        scriptObject refill = db.GetScripts("rxnum", "0000000004").get(0);
        refill.ID = 0;
        refill.FillNum("2");
        db.AddScript(refill);
        db.Close();
        search screen = start(search.class, null);
        ((EditText) screen.findViewById(R.id.search_text)).setText("4");
        screen.findViewById(R.id.search_find).performClick();
        assertEquals(41, ((ListView) start(results.class, next(results.class)).findViewById(R.id.res_list)).getCount());
    }

    @Test
    public void phoneSearchListsDistinctNumbersOneGoesOnNoneToasts() throws Exception {
        ActivityController<search> shown = Robolectric.buildActivity(search.class).setup();
        // Tab 1 is the phone search.
        shown.get().getActionBar().setSelectedNavigationItem(1);
        ShadowLooper.idleMainLooper();
        // Recreated, as on rotation: the restored tab fragments are reused and only one shows.
        search screen = shown.recreate().get();
        ShadowLooper.idleMainLooper();
        // After the recreation only one tab fragment may be attached, or a second set of views
        // would show.
        assertEquals(1, screen.getFragmentManager().getFragments().size());
        // "555" matches three distinct phone numbers, listed as formatted text.
        ListActivity list = partial(screen, "555", partialphone.class);
        assertEquals(3, list.getListAdapter().getCount());
        assertEquals("(555) 555-0102", list.getListAdapter().getItem(1));

        // A full number that matches one entry skips the list and goes straight to results: 49
        // scripts, the odd numbers 3 to 99 of patient 1.
        partial(screen, "5555550102", partialphone.class);
        Intent found = next(results.class);
        assertEquals("PHONE", found.getStringExtra("searchBy"));
        assertEquals(49, ((ListView) start(results.class, found).findViewById(R.id.res_list)).getCount());

        // "9" matches no number, so a toast is shown instead of a list.
        partial(screen, "9", partialphone.class);
        assertEquals("No Phone Numbers Found\nPlease try another search", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ltcfSearchListsDistinctCodesOneGoesOnNoneToasts() throws Exception {
        search screen = start(search.class, null);
        // Tab 2 is the LTCF search; empty text lists all three codes.
        screen.getActionBar().setSelectedNavigationItem(2);
        ShadowLooper.idleMainLooper();
        ListActivity list = partial(screen, "", partialltcf.class);
        assertEquals(3, list.getListAdapter().getCount());
        assertEquals("SALES", list.getListAdapter().getItem(1));

        addDoe();
        // DOE was added with no LTCF code, so "D" still matches only DEMO and goes on to results
        // with patient 2's 40 scripts.
        partial(screen, "D", partialltcf.class);
        Intent found = next(results.class);
        assertEquals("DEMO", found.getStringExtra("searchText"));
        assertEquals(40, ((ListView) start(results.class, found).findViewById(R.id.res_list)).getCount());

        partial(screen, "X", partialltcf.class);
        assertEquals("No LTCF Codes Found\nPlease try another search", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void resultsListUnsignedScriptsPickedGoToDeliveryOrHipaa() throws Exception {
        results screen = start(results.class, new Intent(ctx, results.class).putExtra("searchBy", "ALL"));
        ListView list = screen.findViewById(R.id.res_list);
        // Done with nothing selected is refused with a toast.
        screen.findViewById(R.id.res_done).performClick();
        assertEquals("Please select at least one script", ShadowToast.getTextOfLatestToast());

        // Position p holds Rx p + 2, so positions 1 and 3 are Rx 3 and 5, patient 1's, who needs
        // no HIPAA; Done goes straight to delivery with those keys.
        click(list, 1, false);
        click(list, 3, false);
        screen.findViewById(R.id.res_done).performClick();
        Intent delivery = next(delivery.class);
        assertEquals("[3, 5]", java.util.Arrays.toString(delivery.getLongArrayExtra("Script Keys")));
        assertTrue(delivery.getBooleanExtra("Require Pickup ID", false));

        // Adding position 0, Rx 2, brings in patient 2, who needs HIPAA, so Done now goes to HIPAA
        // signing with only that patient's key.
        click(list, 0, false);
        screen.findViewById(R.id.res_done).performClick();
        assertEquals("[2]", java.util.Arrays.toString(next(hipaa.class).getLongArrayExtra("Patient Keys")));

        // Rx 2 is signed for directly on the pad; afterwards ALL lists 98, because a signed script
        // drops out of the results.
        sign(start(signPortrait.class, new Intent(ctx, signPortrait.class).setAction("Delivery")
                .putExtra("Script Keys", new long[]{2}).putExtra("Script Pickup Name", "JANE")), 3);
        screen = start(results.class, new Intent(ctx, results.class).putExtra("searchBy", "ALL"));
        assertEquals(98, ((ListView) screen.findViewById(R.id.res_list)).getCount());

        // A single script whose patient needs HIPAA: once signed, it goes on to delivery and waits for it.
        addDoe();
        screen = start(results.class, new Intent(ctx, results.class).putExtra("searchBy", "RX").putExtra("searchText", "0000000200"));
        // The patient's HIPAA signature is reported done, so results queue delivery and stay open
        // for its answer.
        shadowOf(screen).receiveResult(next(hipaa.class), Activity.RESULT_OK, null);
        next(delivery.class);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void hipaaSignatureIsStoredAndLinkedBypassStoresNothing() throws Exception {
        // Of patients 1 and 2, only patient 2 needs HIPAA, so the list has one row.
        hipaa screen = start(hipaa.class, new Intent(ctx, hipaa.class).putExtra("Patient Keys", new long[]{1, 2}));
        settle();
        assertEquals(1, ((ListView) screen.findViewById(R.id.hipaa_list)).getCount());
        click(screen.findViewById(R.id.hipaa_list), 0, false);
        Intent signing = next(signPortrait.class);
        signPortrait pad = start(signPortrait.class, signing);
        assertTrue(text(pad, R.id.sig_hipaa_text).startsWith("ACKNOWLEDGEMENT OF NOTICE OF PRIVACY PRACTICES"));
        assertTrue(text(pad, R.id.sig_text).startsWith("SMITH,JOHN\n100 MAIN ST"));
        // Three taps make 6 points; the pad returns OK, and the HIPAA screen, told of it, finishes
        // with OK too.
        sign(pad, 3);
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        shadowOf(screen).receiveResult(signing, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        baseDatabaseObject db = baseDatabaseObject.GetDatabase(ctx);
        db.Open();
        // Patient 2 now points at HIPAA row 1, which holds the 6 points, and a hipaa1.txt file
        // named after the row id exists in the files directory.
        assertEquals(1, db.GetPatient(2).HSIG_ID);
        assertEquals(6, db.GetHSignature(1).Points.size());
        assertTrue(new java.io.File(ctx.getFilesDir(), "hipaa1.txt").exists());

        // With sig_byhipaa on, the pad offers a bypass; confirming it returns OK without storing
        // anything, so the count stays at 1.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putBoolean(ctx.getString(R.string.sig_byhipaa_key), true).commit();
        preferences.ReloadPreferences(ctx);
        pad = start(signPortrait.class, signing);
        pad.findViewById(R.id.sig_bypass).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        assertEquals(1, db.GetHipaaCount());
        db.Close();
    }

    @Test
    public void hipaaSaveThatFailsTakesDownItsWaitDialog() throws Exception {
        // The patient is no longer on the device, so the signature cannot be stored.
        signPortrait pad = start(signPortrait.class, new Intent(ctx, signPortrait.class).setAction("HIPAA").putExtra("Patient Key", 9L));
        sign(pad, 3);
        // The failed save cancels the pad and must not leave a progress dialog showing.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pad).getResultCode());
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void secondHipaaSignatureForAPatientUpdatesItsRow() throws Exception {
        Intent signing = new Intent(ctx, signPortrait.class).setAction("HIPAA").putExtra("Patient Key", 2L);
        sign(start(signPortrait.class, signing), 3);
        signPortrait pad = start(signPortrait.class, signing);
        // The same patient signs again with 4 taps; the count stays at 1 and row 1 now holds 8
        // points.
        sign(pad, 4);
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        baseDatabaseObject db = baseDatabaseObject.GetDatabase(ctx);
        db.Open();
        assertEquals(1, db.GetHipaaCount());
        assertEquals(8, db.GetHSignature(1).Points.size());
        db.Close();
    }

    @Test
    public void pickupDetailsNeedNameAndRequiredIdIssuerFollowsType() {
        // Left while its scripts load, then returned to: the load still fills the screen.
        List<Runnable> loading = new ArrayList<>();
        // The load's task is held back until the screen has been paused, stopped and resumed
        // again.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        delivery screen = Robolectric.buildActivity(delivery.class, new Intent(ctx, delivery.class)
                .putExtra("Script Keys", new long[]{3, 5}).putExtra("Require Pickup ID", true))
                .setup().pause().stop().restart().start().resume().get();
        loading.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();
        // The button counts the two script keys.
        assertEquals("View 2 Prescriptions", text(screen, R.id.deliv_viewrxs));
        Spinner type = screen.findViewById(R.id.deliv_id_type);
        Spinner issuer = screen.findViewById(R.id.deliv_id_issuer);
        type.setSelection(0);
        // Idling 100 ms of looper time lets the selection callback update the issuer spinner.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("State", issuer.getSelectedItem());
        type.setSelection(1);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals("Pharmacy", issuer.getSelectedItem());

        // Checks come in order: a pickup name first, then the pickup ID that the Require Pickup ID
        // extra demands.
        screen.findViewById(R.id.deliv_done).performClick();
        assertEquals("You must enter a Pickup Name", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.deliv_pickName)).setText("JANE DOE");
        screen.findViewById(R.id.deliv_done).performClick();
        assertEquals("A script being delivered requires a Pickup ID", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.deliv_pickIp)).setText("D1234");
        ((Spinner) screen.findViewById(R.id.deliv_relat)).setSelection(1);
        ((Spinner) screen.findViewById(R.id.deliv_counsel)).setSelection(2);
        // The relation at spinner position 1 is sent as "SP", counseling position 2 as 2, and the
        // issuer with ID type 1 as 3; Amount carries 40 for scripts 3 and 5.
        screen.findViewById(R.id.deliv_done).performClick();
        Intent signing = next(signPortrait.class);
        assertEquals("Delivery", signing.getAction());
        assertEquals("SP", signing.getStringExtra("Script Relation"));
        assertEquals(2, signing.getIntExtra("Script Counseling", -1));
        assertEquals(3, signing.getIntExtra("ID Issuer", -1));
        assertEquals(40f, signing.getFloatExtra("Amount", 0), 0);
    }

    @Test
    public void deliverySignatureNeedsFivePointsIsStoredAndClearsTheSearch() throws Exception {
        search screen = start(search.class, null);
        ((EditText) screen.findViewById(R.id.search_text)).setText("3");
        // Rx 3 belongs to patient 1, who needs no HIPAA, so Done on the preselected rows goes
        // straight to delivery.
        screen.findViewById(R.id.search_find).performClick();
        Intent found = next(results.class);
        results list = start(results.class, found);
        list.findViewById(R.id.res_done).performClick();
        Intent delivering = next(delivery.class);
        delivery details = start(delivery.class, delivering);
        ((EditText) details.findViewById(R.id.deliv_pickName)).setText("JANE DOE");
        ((EditText) details.findViewById(R.id.deliv_pickIp)).setText("D1234");
        details.findViewById(R.id.deliv_done).performClick();
        Intent signing = next(signPortrait.class);
        signPortrait pad = start(signPortrait.class, signing);
        assertTrue(text(pad, R.id.sig_text).startsWith("Pickup Name: JANE DOE\nPickup ID: D1234"));

        // Two taps give 4 points, one short of the 5 required, so the pad refuses; one more down
        // adds the fifth point and Done succeeds.
        sign(pad, 2);
        assertEquals("A Signature is Required", ShadowToast.getTextOfLatestToast());
        pad.findViewById(R.id.sig_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 90, 90, 0));
        pad.findViewById(R.id.sig_done).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        baseDatabaseObject db = baseDatabaseObject.GetDatabase(ctx);
        db.Open();
        // Signature 1 holds the pickup name and 5 points, and script 3 now links to it.
        assertEquals("JANE DOE", db.GetSignature(1).PickupName);
        assertEquals(5, db.GetSignature(1).Points.size());
        assertEquals(1, db.GetScript(3).Sig_ID);
        db.Close();

        // OK is passed back up the chain: delivery to results, results finishes with OK, and the
        // search screen clears its box.
        shadowOf(details).receiveResult(signing, Activity.RESULT_OK, null);
        shadowOf(list).receiveResult(delivering, Activity.RESULT_OK, null);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(screen).receiveResult(found, Activity.RESULT_OK, null);
        assertEquals("", text(screen, R.id.search_text));
    }

    @Test
    public void rowDialogsDialThePhoneAndMapTheAddress() throws Exception {
        results screen = start(results.class, new Intent(ctx, results.class).putExtra("searchBy", "ALL"));
        // A long click on row 0, Rx 2, opens the patient dialog; tapping the phone starts a dial
        // intent with the bare digits.
        click(screen.findViewById(R.id.res_list), 0, true);
        Dialog script = ShadowDialog.getLatestDialog();
        assertEquals("SMITH,JOHN", ((TextView) script.findViewById(R.id.dialog_patname)).getText().toString());
        script.findViewById(R.id.dialog_patphone).performClick();
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:5555550101", dial.getDataString());

        baseDatabaseObject db = baseDatabaseObject.GetDatabase(ctx);
        db.Open();
        // AddPatient with patient 2's existing ID is expected to update the row with the new
        // second address line.
        com.gartalin.rxpad.objects.patientObject smith = db.GetPatient(2);
        smith.Address2 = "APT #4";
        db.AddPatient(smith);
        db.Close();
        hipaa patients = start(hipaa.class, new Intent(ctx, hipaa.class).putExtra("Patient Keys", new long[]{2}));
        settle();
        click(patients.findViewById(R.id.hipaa_list), 0, true);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pataddress).performClick();
        Intent map = started();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map query joins street, second line, city, state and zip; spaces become "+" and "#"
        // is encoded as %23.
        assertEquals("geo:0,0?q=100+MAIN+ST+APT+%234+LINDON,+UT+84042", map.getDataString());
    }
}

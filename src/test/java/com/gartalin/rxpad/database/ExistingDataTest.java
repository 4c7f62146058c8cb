/*
 * Sets up databases as earlier versions of the app left them, starts main, and checks what startup
 * does with them. A plain "rxpad" database, including one marked version 1, is converted into
 * "rxpad-v2" and deleted. A conversion that meets an unreadable signature file leaves the old
 * database in place and shows an exception dialog. Version-1 encrypted tables are upgraded.
 * oldDatabase writes its rows through the old plain database class, and startMain holds back
 * main's AsyncTasks until activity setup has finished.
 */
package com.gartalin.rxpad.database;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.gartalin.rxpad.AppStart;
import com.gartalin.rxpad.R;
import com.gartalin.rxpad.main;
import com.gartalin.rxpad.objects.hipaaObject;
import com.gartalin.rxpad.objects.patientObject;
import com.gartalin.rxpad.objects.scriptObject;
import com.gartalin.rxpad.objects.signatureFile;
import com.gartalin.rxpad.objects.signatureObject;
import com.gartalin.rxpad.objects.signaturePoint;
import com.gartalin.rxpad.preferences.preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Older data found at start: the plain "rxpad" database converted, an older "rxpad-v2" upgraded. */
@RunWith(RobolectricTestRunner.class)
public class ExistingDataTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppStart.device("PharmacyWiFi");
    }

    /** The old app's data, written by its own classes: a deleted patient, then one with a signed script and a HIPAA signature. */
    private long oldDatabase() throws Exception {
        com.gartalin.rxpad.database.plain.databaseObject old = com.gartalin.rxpad.database.plain.databaseObject.Create(ctx);
        // Both patients share name and email; P1 is deleted right after insertion, so the
        // conversion must carry over only P2 and what hangs off it.
        for (String rec : new String[] {"P1", "P2"}) {
            patientObject p = new patientObject();
            p.Name = "Doe, Ann"; p.PatRecNum = rec; p.Email = "ann@example.com";
            p.ID = old.AddPatient(p);
            if (rec.equals("P1")) old.DeletePatient(p.ID);
            else {
                scriptObject s = new scriptObject();
                s.Num("123456"); s.FillNum("1"); s.Amount = "12.50"; s.Pat_ID = p.ID;
                old.AddScript(s);
                hipaaObject h = new hipaaObject();
                // One point is added, so the converted HIPAA row should have exactly one point.
                h.Date = "01022024"; h.Time = "1230"; h.Pat_ID = p.ID; h.AddPoint((short) 5, (short) 6, true, false);
                old.AddHSignature(h);
            }
        }
        signatureObject sig = new signatureObject();
        sig.Date = "01022024"; sig.Time = "1230"; sig.PickupName = "Bob";
        // Two points with x 10 and 11, both at y 20; the conversion test checks the count and that
        // the second point's x is still 11.
        for (int x : new int[] {10, 11}) {
            signaturePoint pt = new signaturePoint();
            pt.x = x; pt.y = 20; sig.Points.add(pt);
        }
        // The signature is attached to every script in the old database, here P2's single script;
        // its id is returned so a test can reach that signature's file.
        long sigId = old.AddSignature(sig, old.GetScripts(null, null));
        old.Close();
        return sigId;
    }

    /** Starts main; its AsyncTask runs after onCreate, as on a device. */
    private void startMain() {
        List<Runnable> tasks = new ArrayList<>();
        // Tasks are collected instead of run, so they start only after setup returns, once
        // onCreate, onStart and onResume are done.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        Robolectric.buildActivity(main.class).setup();
        tasks.forEach(Runnable::run);
        // Idling delivers the tasks' posted results, such as onPostExecute and any dialog they
        // show.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void oldPlainDatabaseIsConvertedAndDeleted() throws Exception {
        oldDatabase();
        startMain();

        assertFalse(List.of(ctx.databaseList()).contains("rxpad"));
        baseDatabaseObject db = baseDatabaseObject.GetDatabase(ctx);
        List<patientObject> patients = db.GetPatients(null, null, null);
        assertEquals(1, patients.size());
        patientObject ann = patients.get(0);
        assertEquals("ann@example.com", ann.Email);
        signatureObject sig = db.GetSignatures().get(0);
        // Pickup name, point count 2 and the second point's x 11 in one string show the points
        // came over complete and in order.
        assertEquals("Bob 2 11", sig.PickupName + " " + sig.Points.size() + " " + sig.Points.get(1).x);
        scriptObject script = db.GetScripts(null, null).get(0);
        // The script must point at the signature's and the patient's ids as they are in the
        // converted database.
        assertEquals(sig.ID + " " + ann.ID, script.Sig_ID + " " + script.Pat_ID);
        hipaaObject hipaa = db.GetHSignatures().get(0);
        // The patient's HSIG_ID names the HIPAA row, which points back to the patient and keeps
        // its single point.
        assertEquals(ann.HSIG_ID + " " + ann.ID + " 1", hipaa.ID + " " + hipaa.Pat_ID + " " + hipaa.Points.size());
        db.Close();
    }

    @Test
    public void versionOneDatabaseThatAlreadyHasTheEmailColumnIsConverted() throws Exception {
        oldDatabase();
        // Flags 0 is SQLiteDatabase.OPEN_READWRITE; the file is reopened only to mark it as schema
        // version 1.
        android.database.sqlite.SQLiteDatabase v1 = android.database.sqlite.SQLiteDatabase.openDatabase(ctx.getDatabasePath("rxpad").getPath(), null, 0);
        v1.setVersion(1);
        v1.close();
        // The conversion runs on a worker thread, as on a device, so a step that never ends fails the wait.
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        Robolectric.buildActivity(main.class).setup();
        Thread worker = new Thread(() -> tasks.forEach(Runnable::run));
        // As a daemon, a conversion that never ends cannot keep the JVM running after the test has
        // failed.
        worker.setDaemon(true);
        worker.start();
        // The wait is bounded at 15 seconds; a worker still alive after that fails the assertion
        // below.
        worker.join(15000);
        assertFalse("the conversion did not end", worker.isAlive());
        // The worker's results are posted to the main looper, so it is idled before the database
        // is inspected.
        ShadowLooper.idleMainLooper();

        assertFalse(List.of(ctx.databaseList()).contains("rxpad"));
        baseDatabaseObject db = baseDatabaseObject.GetDatabase(ctx);
        assertEquals(1, db.GetSignatures().size());
        db.Close();
    }

    @Test
    public void failedConversionKeepsOldDatabaseAndShowsException() throws Exception {
        // The old signature's file is overwritten with content the conversion cannot use as point
        // data, which the assertions expect to stop the conversion.
        new signatureFile(ctx, oldDatabase(), false).write("torn");
        startMain();

        // A failed conversion must leave the old database on disk so nothing is lost.
        assertTrue(List.of(ctx.databaseList()).contains("rxpad"));
        Dialog shown = ShadowDialog.getLatestDialog();
        // The exception dialog uses its own layout, so its message is read from the exdiag_message
        // view.
        assertEquals("Failed to convert to encrypted database",
                ((TextView) shown.findViewById(R.id.exdiag_message)).getText().toString());
    }

    @Test
    public void olderEncryptedDatabaseIsMigratedAndUpgraded() throws Exception {
        // Version 1 tables: those of the present CREATE statements without the columns onUpgrade adds.
        android.database.sqlite.SQLiteDatabase v1 = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("rxpad-v2"), null);
        v1.execSQL("create table scripts_enc1 (_id integer primary key autoincrement, date integer not null, rxnum text not null, fillnum text not null, drug text, amount text, pickidreq integer, pat_id integer, sig_id integer)");
        v1.execSQL("create table patients_enc1 (_id integer primary key autoincrement, patname text not null, address text, address2 text, city text, state text, zip text, phone text, email text, patrecnum text not null, hipaa integer, ltcf_code text, hsig_id integer)");
        v1.execSQL("create table signatures_enc1 (_id integer primary key autoincrement, pickupid text, pickupname text, counceling integer, reltopat text, date text not null, time text not null, numofpts integer not null)");
        v1.execSQL("create table hipaasignatures_enc1 (_id integer primary key autoincrement, date text not null, time text not null, numofpts integer, patkeyid integer not null)");
        // The first row gets _id 1, which the scripts' pat_id 1 refers to.
        v1.execSQL("insert into patients_enc1 (patname, patrecnum) values (?, ?)", new Object[] {"Doe, Ann", "P1"});
        // Two unsigned scripts with ten-digit numbers and a date in epoch milliseconds; no
        // signature rows are written.
        for (String rx : new String[] {"0000123456", "0000123457"})
            v1.execSQL("insert into scripts_enc1 (date, rxnum, fillnum, amount, pat_id, sig_id) values (?, ?, ?, ?, ?, ?)",
                    new Object[] {1700000000000L, rx, "01", "12.50", 1, 0});
        v1.setVersion(1);
        v1.close();

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(main.class).setup();
        // With AsyncTasks inline, the upgrade is done during setup, and it is announced by a
        // toast.
        assertEquals("Upgraded to SQLCipher 4", ShadowToast.getTextOfLatestToast());
        assertTrue(preferences.getSQLCipher4());

        baseDatabaseObject db = baseDatabaseObject.GetDatabase(ctx);
        db.Open();
        List<scriptObject> scripts = db.GetScripts(null, null);
        assertEquals(2, scripts.size());
        // The second script keeps its number, patient link and exact millisecond date through the
        // upgrade.
        assertEquals("0000123457 1 1700000000000", scripts.get(1).Num() + " " + scripts.get(1).Pat_ID + " " + scripts.get(1).Date.getTimeInMillis());
        assertEquals("P1", db.GetPatients(null, null, null).get(0).PatRecNum);
        // No signature rows existed, so none should appear after the upgrade.
        assertTrue(db.GetSignatures().isEmpty());
        db.Close();
    }
}

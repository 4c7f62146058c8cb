/*
 * Stores prescriptions, their patients, prescription signatures and HIPAA signatures in one
 * encrypted SQLCipher database, with add, get, delete, undo and search operations over them. Every
 * public method shares the single db handle: it calls Open when the handle is null or closed, and
 * write methods then refuse a read-only handle. Operations that touch several rows, such as
 * removing a prescription along with an orphaned patient or linking a signature to prescriptions,
 * run in a transaction that commits only when each step reports success. These transactions nest
 * when one method calls another. Open first runs a cipher migration through a hook, then lets the
 * inner helper create or upgrade the schema to version 4.
 */
package com.gartalin.rxpad.database.sqlcipher;

import android.content.Context;
import android.database.SQLException;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import com.gartalin.library.java.utils.StringUtils;
import com.gartalin.rxpad.database.baseDatabaseObject;
import com.gartalin.rxpad.diagnostics.diagnostics;
import com.gartalin.rxpad.objects.hipaaObject;
import com.gartalin.rxpad.objects.patientObject;
import com.gartalin.rxpad.objects.scriptObject;
import com.gartalin.rxpad.objects.signatureFile;
import com.gartalin.rxpad.objects.signatureObject;
import com.gartalin.rxpad.objects.singleScriptObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Data access object over the encrypted file named by DB_NAME. Instances come only from Create,
 * since the constructor is private, and each instance owns its own helper and handle. The
 * inherited position and method fields label where a failure happened before the text is handed to
 * throwEx.
 */
public final class databaseObject extends baseDatabaseObject
{
    /**
     * Both the helper and the direct opens in Open and ToSQLCipher4 resolve this name through
     * getDatabasePath, so they all reach the same file.
     */
    public static final String DB_NAME = "rxpad-v2";

    /**
     * Fixed for the life of the instance and passed as the passphrase to every open of the file,
     * both direct and through the helper.
     */
    private final String encryptionKey;
    /**
     * Shared handle used by every method. It is null until the first Open, and each public method
     * reopens it when it is null or closed, so Close or GetSignatures may close it between calls.
     */
    private SQLiteDatabase db;
    /**
     * Helper that owns schema creation and upgrades. Open takes the writable or readable handle
     * from it.
     */
    private final databaseHelper dbhelper;
    /**
     * Schema version handed to the helper; a file created at a lower version is brought up to this
     * one by onUpgrade.
     */
    private static final int DB_VER = 4;

    /**
     * Set after SQLiteDatabase.loadLibs runs inside Open or ToSQLCipher4, so those methods load
     * the native libraries at most once per instance. The constructor's own load does not set it.
     */
    private boolean loadedLibs = false;
    public boolean DiagMode = false;

    /**
     * The only way to obtain an instance; each call reads the key afresh and builds a new helper.
     */
    public static databaseObject Create(Context c)
    { return new databaseObject(c); }

    private databaseObject(Context c)
    {
        super(c);

        // the database key is built from the wifi mac address and the android id
        WifiManager wifiMan = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // If either lookup returns null, Java string concatenation inserts the text null rather
        // than failing, and the key is built from whatever text results.
        encryptionKey = wifiMan.getConnectionInfo().getMacAddress() + Settings.System.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);

        // The native SQLCipher libraries must be loaded before any library database object is
        // used, so this runs before the helper is built.
        SQLiteDatabase.loadLibs(c);
        // getName strips the directory, so the helper receives only the bare file name and
        // resolves the path itself.
        dbhelper = new databaseHelper(context, context.getDatabasePath(DB_NAME).getName(), null, DB_VER);
    }

    /**
     * Runs a raw statement on the shared handle after the same open and writability checks the
     * write methods use. The SQL is executed as given, with no arguments bound, and joins any
     * transaction already begun on this handle.
     */
    public void ExecSQL(String sql) throws Exception
    {
        // position names the current step and is set before each check, so a failure can be tied
        // to the step that was running.
        position = "Open";
        if (db == null || !db.isOpen())
            Open();

        position = "Is Open?";
        if (db == null || !db.isOpen())
            throwEx("Database can't open");

        position = "Is Read Only?";
        if (db.isReadOnly())
            throwEx("Database is read only");

        db.execSQL(sql);
    }

    /**
     * Starts a transaction on the shared handle so callers can group several of this class's
     * methods. Those methods begin their own transactions on the same handle, and these nest
     * inside this one. It must be paired with EndTransaction.
     */
    public void BeginTransaction() throws Exception
    {
        position = "Open";
        if (db == null || !db.isOpen())
            Open();

        position = "Is Open?";
        if (db == null || !db.isOpen())
            throwEx("Database can't open");

        position = "Is Read Only?";
        if (db.isReadOnly())
            throwEx("Database is read only");

        db.beginTransaction();
    }

    /**
     * Ends the transaction begun by BeginTransaction. With valid true it is marked successful
     * first and so committed; otherwise ending it rolls back the grouped work.
     */
    public void EndTransaction(boolean valid) throws Exception
    {
        position = "Open";
        if (db == null || !db.isOpen())
            Open();

        position = "Is Open?";
        if (db == null || !db.isOpen())
            throwEx("Database can't open");

        position = "Is Read Only?";
        if (db.isReadOnly())
            throwEx("Database is read only");

        if (valid)
            db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Empties the store: the helper's clear runs each table's Clear, then create rebuilds the
     * tables. After that, every file in the app's private files directory is deleted too. The
     * method label passed to throwEx tells SQL errors apart from other errors.
     */
    public void Clear() throws Exception
    {
        try
        {
            position = "Open";
            if (db == null || !db.isOpen())
                Open();

            position = "Is Open?";
            if (db == null || !db.isOpen())
                throwEx("Database can't open");

            position = "Is Read Only?";
            if (db.isReadOnly())
                throwEx("Database is read only");

            position = "Clear";
            dbhelper.clear(db);

            position = "Create";
            // create follows clear so that each table's Create runs again on the emptied file
            // before any later read.
            dbhelper.create(db);

            // context.fileList lists only the app's own files directory; the database file lives
            // under the separate databases path and is not among these.
            String[] files = context.fileList();
            for (String file : files)
                context.deleteFile(file);
        }
        catch (SQLiteException ex)
        {
            method = "Clear (SQL)";
            throwEx(ex.toString());
        }
        catch (Exception ex)
        {
            method = "Clear";
            throwEx(ex.toString());
        }
    }



    /**
     * Deletes one prescription in a transaction, and also deletes its patient when no
     * prescriptions remain and HipaaRequired is false. Example: a patient has scripts A and B.
     * Removing A leaves B, so the patient stays and the result is true. Removing B next finds none
     * left, so if HipaaRequired is false, RemovePatient must succeed for the result to be true.
     */
    public boolean RemoveScript(singleScriptObject ss) throws Exception
    {
        if (db == null || !db.isOpen())
            Open();

        if (db == null || !db.isOpen())
            throwEx("Database can't open");

        if (db.isReadOnly())
            throwEx("Database is read only");

        boolean removed = false;

        position = "begin";
        db.beginTransaction();
        try
        {
            // An object without a stored row id is looked up again by rx number and fill number,
            // so the delete targets the stored row and uses its stored patient id.
            if (ss.Script.ID <= 0)
            {
                ss = GetSScript(ss.Script.Num(), ss.Script.FillNum());
            }

            position = "Delete script";
            // When DeleteScript reports nothing deleted, removed stays false and the transaction
            // rolls back.
            if (DeleteScript(ss.Script.ID))
            {
                position = "Check Patient";
                // The remaining count is read inside the same transaction, so it already excludes
                // the row just deleted.
                ArrayList<scriptObject> scripts = GetScripts("pat_id", String.valueOf(ss.Script.Pat_ID));
                if (scripts.size() == 0)
                {
                    // A patient flagged as HIPAA-required keeps its row even with no prescriptions
                    // left, and the removal still counts as done.
                    if (!ss.Patient.HipaaRequired)
                    {
                        position = "Remove Patient";
                        // RemovePatient opens its own transaction nested in this one; if it
                        // reports false, removed stays false and nothing here is committed.
                        if (RemovePatient(ss.Patient))
                            removed = true;
                    }
                    else
                        removed = true;
                }
                else
                    removed = true;
            }

            if (removed)
                db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            method = "RemoveScript";
            throwEx(e.getMessage());
        }
        finally
        {
            // inTransaction guards the end so the finally block closes the transaction only if it
            // is still open on the handle.
            if (db.inTransaction())
                db.endTransaction();
        }

        return removed;
    }

    /**
     * Deletes one patient row by id inside its own transaction and commits only when DeletePatient
     * reports success. DeletePatient treats a patient that cannot be found as already deleted.
     */
    public boolean RemovePatient(patientObject pat) throws Exception
    {
        if (db == null || !db.isOpen())
            Open();

        if (db == null || !db.isOpen())
            throwEx("Database can't open");

        if (db.isReadOnly())
            throwEx("Database is read only");

        boolean removed = false;

        position = "begin";
        db.beginTransaction();
        try
        {
            removed = DeletePatient(pat.ID);

            if (removed)
                db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            method = "RemovePatient";
            throwEx(e.getMessage());
        }
        finally
        {
            if (db.inTransaction())
                db.endTransaction();
        }

        return removed;
    }

    /**
     * Checks for the stored file of a prescription signature. The false argument selects the
     * non-HIPAA kind; HSigFileExists passes true to the same class.
     */
    public boolean SigFileExists(signatureObject sigObj) throws Exception
    {
        try
        {
            signatureFile file = new signatureFile(context, sigObj.ID, false);
            return file.Exists();
        }
        catch (Exception ex)
        {
            method = "SigFileExists";
            throwEx(ex.toString());
        }

        return false;
    }

    /**
     * Detaches a prescription signature. Its row is deleted and every prescription pointing at it
     * is saved again with Sig_ID 0, all in one transaction. removed starts true and drops to false
     * if any re-save returns a negative id, which also leaves the deletion uncommitted.
     */
    public boolean UndoSignature(signatureObject sigObj) throws Exception
    {
        if (db == null || !db.isOpen())
            Open();

        if (db == null || !db.isOpen())
            throwEx("Database can't open");

        if (db.isReadOnly())
            throwEx("Database is read only");

        boolean removed = true;

        db.beginTransaction();
        try
        {
            // The prescriptions are then found by sig_id. Their rows still carry the old id until
            // they are re-saved below.
            DeleteSignature(sigObj.ID);

            ArrayList<scriptObject> scripts = GetScripts("sig_id", String.valueOf(sigObj.ID));
            for (scriptObject script : scripts)
            {
                script.Sig_ID = 0;
                // A negative result from AddScript marks failure, because AddScript starts at -1
                // and only scriptTable.Add replaces that value.
                if (AddScript(script) < 0)
                    removed = false;
            }

            if (removed)
                db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            method = "UndoSignature";
            throwEx(e.toString());
        }
        finally
        {
            if (db.inTransaction())
                db.endTransaction();
        }

        return removed;
    }

    /**
     * Deletes a prescription signature together with every prescription it signed, plus any
     * patient that RemoveScript's rules leave without prescriptions. Nothing is committed unless
     * the signature deletion itself succeeded.
     */
    public boolean RemoveSignature(signatureObject sigObj) throws Exception
    {
        if (db == null || !db.isOpen())
            Open();

        if (db == null || !db.isOpen())
            throwEx("Database can't open");

        if (db.isReadOnly())
            throwEx("Database is read only");

        boolean removed = false;

        db.beginTransaction();
        try
        {
            boolean fileRemoved = DeleteSignature(sigObj.ID);

            if (fileRemoved)
            {
                // The full records are gathered before any removal, so the sig_id lookup is not
                // affected by rows deleted in the second loop.
                ArrayList<singleScriptObject> ssScripts = new ArrayList<>();
                ArrayList<scriptObject> scripts = GetScripts("sig_id", String.valueOf(sigObj.ID));
                for (scriptObject script : scripts)
                    ssScripts.add(GetSScript(script.Num(), script.FillNum()));

                for (singleScriptObject script : ssScripts)
                    RemoveScript(script);

                removed = true;
            }

            if (removed)
                db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            method = "RemoveSignature";
            throwEx(e.toString());
        }
        finally
        {
            if (db.inTransaction())
                db.endTransaction();
        }

        return removed;
    }


    /**
     * Same check as SigFileExists, but for a HIPAA signature; true selects that kind of file.
     */
    public boolean HSigFileExists(hipaaObject sigObj) throws Exception
    {
        try
        {
            signatureFile file = new signatureFile(context, sigObj.ID, true);
            return file.Exists();
        }
        catch (Exception ex)
        {
            method = "RemoveSignature";
            throwEx(ex.toString());
        }

        return false;
    }

    /**
     * Detaches a HIPAA signature from its patient. After the signature row is deleted, the patient
     * is loaded, flagged HipaaRequired again with HSIG_ID 0, and re-saved. The transaction commits
     * only when the delete succeeds and AddPatient returns a positive id.
     */
    public boolean UndoHSignature(hipaaObject sigObj) throws Exception
    {
        if (db == null || !db.isOpen())
            Open();

        if (db == null || !db.isOpen())
            throwEx("Database can't open");

        if (db.isReadOnly())
            throwEx("Database is read only");

        boolean removed = false;

        db.beginTransaction();
        try
        {
            boolean fileRemoved = DeleteHSignature(sigObj.ID);

            if (fileRemoved)
            {
                // GetPatient reads on the same handle inside this transaction, so it sees the
                // state left by the delete above.
                patientObject patient = GetPatient(sigObj.Pat_ID);
                patient.HipaaRequired = true;
                patient.HSIG_ID = 0;

                removed = AddPatient(patient) > 0;
            }

            if (removed)
                db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            method = "RemoveHSignature";
            throwEx(e.toString());
        }
        finally
        {
            if (db.inTransaction())
                db.endTransaction();
        }

        return removed;
    }

    /**
     * Deletes a HIPAA signature and, if its patient then has no prescriptions, the patient row as
     * well. Example: a patient with two scripts keeps its row and the call still returns true,
     * while a patient with none is deleted through DeletePatient.
     */
    public boolean RemoveHSignature(hipaaObject sigObj) throws Exception
    {
        if (db == null || !db.isOpen())
            Open();

        if (db == null || !db.isOpen())
            throwEx("Database can't open");

        if (db.isReadOnly())
            throwEx("Database is read only");

        boolean removed = false;

        db.beginTransaction();
        try
        {
            boolean fileRemoved = DeleteHSignature(sigObj.ID);

            if (fileRemoved)
            {
                ArrayList<scriptObject> scripts = GetScripts("pat_id", String.valueOf(sigObj.Pat_ID));
                if (scripts.size() == 0)
                {
                    if (DeletePatient(sigObj.Pat_ID))
                        removed = true;
                }
                else
                    removed = true;
            }

            if (removed)
                db.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            method = "RemoveHSignature";
            throwEx(e.toString());
        }
        finally
        {
            if (db.inTransaction())
                db.endTransaction();
        }

        return removed;
    }

    /**
     * Stores one prescription together with its patient in a single transaction, returning true
     * only when both rows received positive ids. Incomplete patient or prescription data returns
     * false before the database is touched.
     */
    public boolean AddSScript(singleScriptObject ss) throws Exception
    {
        boolean success = false;

        try
        {
            if (!ss.Patient.isComplete())
                return false;

            if (!ss.Script.isComplete())
                return false;

            if (db == null || !db.isOpen())
                Open();

            if (db == null || !db.isOpen())
                throwEx("Database can't open");

            if (db.isReadOnly())
                throwEx("Database is read only");

            db.beginTransaction();
            try
            {
                // An existing record with the same rx and fill numbers is looked up first, so that
                // re-saving it keeps its signature links.
                singleScriptObject oldSs = GetSScript(ss.Script.Num(), ss.Script.FillNum());

                // The link ids are carried over only when the stored record has the same patient
                // record number; for a different patient, the incoming object keeps the link ids
                // it already holds.
                if (oldSs != null && oldSs.Patient.PatRecNum.equals(ss.Patient.PatRecNum))
                {
                    ss.Patient.HSIG_ID = oldSs.Patient.HSIG_ID;
                    ss.Script.Sig_ID = oldSs.Script.Sig_ID;
                }

                // The patient row is saved first because the prescription needs its id as Pat_ID;
                // a non-positive patient id skips the prescription save.
                ss.Patient.ID = patientTable.Add(db, ss.Patient);
                ss.Script.Pat_ID = ss.Patient.ID;

                if (ss.Patient.ID > 0)
                {
                    ss.Script.ID = scriptTable.Add(db, ss.Script);
                }

                // The transaction is marked successful only here; any earlier return or exception
                // leaves it to roll back in the finally block.
                if (ss.Script.ID > 0)
                {
                    db.setTransactionSuccessful();
                    success = true;
                }
            }
            finally
            {
                if (db.inTransaction())
                    db.endTransaction();
            }
        }
        catch (SQLiteException ex)
        {
            method = "Add SScript (SQL)";
            throwEx(ex.toString());
        }
        catch (Exception ex)
        {
            method = "Add SScript";
            throwEx(ex.toString());
        }

        return success;
    }

    /**
     * Finds the prescription with the given rx and fill numbers and pairs it with its patient row,
     * or returns null when no stored fill matches. The table query matches rxNum, fillNum is
     * compared exactly as a string, and the first match wins.
     */
    public singleScriptObject GetSScript(String rxNum, String fillNum) throws Exception
    {
        position = "open";
        if (db == null || !db.isOpen())
            Open();

        if (db == null || !db.isOpen())
            throwEx("Database can't open");

        try
        {
            ArrayList<scriptObject> scripts = scriptTable.GetScripts(db, "rxnum", rxNum, null);
            for (scriptObject script : scripts)
            {
                if (script.FillNum().equals(fillNum))
                {
                    singleScriptObject ss = new singleScriptObject();
                    position = "script";
                    ss.Script = script;
                    position = "patient";
                    ss.Patient = patientTable.GetPatient(db, "_id", new String[] { String.valueOf(ss.Script.Pat_ID) });
                    return ss;
                }
            }
        }
        catch (Exception ex)
        {
            method = "GetSScript";
            throwEx(ex.toString());
        }

        return null;
    }

    /**
     * Builds prescription-with-patient records for one search mode. ALL lists every prescription,
     * and RX widens an rx-number match to that patient's other prescriptions and those of other
     * patients sharing the phone. PHONE and LTCF list the prescriptions of patients matching that
     * field, and KEYID loads prescriptions by row id. A null or empty value array switches to ALL.
     */
    public ArrayList<singleScriptObject> GetSScripts(String[] value, SEARCHBY sb) throws Exception
    {
        ArrayList<singleScriptObject> ssRxs = new ArrayList<>();
        position = "";

        if (db == null || !db.isOpen())
            Open();

        if (db == null || !db.isOpen())
            throwEx("Database can't open");

        try
        {
            // The other cases read value[0], so this fallback is what keeps them from indexing an
            // empty array.
            if (value == null || value.length == 0)
                sb = SEARCHBY.ALL;

            switch (sb)
            {
                case ALL:
                    position = "All";
                    List<scriptObject> scripts = scriptTable.GetScripts(db, null, null, "rxnum");
                    for (scriptObject rx : scripts)
                    {
                        singleScriptObject ssRx = new singleScriptObject();
                        ssRx.Script = rx;

                        position = "All For Patient";
                        ssRx.Patient = patientTable.GetPatient(db, "_id", new String[] { String.valueOf(ssRx.Script.Pat_ID) });

                        position = "Add Script";
                        ssRxs.add(ssRx);
                    }
                    position = "All End";
                    break;
                case RX:
                    position = "Rx";
                    ArrayList<scriptObject> searchedScripts = scriptTable.GetScripts(db, "rxnum", new scriptObject().Num(value[0]), "rxnum");
                    position = "Rxs";
                    for (scriptObject rx : searchedScripts)
                    {
                        // A fill already listed with an earlier fill's patient or phone is not listed again.
                        boolean listed = false;
                        // Script ids are compared rather than objects, because every list entry is
                        // a fresh object built from a query.
                        for (singleScriptObject ss : ssRxs)
                            listed |= ss.Script.ID == rx.ID;
                        if (listed)
                            continue;

                        position = "Rx 2";
                        singleScriptObject ssRx = new singleScriptObject();
                        position = "Rx 3";
                        ssRx.Script = rx;

                        position = "Rx Pat";
                        ssRx.Patient = patientTable.GetPatient(db, "_id", new String[] { String.valueOf(rx.Pat_ID) });

                        position = "Rx Add";
                        ssRxs.add(ssRx);

                        position = "Rx All Scripts";
                        // GetScriptsWithSamePatient also returns the current fill, so its id is
                        // skipped to avoid listing it twice.
                        ArrayList<singleScriptObject> patScripts = GetScriptsWithSamePatient(ssRx.Script.Pat_ID);
                        for (singleScriptObject ss : patScripts)
                        {
                            if (ss.Script.ID != ssRx.Script.ID)
                                ssRxs.add(ss);
                        }

                        // Other patients sharing this patient's phone are pulled in, excluding the
                        // patient itself. An empty phone is not searched, since it would match
                        // unrelated patients who have no phone.
                        if(ssRx.Patient.Phone().length()>0)
                        {
                            ArrayList<patientObject> phonePats = GetPatients("phone", ssRx.Patient.Phone(), "patname");
                            for (patientObject pat : phonePats)
                            {
                                if(pat.ID == ssRx.Patient.ID)
                                    continue;

                                // scripts is the list declared in the ALL case. Cases of one
                                // switch share a scope, so the variable is visible here and is
                                // assigned before it is read.
                                scripts = GetScripts("pat_id",String.valueOf(pat.ID));
                                for (scriptObject script : scripts)
                                {
                                    // Each prescription is reloaded through GetSScript to attach
                                    // its patient, and the current fill's id is skipped.
                                    singleScriptObject ss = GetSScript(script.Num(),script.FillNum());
                                    if (ss.Script.ID != ssRx.Script.ID)
                                        ssRxs.add(ss);
                                }
                            }
                        }

                        position = "Rx End";
                    }

                    break;
                case PHONE:
                    position = "Get Patients";
                    ArrayList<patientObject> phonePats = patientTable.GetPatients(db, "phone", value[0], "patname");

                    position = "Patients' Scripts";
                    for (patientObject pat : phonePats)
                    {
                        // Every prescription of every matching patient is listed, in patient-name
                        // order.
                        scripts = GetScripts("pat_id",String.valueOf(pat.ID));
                        for (scriptObject script : scripts)
                            ssRxs.add(GetSScript(script.Num(),script.FillNum()));
                    }

                    break;
                case LTCF:
                    position = "Get LTCFs";
                    ArrayList<patientObject> ltcfPats = patientTable.GetPatients(db, "ltcf_code", value[0], "ltcf_code");

                    position = "LTCFs' Scripts";
                    for (patientObject pat : ltcfPats)
                    {
                        ArrayList<singleScriptObject> ltcfRxs = GetScriptsWithSamePatient(pat.ID);
                        for(singleScriptObject ltcfRx : ltcfRxs)
                        {
                            // Duplicates are decided by singleScriptObject's equals, since
                            // contains calls it.
                            if(!ssRxs.contains(ltcfRx))
                                ssRxs.add(ltcfRx);
                        }
                    }

                    break;
                case KEYID:
                    position = "Get by Key ID";
                    ArrayList<scriptObject> allScripts = new ArrayList<>();
                    // Each value is a row id. Ids that match no row add nothing, and a repeated id
                    // is listed once per occurrence.
                    for(String val:value)
                        allScripts.addAll(scriptTable.GetScripts(db,"_id",val,null));
                    for (scriptObject rx : allScripts)
                    {
                        position = "Key 2";
                        singleScriptObject ssRx = new singleScriptObject();
                        position = "Key 3";
                        ssRx.Script = rx;

                        position = "Key Pat";
                        ssRx.Patient = patientTable.GetPatient(db, "_id", new String[] { String.valueOf(rx.Pat_ID) });

                        position = "Key Add";
                        ssRxs.add(ssRx);

                        position = "Key End";

                    }
                    break;
            }
        }
        catch (SQLiteException ex)
        {
            method = "Get SScripts (SQL)";
            throwEx(ex.toString());
        }
        catch (Exception ex)
        {
            method = "Get SScripts";
            throwEx(ex.toString());
        }

        return ssRxs;
    }

    /**
     * Saves one prescription row through scriptTable.Add and returns its id. When an exception
     * reaches a catch, the result is held at -1 after the failure is passed to throwEx.
     */
    public long AddScript(scriptObject script) throws Exception
    {
        long result = -1;

        try
        {
            if (db == null || !db.isOpen())
                Open();

            if (db == null || !db.isOpen())
                throwEx("Database can't open");

            if (db.isReadOnly())
                throwEx("Database is read only");

            result = scriptTable.Add(db, script);
        }
        catch (SQLiteException ex)
        {
            result = -1;
            method = "Add Script (SQL)";
            throwEx(ex.toString());
        }
        catch (Exception ex)
        {
            result = -1;
            method = "Add Script";
            throwEx(ex.toString());
        }

        return result;
    }

    /**
     * For ids below 1, returns an empty scriptObject without opening the database; otherwise
     * returns the row that scriptTable.GetScript reads.
     */
    public scriptObject GetScript(long id) throws Exception
    {
        scriptObject result = new scriptObject();

        if (id < 1)
            return result;

        try
        {
            if (db == null || !db.isOpen())
                Open();

            if (db == null || !db.isOpen())
                throwEx("Database can't open");

            position = "Read";
            result = scriptTable.GetScript(db, id);

        }
        catch (SQLiteException ex)
        {
            method = "Get Script (SQL)";
            throwEx(ex.toString());
        }
        catch (Exception ex)
        {
            method = "Get Script";
            throwEx(ex.toString());
        }

        return result;
    }

    /**
     * Lists the prescriptions whose column field equals value, passing null as the order. position
     * records each opening step so that error reports can place a failure.
     */
    public ArrayList<scriptObject> GetScripts(String field, String value) throws Exception
    {
        ArrayList<scriptObject> results = new ArrayList<>();

        try
        {
            position = "Checking if open or null";
            if (db == null || !db.isOpen())
            {
                position = "Opening database";
                Open();
            }

            if (db == null || !db.isOpen())
            {
                position = "Failed to open Database";
                throwEx("Database can't open");
            }

            position = "Read Scripts";
            results = scriptTable.GetScripts(db, field, value, null);

        }
        catch (SQLiteException ex)
        {
            method = "Get Scripts (SQL)";
            throwEx(ex.toString());
        }
        catch (Exception ex)
        {
            method = "Get Scripts";
            throwEx(ex.toString());
        }

        return results;
    }

    /**
     * Deletes one prescription row by id; ids of zero or below return false after the open checks,
     * without touching the table. It starts no transaction of its own, so inside RemoveScript it
     * shares that method's transaction.
     */
    public boolean DeleteScript(long id) throws Exception
    {
        boolean result = false;

        try
        {
            if (db == null || !db.isOpen())
                Open();

            if (db == null || !db.isOpen())
                throwEx("Database can't open");

            if (db.isReadOnly())
                throwEx("Database is read only");

            if (id <= 0)
                return false;

            result = scriptTable.Delete(db, id);
        }
        catch (SQLiteException ex)
        {
            result = false;
            method = "Delete Script (SQL)";
            throwEx(ex.toString());
        }
        catch (Exception ex)
        {
            result = false;
            method = "Delete Script";
            throwEx(ex.toString());
        }

        return result;
    }

    /**
     * Saves a patient row through patientTable.Add and returns its id, holding -1 when an
     * exception is caught.
     */
    public long AddPatient(patientObject pat) throws Exception
    {
        long result = -1;

        try
        {
            if (db == null || !db.isOpen())
                Open();

            if (db == null || !db.isOpen())
                throwEx("Database can't open");

            if (db.isReadOnly())
                throwEx("Database is read only");

            result = patientTable.Add(db, pat);
        }
        catch (SQLiteException ex)
        {
            result = -1;
            method = "Add Patient (SQL)";
            throwEx(ex.toString());
        }
        catch (Exception ex)
        {
            result = -1;
            method = "Add Patient";
            throwEx(ex.toString());
        }

        return result;
    }

    /**
     * Loads one patient by row id; the preset empty patientObject is returned only if the read
     * does not replace it.
     */
    public patientObject GetPatient(long id) throws Exception
    {
        patientObject result = new patientObject();
        try
        {
            if (db == null || !db.isOpen())
                Open();

            if (db == null || !db.isOpen())
                throwEx("Database can't open");

            position = "Read";
            result = patientTable.GetPatient(db, "_id", new String[] { String.valueOf(id) });

        }
        catch (SQLiteException ex)
        {
            method = "Get Patient (SQL)";
            throwEx(ex.toString());
        }
        catch (Exception ex)
        {
            method = "Get Patient";
            throwEx(ex.toString());
        }

        return result;
    }

    /**
     * Lists the patients whose column field equals value, sorted by the column named in order.
     */
    public ArrayList<patientObject> GetPatients(String field, String value, String order) throws Exception
    {
        ArrayList<patientObject> results = new ArrayList<>();
        try
        {
            if (db == null || !db.isOpen())
                Open();

            if (db == null || !db.isOpen())
                throwEx("Database can't open");


            position = "Read";
            results = patientTable.GetPatients(db, field, value, order);

        }
        catch (SQLiteException ex)
        {
            method = "Get Patients (SQL)";
            throwEx(ex.toString());
        }
        catch (Exception ex)
        {
            method = "Get Patients";
            throwEx(ex.toString());
        }

        return results;
    }

    /**
     * Deletes a patient by id after checking that it exists. A lookup result with ID 0 or less is
     * treated as already gone and reports true. For example, id 7 with no row returns true without
     * calling Delete, while ids of zero or below return false.
     */
    public boolean DeletePatient(long id) throws Exception
    {
        boolean deleted = false;
        try
        {
            if (db == null || !db.isOpen())
                Open();

            if (db == null || !db.isOpen())
                throwEx("Database can't open");

            if (db.isReadOnly())
                throwEx("Database is read only");

            if (id <= 0)
                return false;

            patientObject pat = patientTable.GetPatient(db, "_id", new String[] { String.valueOf(id) });
            deleted = pat.ID > 0 ? patientTable.Delete(db, id) : true;
        }
        catch (SQLiteException ex)
        {
            deleted = false;
            method = "Delete Patient (SQL)";
            throwEx(ex.toString());
        }
        catch (Exception ex)
        {
            deleted = false;
            method = "Delete Patient";
            throwEx(ex.toString());
        }

        return deleted;
    }

    /**
     * Saves a prescription signature and stamps its new id into each given prescription, all in
     * one transaction. Every prescription must be complete, and scriptTable.Add must return that
     * prescription's existing ID, so one with no stored row fails the batch. On any failure the
     * signature row is rolled back too and -1 is returned.
     */
    public long AddSignature(signatureObject sig, List<scriptObject> scripts) throws Exception
    {
        long result = -1;

        try
        {
            if (db == null || !db.isOpen())
                Open();

            if (db == null || !db.isOpen())
                throwEx("Database can't open");

            if (db.isReadOnly())
                throwEx("Database is read only");

            position = "begin";
            db.beginTransaction();
            try
            {
                position = "sig add";
                long sigId = signatureTable.Add(db, sig, context);

                position = "sig update scripts";
                boolean success = true;
                for (scriptObject script : scripts)
                {
                    if (!script.isComplete())
                        success = false;
                    else
                    {
                        // Sig_ID is written into the caller's objects as they are processed,
                        // whether or not the batch later commits.
                        script.Sig_ID = sigId;
                        if (scriptTable.Add(db, script) != script.ID)
                            success = false;
                    }
                }

                if (success)
                {
                    position = "successful";
                    db.setTransactionSuccessful();
                    result = sigId;
                }
            }
            finally
            {
                position = "end";
                // The transaction is ended unconditionally here and commits only if
                // setTransactionSuccessful ran above.
                db.endTransaction();
            }
        }
        catch (SQLiteException ex)
        {
            method = "Add Signature (SQL)";
            throwEx(ex.toString());
        }
        catch (Exception ex)
        {
            method = "Add Signature";
            throwEx(ex.toString());
        }

        return result;
    }

    /**
     * Variant that takes prescription row ids and loads each row itself. An id with no row adds
     * nothing and does not fail the batch. A loaded row that is incomplete, or whose save returns
     * zero or less, does fail it. Example: ids {4, 9} where 9 is missing commits with only
     * prescription 4 linked.
     */
    public long AddSignature(signatureObject sig, long[] scripts) throws Exception
    {
        long result = -1;

        try
        {
            if (db == null || !db.isOpen())
                Open();

            if (db == null || !db.isOpen())
                throwEx("Database can't open");

            if (db.isReadOnly())
                throwEx("Database is read only");

            position = "begin";
            db.beginTransaction();
            try
            {
                position = "sig add";
                long sigId = signatureTable.Add(db, sig, context);


                position = "sig update scripts";
                boolean success = true;
                for (long script : scripts)
                {
                    position = "get script " + script;
                    List<scriptObject> sss = scriptTable.GetScripts(db, "_id", String.valueOf(script), null);
                    for (scriptObject ss : sss)
                    {
                        if (!ss.isComplete())
                            success = false;
                        else
                        {
                            ss.Sig_ID = sigId;
                            if (scriptTable.Add(db, ss) <= 0)
                                success = false;
                        }
                    }
                }

                if (success)
                {
                    position = "successful";
                    db.setTransactionSuccessful();
                    result = sigId;
                }
            }
            finally
            {
                position = "end";
                db.endTransaction();
            }
        }
        catch (SQLiteException ex)
        {
            method = "Add Signature (SQL)";
            throwEx(ex.toString());
        }
        catch (Exception ex)
        {
            method = "Add Signature";
            throwEx(ex.toString());
        }

        return result;
    }

    /**
     * Reads one prescription signature by id, passing the id as text and the context along to
     * signatureTable.
     */
    public signatureObject GetSignature(long id) throws Exception
    {
        signatureObject sig = new signatureObject();
        try
        {
            if (db == null || !db.isOpen())
                Open();

            if (db == null || !db.isOpen())
                throwEx("Database can't open");

            sig = signatureTable.GetSignature(db, String.valueOf(id), context);
        }
        catch (Exception ex)
        {
            method = "Get Signature";
            throwEx(ex.toString());
        }

        return sig;
    }

    /**
     * Reads every prescription signature and then closes the handle; the next call on this object
     * reopens it through the usual null-or-closed check.
     */
    public ArrayList<signatureObject> GetSignatures() throws Exception
    {
        ArrayList<signatureObject> sigs = new ArrayList<>();
        try
        {
            if (db == null || !db.isOpen())
                Open();

            if (db == null || !db.isOpen())
                throwEx("Database can't open");

            sigs = signatureTable.GetSignatures(db, context);

            Close();
        }
        catch (SQLiteException ex)
        {
            method = "Get Signatures (SQL)";
            throwEx(ex.toString());
        }
        catch (Exception ex)
        {
            method = "Get Signatures";
            throwEx(ex.toString());
        }

        return sigs;
    }

    /**
     * Deletes a signature by id in its own transaction, which nests when called from UndoSignature
     * or RemoveSignature. Returns true only when signatureTable.Delete reports success.
     */
    public boolean DeleteSignature(long id) throws Exception
    {
        boolean result = false;

        try
        {
            if (db == null || !db.isOpen())
                Open();

            if (db == null || !db.isOpen())
                throwEx("Database can't open");

            if (db.isReadOnly())
                throwEx("Database is read only");

            if (id <= 0)
                return false;

            db.beginTransaction();
            try
            {
                if (signatureTable.Delete(db, id, context))
                {
                    db.setTransactionSuccessful();
                    result = true;
                }
            }
            finally
            {
                db.endTransaction();
            }
        }
        catch (SQLiteException ex)
        {
            method = "Delete Signature (SQL)";
            throwEx(ex.toString());
        }
        catch (Exception ex)
        {
            method = "Delete Signature";
            throwEx(ex.toString());
        }

        return result;
    }

    /**
     * Saves a HIPAA signature, writes its id into the owning patient's HSIG_ID and re-saves the
     * patient, all in one transaction. The commit depends on the signature id being positive.
     * Returns that id, or -1 if an exception interrupts before it is set.
     */
    public long AddHSignature(hipaaObject sig) throws Exception
    {
        long result = -1;
        try
        {
            position = "DB Open";
            if (db == null || !db.isOpen())
                Open();

            position = "DB Is Open";
            if (db == null || !db.isOpen())
                throwEx("Database can't open");

            position = "DB Is Read Only";
            if (db.isReadOnly())
                throwEx("Database is read only");

            position = "Begin Transaction";
            db.beginTransaction();
            try
            {
                position = "Add to Table";
                result = hipaaTable.Add(db, sig, context);

                position = "Get Patient ID";
                // The patient is read inside this transaction after the signature row is added, so
                // both saves commit or roll back together.
                patientObject pat = GetPatient(sig.Pat_ID);

                position = "Set Return Value";
                pat.HSIG_ID = result;

                position = "Re-Add Patient";
                AddPatient(pat);

                position = "Set Successful";
                if (result > 0)
                    db.setTransactionSuccessful();
            }
            finally
            {
                position = "End transaction";
                db.endTransaction();
            }
        }
        catch (SQLiteException ex)
        {
            method = "AddHSignature (SQL)";
            throwEx(ex.toString());
        }
        catch (Exception ex)
        {
            method = "AddHSignature";
            throwEx(ex.toString());
        }

        return result;
    }

    /**
     * Reads one HIPAA signature by id, passing the id as text to hipaaTable.
     */
    public hipaaObject GetHSignature(long id) throws Exception
    {
        hipaaObject sig = new hipaaObject();
        try
        {
            if (db == null || !db.isOpen())
                Open();

            if (db == null || !db.isOpen())
                throwEx("Database can't open");

            sig = hipaaTable.GetSignature(db, String.valueOf(id), context);
        }
        catch (Exception ex)
        {
            method = "Get Signature";
            throwEx(ex.toString());
        }

        return sig;
    }

    /**
     * Reads every HIPAA signature; unlike GetSignatures, it leaves the handle open afterwards.
     */
    public ArrayList<hipaaObject> GetHSignatures() throws Exception
    {
        ArrayList<hipaaObject> sigs = new ArrayList<>();
        try
        {
            if (db == null || !db.isOpen())
                Open();

            if (db == null || !db.isOpen())
                Open();

            if (db == null || !db.isOpen())
                throwEx("Database can't open");

            sigs = hipaaTable.GetSignatures(db, context);
        }
        catch (SQLiteException ex)
        {
            method = "Get Signatures (SQL)";
            throwEx(ex.toString());
        }
        catch (Exception ex)
        {
            method = "Get Signatures";
            throwEx(ex.toString());
        }

        return sigs;
    }

    /**
     * Deletes a HIPAA signature in its own transaction, which nests when called from
     * UndoHSignature or RemoveHSignature; returns true only when hipaaTable.Delete succeeds.
     */
    public boolean DeleteHSignature(long id) throws Exception
    {
        boolean result = false;

        try
        {
            if (db == null || !db.isOpen())
                Open();

            if (db == null || !db.isOpen())
                throwEx("Database can't open");

            if (db.isReadOnly())
                throwEx("Database is read only");

            if (id <= 0)
                return false;

            db.beginTransaction();
            try
            {
                if (hipaaTable.Delete(db, id, context))
                {
                    db.setTransactionSuccessful();
                    result = true;
                }
            }
            finally
            {
                db.endTransaction();
            }
        }
        catch (SQLiteException ex)
        {
            method = "Delete Hipaa Signature (SQL)";
            throwEx(ex.toString());
        }
        catch (Exception ex)
        {
            method = "Delete Hipaa Signature";
            throwEx(ex.toString());
        }

        return result;
    }

    /**
     * Counts prescription rows after opening the handle if needed; the three counts below follow
     * the same pattern for patients, signatures and HIPAA signatures.
     */
    public int GetRxCount() throws Exception
    {
        if (db == null || !db.isOpen())
            Open();

        if (db == null || !db.isOpen())
            throwEx("Database can't open");

        return scriptTable.GetCount(db);
    }

    public int GetPatCount() throws Exception
    {
        if (db == null || !db.isOpen())
            Open();

        if (db == null || !db.isOpen())
            throwEx("Database can't open");

        return patientTable.GetCount(db);
    }

    public int GetSigCount() throws Exception
    {
        if (db == null || !db.isOpen())
            Open();

        if (db == null || !db.isOpen())
            throwEx("Database can't open");

        return signatureTable.GetCount(db);
    }

    public int GetHipaaCount() throws Exception
    {
        if (db == null || !db.isOpen())
            Open();

        if (db == null || !db.isOpen())
            throwEx("Database can't open");

        return hipaaTable.GetCount(db);
    }

    /**
     * Lists a patient's prescriptions in rx-number order, each paired with its patient row. It
     * uses db directly with no open check, so the handle must already be open, as it is when
     * GetSScripts calls it.
     */
    public ArrayList<singleScriptObject> GetScriptsWithSamePatient(long pat_id)
    {
        ArrayList<singleScriptObject> results = new ArrayList<>();

        List<scriptObject> scripts = scriptTable.GetScripts(db, "pat_id", String.valueOf(pat_id), "rxnum");
        for (scriptObject script : scripts)
        {
            singleScriptObject ssRx = new singleScriptObject();
            ssRx.Script = script;

            ssRx.Patient = patientTable.GetPatient(db, "_id", new String[] { String.valueOf(script.Pat_ID) });

            results.add(ssRx);
        }

        return results;
    }

    /**
     * Removes unsigned prescriptions older than daysOld days and returns how many RemoveScript
     * calls succeeded; values below 1 return 0 at once.
     */
    public int CleanScripts(int daysOld) throws Exception
    {
        if(daysOld < 1)
            return 0;

        ArrayList<singleScriptObject> allScripts = GetSScripts(null, SEARCHBY.ALL);
        ArrayList<singleScriptObject> removeScripts = new ArrayList<>();
        for(singleScriptObject script:allScripts)
        {
            // Any prescription tied to a prescription signature or to a patient's HIPAA signature
            // is kept, whatever its age.
            if(script.Patient.HSIG_ID > 0 || script.Script.Sig_ID > 0)
                continue;

            Calendar old = Calendar.getInstance();
            // The cutoff is the current time minus daysOld days. With daysOld 30, a prescription
            // dated 31 days ago falls before it and is removed, while one dated 29 days ago is
            // kept.
            old.add(Calendar.DATE,daysOld*-1);

            if(script.Script.Date.before(old))
                removeScripts.add(script);
        }

        int count = 0;
        boolean success = false;
        if(removeScripts.size() > 0)
        {
            // The outer transaction groups every removal, with each RemoveScript nested inside it.
            // The first false stops the loop, and EndTransaction(false) then rolls all of them
            // back.
            BeginTransaction();
            success = true;

            try
            {
                for(singleScriptObject script : removeScripts)
                {
                    if (RemoveScript(script))
                        count++;
                    else
                    {
                        success = false;
                        break;
                    }
                }
            }
            catch (Exception ex)
            {
                success = false;
                // The exception is rethrown after success is cleared, so the finally block still
                // ends the transaction without committing.
                throw ex;
            }
            finally
            {
                EndTransaction(success);
            }
        }

        return count;
    }

    /**
     * Open helper that creates, clears and upgrades the four tables. Open supplies the key at each
     * getWritableDatabase or getReadableDatabase call.
     */
    private class databaseHelper extends SQLiteOpenHelper
    {
        databaseHelper(Context c, String name, net.sqlcipher.database.SQLiteDatabase.CursorFactory factory,
                       int dbver)
        {
            super(c, name, factory, dbver);
        }

        /**
         * Called by the helper when the file has no schema yet; builds all four tables.
         */
        public void onCreate(SQLiteDatabase db)
        { create(db); }


        /**
         * Brings the schema from the stored version to DB_VER one step at a time. For example,
         * going from 1 to 4, the three blocks run in order within one pass of the loop, raising
         * fromDbVer to 2, 3 and then 4. A downgrade instead wipes and rebuilds the tables.
         */
        public void onUpgrade(SQLiteDatabase db, int fromDbVer, int toDbVer)
        {
            diagnostics.DispToast(null, "Upgrading DB from " + fromDbVer + " to " + toDbVer, true);
            if (toDbVer < fromDbVer)
            {
                clear(db);
                create(db);

                diagnostics.DispToast(null, "Database Cleared due to DB Version Downgrade", true);
            }

            while (fromDbVer < toDbVer)
            {
                // The three column adds for version 2 are applied whatever execSQL returns, so
                // this step always advances.
                if (fromDbVer < 2)
                {
                    execSQL(db, "ALTER TABLE scripts_enc1 ADD pickidqualreq integer;");
                    execSQL(db, "ALTER TABLE signatures_enc1 ADD id_type integer;");
                    execSQL(db, "ALTER TABLE signatures_enc1 ADD id_issuer integer;");

                    fromDbVer++;
                }

                if (fromDbVer < 3)
                {
                    // The || chain stops at the first add that fails. break then leaves fromDbVer
                    // at 2, ends the loop, and the check after it reports the unfinished upgrade.
                    if (!execSQL(db, "ALTER TABLE scripts_enc1 ADD dayssupply text;") ||
                            !execSQL(db, "ALTER TABLE scripts_enc1 ADD quantity text;") ||
                            !execSQL(db, "ALTER TABLE scripts_enc1 ADD partialnum text;") ||
                            !execSQL(db, "ALTER TABLE patients_enc1 ADD cellphone text;"))
                        break;

                    fromDbVer++;
                }
                if(fromDbVer < 4)
                {
                    ArrayList<scriptObject> scripts = scriptTable.GetScripts(db, null, null, "rxnum");
                    // ids has one slot per prescription; a slot stays 0 when its row was kept
                    // under its own id.
                    long[] ids = new long[scripts.size()];
                    for(int i = 0; i < scripts.size(); i++)
                    {
                        scriptObject script = scripts.get(i);
                        long id = script.ID;

                        script.ID = 0;
                        // Add updates the row with the same rx and fill number in place and returns its id;
                        // only a row that was re-added under another id is deleted.
                        long newId = scriptTable.Add(db,script);
                        if(newId > 0 && newId != id)
                            ids[i] = id;
                    }

                    // Every slot is passed to Delete, including the zero slots of rows that were
                    // kept in place.
                    for(long id:ids)
                        scriptTable.Delete(db,id);

                    fromDbVer++;
                }
            }

            // A version that still differs from toDbVer after the loop is reported to the user in
            // a dialog.
            if (fromDbVer != toDbVer)
                diagnostics.DispMsgDialog(null, "Problem With Database", "Unable to upgrade database.\nPlease call ExampleCo as soon as possible");
        }

        /**
         * Runs one upgrade statement and reports whether the schema now holds the change. An error
         * mentioning a duplicate column name counts as success because the column already exists,
         * as when an upgrade is retried after a partial run. Other errors are shown through
         * diagnostics and return false.
         */
        private boolean execSQL(SQLiteDatabase db, String sql)
        {
            try
            {
                db.execSQL(sql);
                return true;
            }
            catch (Exception ex)
            {
                if (ex.toString().toLowerCase().contains("duplicate column name"))
                    return true;
                else
                    diagnostics.DispException(null, "SQL Upgrade", ex.toString(), "Trying to upgrade SQL Database", ex);
            }

            return false;
        }

        /**
         * Creates the four tables in a fixed order. A SQLite error is shown through dispEx rather
         * than thrown, so onCreate and Clear carry on.
         */
        public void create(SQLiteDatabase db)
        {
            try
            {
                scriptTable.Create(db);
                patientTable.Create(db);
                signatureTable.Create(db);
                hipaaTable.Create(db);
            }
            catch (SQLiteException ex)
            { dispEx("Create Ex:" + ex.toString(), ex); }
        }

        /**
         * Runs each table's Clear; unlike create, it lets errors propagate to the caller.
         */
        public void clear(SQLiteDatabase db)
        {
            scriptTable.Clear(db);
            patientTable.Clear(db);
            signatureTable.Clear(db);
            hipaaTable.Clear(db);
        }

        /**
         * Shows an error with the outer object's current position as its context.
         */
        private void dispEx(String msg, Throwable t)
        { diagnostics.DispException(null, "ScriptDbHelper", msg, position, t); }
    }

    public boolean ToSQLCipher4()
    {
        final boolean[] status = {false};

        SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {


            private static final String PRAGMA_CIPHER_CMD = "PRAGMA cipher_migrate";

            @Override
            public void preKey(SQLiteDatabase database) {

            }

            @Override
            public void postKey(SQLiteDatabase database) {

                String result = SingleValueFromQuery(database, PRAGMA_CIPHER_CMD);

                int intValue = Integer.valueOf(result);

                status[0] = intValue == 0;
            }
        };

        try
        {
            if(!loadedLibs)
            {
                SQLiteDatabase.loadLibs(context);
                loadedLibs = true;
            }

            // db is replaced by this direct handle and closed at once; the open exists only so
            // that the hook runs.
            db = SQLiteDatabase.openOrCreateDatabase(this.context.getDatabasePath(databaseObject.DB_NAME),
                    encryptionKey, null, hook);

            if(db != null)
                db.close();
        }
        catch (Exception ex)
        { Log.e("ExampleCo","Trying to openOrCreateDatabase: ",ex); }

        return status[0];
    }

    /**
     * Opens the shared handle in two stages: a direct open with the migration hook, closed
     * immediately, then the helper's writable open, which also runs onCreate or onUpgrade. Returns
     * false when the writable open failed and the read-only fallback was taken.
     */
    public boolean Open() throws Exception
    {
        StringUtils.isStringValid(encryptionKey);

        boolean success = true;
        final boolean[] status = {false};

        SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {


            private static final String PRAGMA_CIPHER_CMD = "PRAGMA cipher_migrate";

            @Override
            public void preKey(SQLiteDatabase database) {

            }

            @Override
            public void postKey(SQLiteDatabase database) {

                String result = SingleValueFromQuery(database, PRAGMA_CIPHER_CMD);

                int intValue = Integer.valueOf(result);

                status[0] = intValue == 0;
            }
        };

        try {
            if (!loadedLibs) {
                SQLiteDatabase.loadLibs(context);
                loadedLibs = true;
            }

            // This direct open runs the cipher_migrate hook before the helper touches the file.
            // Its handle is closed right away, and db is then overwritten by the helper's handle.
            db = SQLiteDatabase.openOrCreateDatabase(this.context.getDatabasePath(databaseObject.DB_NAME),
                    encryptionKey, null, hook);

            if (db != null) {
                db.close();
            }
        } catch (Exception ex) {
            Log.e("ExampleCo", "Trying to openOrCreateDatabase: ", ex);
        }

        // The helper opens with the same key and applies schema creation or upgrades; the key is
        // supplied per call rather than to the helper's constructor.
        try
        { db = dbhelper.getWritableDatabase(encryptionKey); }
        catch (SQLException ex)
        {
            Log.d("ExampleCo","Trying to open readable database due to SQLException " + ex.toString());
            method = "Open (SQL)";
            throwEx(ex.toString());
            // A read-only handle still serves the read methods, while the isReadOnly checks in the
            // write methods refuse to write through it.
            db = dbhelper.getReadableDatabase(encryptionKey);
            success = false;
        }
        catch (Exception ex)
        {
            Log.d("ExampleCo","Trying to open readable database due to Exception " + ex.toString());
            method = "Open";
            throwEx(ex.toString());
            db = dbhelper.getReadableDatabase(encryptionKey);
            success = false;
        }

        Log.d("ExampleCo","might be opened...");

        return success;
    }

    /**
     * Closes the shared handle by ending any open transaction and releasing references until it
     * reports closed, then closes the helper and the handle in finally. An error about unfinalized
     * statements returns false without going to throwEx. Other errors go to throwEx and also
     * return false.
     */
    public boolean Close() throws Exception
    {
        try
        {
            if(db != null)
            {
                // One releaseReference may not close a handle that holds other references, hence
                // the loop; each pass also ends one level of any open transaction.
                while(db.isOpen())
                {
                    position = "end transaction";
                    if(db.inTransaction())
                        db.endTransaction();

                    position = "release";
                    db.releaseReference();
                }
            }
        }
        catch (SQLiteException ex)
        {
            if ( !(ex.toString().contains("unable to close due to unfinalized statements")) )
            {
                method = "Close (SQL)";
                throwEx(ex.toString());
            }

            return false;
        }
        catch (Exception ex)
        {
            method = "Close";
            throwEx(ex.toString());

            return false;
        }
        finally
        {
            if (dbhelper != null)
                dbhelper.close();
            if (db != null)
                db.close();
        }

        return true;
    }
}

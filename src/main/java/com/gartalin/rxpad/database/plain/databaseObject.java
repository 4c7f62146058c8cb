/*
 * Stores scripts, patients, prescription signatures and HIPAA signatures in one on-device SQLite
 * database, handing row work to the scriptTable, patientTable, signatureTable and hipaaTable
 * helpers. Most public methods first reopen the cached db handle when it is null or closed, check
 * that it is writable before changing data, and then call a table helper. Failures are labelled
 * through the shared position and method fields and passed to throwEx. Compound operations, such
 * as signature removal, script removal and old-script cleanup, call the class's own public methods
 * inside a transaction, so their inner transactions nest on the same handle. The inner helper
 * class creates the four tables and upgrades older schema versions.
 */
package com.gartalin.rxpad.database.plain;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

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

/**
 * On Android, a nested beginTransaction joins the outer transaction. If any level ends without
 * setTransactionSuccessful, the whole outermost transaction rolls back when it ends. The compound
 * methods below depend on this when they call DeleteSignature, RemoveScript and similar methods
 * inside their own transaction.
 */
public final class databaseObject extends baseDatabaseObject
{
    /**
     * SQLiteOpenHelper subclass. The framework calls onCreate for a new database file, and
     * onUpgrade when the stored version is below DB_VER. Both happen during the
     * getWritableDatabase or getReadableDatabase call made in Open.
     */
    private class databaseHelper extends SQLiteOpenHelper
    {

        public databaseHelper(Context context, String dbName, SQLiteDatabase.CursorFactory cfactory, int version)
        {
            super(context, dbName, cfactory, version);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            create(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // For example, a version 1 file opened with DB_VER 2 makes one pass through the loop
            // below.
            diagnostics.DispToast(null, "Upgrading DB from " + oldVersion + " to " + newVersion, true);
            // Each pass applies one version step. The counter only advances after the statement
            // for that step runs without an exception; a failed step is shown and ends the upgrade.
            while(oldVersion < newVersion) {
                String sql = new String();
                switch(oldVersion) {
                    case 1:
                        diagnostics.DispToast(null, "Upgrading DB from 1", true);
                        // Step from version 1 to 2: it adds the email column to patients. For a
                        // version 1 file this runs once, oldVersion becomes 2, and the loop ends.
                        sql = "ALTER TABLE patients ADD email text;";
                        break;
                    default:
                        break;
                }
                // An empty statement means the switch has no step for this version, so nothing is
                // executed on this pass.
                if (!sql.equals(new String())) {
                    try {
                        db.execSQL(sql);
                        oldVersion++;
                        diagnostics.DispToast(null, "Upgraded DB to " + oldVersion, true);
                    } catch (Exception ex) {
                        diagnostics.DispException(null, "SQL Upgrade", ex.toString(), "", ex);
                        break;
                    }
                }
            }
        }

        /**
         * Builds the four tables in a fixed order. A SQLiteException from any of them skips the
         * remaining creates and is only reported through dispEx, not rethrown, so onCreate still
         * returns normally.
         */
        public void create(SQLiteDatabase db)
        {
            try
            {
                scriptTable.Create(db);
                patientTable.Create(db);
                signatureTable.Create(db);
                hipaaTable.Create(db);
            } catch(SQLiteException ex) {
                dispEx("Create Ex:" + ex.toString(), ex);
            }
        }

        /**
         * Clears the same four tables. Unlike create, it catches nothing, so exceptions reach the
         * caller, which is Clear in the outer class.
         */
        public void clear(SQLiteDatabase db)
        {
        	scriptTable.Clear(db);
            patientTable.Clear(db);
            signatureTable.Clear(db);
            hipaaTable.Clear(db);
        }
        
        /**
         * Reports using the outer instance's position field, so the message carries the last step
         * label the outer class recorded.
         */
        private void dispEx(String message, Throwable ex)
        {
            diagnostics.DispException(null, "ScriptDbHelper", message, position, ex);
        }
    }

    /**
     * File name the helper opens in the app's database directory.
     */
    public static final String DB_NAME = "rxpad";

    /**
     * Schema version given to the helper. A stored file with a lower version goes through
     * onUpgrade on the next open, and a new file goes through onCreate instead.
     */
    public static final int DB_VER = 2;

    /**
     * Built once in the constructor. Its handle is cached in db, which stays null until the first
     * Open.
     */
    protected final databaseHelper dbhelper;
    /**
     * Handle shared by every method. It is reopened whenever it is null or closed, and it may be a
     * readable-only handle if Open fell back to getReadableDatabase.
     */
    private SQLiteDatabase db;

    /**
     * The only way to get an instance, since the constructor is private. No database is opened
     * here; the first method call that needs one does that.
     */
    public static databaseObject Create(Context context)
    {
        return new databaseObject(context);
    }

    private databaseObject(Context context)
    {
        super(context);
        // Uses the context field set by the base constructor, so super must run first. The null
        // argument selects the default cursor factory.
        dbhelper = new databaseHelper(this.context, DB_NAME, null, DB_VER);
    }

    /**
     * Runs a raw statement after the guard used throughout this class: open if needed, then stop
     * on a handle that still isn't open or is read-only. position is updated before each guard so
     * a report names the check that failed.
     */
    @Override
    public void ExecSQL(String statement) throws Exception
    {
        position = "Open";
        if (db == null || !db.isOpen()) {
            Open();
        }
        position = "Is Open?";
        if (db == null || !db.isOpen()) {
            throwEx("Database can't open");
        }
        position = "Is Read Only?";
        if (db.isReadOnly()) {
            throwEx("Database is read only");
        }
        db.execSQL(statement);
    }
    
    /**
     * Starts one transaction level on the shared handle. Every call must be matched by
     * EndTransaction, as CleanScripts does in a finally block.
     */
    @Override
    public void BeginTransaction() throws Exception
    {
    	position = "Open";
        if (db == null || !db.isOpen()) {
            Open();
        }
        position = "Is Open?";
        if (db == null || !db.isOpen()) {
            throwEx("Database can't open");
        }
        position = "Is Read Only?";
        if (db.isReadOnly()) {
            throwEx("Database is read only");
        }
        db.beginTransaction();
    }
    
    /**
     * Ends one transaction level. Passing true marks it successful first; passing false leaves it
     * unmarked, which makes the outermost transaction roll back when it finally ends.
     */
    @Override
    public void EndTransaction(boolean Success) throws Exception
    {
    	position = "Open";
        if (db == null || !db.isOpen()) {
            Open();
        }
        position = "Is Open?";
        if (db == null || !db.isOpen()) {
            throwEx("Database can't open");
        }
        position = "Is Read Only?";
        if (db.isReadOnly()) {
            throwEx("Database is read only");
        }
        if (Success)
        {
        	db.setTransactionSuccessful();
        }
        db.endTransaction();
    }

    /**
     * Empties and recreates the tables through the helper, clear first and then create on the same
     * handle, and then deletes every file listed by the context's fileList. A SQLiteException and
     * any other exception get different method labels before going to throwEx.
     */
    @Override
    public void Clear() throws Exception
    {
        try {
            position = "Open";
            if (db == null || !db.isOpen()) {
                Open();
            }
            position = "Is Open?";
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
            position = "Is Read Only?";
            if (db.isReadOnly()) {
                throwEx("Database is read only");
            }
            position = "Clear";
            dbhelper.clear(db);
            position = "Create";
            dbhelper.create(db);
            // Also delete all files in the app's private storage.
            String[] files = context.fileList();
            for(String fileName : files) {
            	context.deleteFile(fileName);
            }
        } catch(SQLiteException ex) {
            method = "Clear (SQL)";
            throwEx(ex.toString());
        } catch(Exception ex) {
            method = "Clear";
            throwEx(ex.toString());
        }
    }


	/**
	 * Pairs each script whose pat_id equals Pat_ID, in rxnum order, with its patient looked up by
	 * _id. Unlike most methods it has no open guard and uses db directly, so a handle must already
	 * be open. Each call builds new result objects.
	 */
	@Override
	public ArrayList<singleScriptObject> GetScriptsWithSamePatient(long Pat_ID) 
	{
		ArrayList<singleScriptObject> results = new ArrayList<singleScriptObject>();
		for(scriptObject sp : scriptTable.GetScripts(db, "pat_id", String.valueOf(Pat_ID), "rxnum"))
		{
            singleScriptObject ssp = new singleScriptObject();
            ssp.Script = sp;
        	ssp.Patient = patientTable.GetPatient(db, "_id", new String[] { String.valueOf(ssp.Script.Pat_ID) });
            results.add(ssp);
		}
		return results;
	}

	/**
	 * Checks for the stored file of signature sig.ID. The false flag selects prescription
	 * signatures, while HSigFileExists passes true for HIPAA ones. If an exception is passed to
	 * throwEx and throwEx returns, the method returns false.
	 */
	@Override
	public boolean SigFileExists(signatureObject sig) throws Exception
	{
		try 
		{
			return new signatureFile(context, sig.ID, false).Exists();
		} 
		catch(Exception ex) 
		{
            method = "RemoveSignature";
            throwEx(ex.toString());
		}
		return false;
	}
    
	/**
	 * Detaches a signature in one transaction: its row is deleted, and every script pointing at it
	 * gets Sig_ID 0 and is saved again. If any save returns a negative value, ok becomes false,
	 * the transaction is not marked successful, and none of the changes are kept.
	 */
	@Override
	public boolean UndoSignature(signatureObject sig) throws Exception
	{
		 if (db == null || !db.isOpen()) {
             Open();
         }
         if (db == null || !db.isOpen()) {
             throwEx("Database can't open");
         }
         if (db.isReadOnly()) {
             throwEx("Database is read only");
         }
         // Starts true, so a signature with no scripts still commits after the delete.
         boolean ok = true;
         db.beginTransaction();
         try 
         {
        	 // DeleteSignature opens a nested transaction, and its boolean result is not checked
        	 // here. If it ends that level without success, this outer transaction still rolls
        	 // back even when ok stays true.
        	 DeleteSignature(sig.ID);
        	 for(scriptObject s : GetScripts("sig_id", String.valueOf(sig.ID)))
        	 {
        		 s.Sig_ID = 0;
        		 // A result below zero, such as the -1 that AddScript returns when its write fails
        		 // and throwEx returns, marks the undo as failed.
        		 if (AddScript(s) < 0)
        		 {
        			 ok = false;
        		 }
        	 }
        	 if (ok)
        	 {
        		 db.setTransactionSuccessful();
        	 }
         }
         catch (Exception ex)
         {
        	 method = "RemoveSignature";
             throwEx(ex.toString());
         }
         finally
         {
        	 // Ends this level on every path, including after throwEx, and only while the handle
        	 // still reports an open transaction.
        	 if (db.inTransaction())
        	 {
        		 db.endTransaction();
        	 }
         }         
		 return ok;
	}
	
    /**
     * Deletes a signature together with every script signed with it, in one transaction. ok
     * becomes true only when DeleteSignature succeeds. Each RemoveScript result is ignored, but
     * any of them ending its nested level unmarked rolls back the whole removal.
     */
    @Override
    public boolean RemoveSignature(signatureObject sig) throws Exception
    {
         if (db == null || !db.isOpen()) {
             Open();
         }
         if (db == null || !db.isOpen()) {
             throwEx("Database can't open");
         }
         if (db.isReadOnly()) {
             throwEx("Database is read only");
         }
         boolean ok = false;
         db.beginTransaction();
         try 
         {
        	 if (DeleteSignature(sig.ID))
        	 {
        		 // find all scripts that used this signature and remove them.
        		 ArrayList<singleScriptObject> delScripts = new ArrayList<singleScriptObject>();
        		 // Each matching script is reloaded through GetSScript so that RemoveScript also
        		 // receives the patient, which it needs to decide whether to drop that patient.
        		 for(scriptObject rx : GetScripts("sig_id", String.valueOf(sig.ID)))
        		 {
        			 delScripts.add(GetSScript(rx.Num(), rx.FillNum()));
        		 }
        		 // Removal starts only after the full list is built, so the sig_id query has
        		 // finished before any script rows are deleted.
        		 for(singleScriptObject ssp : delScripts)
        		 {
        			 RemoveScript(ssp);
        		 }
        		 ok = true;
        	 }
        	 if (ok)
        	 {
        		 db.setTransactionSuccessful();
        	 }
         }
         catch (Exception ex)
         {
        	 method = "RemoveSignature";
             throwEx(ex.toString());
         }
         finally
         {
        	 if (db.inTransaction())
        	 {
        		 db.endTransaction();
        	 }
         }         
		 return ok;
    }
    
    
    
	/**
	 * Same file check as SigFileExists, with the true flag selecting the HIPAA signature file for
	 * hipaa.ID.
	 */
	@Override
	public boolean HSigFileExists(hipaaObject hipaa) throws Exception
	{
		try 
		{
			return new signatureFile(context, hipaa.ID, true).Exists();
		} 
		catch(Exception ex) 
		{
            method = "RemoveSignature";
            throwEx(ex.toString());
		}
		return false;
	}
	
	/**
	 * Reverses a HIPAA signature: it deletes the signature row, then marks the owning patient as
	 * needing HIPAA again with HSIG_ID 0 and saves the patient. It commits only if both the delete
	 * and the save succeed. ok starts false, so a failed delete returns false with no change.
	 */
	@Override
	public boolean UndoHSignature(hipaaObject hsig) throws Exception
	{
		 if (db == null || !db.isOpen()) {
             Open();
         }
         if (db == null || !db.isOpen()) {
             throwEx("Database can't open");
         }
         if (db.isReadOnly()) {
             throwEx("Database is read only");
         }
         boolean ok = false;
         db.beginTransaction();
         try 
         {
        	 if (DeleteHSignature(hsig.ID))
        	 {
        		 // The patient is read by the signature's Pat_ID, changed in memory, and written
        		 // back through AddPatient. Only a positive returned ID counts as success.
        		 patientObject pat = GetPatient(hsig.Pat_ID);
        		 pat.HipaaRequired = true;
        		 pat.HSIG_ID = 0;
        		 if (AddPatient(pat) > 0)
        		 {
        			 ok = true;
        		 }
        	 }
        	 if (ok)
        	 {
        		 db.setTransactionSuccessful();
        	 }
         }
         catch (Exception ex)
         {
        	 method = "RemoveHSignature";
             throwEx(ex.toString());
         }
         finally
         {
        	 if (db.inTransaction())
        	 {
        		 db.endTransaction();
        	 }
         }         
		 return ok;
	}
	
    /**
     * Deletes a HIPAA signature and, if the patient has no scripts left, the patient as well. A
     * patient who still has scripts is kept, and the removal still counts as successful.
     */
    @Override
    public boolean RemoveHSignature(hipaaObject hsig) throws Exception
    {
         if (db == null || !db.isOpen()) {
             Open();
         }
         if (db == null || !db.isOpen()) {
             throwEx("Database can't open");
         }
         if (db.isReadOnly()) {
             throwEx("Database is read only");
         }
         boolean ok = false;
         db.beginTransaction();
         try 
         {
        	 if (DeleteHSignature(hsig.ID))
        	 {
        		 // Scripts are looked up by pat_id. An empty result lets DeletePatient run, and
        		 // DeletePatient also returns true when the patient row is already gone.
        		 if (GetScripts("pat_id", String.valueOf(hsig.Pat_ID)).size() == 0)
        		 {
        			 // can't delete patients with scriptRXes, and if there are none, delete patients.
        			 if (DeletePatient(hsig.Pat_ID))
        			 {
        				 ok = true;
        			 }
        		 }
        		 else
        		 {
        			 ok = true;
        		 }
        	 }
        	 if (ok)
        	 {
        		 db.setTransactionSuccessful();
        	 }
         }
         catch (Exception ex)
         {
        	 method = "RemoveHSignature";
             throwEx(ex.toString());
         }
         finally
         {
        	 if (db.inTransaction())
        	 {
        		 db.endTransaction();
        	 }
         }         
		 return ok;
    }
    
	/**
	 * Saves a patient and a script together. The patient is written first so its ID can be copied
	 * into the script's Pat_ID, and then the script is written. If either object is not complete,
	 * false is returned before the database is opened.
	 */
	@Override
    public boolean AddSScript(singleScriptObject ssp) throws Exception
    {
        boolean ok = false;
        try
        {
        	if (!ssp.Patient.isComplete()) return false; // prevents only Rx from combined pat
        	if (!ssp.Script.isComplete()) return false; // prevents only Rx from combined pat
            if (db == null || !db.isOpen()) {
                Open();
            }
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
            if (db.isReadOnly()) {
                throwEx("Database is read only");
            }
            db.beginTransaction();
            try
            {
            	// The returned IDs are stored on the passed objects straight away, so they stay
            	// set on ssp even if the transaction later rolls back.
            	ssp.Patient.ID = patientTable.Add(db, ssp.Patient);
            	ssp.Script.Pat_ID = ssp.Patient.ID;
            	// A patient ID of 0 or less means the patient write failed, so the script is not
            	// written.
            	if (ssp.Patient.ID > 0)
            	{
            		ssp.Script.ID = scriptTable.Add(db, ssp.Script);
            	}
            	// Only a positive script ID marks the transaction successful. Otherwise the
            	// finally block ends it unmarked, and the patient write is rolled back too.
            	if (ssp.Script.ID > 0)
            	{
            		db.setTransactionSuccessful();
            		ok = true;
            	}
            }
            finally
            {
            	// Ends the transaction on every path, including exceptions from the table helpers,
            	// which the outer catch blocks then label and report.
            	if (db.inTransaction())
            	{
            		db.endTransaction();
            	}
            }
        } catch(SQLiteException ex) {
            method = "Add SScript (SQL)";
            throwEx(ex.toString());
        } catch(Exception ex) {
            method = "Add SScript";
            throwEx(ex.toString());
        }
        return ok;
    }
    
	/**
	 * Reads every row whose rxnum equals RxNum and returns the first one whose FillNum() string
	 * equals FillNum, paired with its patient. For example, if Rx 123 has fills 0 and 1, asking
	 * for fill 1 skips the first row and returns the second. Returns null when no fill matches.
	 */
	@Override
    public singleScriptObject GetSScript(String RxNum, String FillNum) throws Exception
    {
        singleScriptObject rval = null;
        position = "open";
        if (db == null || !db.isOpen()) {
            Open();
        }
        if (db == null || !db.isOpen()) {
            throwEx("Database can't open");
        }
        try {
        	for(scriptObject s : scriptTable.GetScripts(db, "rxnum", RxNum, null))
        	{
        		if (s.FillNum().equals(FillNum))
        		{
        			rval = new singleScriptObject();
        			position = "script";
        			rval.Script = s;
        			position = "patient";
        			rval.Patient = patientTable.GetPatient(db, "_id", new String[] { String.valueOf(rval.Script.Pat_ID) });
        			return rval;
        		}
        	}
        } catch(Exception ex) {
            method = "GetSScript";
            throwEx(ex.toString());
        }
        return rval;
    }

	/**
	 * Builds script-with-patient results for one search mode. PHONE, LTCF and RX use only the
	 * first term; KEYID uses every term. Null or empty terms switch any mode to ALL, which also
	 * keeps s[0] from being read when there are no terms.
	 */
	@Override
    public ArrayList<singleScriptObject> GetSScripts(String[] s, SEARCHBY by)
            throws Exception
    {
        ArrayList<singleScriptObject> rval = new ArrayList<singleScriptObject>();
        position = "";
        if (db == null || !db.isOpen()) {
            Open();
        }
        if (db == null || !db.isOpen()) {
            throwEx("Database can't open");
        }
        try 
        {
        	if (s == null || s.length == 0)
        	{
        		// without search terms, list everything
        		by = SEARCHBY.ALL;
        	}
        	switch(by)
        	{
        	// PHONE: patients with the given phone, ordered by patient name, each followed by its
        	// scripts. Each script is reloaded through GetSScript by Rx and fill number so that
        	// its patient comes with it.
        	case PHONE:
    			position = "Get Patients";
        		ArrayList<patientObject> pats = patientTable.GetPatients(db, "phone", s[0], "patname");
    			position = "Patients' Scripts";
        		for(patientObject pat : pats)
        		{
        			for(scriptObject script : GetScripts("pat_id", String.valueOf(pat.ID)))
        			{
        				rval.add(GetSScript(script.Num(), script.FillNum()));
        			}
        		}
        		break;
        	// LTCF: patients with the given ltcf_code, ordered by that code, each followed by all
        	// of its scripts. The contains check relies on singleScriptObject's equals to skip
        	// repeats.
        	case LTCF:
    			position = "Get LTCFs";
        		ArrayList<patientObject> ltcfs = patientTable.GetPatients(db, "ltcf_code", s[0], "ltcf_code");
    			position = "LTCFs' Scripts";
        		for(patientObject ltcf : ltcfs)
        		{
        			for(singleScriptObject sp : GetScriptsWithSamePatient(ltcf.ID))
        			{
        				if (!rval.contains(sp))
        				{
        					rval.add(sp);
        				}
        			}
        		}
        		break;
        	// KEYID: every term is a script _id. All matching rows are gathered first and then
        	// paired with their patients, and an id with no row adds nothing.
        	case KEYID:
    			position = "Get by Key ID";
    			ArrayList<scriptObject> ssp = new ArrayList<scriptObject>();
    			for (String id : s)
    			{
    				ssp.addAll(scriptTable.GetScripts(db, BaseColumns._ID, id, null));
    			}
            	for(scriptObject sp : ssp)
            	{
            		position = "Key 2";
            		singleScriptObject newssp = new singleScriptObject();
            		position = "Key 3";
            		newssp.Script = sp;
            		position = "Key Pat";
                    newssp.Patient = patientTable.GetPatient(db, BaseColumns._ID, new String[] { String.valueOf(sp.Pat_ID) });
            		position = "Key Add";
                    rval.add(newssp);
            		position = "Key End";
            	}
        		break;
        	// RX: reads every fill of the Rx number after passing the term through scriptObject's
        	// Num(String). For each fill not yet listed, it adds the fill, then that patient's
        	// other scripts, then the scripts of other patients who share the patient's phone.
        	case RX:
    			position = "Rx";
            	ArrayList<scriptObject> rxs = scriptTable.GetScripts(db, "rxnum", new scriptObject().Num(s[0]), "rxnum");
    			position = "Rxs";
            	for(scriptObject sp : rxs)
            	{
            		// A fill already listed with an earlier fill's patient or phone is not listed again.
            		boolean listed = false;
            		for(singleScriptObject done : rval) listed |= done.Script.ID == sp.ID;
            		if (listed) continue;
            		position = "Rx 2";
            		singleScriptObject newssp = new singleScriptObject();
            		position = "Rx 3";
            		newssp.Script = sp;
            		position = "Rx Pat";
                    newssp.Patient = patientTable.GetPatient(db, BaseColumns._ID, new String[] { String.valueOf(sp.Pat_ID) });
            		position = "Rx Add";
                    rval.add(newssp);
            		position = "Rx All Scripts";
                	// For example, with Rx 100 filled twice for one patient as rows 5 and 6, the
                	// first pass adds row 5 and then row 6 from this list. The second pass finds
                	// row 6 already listed and skips it.
                	for(singleScriptObject sp2 : GetScriptsWithSamePatient(newssp.Script.Pat_ID))
                	{
                		if (sp2.Script.ID != newssp.Script.ID) rval.add(sp2);
                	}
                	// An empty phone skips the shared-phone search, so patients without a phone
                	// are not matched to each other.
                	if (newssp.Patient.Phone().length() > 0)
                	{
                    	for(patientObject pat : GetPatients("phone", newssp.Patient.Phone(), "patname"))
                    	{
                    		// The current patient is skipped here because its scripts were already
                    		// added just above.
                    		if (pat.ID != newssp.Patient.ID)
                    		{
                        		for(scriptObject s2 : GetScripts("pat_id", String.valueOf(pat.ID)))
                        		{
                        			singleScriptObject newssp2 = GetSScript(s2.Num(), s2.FillNum());
                        			// GetSScript reloads each script with its own patient, and the
                        			// fill being listed is left out by ID.
                        			if (newssp2.Script.ID != newssp.Script.ID) rval.add(newssp2);
                        		}
                    		}
                    	}
                	}
            		position = "Rx End";
            	}
        		break;
        	// ALL: every script in rxnum order, each paired with its patient.
        	case ALL:
        	{
        		position = "All";
        		ArrayList<scriptObject> alls = scriptTable.GetScripts(db, null, null, "rxnum");
        		for(scriptObject sp : alls)
        		{
        			singleScriptObject newssp = new singleScriptObject();
        			newssp.Script = sp;
        			position = "All For Patient";
                    newssp.Patient = patientTable.GetPatient(db, BaseColumns._ID, new String[] { String.valueOf(newssp.Script.Pat_ID) });
        			position = "Add Script";
        			rval.add(newssp);
        		}
        		position = "All End";
        		break;
        	}
        	default:
        		break;
        	}

        } catch(SQLiteException ex) {
            method = "Get SScripts (SQL)";
            throwEx(ex.toString());
        } catch(Exception ex) {
            method = "Get SScripts";
            throwEx(ex.toString());
        }
        return rval;
    }

    /**
     * Deletes one script. If that leaves its patient with no scripts and the patient doesn't
     * require HIPAA, the patient is removed too. Returns true only when the script delete and any
     * patient removal both succeed.
     */
    @Override
    public boolean RemoveScript(singleScriptObject ssp) throws Exception
    {
         if (db == null || !db.isOpen()) {
             Open();
         }
         if (db == null || !db.isOpen()) {
             throwEx("Database can't open");
         }
         if (db.isReadOnly()) {
             throwEx("Database is read only");
         }
         boolean ok = false;
         position = "begin";
         db.beginTransaction();
         try 
         {
        	 // A script without a stored ID can't be deleted by key, so it is reloaded by Rx and
        	 // fill number. This replaces ssp, including its patient.
        	 if (ssp.Script.ID <= 0)
        	 {
        		 // Load Rx to play safe.
        		 ssp = GetSScript(ssp.Script.Num(), ssp.Script.FillNum());
        	 }
        	 position = "Delete script";
        	 if (DeleteScript(ssp.Script.ID))
        	 {
        		 ok = true;
        		 position = "Check Patient";
        		 // The count runs after the delete, so the row just removed no longer keeps the
        		 // patient.
        		 if (GetScripts("pat_id", String.valueOf(ssp.Script.Pat_ID)).size() == 0)
        		 {
        			 // can't delete patients with scriptRXes, and if there are none, delete patients.
        			 if (!ssp.Patient.HipaaRequired) // drop patient if hipaa not required and not attached.
        			 {
        				 position = "Remove Patient";
        				 if (!RemovePatient(ssp.Patient))
        				 {
        					 ok = false;
        				 }
        			 }
        		 }
        	 }
        	 if (ok)
        	 {
        		 db.setTransactionSuccessful();
        	 }
         }
         catch (Exception ex)
         {
        	 method = "RemoveScript";
             throwEx(ex.getMessage());
         }
         finally
         {
        	 if (db.inTransaction())
        	 {
        		 db.endTransaction();
        	 }
         }         
		 return ok;
     }

	/**
	 * Wraps DeletePatient in its own transaction level and commits only when it returns true.
	 */
	@Override
    public boolean RemovePatient(patientObject Pat) throws Exception
    {
         if (db == null || !db.isOpen()) {
             Open();
         }
         if (db == null || !db.isOpen()) {
             throwEx("Database can't open");
         }
         if (db.isReadOnly()) {
             throwEx("Database is read only");
         }
         boolean ok = false;
         position = "begin";
         db.beginTransaction();
         try 
         {
        	 ok = DeletePatient(Pat.ID);
        	 if (ok)
        	 {
        		 db.setTransactionSuccessful();
        	 }
         }
         catch (Exception ex)
         {
        	 method = "RemovePatient";
             throwEx(ex.getMessage());
         }
         finally
         {
        	 if (db.inTransaction())
        	 {
        		 db.endTransaction();
        	 }
         }         
		 return ok;
     }
    
    /**
     * Writes a script through scriptTable.Add and returns the result. The result stays -1 when the
     * write fails and throwEx returns. UndoSignature passes scripts that already carry an ID after
     * changing their Sig_ID.
     */
    @Override
    public long AddScript(scriptObject item) throws Exception
    {
        long rval = -1;
        try {
            if (db == null || !db.isOpen()) {
                Open();
            }
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
            if (db.isReadOnly()) {
                throwEx("Database is read only");
            }
            rval = scriptTable.Add(db, item);
        } catch(SQLiteException ex) {
            method = "Add Script (SQL)";
            throwEx(ex.toString());
        } catch(Exception ex) {
            method = "Add Script";
            throwEx(ex.toString());
        }
        return rval;
    }

	@Override
    public scriptObject GetScript(long key) throws Exception
    {
        scriptObject rval = new scriptObject();
        // Keys below 1 return an empty scriptObject without opening the database.
        if( key < 1) return rval;
        
        try {
            if (db == null || !db.isOpen()) {
                Open();
            }
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
            position = "Read";
            rval = scriptTable.GetScript(db, BaseColumns._ID, String.valueOf(key));

        } catch(SQLiteException ex) {
            method = "Get Script (SQL)";
            throwEx(ex.toString());
        } catch(Exception ex) {
            method = "Get Script";
            throwEx(ex.toString());
        }

        return rval;
    }

	/**
	 * Reads scripts whose column equals value, with no ordering.
	 */
	@Override
    public ArrayList<scriptObject> GetScripts(String column, String value) throws Exception
    {
        ArrayList<scriptObject> rval = new ArrayList<scriptObject>();
        try {
            if (db == null || !db.isOpen()) {
                Open();
            }
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
            position = "Read";
            rval = scriptTable.GetScripts(db, column, value, null);
        } catch(SQLiteException ex) {
            method = "Get Scripts (SQL)";
            throwEx(ex.toString());
        } catch(Exception ex) {
            method = "Get Scripts";
            throwEx(ex.toString());
        }
        return rval;
    }
    
	@Override
    public boolean DeleteScript(long key) throws Exception
    {
        boolean rval = false;
        try {
            if (db == null || !db.isOpen()) {
                Open();
            }
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
            if (db.isReadOnly()) {
                throwEx("Database is read only");
            }
            // The open and read-only checks run before this key check, so a key of 0 or less still
            // opens the database but then returns false without deleting.
            if (key <= 0) return false;
            rval = scriptTable.Delete(db, key);
        } catch(SQLiteException ex) {
            method = "Delete Script (SQL)";
            throwEx(ex.toString());
        } catch(Exception ex) {
            method = "Delete Script";
            throwEx(ex.toString());
        }
        return rval;
    }

	/**
	 * Writes a patient and returns the table helper's result, or -1 when the write fails and
	 * throwEx returns.
	 */
	@Override
    public long AddPatient(patientObject item) throws Exception
    {
        long rval = -1;
        try {
            if (db == null || !db.isOpen()) {
                Open();
            }
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
            if (db.isReadOnly()) {
                throwEx("Database is read only");
            }
            rval = patientTable.Add(db, item);
        } catch(SQLiteException ex) {
            method = "Add Patient (SQL)";
            throwEx(ex.toString());
        } catch(Exception ex) {
            method = "Add Patient";
            throwEx(ex.toString());
        }
        return rval;
    }

	/**
	 * Unlike GetScript, this passes any key, including 0, to the lookup.
	 */
	@Override
    public patientObject GetPatient(long key) throws Exception
    {
        patientObject rval = new patientObject();
        try {
            if (db == null || !db.isOpen()) {
                Open();
            }
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
            position = "Read";
            rval = patientTable.GetPatient(db, BaseColumns._ID, new String[] { String.valueOf(key) });

        } catch(SQLiteException ex) {
            method = "Get Patient (SQL)";
            throwEx(ex.toString());
        } catch(Exception ex) {
            method = "Get Patient";
            throwEx(ex.toString());
        }
        return rval;
    }

	/**
	 * Reads patients whose column equals value, sorted by order.
	 */
	@Override
    public ArrayList<patientObject> GetPatients(String column, String value, String order) throws Exception
    {
        ArrayList<patientObject> rval = new ArrayList<patientObject>();
        try {
            if (db == null || !db.isOpen()) {
                Open();
            }
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
            position = "Read";
            rval = patientTable.GetPatients(db, column, value, order);
        } catch(SQLiteException ex) {
            method = "Get Patients (SQL)";
            throwEx(ex.toString());
        } catch(Exception ex) {
            method = "Get Patients";
            throwEx(ex.toString());
        }
        return rval;
    }
    
	/**
	 * Returns false for keys of 0 or less. For a positive key the patient is read first; if no row
	 * comes back with a positive ID, the patient counts as already gone and true is returned, so
	 * deleting twice still succeeds.
	 */
	@Override
    public boolean DeletePatient(long key) throws Exception
    {
        boolean rval = false;
        try {
            if (db == null || !db.isOpen()) {
                Open();
            }
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
            if (db.isReadOnly()) {
                throwEx("Database is read only");
            }
            if (key <= 0) return false;
            patientObject p = patientTable.GetPatient(db, BaseColumns._ID, new String[] { String.valueOf(key) } );
            if (p.ID > 0)
            {
                rval = patientTable.Delete(db, key);
            }
            else
            {
            	rval = true;
            }
            
        } catch(SQLiteException ex) {
            method = "Delete Patient (SQL)";
            throwEx(ex.toString());
        } catch(Exception ex) {
            method = "Delete Patient";
            throwEx(ex.toString());
        }
        return rval;
    }

    /**
     * Saves a signature and links the given scripts to it in one transaction, returning the new
     * signature ID or -1. Every script must be complete, and writing it back must return its own
     * ID. An empty list commits the signature alone.
     */
    public long AddSignature(signatureObject signature, List<scriptObject> scripts) throws Exception
    {
        long rval = -1;
        try {
            if (db == null || !db.isOpen()) {
                Open();
            }
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
            if (db.isReadOnly()) {
                throwEx("Database is read only");
            }
            position = "begin";
            db.beginTransaction();
            try
            {
	            position = "sig add";
	            long sig_id = signatureTable.Add(db, signature, context);
	            position = "sig update scripts";
	            boolean complete = true;
	            for(scriptObject sp : scripts)
	            {
	            	if (sp.isComplete())
	            	{
	            		sp.Sig_ID = sig_id;
	            		// For scripts with IDs 7 and 9, the writes must return 7 and 9. Any other
	            		// value, or an incomplete script, leaves complete false, and the signature
	            		// is rolled back along with the script changes.
	            		if (scriptTable.Add(db, sp) != sp.ID)
	            		{
	            			complete = false;
	            		}
	            	}
	            	else
	            	{
	            		complete = false;
	            	}
	            }
            	if (complete)
            	{
    	            position = "successful";
            		db.setTransactionSuccessful();
    	            rval = sig_id;
            	}
            }
            finally
            {
            	position = "end";
            	// Ends the transaction unconditionally, because beginTransaction has already
            	// succeeded by the time this try starts.
            	db.endTransaction();
            }
        } catch(SQLiteException ex) {
            method = "Add Signature (SQL)";
            throwEx(ex.toString());
        } catch(Exception ex) {
            method = "Add Signature";
            throwEx(ex.toString());
        }
        return rval;
    }
    
    /**
     * Same as the list overload, except each script is read by _id before it is linked. An ID with
     * no row adds nothing and doesn't block the commit, and a write counts as failed only when it
     * returns less than 1.
     */
    @Override
    public long AddSignature(signatureObject signature, long[] scripts) throws Exception
    {
        long rval = -1;
        try {
            if (db == null || !db.isOpen()) {
                Open();
            }
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
            if (db.isReadOnly()) {
                throwEx("Database is read only");
            }
            position = "begin";
            db.beginTransaction();
            try
            {
	            position = "sig add";
	            long sig_id = signatureTable.Add(db, signature, context);
	            position = "sig update scripts";
	            boolean complete = true;
	            for(long id : scripts)
	            {
            		position = "get script " + id;
	            	for (scriptObject sp : scriptTable.GetScripts(db, BaseColumns._ID, String.valueOf(id), null))
		            {
	            		// there should be only one
		            	if (sp.isComplete())
		            	{
		            		sp.Sig_ID = sig_id;
		            		if (scriptTable.Add(db, sp) < 1)
		            		{
		            			complete = false;
		            		}
		            	}
		            	else
		            	{
		            		complete = false;
		            	}
		            }
	            }
            	if (complete)
            	{
    	            position = "successful";
            		db.setTransactionSuccessful();
    	            rval = sig_id;
            	}
            }
            finally
            {    
            	position = "end";
            	db.endTransaction();
            }
        } catch(SQLiteException ex) {
            method = "Add Signature (SQL)";
            throwEx(ex.toString());
        } catch(Exception ex) {
            method = "Add Signature";
            throwEx(ex.toString());
        }
        return rval;
    }
    
    @Override
    public signatureObject GetSignature(long key) throws Exception
    {
        signatureObject rval = new signatureObject();
        try {
            if (db == null || !db.isOpen()) {
                Open();
            }
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
            // The key goes to signatureTable as a string together with the context, with no range
            // check on the key.
            rval = signatureTable.GetSignature(db, String.valueOf(key), context);

        } catch(Exception ex) {
            method = "Get Signature";
            throwEx(ex.toString());
        }

        return rval;
    }

	@Override
    public ArrayList<signatureObject> GetSignatures() throws Exception
    {
        ArrayList<signatureObject> rval = new ArrayList<signatureObject>();
        try {
            if (db == null || !db.isOpen()) {
                Open();
            }
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
            rval = signatureTable.GetSignatures(db, context);

        } catch(SQLiteException ex) {
            method = "Get Signatures (SQL)";
            throwEx(ex.toString());
        } catch(Exception ex) {
            method = "Get Signatures";
            throwEx(ex.toString());
        }
        return rval;
    }

	/**
	 * Deletes a signature in its own transaction level and commits only when signatureTable.Delete
	 * returns true. UndoSignature and RemoveSignature call it inside their own transaction, so a
	 * failed delete here also rolls back theirs.
	 */
	@Override
    public boolean DeleteSignature(long key) throws Exception
    {
        boolean rval = false;
        try {
            if (db == null || !db.isOpen()) {
                Open();
            }
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
            if (db.isReadOnly()) {
                throwEx("Database is read only");
            }
            if (key <= 0) return false;
            db.beginTransaction();
            try
            {
            	if (signatureTable.Delete(db, key, context))
            	{
            		db.setTransactionSuccessful();
            		rval = true;
            	}
            }
            finally
            {	
            	db.endTransaction();
            }
        } catch(SQLiteException ex) {
            method = "Delete Signature (SQL)";
            throwEx(ex.toString());
        } catch(Exception ex) {
            method = "Delete Signature";
            throwEx(ex.toString());
        }
        return rval;
    }

    /**
     * Saves a HIPAA signature and records its new ID in the patient's HSIG_ID, in one transaction.
     * The patient save's result isn't checked; only a positive signature ID commits. The ID is
     * returned either way, so a value of 0 or less means nothing was kept.
     */
    @Override
    public long AddHSignature(hipaaObject signature) throws Exception
    {
        long rval = -1;
        try {
        	position = "DB Open";
            if (db == null || !db.isOpen()) {
                Open();
            }
        	position = "DB Is Open";
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
        	position = "DB Is Read Only";
            if (db.isReadOnly()) {
                throwEx("Database is read only");
            }
        	position = "Begin Transaction";
            db.beginTransaction();
            try
            {
            	position = "Add to Table";
            	rval = hipaaTable.Add(db, signature, context);
            	// find patient and assign the hsig to the record
            	position = "Get Patient ID";
            	// The patient is read by signature.Pat_ID and written back through AddPatient,
            	// whose own guards run against the same open handle.
            	patientObject pat = GetPatient(signature.Pat_ID);
            	position = "Set Return Value";
            	pat.HSIG_ID = rval;
                position = "Re-Add Patient";
            	AddPatient(pat);
	            position = "Set Successful";
            	if (rval > 0)
            	{
            		db.setTransactionSuccessful();
            	}
            }
            finally
            {
            	position = "End transaction";
            	db.endTransaction();
            }
        } catch(SQLiteException ex) {
            method = "AddHSignature (SQL)";
            throwEx(ex.toString());
        } catch(Exception ex) {
            method = "AddHSignature";
            throwEx(ex.toString());
        }
        return rval;
    }
    
    @Override
    public hipaaObject GetHSignature(long key) throws Exception
    {
    	hipaaObject rval = new hipaaObject();
        try {
            if (db == null || !db.isOpen()) {
                Open();
            }
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
            rval = hipaaTable.GetSignature(db, String.valueOf(key), context);

        } catch(Exception ex) {
            method = "Get Signature";
            throwEx(ex.toString());
        }

        return rval;
    }

	@Override
    public ArrayList<hipaaObject> GetHSignatures() throws Exception
    {
		ArrayList<hipaaObject> rval = new ArrayList<hipaaObject>();
        try {
            if (db == null || !db.isOpen()) {
                Open();
            }
            if (db == null || !db.isOpen()) {
                Open();
            }
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
            rval = hipaaTable.GetSignatures(db, context);

        } catch(SQLiteException ex) {
            method = "Get Signatures (SQL)";
            throwEx(ex.toString());
        } catch(Exception ex) {
            method = "Get Signatures";
            throwEx(ex.toString());
        }
        return rval;
    }

	/**
	 * Same as DeleteSignature, but for HIPAA rows. UndoHSignature and RemoveHSignature call it
	 * inside their transaction, where a failed delete rolls back their work.
	 */
	@Override
    public boolean DeleteHSignature(long key) throws Exception
    {
        boolean rval = false;
        try {
            if (db == null || !db.isOpen()) {
                Open();
            }
            if (db == null || !db.isOpen()) {
                throwEx("Database can't open");
            }
            if (db.isReadOnly()) {
                throwEx("Database is read only");
            }
            if (key <= 0) return false;
            db.beginTransaction();
            try
            {
            	if (hipaaTable.Delete(db, key, context))
            	{
            		db.setTransactionSuccessful();
            		rval = true;
            	}
            }
            finally
            {	
            	db.endTransaction();
            }
        } catch(SQLiteException ex) {
            method = "Delete Hipaa Signature (SQL)";
            throwEx(ex.toString());
        } catch(Exception ex) {
            method = "Delete Hipaa Signature";
            throwEx(ex.toString());
        }
        return rval;
    }

	/**
	 * The count methods only read, so unlike the write methods they don't check isReadOnly.
	 */
	@Override
    public int GetRxCount() throws Exception
    {
        if (db == null || !db.isOpen()) {
            Open();
        }
        if (db == null || !db.isOpen()) {
            throwEx("Database can't open");
        }
        return scriptTable.GetCount(db);
    }
    
	@Override
    public int GetPatCount() throws Exception
    {
        if (db == null || !db.isOpen()) {
            Open();
        }
        if (db == null || !db.isOpen()) {
            throwEx("Database can't open");
        }
        return patientTable.GetCount(db);
    }

	@Override
    public int GetSigCount() throws Exception
    {
        if (db == null || !db.isOpen()) {
            Open();
        }
        if (db == null || !db.isOpen()) {
            throwEx("Database can't open");
        }
       return signatureTable.GetCount(db);
    }

	@Override
    public int GetHipaaCount()  throws Exception
    {
        if (db == null || !db.isOpen()) {
            Open();
        }
        if (db == null || !db.isOpen()) {
            throwEx("Database can't open");
        }
       return hipaaTable.GetCount(db);
    }
	
	/**
	 * Removes old scripts that carry no signature and whose patient has no HIPAA signature, and
	 * returns how many were removed. Age is a number of days. Values below 1 remove nothing and
	 * return 0 without reading the database.
	 */
	@Override
    public int CleanScripts(int Age) throws Exception
    {
        if (Age < 1) return 0;
        ArrayList<singleScriptObject> ssps = GetSScripts(null, SEARCHBY.ALL);
        ArrayList<singleScriptObject> to_go = new ArrayList<singleScriptObject>();
        for(singleScriptObject ssp : ssps)
        {
        	if (ssp.Patient.HSIG_ID <= 0 &&
        			ssp.Script.Sig_ID <= 0)
        	{
        		// if attached to a hipaa or sig, can't delete.
        		// otherwise, check date.
        		Calendar too_old = Calendar.getInstance();
        		// The cutoff is now minus Age days. With Age 30, a script dated 31 days ago falls
        		// before the cutoff and qualifies, while one dated 29 days ago does not.
        		too_old.add(Calendar.DAY_OF_MONTH, Age * -1);
        		if (ssp.Script.Date.before(too_old))
        		{
        			to_go.add(ssp);
        		}
        	}
        }
        if (to_go.size() > 0)
        {
        	boolean ok = true;
        	int count = 0;
        	// RemoveScript opens its own transaction nested inside this one. The loop stops at the
        	// first failure, and the outer transaction is then ended without success. That rolls
        	// back every removal in the batch, not only the one that failed, as does an exception.
        	BeginTransaction();
        	try
        	{
        		for(singleScriptObject ssp : to_go)
        		{
        			// RemoveScript may also remove the patient once its last script is gone, as
        			// long as HIPAA isn't required.
        			if (RemoveScript(ssp))
        			{
        				count++;
        			}
        			else
        			{
        				ok = false;
        				break;
        			}
        		}
        	}
        	catch (Exception ex)
        	{
        		ok = false;
        		throw ex;
        	}
        	finally
        	{
                EndTransaction(ok);
        	}
            return count;
        }
        return 0;
    }

	/**
	 * Asks the helper for a writable handle; the helper runs onCreate or onUpgrade first when
	 * needed. If that fails, the error goes to throwEx, a readable handle is requested, and false
	 * is returned. The write methods' isReadOnly checks then stop on that handle if it is
	 * read-only.
	 */
	@Override
	public boolean Open() throws Exception
	{
        try
        {
        	db = dbhelper.getWritableDatabase();
        	return true;
        }
        catch(SQLException ex)
        {
        	method = "Open (SQL)";
        	throwEx(ex.toString());
        	db = dbhelper.getReadableDatabase();
        }
        catch(Exception ex)
        {
        	method = "Open";
        	throwEx(ex.toString());
        	db = dbhelper.getReadableDatabase();
        }
        return false;
    }

	/**
	 * Releases the handle's references until it reports closed, ending an open transaction level
	 * before each release. In finally it then closes the helper and the handle. Returns true only
	 * when that loop finishes without an exception.
	 */
	@Override
	public boolean Close() throws Exception
	{
        try
        {
        	while(db.isOpen())
        	{
        		position = "end transaction";
        		if (db.inTransaction())
	        	{
	        		db.endTransaction();
	        	}
        		position = "release";
        		// Each releaseReference drops one reference, and the handle closes when the count
        		// reaches zero, which ends the loop.
        		db.releaseReference();
        	}
        }
        catch(SQLiteException ex)
        {
        	String s = ex.toString();
        	// The unfinalised-statements error is not reported, but the method still returns
        	// false, and the finally block runs in every case.
        	if (!s.contains("unable to close due to unfinalised statements"))
        	{
	        	method = "Close (SQL)";
	        	throwEx(ex.toString());
        	}
        	return false;
        }
        catch(Exception ex)
        {
        	method = "Close";
        	throwEx(ex.toString());
        	return false;
        }
        finally
        {
        	dbhelper.close();
        	db.close();
        }
        return true;
    }
}

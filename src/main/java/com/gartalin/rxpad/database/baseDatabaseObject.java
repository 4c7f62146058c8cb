/*
 * Declares the abstract store for patients, prescription scripts, prescription signatures and
 * HIPAA signatures, and GetDatabase hands callers the sqlcipher implementation of it. The static
 * helpers run a query without bind arguments and read column 0 of the first row. Subclasses set
 * the public method and position fields as they work, so that throwEx can label the exception it
 * builds with where the failure happened. Callers bracket work with Open and Close and group
 * writes between BeginTransaction and EndTransaction, passing false to roll back.
 */
package com.gartalin.rxpad.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import androidx.sqlite.db.SupportSQLiteDatabase;

import com.gartalin.library.java.utils.StringUtils;
import com.gartalin.rxpad.database.sqlcipher.databaseObject;
import com.gartalin.rxpad.objects.hipaaObject;
import com.gartalin.rxpad.objects.patientObject;
import com.gartalin.rxpad.objects.scriptObject;
import com.gartalin.rxpad.objects.signatureObject;
import com.gartalin.rxpad.objects.singleScriptObject;

import java.util.ArrayList;

/**
 * Instances hold the Context they were built with; every data operation is left to subclasses.
 */
public abstract class baseDatabaseObject {
    /**
     * Chooses which field GetSScripts matches its search terms against; ALL is one of the choices.
     */
    public enum SEARCHBY
    {
        ALL,
        RX,
        PHONE,
        LTCF,
        KEYID,
        DATE
    }

    public static baseDatabaseObject GetDatabase(Context context)
    {
         // Always returns the sqlcipher databaseObject.
         return databaseObject.Create(context);
    }

    // Static utility functions
    //

    public static String SingleValueFromQuery(SupportSQLiteDatabase db, String query)
    {
        // Stays empty only when query returns a null cursor; otherwise it becomes the first row's
        // first column.
        String result = "";
        final Cursor cursor = db.query(query, new String[0]);
        if (cursor != null)
        {
            // Positions on the first row before reading column 0, and closes the cursor after the
            // read.
            cursor.moveToFirst();
            result = cursor.getString(0);
            cursor.close();
        }

        return result;
    }

    public static int SingleIntegerValueFromQuery(SupportSQLiteDatabase db, String query)
    {
        // Zero is returned only for a null cursor, matching the empty string of
        // SingleValueFromQuery.
        int result = 0;
        final Cursor cursor = db.query(query, new String[0]);
        if (cursor != null)
        {
            cursor.moveToFirst();
            result = cursor.getInt(0);
            cursor.close();
        }

        return result;
    }


    // base class state
    //
    public final Context context;
    /**
     * Protected and static so subclasses share one file name.
     */
    protected static final String databaseFilename = "database.db";

    /**
     * Set by subclasses and read only by throwEx to label errors.
     */
    public String method;
    public String position;

    // Constructors
    //

    public baseDatabaseObject(Context ctx)
    {
        context = ctx;
    }

    // Implemented Methods
    //
    protected final void throwEx(String msg) throws Exception
    {
        // Never returns normally: it logs under the FSI-Debug tag and throws. With method
        // AddPatient, position insert and msg x, the message is "AddPatient@insert\nx"; if
        // StringUtils rejects position it is "AddPatient\nx".
        if (StringUtils.isStringValid(position))
        {
            Log.d("FSI-Debug", "Exception at " + method + "@" + position + ": " + msg);
            throw new Exception(method + "@" + position + "\n" + msg);
        }
        else
        {
            Log.d("FSI-Debug", "Exception at " + method + ": " + msg);
            throw new Exception(method + "\n" + msg);
        }

    }

    // Abstract Methods
    //
    public abstract boolean Open() throws Exception;

    public abstract boolean Close() throws Exception;

    public abstract void BeginTransaction() throws Exception;

    /**
     * convertDBTask passes false after a failed batch and true once the batch has gone through.
     */
    public abstract void EndTransaction(boolean commit) throws Exception;

    /**
     * demoDatabaseTask calls this first so the demo rows replace whatever was stored.
     */
    public abstract void Clear() throws Exception;

    public abstract long AddPatient(patientObject patient) throws Exception;

    public abstract boolean RemovePatient(patientObject patient) throws Exception;

    public abstract boolean DeletePatient(long patID) throws Exception;

    public abstract long AddScript(scriptObject script) throws Exception;

    public abstract boolean RemoveScript(singleScriptObject script) throws Exception;

    public abstract boolean DeleteScript(long scriptID) throws Exception;

    /**
     * Takes the IDs of the scripts the signature covers along with the signature itself.
     */
    public abstract long AddSignature(signatureObject sig, long[] scripts) throws Exception;

    public abstract boolean SigFileExists(signatureObject signature) throws Exception;

    public abstract boolean RemoveSignature(signatureObject signature) throws Exception;

    /**
     * Each signature kind has Remove, Undo and Delete variants; the Delete forms take only an ID.
     */
    public abstract boolean UndoSignature(signatureObject signature) throws Exception;

    public abstract boolean DeleteSignature(long sigID) throws Exception;

    public abstract long AddHSignature(hipaaObject signature) throws Exception;

    public abstract boolean HSigFileExists(hipaaObject signature) throws Exception;

    public abstract boolean RemoveHSignature(hipaaObject signature) throws Exception;

    public abstract boolean UndoHSignature(hipaaObject signature) throws Exception;

    public abstract boolean DeleteHSignature(long sigID) throws Exception;

    /**
     * searchBy picks the field the terms are matched against.
     */
    public abstract ArrayList<singleScriptObject> GetSScripts(String[] searchTerms, SEARCHBY searchBy) throws Exception;

    public abstract ArrayList<singleScriptObject> GetScriptsWithSamePatient(long patID);

    public abstract singleScriptObject GetSScript(String rxNum, String fillNum) throws Exception;

    public abstract int GetRxCount() throws Exception;
    public abstract int GetPatCount() throws Exception;
    public abstract int GetHipaaCount() throws Exception;
    public abstract int GetSigCount() throws Exception;

    public abstract boolean AddSScript(singleScriptObject script) throws Exception;

    public abstract ArrayList<scriptObject> GetScripts(String column, String key) throws Exception;

    public abstract scriptObject GetScript(long scriptID) throws Exception;

    public abstract patientObject GetPatient(long patID) throws Exception;

    public abstract ArrayList<patientObject> GetPatients(String column, String key, String order) throws Exception;

    public abstract signatureObject GetSignature(long signatureID) throws Exception;

    public abstract ArrayList<signatureObject> GetSignatures() throws Exception;

    public abstract hipaaObject GetHSignature(long signatureID) throws Exception;

    public abstract ArrayList<hipaaObject> GetHSignatures() throws Exception;

    /**
     * Returns an int count; days is the age limit passed through to the subclass.
     */
    public abstract int CleanScripts(int days) throws Exception;

    public abstract void ExecSQL(String query) throws Exception;
}

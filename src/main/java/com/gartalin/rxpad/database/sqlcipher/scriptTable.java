/*
 * Persists prescription records in an encrypted SQLCipher table, where a record is identified by
 * its prescription number together with its fill number rather than by its row ID alone. Add looks
 * up rows with the same number, matches the fill number in Java, and then updates that row or
 * inserts a new one stamped with the current time. Lookups return scriptObject instances built by
 * scriptObject.FromCursor, using ID -1 or an empty list to signal no result. FindKeys applies the
 * same number-plus-fill match for Delete and ScriptExist, while IsClosed guards the add, get and
 * delete methods.
 */
package com.gartalin.rxpad.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;

import com.gartalin.rxpad.objects.scriptObject;

import java.util.ArrayList;
import java.util.Calendar;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class scriptTable
{
    public static final String TABLE = "scripts_enc1";

    public static final String KEY_ID = "_id";
    public static final String FKEY_SIG = "sig_id";
    public static final String FKEY_PAT = "pat_id";
    public static final String COL_DATE = "date";
    public static final String COL_NUM = "rxnum";
    public static final String COL_FILLNUM = "fillnum";
    public static final String COL_PARTNUM = "partialnum";
    public static final String COL_DRUG = "drug";
    public static final String COL_AMT = "amount";
    public static final String COL_QTY = "quantity";
    public static final String COL_DAYSSUP = "dayssupply";
    public static final String COL_PIDREQ = "pickidreq";
    public static final String COL_PIDQREQ = "pickidqualreq";

    /**
     * Projection for every query here; FromCursor reads rows returned with these columns, and
     * FindKeys reads KEY_ID from the same rows.
     */
    private static final String[] COLS = new String[] { KEY_ID, COL_DATE, COL_NUM, COL_FILLNUM, COL_PARTNUM, COL_DRUG, COL_AMT, COL_QTY, COL_DAYSSUP, COL_PIDREQ, COL_PIDQREQ, FKEY_PAT, FKEY_SIG };

    /**
     * The date column is an integer holding epoch milliseconds set by Add on insert; the
     * prescription and fill numbers are required text.
     */
    private static final String CREATE = "create table if not exists " + TABLE + " ( " +
                                                         KEY_ID + " integer primary key autoincrement, " +
                                                         COL_DATE + " integer not null, " +
                                                         COL_NUM + " text not null, " +
                                                         COL_FILLNUM + " text not null, " +
                                                         COL_PARTNUM + " text, " +
                                                         COL_DRUG + " text, " +
                                                         COL_AMT + " text, " +
                                                         COL_QTY + " text, " +
                                                         COL_DAYSSUP + " text, " +
                                                         COL_PIDREQ + " integer, " +
                                                         COL_PIDQREQ + " integer, " +
                                                         FKEY_PAT + " integer, " +
                                                         FKEY_SIG + " integer);";


    /**
     * Create can run repeatedly because of "if not exists"; Clear drops the table along with all
     * of its rows.
     */
    static final void Create(SQLiteDatabase db) throws SQLiteException { db.execSQL(CREATE); }
    static final void Clear(SQLiteDatabase db) throws SQLiteException { db.execSQL("DROP TABLE IF EXISTS " + TABLE); }



    /**
     * Returns -2 for a closed or read-only database, -3 for a script that fails isComplete, and
     * otherwise the row ID from the update, or from insert, which gives -1 if the insert fails.
     */
    static long Add(SQLiteDatabase db, scriptObject script) throws SQLiteException
    {
        if (IsClosed(db, true)) { return -2; }

        if (!script.isComplete()) { return -3; }

        ContentValues values = new ContentValues();
        // Num, FillNum and PartialNum are read through methods, while the other values are read
        // straight from fields.
        values.put(COL_NUM, script.Num());
        values.put(COL_FILLNUM, script.FillNum());
        values.put(COL_PARTNUM, script.PartialNum());
        values.put(COL_DRUG, script.Drug);
        values.put(COL_AMT, script.Amount);
        values.put(COL_QTY, script.Quantity);
        values.put(COL_DAYSSUP, script.DaysSupply);
        values.put(COL_PIDREQ, script.IDRequired);
        values.put(COL_PIDQREQ, script.IDQualRequired);
        values.put(FKEY_PAT, script.Pat_ID);
        values.put(FKEY_SIG, script.Sig_ID);

        // Zero means no matching row has been found; any positive ID set by the loop switches Add
        // from insert to update.
        long iScriptId = 0;
        Cursor cursorScript = db.query(TABLE, COLS, COL_NUM + " = ?", new String[] {script.Num()}, null, null, null);

        //match fill numbers as well
        if (cursorScript.getCount() > 0)
        {
            // Rows sharing the number are scanned for an equal fill number, and the first match
            // wins; e.g. stored rows (RX1, fill 0) id 4 and (RX1, fill 1) id 7 with a script of
            // fill 1 give iScriptId 7.
            cursorScript.moveToFirst();
            do
            {
                scriptObject so = scriptObject.FromCursor(cursorScript);
                if (so.FillNum().equals(script.FillNum()))
                {
                    iScriptId = so.ID;
                    break;
                }
            } while (cursorScript.moveToNext());
        }
        if (!cursorScript.isClosed()) { cursorScript.close(); }

        // The date is set only on insert, so updating a record keeps its original creation time.
        if (iScriptId <= 0)
        {
            values.put(COL_DATE, Calendar.getInstance().getTimeInMillis());
            iScriptId = db.insert(TABLE, null, values);
        }
        else
        {
            // The update targets only the matched row ID, and its count is not checked, so Add
            // returns that ID regardless.
            db.update(TABLE, values, KEY_ID + " = ?", new String[] { String.valueOf(iScriptId) });
        }

        return iScriptId;
    }

    /**
     * Fetches all rows with the given number sorted by number, then picks the first whose fill
     * number equals sFillNum; the reference comparison comes first, so two nulls count as a match.
     * Returns ID -1 when nothing matches.
     */
    static scriptObject GetScriptByRxNum(SQLiteDatabase db, String sRxNum, String sFillNum) throws SQLiteException
    {
        scriptObject script = new scriptObject();
        script.ID = -1;

        if (IsClosed(db, false)) { return script; }

        if (sRxNum == null || sRxNum.length() == 0) { return script; }

        ArrayList<scriptObject> temp = GetScripts(db, COL_NUM, sRxNum, COL_NUM);
        if (temp.size() > 0)
        {
            for (scriptObject so : temp)
            {
                if (so.FillNum() == sFillNum || (so.FillNum() != null && so.FillNum().equals(sFillNum)))
                {
                    script = so;
                    break;
                }
            }
        }

        return script;
    }

    /**
     * Looks up by primary key; the result has ID -1 when the database is closed, id is zero or
     * below, or no row exists.
     */
    static scriptObject GetScript(SQLiteDatabase db, long id) throws SQLiteException
    {
        scriptObject script = new scriptObject();
        script.ID = -1;

        if (IsClosed(db, false)) { return script; }

        if (id <= 0) { return script; }

        String[] sParam = new String[] { String.valueOf(id) };
        Cursor cursorScript = db.query(TABLE, COLS, KEY_ID + " = ?", sParam, null, null, null);

        if (cursorScript.getCount() > 0)
        {
            cursorScript.moveToFirst();
            script = scriptObject.FromCursor(cursorScript);
        }

        if (!cursorScript.isClosed()) { cursorScript.close(); }

        return script;
    }

    /**
     * sQuery is a column name concatenated into the selection with sID bound as its value, while a
     * null sQuery returns all rows. sortBy is used as the ORDER BY clause, and the list is empty
     * when the database is closed or nothing matches.
     */
    static ArrayList<scriptObject> GetScripts(SQLiteDatabase db, String sQuery, String sID, String sortBy)  throws SQLiteException
    {
        ArrayList<scriptObject> scriptArray = new ArrayList<scriptObject>();

        if (IsClosed(db, false)) { return scriptArray; }

        Cursor cursorScript;
        if (sQuery != null) { cursorScript = db.query(TABLE, COLS, sQuery + " = ?", new String[]{sID}, null, null, sortBy); }
        else { cursorScript = db.query(TABLE, COLS, null, null, null, null, sortBy); }

        if (cursorScript.getCount() > 0)
        {
            scriptArray = new ArrayList<scriptObject>();
            cursorScript.moveToFirst();
            do
            {
                scriptArray.add(scriptObject.FromCursor(cursorScript));
            } while (cursorScript.moveToNext());
        }

        if (!cursorScript.isClosed()) { cursorScript.close(); }

        return scriptArray;
    }


    /**
     * Returns false when the database is closed or read-only, when no row matches both the number
     * and the fill number, or when nothing is deleted.
     */
    static boolean Delete(SQLiteDatabase db, scriptObject script) throws SQLiteException
    {
        if (IsClosed(db, true)) { return false; }

        String[] items = FindKeys(db, script);

        if (items == null || items.length == 0) { return false; }

        if (db.delete(TABLE, KEY_ID + " = ?", items) > 0) { return true; }

        return false;
    }

    /**
     * Rejects negative IDs and returns true only when at least one row is removed.
     */
    static boolean Delete(SQLiteDatabase db, long rowId) throws SQLiteException
    {
        if (IsClosed(db, true)) { return false; }

        if (rowId < 0) { return false; }

        if (db.delete(TABLE, KEY_ID + " = ?", new String[] { String.valueOf(rowId) }) <= 0) { return false; }

        return true;
    }

    /**
     * True when any row has the same number and fill number; no IsClosed check runs first.
     */
    static boolean ScriptExist(SQLiteDatabase db, scriptObject script) throws SQLiteException
    {
        String[] items = FindKeys(db, script);
        return (items != null && items.length != 0);
    }

    /**
     * Counts rows by querying the whole table with the full projection.
     */
    static int GetCount(SQLiteDatabase db)
    {
        int iReturn = 0;

        Cursor cPat = db.query(TABLE, COLS, null, null, null, null, null);
        iReturn = cPat.getCount();
        if (!cPat.isClosed()) { cPat.close(); }

        return iReturn;
    }

    /**
     * Queries by prescription number, then keeps only rows whose fill number equals the script's,
     * returning their row IDs as strings; the array is empty when nothing matches.
     */
    private static String[] FindKeys(SQLiteDatabase db, scriptObject script) throws SQLiteException
    {
        String[] saID;
        Cursor cursorScript = db.query(TABLE, COLS, COL_NUM + " = ?", new String[] { script.Num() }, null, null, null);

        if (cursorScript.getCount() > 0)
        {
            ArrayList<String> ids = new ArrayList<String>();

            cursorScript.moveToFirst();
            do
            {
                scriptObject so = scriptObject.FromCursor(cursorScript);
                if (so.FillNum().equals(script.FillNum()))
                {
                    ids.add(cursorScript.getString(cursorScript.getColumnIndex(KEY_ID)));
                }
            } while (cursorScript.moveToNext());
            cursorScript.close();

            saID = ids.toArray(new String[0]);
        }
        else
        {
            if (!cursorScript.isClosed()) { cursorScript.close(); }

            saID = new String[] {};
        }

        return saID;
    }

    /**
     * Read paths pass false and need only an open handle; write paths pass true, which also fails
     * on a read-only database.
     */
    private static boolean IsClosed(SQLiteDatabase db, boolean bCheckReadOnly)
    {
        if (!db.isOpen()) { return true; }
        if (bCheckReadOnly && db.isReadOnly()) { return true; }

        return false;
    }

}

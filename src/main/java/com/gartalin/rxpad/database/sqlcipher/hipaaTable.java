/*
 * Stores one signature record per patient in an encrypted SQLCipher table, and keeps the
 * signature's points in a separate signatureFile keyed by the record's row ID. Add updates or
 * inserts the row by patient key and writes the points file inside one transaction, committing
 * only when both steps succeed; Delete likewise removes the row and the file together.
 * GetSignature and GetSignatures rebuild hipaaObject instances from cursor rows, then attach the
 * points read from the matching file when it exists. Each method except GetCount first checks the
 * handle through IsClosed, and the write methods also reject a read-only database.
 */
package com.gartalin.rxpad.database.sqlcipher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.gartalin.rxpad.objects.hipaaObject;
import com.gartalin.rxpad.objects.signatureFile;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class hipaaTable
{
    public static final String TABLE = "hipaasignatures_enc1";

    public static final String KEY_ID = "_id";
    public static final String COL_DATE = "date";
    public static final String COL_TIME = "time";
    public static final String COL_NUMOFPTS = "numofpts";
    public static final String FKEY_PAT = "patkeyid";

    /**
     * Projection used by every query here; hipaaObject.FromCursor builds objects from rows
     * returned with these columns.
     */
    private static final String[] COLS = new String[] { KEY_ID, COL_DATE, COL_TIME, COL_NUMOFPTS, FKEY_PAT };

    /**
     * Date and time are stored as text and the point count as an integer, and every row must carry
     * a patient key.
     */
    private static final String CREATE = "create table if not exists " + TABLE + "( " +
                                                       KEY_ID      + " integer primary key autoincrement, " +
                                                       COL_DATE    + " text not null, " +
                                                       COL_TIME    + " text not null, " +
                                                       COL_NUMOFPTS + " integer, " +
                                                       FKEY_PAT    + " integer not null)";


    /**
     * Create can run repeatedly because of "if not exists"; Clear drops the table and its rows but
     * does nothing to the signature files on disk.
     */
    static final void Create(SQLiteDatabase db) throws SQLiteException { db.execSQL(CREATE); }
    static final void Clear(SQLiteDatabase db) throws SQLiteException { db.execSQL("DROP TABLE IF EXISTS " + TABLE); }



    /**
     * Adds a hipaaObject to the database.
     * @param db       The database that will hold the object.
     * @param sig       The object that will be added to the database.
     * @param context  The android application context
     * @return -1 = Error,
     *         -2 = Unable to update current HIPAA Signature in database,
     *         -3 = Error adding signature file to database,
     *         >0 = Signature ID
     * @throws Exception
     */
    static long Add(SQLiteDatabase db, hipaaObject sig, Context context) throws Exception
    {
        long lReturn = 0;

        // A closed or read-only database returns -1 before any transaction starts, so the finally
        // block never ends a transaction that was not begun.
        if (IsClosed(db, true)) { return -1; }

        try
        {
            ContentValues values = new ContentValues();
            values.put(COL_DATE, sig.Date);
            values.put(COL_TIME, sig.Time);
            // Only the number of points goes into the row; the points themselves are written to
            // the file further down.
            values.put(COL_NUMOFPTS, sig.Points.size());
            values.put(FKEY_PAT, sig.Pat_ID);

            // The transaction is ended in the finally block, and without setTransactionSuccessful
            // the insert or update is rolled back, for example when the file write fails.
            db.beginTransaction();//allow us to 'undo' our changes if things fail

            //look for current signature if patient exist.
            Cursor cursorSig = db.query(TABLE, COLS, FKEY_PAT + " = ?", new String[] { String.valueOf(sig.Pat_ID)}, null, null, null);
            // A patient who already has a row reuses that row's ID, so each patient keeps a single
            // signature row, and the file for that ID is written again.
            if (cursorSig.getCount() > 0)
            {
                cursorSig.moveToFirst();
                lReturn = hipaaObject.FromCursor(cursorSig).ID;

                //Update the existing signature record.
                if (db.update(TABLE, values, KEY_ID + " = ?", new String[] { String.valueOf(lReturn)}) == 0)
                {
                    // -2 returns early, and the finally block still ends the transaction without
                    // marking it successful.
                    lReturn = -2;

                    return lReturn;
                }
            }
            else
            {
                // insert yields the new row ID, or -1 on failure; -1 skips the file step and the
                // commit below.
                lReturn = db.insert(TABLE, null, values);
            }

            if (!cursorSig.isClosed()) { cursorSig.close(); }

            if (lReturn > 0)
            {
                // The file is keyed by the signature row ID, the same key GetSignature and Delete
                // use to find it.
                signatureFile file = new signatureFile(context, lReturn, true);

                //Add file with new database ID
                if (!file.writeSig(sig.Points))
                {
                    // Returning -3 leaves the transaction unmarked, so finally rolls back the row
                    // written above.
                    lReturn = -3;
                    return lReturn;
                }

                //we made it this far so all was good.
                db.setTransactionSuccessful();
            }
        }
        finally
        {
            db.endTransaction();
        }

        return lReturn;
    }

    /**
     * key is the row ID as text; the result has ID -1 when the database is closed, the key is null
     * or empty, or no row matches, and it keeps whatever points FromCursor gave it when no file
     * exists.
     */
    static hipaaObject GetSignature(SQLiteDatabase db, String key, Context context) throws Exception
    {
        hipaaObject sig = new hipaaObject();
        sig.ID = -1;

        if (IsClosed(db, false)) { return sig; }

        if (key == null || key.length() == 0) { return sig; }

        Cursor cursorSig = db.query(TABLE, COLS, KEY_ID + " = ?", new String[] { key }, null, null, null);

        if (cursorSig.getCount() > 0)
        {
            cursorSig.moveToFirst();

            //Get Signature Object
            sig = hipaaObject.FromCursor(cursorSig);

            signatureFile file = new signatureFile(context, sig.ID, true);

            if (file.Exists())
            {
                sig.Points = file.readSig();
            }
        }

        if (!cursorSig.isClosed()) { cursorSig.close(); }

        return sig;
    }

    /**
     * Returns every row in the table's default order, or an empty list when the database is closed
     * or the table is empty; each element gets its points from its file when present.
     */
    static ArrayList<hipaaObject> GetSignatures(SQLiteDatabase db, Context context) throws Exception
    {
        ArrayList<hipaaObject> sigArray = new ArrayList<hipaaObject>();

        if (IsClosed(db, false)) { return sigArray; }

        Cursor cursorSig = db.query(TABLE, COLS, null, null, null, null, null);

        if (cursorSig.getCount() > 0)
        {
            cursorSig.moveToFirst();
            // The do-while can read the first row unchecked because getCount was positive and
            // moveToFirst ran just before.
            do
            {
                //Get Signature Object
                hipaaObject sig = hipaaObject.FromCursor(cursorSig);

                signatureFile file = new signatureFile(context, sig.ID, true);

                if (file.Exists())
                {
                    sig.Points = file.readSig();
                }

                //Add signature object to array
                sigArray.add(sig);
            }
            while (cursorSig.moveToNext());
        }

        if (!cursorSig.isClosed()) { cursorSig.close(); }

        return sigArray;
    }

    /**
     * The transaction commits only when the row delete removes something and file.Delete reports
     * true; otherwise the row is restored and false is returned. IDs of zero or below are rejected
     * first.
     */
    static boolean Delete(SQLiteDatabase db, long ID, Context context) throws Exception
    {
        if (IsClosed(db, true)) { return false; }

        if (ID <= 0) { return false; }

        boolean bReturn = false;

        try
        {
            db.beginTransaction();//allow us to 'undo' our changes if things fail

            if (db.delete(TABLE, KEY_ID + " = ?", new String[] { String.valueOf(ID) }) > 0)
            {
                signatureFile file = new signatureFile(context, ID, true);
                bReturn = file.Delete();
                if (bReturn)
                {
                    db.setTransactionSuccessful();
                }
            }
        }
        finally
        {
            db.endTransaction();
        }

        return bReturn;
    }

    /**
     * Counts rows by fetching the whole table with the full projection, and it runs no IsClosed
     * check.
     */
    static int GetCount(SQLiteDatabase db)
    {
        int iReturn = 0;

        Cursor cursorSig = db.query(TABLE, COLS, null, null, null, null, null);
        iReturn = cursorSig.getCount();
        if (!cursorSig.isClosed()) { cursorSig.close(); }

        return iReturn;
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

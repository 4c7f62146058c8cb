package com.gartalin.rxpad.database.sqlcipher;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.gartalin.rxpad.objects.patientObject;

import java.util.ArrayList;
import java.util.Collections;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * Data-access helpers for the patient table. A patient is identified by its record number
 * (patrecnum), not only by _id.
 */
public class patientTable {
    public static final String TABLE = "patients_enc1";

    public static final String KEY_ID = "_id";
    public static final String COL_NAME = "patname";
    public static final String COL_ADDRESS = "address";
    public static final String COL_ADDRESS2 = "address2";
    public static final String COL_CITY = "city";
    public static final String COL_STATE = "state";
    public static final String COL_ZIP = "zip";
    public static final String COL_PHONE = "phone";
    public static final String COL_CELLPHONE = "cellphone";
    public static final String COL_EMAIL = "email";
    public static final String COL_PATRECNUM = "patrecnum";
    public static final String COL_HIPAA = "hipaa";
    public static final String COL_LTCF = "ltcf_code";
    public static final String FKEY_HSIG = "hsig_id";

    /**
     * Projection shared by all queries here and read by patientObject.FromCursor.
     */
    private static final String[] COLS = new String[]{KEY_ID, COL_NAME, COL_ADDRESS, COL_ADDRESS2, COL_CITY, COL_STATE, COL_ZIP, COL_PHONE, COL_CELLPHONE, COL_EMAIL, COL_PATRECNUM, COL_HIPAA, COL_LTCF, FKEY_HSIG};
    private static final String CREATE = "create table if not exists " + TABLE + "( " +
            KEY_ID + " integer primary key autoincrement, " +
            COL_NAME + " text not null, " +
            COL_ADDRESS + " text, " +
            COL_ADDRESS2 + " text, " +
            COL_CITY + " text, " +
            COL_STATE + " text, " +
            COL_ZIP + " text, " +
            COL_PHONE + " text, " +
            COL_CELLPHONE + " text, " +
            COL_EMAIL + " text, " +
            COL_PATRECNUM + " text not null, " +
            COL_HIPAA + " integer, " +
            COL_LTCF + " text, " +
            FKEY_HSIG + " integer);";

    static final void Create(SQLiteDatabase db) throws SQLiteException {
        db.execSQL(CREATE);
    }

    static final void Clear(SQLiteDatabase db) throws SQLiteException {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
    }


    /**
     * Add a patient to the database, or update the patient with the same record number.
     * @param db A writable SQLCipher database pointer reference.
     * @param patient The patient to add or update.
     * @return The row id of the added or updated patient, or -1 on failure.
     * @throws SQLiteException
     */
    static long Add(SQLiteDatabase db, patientObject patient) throws SQLiteException
    {
        if (IsClosed(db, true)) { return -1; }

        // Incomplete patients are refused before any query. This keeps the not null columns (name
        // and record number) from failing the insert.
        if (!patient.isComplete()) { return -1; }

        ContentValues values = new ContentValues();
        values.put(COL_NAME, patient.Name);
        values.put(COL_ADDRESS, patient.Address);
        values.put(COL_ADDRESS2, patient.Address2);
        values.put(COL_CITY, patient.City);
        values.put(COL_STATE, patient.State);
        values.put(COL_ZIP, patient.Zip);
        values.put(COL_PHONE, patient.Phone());
        values.put(COL_CELLPHONE, patient.CellPhone());
        values.put(COL_EMAIL, patient.Email);
        values.put(COL_PATRECNUM, patient.PatRecNum);
        values.put(COL_HIPAA, patient.HipaaRequired);
        values.put(COL_LTCF, patient.LTCFCode);
        values.put(FKEY_HSIG, patient.HSIG_ID);

        // Returned as is when insert fails, matching the -1 error value in the doc comment.
        long iPatId = -1;

        // Upsert keyed on the record number. The first existing match is updated, and a new row is
        // added only when none exists.
        Cursor cursorCheckExist = db.query(TABLE, COLS, COL_PATRECNUM + " = ?", new String[] {String.valueOf(patient.PatRecNum)}, null, null, null);
        if (cursorCheckExist.getCount() == 0)
        {
            iPatId = db.insert(TABLE, null, values);
        }
        else
        {
            // The where clause matches on record number, so every row sharing that number receives
            // the same values. The ID returned is the first one's.
            db.update(TABLE, values, COL_PATRECNUM + " = ?", new String[] { String.valueOf(patient.PatRecNum) });
            cursorCheckExist.moveToFirst();
            iPatId = patientObject.FromCursor(cursorCheckExist).ID;
        }

        if (!cursorCheckExist.isClosed()) { cursorCheckExist.close(); }

        return iPatId;
    }

    /**
     * Select the patients from the patients table that meet the query.
     * @param db The database that holds the pointer reference to the table that holds this patient's key id value.
     * @param sQuery The column in the table that holds the data.
     * @param sKeyId The parameter value used to match the query in the table.
     * @param sortBy The order by clause for the result.
     * @return Returns the matching patients.
     * @throws SQLiteException Throws this exception if any issues with the SQLCipher database function or it's structure.
     */
    static ArrayList<patientObject> GetPatients(SQLiteDatabase db, String sQuery, String sKeyId, String sortBy) throws SQLiteException
    {
        ArrayList<patientObject> patArray = new ArrayList<patientObject>();

        if (IsClosed(db, false)) { return patArray; }

        // An empty column name means no filter, so every patient is returned in sortBy order.
        if (sQuery == null || sQuery.length() == 0) { sKeyId = null; sQuery = null; }

        Cursor cursorPatient;
        // sQuery is pasted into the SQL as a column name, so it must be one of the COL_ constants.
        // Only sKeyId is bound as a parameter.
        if (sQuery != null) { cursorPatient = db.query(TABLE, COLS, sQuery + " = ?", new String[]{sKeyId}, null, null, sortBy); }
        else                { cursorPatient = db.query(TABLE, COLS, null, null, null, null, sortBy); }

        if (cursorPatient.getCount() > 0)
        {
            // The list is never null; with no match the empty list from the top is returned.
            patArray = new ArrayList<patientObject>();
            cursorPatient.moveToFirst();
            do
            {
                patArray.add(patientObject.FromCursor(cursorPatient));
            } while (cursorPatient.moveToNext());
        }

        if (!cursorPatient.isClosed()) {
            cursorPatient.close();
        }

        return patArray;
    }

    /**
     * sQuery is a column name pasted into the SQL, and sKeyId supplies the value for its single
     * placeholder. Returns a patient with ID -1 on bad input or no match, and otherwise the first
     * row.
     */
    static patientObject GetPatient(SQLiteDatabase db, String sQuery, String[] sKeyId) throws SQLiteException
    {
        patientObject pat = new patientObject();
        pat.ID = -1;

        if (IsClosed(db, false)) { return pat; }

        if (sQuery == null || sQuery.length() == 0) { return pat; }

        if (sKeyId == null) { return pat; }

        Cursor cursorPatient;

        cursorPatient = db.query(TABLE, COLS, sQuery + " = ?", sKeyId, null, null, null);
        if (cursorPatient.getCount() > 0)
        {
            cursorPatient.moveToFirst();
            pat = patientObject.FromCursor(cursorPatient);
        }

        if (!cursorPatient.isClosed()) {
            cursorPatient.close();
        }

        return pat;
    }


    static boolean Delete(SQLiteDatabase db, long rowId) throws SQLiteException
    {
        if (IsClosed(db, true)) { return false; }

        // Autoincrement row IDs are positive, so rowId of 0 or below is rejected without a query.
        if (rowId <= 0) { return false; }

        if (db.delete(TABLE, KEY_ID + " = ?", new String[] { String.valueOf(rowId) }) <= 0) { return false; }

        return true;
    }

    /**
     * Deletes by the patient's record number, not by its ID field.
     */
    static boolean Delete(SQLiteDatabase db, patientObject p) throws SQLiteException
    {
        if (IsClosed(db, true)) { return false; }

        String[] items = FindKeys(db, p.PatRecNum);

        if (items == null || items.length == 0) { return false; }

        if (db.delete(TABLE, KEY_ID + " in (" + TextUtils.join(",", Collections.nCopies(items.length, "?")) + ")", items) <= 0) { return false; }

        return true;
    }

    /**
     * Existence is decided by record number alone, so a patient with a different ID but the same
     * number counts as existing.
     */
    static boolean PatientExist(SQLiteDatabase db, patientObject patient) throws SQLiteException
    {
        String[] items = FindKeys(db, patient.PatRecNum);
        return (items != null && items.length != 0);
    }


    static int GetCount(SQLiteDatabase db)
    {
        int iReturn = 0;

        Cursor cPat = db.query(TABLE, COLS, null, null, null, null, null);
        iReturn = cPat.getCount();
        if (!cPat.isClosed()) { cPat.close(); }

        return iReturn;
    }


    /**
     * Find the id keys for a patient by their unique record number.
     * @param db The database that holds the pointer reference to the table that holds this patient's key id value.
     * @param sKeyId The parameter value used to match the query in the table.
     * @return Returns a string array list with the id key values that are related to this patient.
     * @throws SQLiteException Throws this exception if any issues with the SQLCipher database function or it's structure.
     */
    private static String[] FindKeys(SQLiteDatabase db, String sKeyId) throws SQLiteException
    {
        String[] saIds;
        Cursor cursorPatient = db.query(TABLE, COLS, COL_PATRECNUM + " = ?", new String[]{sKeyId}, null, null, null);

        if (cursorPatient.getCount() > 0)
        {
            saIds = new String[cursorPatient.getCount()];
            int iCnt = 0;

            cursorPatient.moveToFirst();
            do
            {
                saIds[iCnt] = cursorPatient.getString(cursorPatient.getColumnIndex(KEY_ID));
                iCnt++;
            } while (cursorPatient.moveToNext());
            cursorPatient.close();
        }
        else
        {
            if (!cursorPatient.isClosed()) { cursorPatient.close(); }

            saIds = new String[]{};
        }
        return saIds;
    }

    private static boolean IsClosed(SQLiteDatabase db, boolean bCheckReadOnly)
    {
        // Unlike the other tables, a null handle is also treated as closed here.
        if (db == null)                               { return true; }
        if (!db.isOpen())                             { return true; }
        if (bCheckReadOnly && db.isReadOnly()) { return true; }

        return false;
    }

}

/*
 * Stores patient records in the patients table and uses the record number column patrecnum as the
 * lookup key. Add inserts a new patient or overwrites the rows that share that number. GetPatients
 * and GetPatient read rows with patientObject.FromCursor. Both delete-by-patient and PatientExist
 * resolve a record number to _id values through FindKeys. IsClosed here also treats a null
 * database as closed.
 */
package com.gartalin.rxpad.database.plain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.gartalin.rxpad.objects.patientObject;

import java.util.ArrayList;
import java.util.Collections;

public class patientTable {
	public static final String TABLE = "patients";
	public static final String KEY_ID = "_id";

	// Columns
	public static final String COL_NAME = "patname";	// TEXT
	/**
	 * Columns without a type note are text columns in CREATE.
	 */
	public static final String COL_ADDRESS = "address";
	public static final String COL_ADDRESS2 = "address2";
	public static final String COL_CITY = "city";
	public static final String COL_STATE = "state";
	public static final String COL_ZIP = "zip";
	public static final String COL_PHONE = "phone";
	public static final String COL_PATRECNUM = "patrecnum";
	public static final String COL_HIPAA = "hipaa";
	public static final String COL_CELLPHONE = "cellphone";		//TEXT
	public static final String COL_EMAIL = "email";
	public static final String COL_LTCF = "ltcf_code";
	
	// Foreign key
	public static final String FKEY_HSIG = "hsig_id";
	
	private static final String[] COLS = {
		KEY_ID, COL_NAME, COL_ADDRESS, COL_ADDRESS2, COL_CITY, COL_STATE, COL_ZIP, COL_PHONE, COL_EMAIL, COL_PATRECNUM, COL_HIPAA, COL_LTCF, FKEY_HSIG
	};
	
	/**
	 * patname and patrecnum are not null, so an insert without them fails; hsig_id holds a
	 * signature row id.
	 */
	private static final String CREATE = "create table if not exists patients( " + 
			"_id integer primary key autoincrement, " +
			"patname text not null, " +
			"address text, " +
			"address2 text, " +
			"city text, " +
			"state text, " +
			"zip text, " +
			"phone text, " +
			"cellphone text, " +
			"email text, " +			
			"patrecnum text not null, " +
			"hipaa integer, " +
			"ltcf_code text, " +
			"hsig_id integer);";
	
	static final void Create(SQLiteDatabase db) throws SQLiteException {
		db.execSQL(CREATE);
	}
	
	static final void Clear(SQLiteDatabase db) throws SQLiteException {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	}
	
	/**
	 * Returns the new or existing _id, or -1 when the database is closed or read-only, the patient
	 * is incomplete, or the insert fails.
	 */
	static long Add(SQLiteDatabase db, patientObject pat) throws SQLiteException {
		if (IsClosed(db, true))
			return -1;
		
		if (!pat.isComplete())
			return -1;
		
		ContentValues CV = new ContentValues();
		CV.put(COL_NAME, pat.Name);
		CV.put(COL_ADDRESS, pat.Address);
		CV.put(COL_ADDRESS2, pat.Address2);
		CV.put(COL_CITY, pat.City);
		CV.put(COL_STATE, pat.State);
		CV.put(COL_ZIP, pat.Zip);
		// Phone is read through the Phone() method, not through a field.
		CV.put(COL_PHONE, pat.Phone());
		CV.put(COL_EMAIL, pat.Email);
		CV.put(COL_PATRECNUM, pat.PatRecNum);
		CV.put(COL_HIPAA, pat.HipaaRequired);
		CV.put(COL_LTCF, pat.LTCFCode);
		
		CV.put(FKEY_HSIG, pat.HSIG_ID);
		
		long id = -1;
		
		// This result decides between insert and update and, in the update case, supplies the id
		// that is returned.
		Cursor C = db.query(TABLE, COLS, COL_PATRECNUM + " = ?", new String[] {String.valueOf(pat.PatRecNum)}, null, null, null);
		
		// If the patient wasn't found in the db, add it.  Otherwise, we want to override the patient
		// completely
		if (C.getCount() == 0) {
			id = db.insert(TABLE, null, CV);
		}
		else {
			// Override using the PatRecNum as a key; the previous query found it in the db.
			db.update(TABLE, CV, COL_PATRECNUM + " = ?", new String[] {String.valueOf(pat.PatRecNum)});
			
			C.moveToFirst();
			
			id = patientObject.FromCursor(C).ID;
		}
		
		if (!C.isClosed())
			C.close();
		
		return id;
	}
	
	/*
	 * 	Returns the patients matching the column/value pair that was provided (all patients
	 * 	if no column is given), sorted by the passed in Order By.
	 */
	static ArrayList<patientObject> GetPatients(SQLiteDatabase db, String Column, String Value, String OrderBy) throws SQLiteException {
		// An empty list, never null, is returned when the database is closed or nothing matches.
		ArrayList<patientObject> pats = new ArrayList<patientObject>();
		
		if (IsClosed(db, false))
			return pats;
	
		// Make sure we have a valid value passed in...
		if (Column == null || Column.length() == 0) {
			Column = null;
			Value = null;
		}
		
		Cursor C;
		
		if (Column != null)
			C = db.query(TABLE, COLS, Column + " = ?", new String[] {Value}, null, null, OrderBy);
		else
			C = db.query(TABLE, COLS, null, null, null, null, OrderBy);
		
		if (C.getCount() > 0) {
			pats = new ArrayList<patientObject>();
			
			C.moveToFirst();
			
			do {
				pats.add(patientObject.FromCursor(C));
			} while (C.moveToNext());
		}
		
		if (!C.isClosed())
			C.close();
		
		return pats;
	}
	
	/**
	 * Value becomes the selection arguments for a single placeholder, so it is expected to hold
	 * one element. Returns ID -1 when nothing matches, and the first row in cursor order when
	 * several do.
	 */
	static patientObject GetPatient(SQLiteDatabase db, String Column, String[] Value) throws SQLiteException {
		patientObject A = new patientObject();
		A.ID = -1;
		
		if (IsClosed(db, false))
			return A;
		
		if (Column == null || Column.length() == 0)
			return A;
		
		if (Value == null)
			return A;
		
		String selection = Column + " = ?";
		
		Cursor C = db.query(TABLE, COLS, selection, Value, null, null, null);
		
		if (C.getCount() > 0) {
			C.moveToFirst();
			A = patientObject.FromCursor(C);
		}
		
		if (!C.isClosed())
			C.close();
		
		return A;
	}
	
	/**
	 * Rejects ids of zero or below without querying; returns true only when a row was removed.
	 */
	static boolean Delete(SQLiteDatabase db, long pat_id) throws SQLiteException {
		if (IsClosed(db, true))
			return false;
		
		if (pat_id <= 0)
			return false;
		
		int rows = db.delete(TABLE, KEY_ID + " = ?", new String[] {String.valueOf(pat_id)});
		
		if (rows > 0)
			return true;
		else
			return false;
	}
	
	/* Deletes the patient rows found by the patient's PatRecNum. */
	static boolean Delete(SQLiteDatabase db, patientObject pat) throws SQLiteException {
		if (IsClosed(db, true))
			return false;
		
		String[] keys = FindKeys(db, pat.PatRecNum);
		if (keys == null || keys.length == 0)
			return false;
		 
		// Builds one placeholder per key; three keys give "_id in (?,?,?)", bound to the three id
		// strings.
		int rows = db.delete(TABLE, KEY_ID + " in (" + TextUtils.join(",", Collections.nCopies(keys.length, "?")) + ")", keys);
	
		if (rows <= 0)
			return false;
		else
			return true;
	}
	
	/**
	 * There is no IsClosed check here, so the caller must pass an open, non-null database.
	 */
	static boolean PatientExist(SQLiteDatabase db, patientObject pat) throws SQLiteException {
		String[] A = FindKeys(db, pat.PatRecNum);
		
		if (A == null || A.length == 0)
			return false;
		
		return true;
	}
	
	static int GetCount(SQLiteDatabase db) {
		
		Cursor C = db.query(TABLE, COLS, null, null, null, null, null);
		
		int count = C.getCount();
		
		if (!C.isClosed())
			C.close();
		
		return count;
	}
		
	/**
	 * Returns the _id of each row with the given record number as a string, or an empty array,
	 * never null, when none match.
	 */
	private static String[] FindKeys(SQLiteDatabase db, String PatRecNum) throws SQLiteException {
		Cursor C = db.query(TABLE, COLS, COL_PATRECNUM + " = ?", new String[] {PatRecNum}, null, null, null);
		
		if (C.getCount() > 0) {
			String[] keys = new String[C.getCount()];
			int i = 0;
			
			C.moveToFirst();
			
			do {
				keys[i] = C.getString(C.getColumnIndex(KEY_ID));
				i++;
			} while (C.moveToNext());
			
			C.close();
			return keys;
		}
		
		if (!C.isClosed())
			C.close();
		
		return new String[0];
	}
	
	private static boolean IsClosed(SQLiteDatabase db, boolean CheckReadOnly) {
		if (db == null)
			return true;
		else if (!db.isOpen())
			return true;
		else if (CheckReadOnly && db.isReadOnly())
			return true;
		
		return false;
	}
}

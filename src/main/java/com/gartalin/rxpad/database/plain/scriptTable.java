/*
 * Stores prescription fills in the scripts table, where a fill is identified by its rxnum and
 * fillnum pair rather than by _id. Add looks for a row with the same pair and updates it, or
 * inserts a new row stamped with the current time. Reads go through scriptObject.FromCursor.
 * GetScript by number delegates to GetScripts and picks the fill in Java. FindKeys turns a pair
 * into _id values for Delete and ScriptExist.
 */
package com.gartalin.rxpad.database.plain;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.gartalin.rxpad.objects.scriptObject;

import java.util.ArrayList;
import java.util.Date;

public class scriptTable {
	public static final String TABLE = "scripts";
	public static final String KEY_ID = "_id";
	
	// Cols
	public static final String COL_NUM = "rxnum";
	public static final String COL_DATE = "date";
	public static final String COL_DRUG = "drug";
	public static final String COL_AMT = "amount";
	/**
	 * Stores 1 for true and 0 for false.
	 */
	public static final String COL_PIDREQ = "pickidreq";	// INT	/   0 - false, 1 - true
	public static final String COL_FILLNUM = "fillnum";
	
	// FKEYS
	public static final String FKEY_SIG = "sig_id";			// table - signatures, col - _id
	public static final String FKEY_PAT = "pat_id";

	private static final String[] COLS = {
		KEY_ID, COL_DATE, COL_NUM, COL_FILLNUM, COL_DRUG, COL_AMT, COL_PIDREQ, FKEY_PAT, FKEY_SIG
	};
	
	/**
	 * date is an integer because Add stores Date.getTime(), the milliseconds since the epoch.
	 */
	private static final String CREATE = "create table if not exists scripts ( " + 
			"_id integer primary key autoincrement, " +
			"date integer not null, " +
			"rxnum text not null, " +
			"fillnum text not null, " +
			"drug text, " +
			"amount text, " +
			"pickidreq integer, " +
			"pat_id integer, " +
			"sig_id integer);";
	
	static final void Create(SQLiteDatabase db) throws SQLiteException {
		db.execSQL(CREATE);
	}
	
	static final void Clear(SQLiteDatabase db) throws SQLiteException {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	}
	
	/**
	 * Returns -2 when the database is closed or read-only, -3 when the script is incomplete,
	 * otherwise the id of the updated or inserted row, or -1 if the insert fails.
	 */
	static long Add(SQLiteDatabase db, scriptObject script) throws SQLiteException {
		if (IsClosed(db, true))
			return -2;
		
		if (!script.isComplete())
			return -3;
		
		ContentValues CV = new ContentValues();
		CV.put(COL_NUM, script.Num());
		CV.put(COL_FILLNUM, script.FillNum());
		CV.put(COL_DRUG, script.Drug);
		CV.put(COL_AMT, script.Amount);
		CV.put(COL_PIDREQ, script.IDRequired);
		CV.put(FKEY_PAT, script.Pat_ID);
		CV.put(FKEY_SIG, script.Sig_ID);
		
		long id = 0;
		
		// First check for duplicates..
		Cursor C = db.query(TABLE, COLS, COL_NUM + " = ?", new String[] {script.Num()}, null, null, null);
		
		if (C.getCount() > 0) {
			C.moveToFirst();
			
			do {
				scriptObject temp = scriptObject.FromCursor(C);
				
				if (temp.FillNum().equals(script.FillNum())) {
					id = temp.ID;
					break;
				}
			} while (C.moveToNext());
		}
		
		if (!C.isClosed())
			C.close();
		
		// The date is added only on insert, so an update leaves the original creation time
		// unchanged.
		if (id <= 0) {
			Date today = new Date();
			CV.put(COL_DATE, today.getTime());
			
			id = db.insert(TABLE, null, CV);
		}
		else {
			// Update the row...
			db.update(TABLE, CV, KEY_ID + " = ?", new String[] {String.valueOf(id)});
		}
		
		return id;
	}
	
	/**
	 * Returns ID -1 unless a row with this number has a matching fill number, where a match means
	 * both are null or the strings are equal.
	 */
	static scriptObject GetScript(SQLiteDatabase db, String Num, String FillNum) throws SQLiteException {
		scriptObject script = new scriptObject();
		script.ID = -1;
		
		if (IsClosed(db, false))
			return script;
		
		if (Num == null || Num.length() == 0)
			return script;
		
		// Fetches every fill of the number, sorted by rxnum, and filters by fill number below.
		ArrayList<scriptObject> scripts = GetScripts(db, COL_NUM, Num, "rxnum");
		
		if (scripts.size() > 0) {
			for (scriptObject T : scripts) {
				if (T.FillNum() == FillNum || (T.FillNum() != null && T.FillNum().equals(FillNum))) {
					script = T;
					break;
				}
			}
				
		}
		
		return script;
	}
	
	/**
	 * Looks up by _id; ids of zero or below return ID -1 without a query.
	 */
	static scriptObject GetScript(SQLiteDatabase db, long id) throws SQLiteException {
		scriptObject script = new scriptObject();
		script.ID = -1;
		
		if (IsClosed(db, false))
			return script;
		
		if (id <= 0)
			return script;
		
		String[] args = new String[] {String.valueOf(id)};
		
		Cursor C = db.query(TABLE, COLS, KEY_ID + " = ?", args, null, null, null);
		
		if (C.getCount() > 0) {
			C.moveToFirst();
			
			script = scriptObject.FromCursor(C);
		}
		
		if (!C.isClosed())
			C.close();
		
		return script;
	}
	
	/**
	 * A null COL returns every row; otherwise VAL is bound to the single placeholder. Returns an
	 * empty list when the database is closed or nothing matches.
	 */
	static ArrayList<scriptObject> GetScripts(SQLiteDatabase db, String COL, String VAL, String OrderBy) throws SQLiteException {
		ArrayList<scriptObject> scripts = new ArrayList<scriptObject>();
		
		if (IsClosed(db, false))
			return scripts;
		
		Cursor C;
		if (COL != null)
			C = db.query(TABLE, COLS, COL + " = ?", new String[] { VAL }, null, null, OrderBy);
		else
			C = db.query(TABLE, COLS, null, null, null, null, OrderBy);
		
		if (C.getCount() > 0) {
			scripts = new ArrayList<scriptObject>();
			
			C.moveToFirst();
			
			do {
				scriptObject script = scriptObject.FromCursor(C);
				
				scripts.add(script);
			} while (C.moveToNext());
		}
		
		if (!C.isClosed())
			C.close();
		
		return scripts;
	}
	
	/**
	 * Returns true when the delete removed at least one row, and false when FindKeys found no
	 * rows.
	 */
	static boolean Delete(SQLiteDatabase db, scriptObject script) throws SQLiteException {
		if (IsClosed(db, true))
			return false;
		
		String[] keys = FindKeys(db, script);
		
		if (keys == null || keys.length == 0)
			return false;
		
		if (db.delete(TABLE, KEY_ID + " = ?", keys) > 0)
			return true;
		else
			return false;
	}
	
	static boolean Delete(SQLiteDatabase db, long id) throws SQLiteException {
		if (IsClosed(db, true))
			return false;
		
		// Only negative ids are rejected here, so 0 reaches the delete and simply matches no row.
		if (id < 0)
			return false;
				
		if (db.delete(TABLE, KEY_ID + " = ?", new String[] {String.valueOf(id)}) > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * There is no IsClosed check here, so the database must already be open.
	 */
	static boolean ScriptExist(SQLiteDatabase db, scriptObject script) throws SQLiteException {
		String[] keys = FindKeys(db, script);
		
		if (keys == null || keys.length == 0)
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
	 * Returns the _id of each row that has both the script's number and its fill number, or an
	 * empty array when none match.
	 */
	private static String[] FindKeys(SQLiteDatabase db, scriptObject script) throws SQLiteException {
		String[] args = new String[] {script.Num()};
		
		Cursor C = db.query(TABLE, COLS, COL_NUM + " = ?", args, null, null, null);
		
		if (C.getCount() > 0) {
			// One Num can contain multiple scripts...only keep the rows with the same fill number.
			ArrayList<String> keys = new ArrayList<String>();
			C.moveToFirst();
			
			do {
				scriptObject T = scriptObject.FromCursor(C);
				
				if (T.FillNum().equals(script.FillNum()))
					keys.add(C.getString(C.getColumnIndex(KEY_ID)));
				
			} while (C.moveToNext());
						
			C.close();
			return keys.toArray(new String[0]);
		}
		
		if (!C.isClosed())
			C.close();

		return new String[0];
		
	}
	
	private static boolean IsClosed(SQLiteDatabase db, boolean CheckReadOnly) {
		if (!db.isOpen())
			return true;
		else if (CheckReadOnly && db.isReadOnly())
			return true;
		
		return false;
	}
}

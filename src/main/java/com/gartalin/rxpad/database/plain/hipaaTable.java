/*
 * Keeps one signature record per patient in the hipaasignatures table, while the signature's
 * points are stored in a signatureFile named by the row id with the flag true. Add inserts or
 * overwrites a patient's row inside a transaction and commits only after the point file is
 * written, so the row and its file are saved together. GetSignature and GetSignatures build
 * objects with hipaaObject.FromCursor, then attach points when the file exists. Delete removes the
 * row and its file in one transaction, and every call except GetCount first checks IsClosed.
 */
package com.gartalin.rxpad.database.plain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.gartalin.rxpad.objects.hipaaObject;
import com.gartalin.rxpad.objects.signatureFile;

import java.util.ArrayList;

public class hipaaTable {
	public static final String TABLE = "hipaasignatures";
	public static final String KEY_ID = "_id";

	public static final String HIPAAFILE = "hipaa";
	
	// Columns
	public static final String COL_DATE = "date";		// TEXT
	public static final String COL_TIME = "time";		// TEXT
	public static final String COL_NUMOFPTS = "numofpts";	// INT
	public static final String FKEY_PAT = "patkeyid";		// INT
	
	/**
	 * Projection used by every query here; hipaaObject.FromCursor reads rows of this shape.
	 */
	private static final String[] COLS = {
		KEY_ID, COL_DATE, COL_TIME, COL_NUMOFPTS, FKEY_PAT
	};
	
	/**
	 * numofpts holds only the count of points, since the points themselves live in the file;
	 * patkeyid is the patient key Add looks rows up by.
	 */
	private static final String CREATE = "create table if not exists hipaasignatures( " +
			"_id integer primary key autoincrement, " +
			"date text not null, " +
			"time text not null, " +
			"numofpts integer, " +
			"patkeyid integer not null)";
	
	static final void Create(SQLiteDatabase db) throws SQLiteException {
		db.execSQL(CREATE);
	}
	
	static final void Clear(SQLiteDatabase db) throws SQLiteException {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	}
	
	/**
	 * Returns the row id on success, -1 when the database is closed or read-only, -2 when a
	 * matching row was found but the update changed nothing, and -3 when the point file could not
	 * be written.
	 */
	static long Add(SQLiteDatabase db, hipaaObject hipaa, Context ctx) throws Exception {
		long id = -1;
		
		if (IsClosed(db, true))
			return -1;
		
		try {
			ContentValues CV = new ContentValues();
			CV.put(COL_DATE, hipaa.Date);
			CV.put(COL_TIME, hipaa.Time);
			CV.put(COL_NUMOFPTS, hipaa.Points.size());
			CV.put(FKEY_PAT, hipaa.Pat_ID);
			
			db.beginTransaction();
			
			// Looking up by patient key makes Add an upsert, so a patient who signs again
			// overwrites their existing row and keeps the same id, and therefore the same file.
			Cursor C = db.query(TABLE, COLS, FKEY_PAT + " = ?", new String[] {String.valueOf(hipaa.Pat_ID)}, null, null, null);
			if (C.getCount() > 0) {
				C.moveToFirst();
				
				hipaaObject T = hipaaObject.FromCursor(C);
				id = T.ID;
				
				long res = db.update(TABLE, CV, KEY_ID + " = ?", new String[] { String.valueOf(id) } );
		    	
		    	if (res == 0) {	// No row was updated
		    		return -2;
		    	}
			}
			else
				id = db.insert(TABLE, null, CV);
			
			if (!C.isClosed())
				C.close();
			
			// insert returns -1 on failure, so no file is written and the transaction is never
			// marked successful.
			if (id > 0) {
		    	// If the object was added to the db, write the signature out...
		    	signatureFile F = new signatureFile(ctx, id, true);
		    	boolean res = F.writeSig(hipaa.Points);
		    	
		    	if (res)
		    		db.setTransactionSuccessful();
		    	else
		    		id = -3;
			}
		}
		finally {
			// Runs on every exit path, including the early -2 return and exceptions; if
			// setTransactionSuccessful was not reached, the insert or update is rolled back.
			db.endTransaction();
		}
		
		return id;
	}
	
	/**
	 * Takes the row id as text and returns an object with ID -1 when the database is closed, the
	 * id is null or empty, or no row matches.
	 */
	static hipaaObject GetSignature(SQLiteDatabase db, String id, Context ctx) throws Exception {
		hipaaObject hipaa = new hipaaObject();
		hipaa.ID = -1;
		
		if (IsClosed(db, false))
			return hipaa;
		
		if (id == null || id.length() == 0)
			return hipaa;
		
		// Load the file data...
		Cursor C = db.query(TABLE, COLS, KEY_ID + " = ?", new String[] {id}, null, null, null);
		
		if (C.getCount() > 0) {
			C.moveToFirst();
			
			hipaa = hipaaObject.FromCursor(C);
			
			signatureFile F = new signatureFile(ctx, hipaa.ID, true);
			if (F.Exists())
				hipaa.Points = F.readSig();
		}
		
		if (!C.isClosed())
			C.close();
		
		return hipaa;
	}
	
	static ArrayList<hipaaObject> GetSignatures(SQLiteDatabase db, Context ctx) throws Exception {
		ArrayList<hipaaObject> baseList = new ArrayList<hipaaObject>();
		
		if (IsClosed(db, false))
			return baseList;
		
		// Load the file data...
		Cursor C = db.query(TABLE, COLS, null, null, null, null, null);
		
		if (C.getCount() > 0) {
			C.moveToFirst();
			
			do {
				hipaaObject hipaa = hipaaObject.FromCursor(C); 
				
				signatureFile F = new signatureFile(ctx, hipaa.ID, true);
				if (F.Exists())
					hipaa.Points = F.readSig();
				
				baseList.add(hipaa);				
				
			} while (C.moveToNext());
		}
		
		if (!C.isClosed())
			C.close();
		
		return baseList;
	}
	
	/**
	 * Succeeds only when a row was removed and the file delete also returned true; otherwise the
	 * row delete is rolled back and false is returned.
	 */
	static boolean Delete(SQLiteDatabase db, long id, Context ctx) throws Exception {
		if (IsClosed(db, true))
			return false;
		
		if (id <= 0)
			return false;
		
		boolean wasDeleted = true;
		
		try {
			db.beginTransaction();
			
			int rows = db.delete(TABLE, KEY_ID + " = ?", new String[] {String.valueOf(id)});
			
			if (rows > 0) {
				// Next, delete the file
				signatureFile F = new signatureFile(ctx, id, true);
				wasDeleted = F.Delete();
				
			}
			else
				wasDeleted = false;
			
			if (wasDeleted)
				db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
		
		return wasDeleted;
	}
	
	/**
	 * Counts rows by running a full query with the whole projection.
	 */
	static int GetCount(SQLiteDatabase db) {
		
		Cursor C = db.query(TABLE, COLS, null, null, null, null, null);
		
		int count = C.getCount();
		
		if (!C.isClosed())
			C.close();
		
		return count;
	}
	
	private static boolean IsClosed(SQLiteDatabase db, boolean CheckReadOnly) {
		if (!db.isOpen())
			return true;
		else if (CheckReadOnly && db.isReadOnly())
			return true;
		
		return false;
	}
}

/*
 * Stores pickup signature records in the signatures table, while the points are written to a
 * signatureFile named by row id with the flag false, which keeps them apart from the patient
 * signature files that use true. Add updates the row when the object already carries an id and
 * inserts it otherwise, committing only after the file write succeeds. GetSignature and
 * GetSignatures attach points from the file when it exists. Delete removes the row and its file in
 * one transaction.
 */
package com.gartalin.rxpad.database.plain;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.gartalin.rxpad.objects.signatureFile;
import com.gartalin.rxpad.objects.signatureObject;

import java.util.ArrayList;

public class signatureTable {
	public static final String TABLE = "signatures";
	public static final String KEY_ID = "_id";

	public static final String SIGFILE = "sig";
	
	// Columns
	public static final String COL_PICKID = "pickupid";				// TEXT
	public static final String COL_PICKNAME = "pickupname";		// TEXT
	public static final String COL_COUNSEL = "counceling";			// INT
	public static final String COL_RELTOPAT = "reltopat";			// TEXT
	public static final String COL_DATE = "date";					// TEXT
	public static final String COL_TIME = "time";					// TEXT
	public static final String COL_NUMOFPTS = "numofpts";			// INT
	
	// The signature points are not stored in the database; they are written to a signatureFile.
	
	private static final String[] COLS = {
		KEY_ID, COL_PICKID, COL_PICKNAME, COL_COUNSEL, COL_RELTOPAT, COL_DATE, COL_TIME, COL_NUMOFPTS
	};
	
	/**
	 * numofpts is not null; Add always supplies it from Points.size().
	 */
	private static final String CREATE = "create table if not exists signatures( " +
			"_id integer primary key autoincrement, " +
			"pickupid text, " + "pickupname text, " +
			"counceling integer, " +
			"reltopat text, " +
			"date text not null, " +
			"time text not null, " +
			"numofpts integer not null" + ");";
	
	static final void Create(SQLiteDatabase db) throws SQLiteException {
		db.execSQL(CREATE);
	}
	
	static final void Clear(SQLiteDatabase db) throws SQLiteException {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	}
	
	/**
	 * Returns the row id, -1 when the database is closed or read-only, -2 when the signature is
	 * incomplete or the update matched no row, and -3 when the point file write failed.
	 */
	static long Add(SQLiteDatabase db, signatureObject sig, Context ctx) throws Exception {
		/* Because we're writing the signature object to an external file, I want to do this in a 
		 * transaction.
		 */
		
		long id;
		
		if (IsClosed(db, true))
			return -1;
		
		if (!sig.isComplete())
			return -2;
		
		try {
			ContentValues CV = new ContentValues();
			CV.put(COL_PICKID, sig.PickupId);
			CV.put(COL_PICKNAME, sig.PickupName);
			CV.put(COL_COUNSEL, sig.Counseling);
			CV.put(COL_RELTOPAT, sig.RelationToPat);
			CV.put(COL_DATE, sig.Date);
			CV.put(COL_TIME, sig.Time);
			CV.put(COL_NUMOFPTS, sig.Points.size());
			
			db.beginTransaction();
			
			// A positive ID means the row was saved before, so it is updated in place and keeps
			// its id, and with it the same file name.
			if (sig.ID > 0) {
				id = sig.ID;
				
				// Update the db entry...
				long res = db.update(TABLE, CV, KEY_ID + " = ?", new String[] { String.valueOf(sig.ID) } );
		    	
		    	if (res == 0) {	// No row was updated
		    		return -2;
		    	}
			}
			else {
				id = db.insert(TABLE, null, CV);
			}
			
			// If the object was added to the db, write the signature out...
			if (id > 0) {
		    	signatureFile F = new signatureFile(ctx, id, false);
		    	boolean res = F.writeSig(sig.Points);
		    	
		    	// Only a successful file write commits; on failure id becomes -3 and
		    	// endTransaction rolls back the insert or update.
		    	if (res)
		    		db.setTransactionSuccessful();
		    	else
		    		id = -3;
			}		
		}
		finally {
			db.endTransaction();
		}

    	return id;
	}
	
	/**
	 * When the database is closed, the id is empty, or no row matches, the default-constructed
	 * signatureObject is returned unchanged.
	 */
	static signatureObject GetSignature(SQLiteDatabase db, String id, Context ctx) throws Exception{
		signatureObject sig = new signatureObject();
		
		if (IsClosed(db, false))
			return sig;
		
		if (id == null || id.length() == 0)
			return sig;
		
		// Load the file data...
		Cursor C = db.query(TABLE, COLS, KEY_ID + " = ?", new String[] {id}, null, null, null);
		
		if (C.getCount() > 0) {
			C.moveToFirst();
			
			sig = signatureObject.FromCursor(C);
			
			signatureFile F = new signatureFile(ctx, sig.ID, false);
			if (F.Exists())
				sig.Points = F.readSig();
		}
		
		if (!C.isClosed())
			C.close();
		
		return sig;
	}
	
	/**
	 * Reads every row and loads each row's point file when it exists, one file read per signature.
	 */
	static ArrayList<signatureObject> GetSignatures(SQLiteDatabase db, Context ctx) throws Exception {
		ArrayList<signatureObject> baseList = new ArrayList<signatureObject>();
		
		if (IsClosed(db, false))
			return baseList;
		
		// Load the file data...
		Cursor C = db.query(TABLE, COLS, null, null, null, null, null);
		
		if (C.getCount() > 0) {
			C.moveToFirst();
			
			do {
				signatureObject sig = signatureObject.FromCursor(C); 
				
				signatureFile F = new signatureFile(ctx, sig.ID, false);
				if (F.Exists())
					sig.Points = F.readSig();
				
				baseList.add(sig);				
				
			} while (C.moveToNext());
		}
		
		if (!C.isClosed())
			C.close();
		
		return baseList;
	}
	
	static boolean Delete(SQLiteDatabase db, long id, Context ctx) throws Exception {
		if (IsClosed(db, true))
			return false;
		
		if (id <= 0)
			return false;
		
		boolean wasDeleted = true;
		
		db.beginTransaction();
		
		try {
			int rows = db.delete(TABLE, KEY_ID + " = ?", new String[] {String.valueOf(id)});
			
			if (rows > 0) {
				// Next, delete the file
				signatureFile F = new signatureFile(ctx, id, false);
				
				// If no file exists, wasDeleted stays true, so the row delete is still committed;
				// only a failed delete of an existing file rolls it back.
				if (F.Exists())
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

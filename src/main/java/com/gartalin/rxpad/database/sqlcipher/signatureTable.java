/*
 * Stores pickup signature records in an SQLCipher table and keeps each record's drawn points in a
 * separate file that signatureFile names by the row id. Add inserts or updates a row and writes
 * the points file inside one transaction, and commits only if the file write succeeds.
 * GetSignature and GetSignatures build objects with signatureObject.FromCursor and attach points
 * when a file exists. Delete removes the row and its file together. Create must have run before
 * the other calls, and Clear drops the table with all its rows.
 */
package com.gartalin.rxpad.database.sqlcipher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.gartalin.rxpad.objects.signatureFile;
import com.gartalin.rxpad.objects.signatureObject;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public class signatureTable {
	
	public static final String TABLE = "signatures_enc1";
	public static final String KEY_ID = "_id";
	public static final String COL_PICKID = "pickupid";
	public static final String COL_PICKNAME = "pickupname";
	public static final String COL_COUNSEL = "counceling";
	public static final String COL_RELTOPAT = "reltopat";
	public static final String COL_DATE = "date";
	public static final String COL_TIME = "time";
	public static final String COL_NUMOFPTS = "numofpts";
	public static final String COL_ID_TYPE = "id_type";
	public static final String COL_ID_ISSUER = "id_issuer";
	
	  /**
	   * Projection shared by every query here; GetCount uses it only to count rows.
	   */
	  private static final String[] COLS = new String[] { 
		   KEY_ID, 
		   COL_PICKID, 
		   COL_PICKNAME, 
		   COL_COUNSEL, 
		   COL_RELTOPAT, 
		   COL_DATE,
		   COL_TIME,
		   COL_NUMOFPTS,
		   COL_ID_TYPE,
		   COL_ID_ISSUER
	  };
	
	  /**
	   * Date, time and point count are not null, so every Add must supply them; only the number of
	   * points goes in the table, never the points themselves.
	   */
	  private static final String CREATE = 
		"create table if not exists " + 
		TABLE + "( " +  
		KEY_ID + " integer primary key autoincrement, " +
		COL_PICKID + " text, " +
		COL_PICKNAME + " text, " +
		COL_COUNSEL + " integer, " +
		COL_RELTOPAT + " text, " +
		COL_DATE + " text not null, " +
		COL_TIME + " text not null, " +
		COL_NUMOFPTS + " integer not null, " +
		COL_ID_TYPE + " integer, " +
		COL_ID_ISSUER + " integer);";
	 
	  static final void Create(SQLiteDatabase db) throws SQLiteException {
		   db.execSQL(CREATE);
	  }
	  
	  static final void Clear(SQLiteDatabase db) throws SQLiteException  {
		   db.execSQL("DROP TABLE IF EXISTS " + TABLE);
	  }
	  
	  /**
	   * Returns the row id on success. Returns -1 if the database is closed or read-only, -2 if
	   * isComplete() reports false or no row matches sig.ID, and -3 if the points file cannot be
	   * written.
	   */
	  static long Add(SQLiteDatabase db, signatureObject sig, Context con) throws Exception {
		  
		  // Left at -1 when IsClosed fails; db.insert also reports a failed insert as -1.
		  long returnValue = -1;
		  
		  if(IsClosed(db, true))
			  return returnValue;
		  if(!sig.isComplete())
			  return -2;
		  
		  try{
			  ContentValues values = new ContentValues();
		 
			  values.put(COL_PICKID, sig.PickupId);
			  values.put(COL_PICKNAME, sig.PickupName);
			  values.put(COL_COUNSEL, sig.Counseling);
			  values.put(COL_RELTOPAT, sig.RelationToPat);
			  values.put(COL_DATE, sig.Date);
			  values.put(COL_TIME, sig.Time);
			  values.put(COL_ID_TYPE, sig.IDType);
			  values.put(COL_ID_ISSUER, sig.IDIssuer);
			  values.put(COL_NUMOFPTS, sig.Points.size());
		  
			  // If anything below throws, finally ends the transaction without
			  // setTransactionSuccessful, so the row change is rolled back.
			  db.beginTransaction();
		  
			  // A positive ID means an existing row to update; zero or negative inserts a new one.
			  // Example: sig.ID = 7 with no row 7 gives count 0, so -2 is returned and no file is
			  // written.
			  if(sig.ID > 0){
				  returnValue = sig.ID;
				  int count = db.update(TABLE, values, KEY_ID + " = ?", new String[] {String.valueOf(sig.ID)});
		  	
				  if(count == 0){
					  returnValue = -2;
				  }
			  }else{
				  returnValue = db.insert(TABLE, null, values);
			  }
		  
			  // The points file is keyed by the final row id, so it is written only for a positive
			  // result; a failed write gives -3 and the insert or update is rolled back.
			  if(returnValue > 0){			  
				  signatureFile sigFile = new signatureFile(con, returnValue, false);
			  
				  if(sigFile.writeSig(sig.Points))
					  db.setTransactionSuccessful();
				  else
					  returnValue = -3;
			  }
		  }finally{
			  db.endTransaction();	
		  }
		  
		  return returnValue;
	  }
	  
	  /**
	   * Returns a fresh signatureObject when the database is closed, the ID is null or empty, or
	   * no row matches. The ID is passed as a bind argument rather than joined into the SQL.
	   */
	  static signatureObject GetSignature(SQLiteDatabase db, String ID, Context con) throws Exception {
		  signatureObject ret = new signatureObject();
		  
		  if(IsClosed(db, false))
				  return ret;
		  
		  if(ID == null || ID.length() == 0)
			  return ret;
		  
		  Cursor c = db.query(TABLE, COLS, KEY_ID + " = ?", new String[] {ID}, null, null, null);
		  
		  // _id is the primary key, so at most one row matches.
		  if(c.getCount() > 0){
			  c.moveToFirst();
			  ret = signatureObject.FromCursor(c);
			  
			  signatureFile sigFile = new signatureFile(con, ret.ID, false);
			  
			  // Without a points file, Points keeps whatever FromCursor gave it.
			  if(sigFile.Exists())
				  ret.Points = sigFile.readSig();
		  }
		  
		  if(!c.isClosed())
			  c.close();
		  
		  return ret;
	  }
	  
	  /**
	   * Returns every row, in whatever order SQLite yields without an ORDER BY, and reads one
	   * points file per row.
	   */
	  static ArrayList<signatureObject> GetSignatures(SQLiteDatabase db, Context con) throws Exception {
		  ArrayList<signatureObject> ret = new ArrayList<signatureObject>();
		  
		  if(IsClosed(db, false))
			  return ret;

		  Cursor c = db.query(TABLE, COLS, null, null, null, null, null);
		  
		  signatureObject sig = null;
		  
		  if(c.getCount() > 0){
			  c.moveToFirst();
			  do {
				  sig = signatureObject.FromCursor(c);
				  signatureFile sigFile = new signatureFile(con, sig.ID, false);
				  if(sigFile.Exists())
					  sig.Points = sigFile.readSig();
				  ret.add(sig);

			  }while(c.moveToNext());
		  }	  
		  
		  if(!c.isClosed())
			  c.close();
		  
		  return ret;
	  }
	  
	  /**
	   * Returns false for a closed or read-only database, a non-positive key, no deleted row, or a
	   * failed file delete; in the last two cases the transaction is not marked, so the row stays.
	   * A missing file counts as success.
	   */
	  static boolean Delete(SQLiteDatabase db, long keyid, Context con) throws Exception {
		  
		  boolean ret = true;
		  
		  if(IsClosed(db, true))
			  return false;
		  
		  if(keyid <= 0)
			  return false;
		  
		  db.beginTransaction();
		  
		  try{
		  
			  if(db.delete(TABLE, KEY_ID + " = ?", new String[] {String.valueOf(keyid)}) > 0){
				  signatureFile sigFile = new signatureFile(con, keyid, false);
				  if(sigFile.Exists())
					  ret = sigFile.Delete();
			  }else{
				  ret = false;
			  }
		  
			  if(ret){
				  db.setTransactionSuccessful();
			  }
		  }finally{
			  db.endTransaction();
		  }
		  
		  return ret;
	  }
	  
	  /**
	   * Counts rows by running a full query; unlike the other readers it does not call IsClosed
	   * first.
	   */
	  static int GetCount(SQLiteDatabase db){
		  Cursor signatures = db.query(TABLE, COLS, null, null, null, null, null);
			
		  int count = signatures.getCount();
		  
		  if(!signatures.isClosed())
			  signatures.close();
		  
		  return count;
	  }
	  
	  /**
	   * True when the database is not open, or when writing is needed and it is read-only.
	   */
	  private static boolean IsClosed(SQLiteDatabase db, boolean openAndWritable){
		   if(!db.isOpen()) return true; 
		   if(openAndWritable && db.isReadOnly()) return true; 
		   return false;
	  }
}

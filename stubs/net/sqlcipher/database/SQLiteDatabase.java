// Stand-in for SQLCipher for Android's SQLiteDatabase, for running the app on the JVM under
// Robolectric (SQLCipher's AAR holds only native Android libraries). It hands each call on to a
// real android.database.sqlite.SQLiteDatabase, so the data is NOT encrypted and the key is ignored.
// Only the members the app calls are here. android's SQLiteException is rethrown as
// net.sqlcipher.database.SQLiteException, which is what the app catches.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import androidx.sqlite.db.SupportSQLiteDatabase;

import java.io.File;

public class SQLiteDatabase implements SupportSQLiteDatabase
{
    /** Only named by the app, which always passes null; a factory is never used here. */
    public interface CursorFactory
    {
    }

    /** The real database every call goes to. */
    final android.database.sqlite.SQLiteDatabase real;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase real)
    { this.real = real; }

    /** Nothing to load: there are no native libraries on the JVM. */
    public static void loadLibs(Context context)
    {
    }

    /**
     * Opens (creating if needed) the database file. hook.preKey runs right after opening, then the
     * key would be applied (skipped: no encryption), then hook.postKey. hook may be null.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String key, CursorFactory factory,
                                                      SQLiteDatabaseHook hook)
    {
        SQLiteDatabase db;
        try
        { db = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null)); }
        catch (android.database.sqlite.SQLiteException e)
        { throw sqlcipher(e); }

        if (hook == null)
            return db;
        try
        {
            hook.preKey(db);
            hook.postKey(db);
        }
        catch (RuntimeException e)
        {
            db.close();
            throw e;
        }
        return db;
    }

    public boolean isOpen()
    { return real.isOpen(); }

    public boolean isReadOnly()
    { return real.isReadOnly(); }

    public void execSQL(String sql)
    {
        try { real.execSQL(sql); }
        catch (android.database.sqlite.SQLiteException e) { throw sqlcipher(e); }
    }

    public void beginTransaction()
    {
        try { real.beginTransaction(); }
        catch (android.database.sqlite.SQLiteException e) { throw sqlcipher(e); }
    }

    public void setTransactionSuccessful()
    { real.setTransactionSuccessful(); }

    public void endTransaction()
    {
        try { real.endTransaction(); }
        catch (android.database.sqlite.SQLiteException e) { throw sqlcipher(e); }
    }

    public boolean inTransaction()
    { return real.inTransaction(); }

    /** Closing an already closed database does nothing. */
    public void close()
    {
        if (real.isOpen())
            real.close();
    }

    /** The database starts with one reference; releasing it closes the database. */
    public void releaseReference()
    { real.releaseReference(); }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy)
    {
        try { return real.query(table, columns, selection, selectionArgs, groupBy, having, orderBy); }
        catch (android.database.sqlite.SQLiteException e) { throw sqlcipher(e); }
    }

    /** Returns the new row id, or -1 if the insert fails (as android's insert does). */
    public long insert(String table, String nullColumnHack, ContentValues values)
    {
        try { return real.insert(table, nullColumnHack, values); }
        catch (android.database.sqlite.SQLiteException e) { throw sqlcipher(e); }
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        try { return real.update(table, values, whereClause, whereArgs); }
        catch (android.database.sqlite.SQLiteException e) { throw sqlcipher(e); }
    }

    public int delete(String table, String whereClause, String[] whereArgs)
    {
        try { return real.delete(table, whereClause, whereArgs); }
        catch (android.database.sqlite.SQLiteException e) { throw sqlcipher(e); }
    }

    /**
     * Raw query; bindArgs are bound as their String.valueOf text (null stays null). "PRAGMA
     * cipher_migrate" is answered as SQLCipher answers it for a database already in its current
     * format: one row holding 0.
     */
    @Override
    public Cursor query(String sql, Object[] bindArgs)
    {
        if (sql.trim().replaceAll(";$", "").trim().equalsIgnoreCase("PRAGMA cipher_migrate"))
        {
            MatrixCursor answer = new MatrixCursor(new String[] { "cipher_migrate" });
            answer.addRow(new Object[] { "0" });
            return answer;
        }

        String[] args = null;
        if (bindArgs != null && bindArgs.length > 0)
        {
            args = new String[bindArgs.length];
            for (int i = 0; i < bindArgs.length; i++)
                args[i] = bindArgs[i] == null ? null : String.valueOf(bindArgs[i]);
        }
        try { return real.rawQuery(sql, args); }
        catch (android.database.sqlite.SQLiteException e) { throw sqlcipher(e); }
    }

    static SQLiteException sqlcipher(android.database.sqlite.SQLiteException e)
    { return new SQLiteException(e.getMessage(), e); }
}

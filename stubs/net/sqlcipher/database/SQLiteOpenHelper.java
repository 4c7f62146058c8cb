// Stand-in for SQLCipher for Android's SQLiteOpenHelper, for running the app on the JVM under
// Robolectric. It opens the file context.getDatabasePath(name) through the stand-in SQLiteDatabase,
// which hands on to android.database.sqlite: the data is NOT encrypted and the password is ignored.
// Only the members the app calls are here.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper
{
    private final Context context;
    private final String name;
    private final SQLiteDatabase.CursorFactory factory;
    private final int newVersion;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        this.context = context;
        this.name = name;
        this.factory = factory;
        this.newVersion = version;
    }

    /** Called, inside a transaction, when the database file had no version yet (user_version 0). */
    public abstract void onCreate(SQLiteDatabase db);

    /**
     * Called, inside a transaction, when the stored user_version differs from the version given
     * to the constructor; user_version is set to that version afterwards.
     */
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** Opens the database on first use and returns the same open database until close(). */
    public synchronized SQLiteDatabase getWritableDatabase(String password)
    {
        if (database != null && database.isOpen())
            return database;

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), password, factory, null);
        try
        {
            int version = db.real.getVersion();
            if (version != newVersion)
            {
                db.beginTransaction();
                try
                {
                    if (version == 0)
                        onCreate(db);
                    else
                        onUpgrade(db, version, newVersion);
                    db.real.setVersion(newVersion);
                    db.setTransactionSuccessful();
                }
                finally
                {
                    db.endTransaction();
                }
            }
        }
        catch (android.database.sqlite.SQLiteException e)
        {
            db.close();
            throw SQLiteDatabase.sqlcipher(e);
        }
        catch (RuntimeException e)
        {
            db.close();
            throw e;
        }

        database = db;
        return database;
    }

    /** The database is always opened writable here, so this is the same as getWritableDatabase. */
    public synchronized SQLiteDatabase getReadableDatabase(String password)
    { return getWritableDatabase(password); }

    public synchronized void close()
    {
        if (database != null && database.isOpen())
            database.close();
        database = null;
    }
}

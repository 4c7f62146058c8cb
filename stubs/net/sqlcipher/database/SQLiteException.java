// Stand-in for SQLCipher for Android's SQLiteException. The stand-in SQLiteDatabase hands on to
// android.database.sqlite (unencrypted) and rethrows android's SQLiteException as this one, so the
// app's catch blocks for it see the failures they would see on a device. Only what is needed is
// here. Like android's own SQLiteException it is an android.database.SQLException, so unchecked.
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException
{
    public SQLiteException(String message, Throwable cause)
    { super(message, cause); }
}

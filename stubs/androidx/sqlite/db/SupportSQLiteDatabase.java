// Stand-in for androidx.sqlite's SupportSQLiteDatabase, for running the app on the JVM under
// Robolectric. It holds only the one member the app calls (baseDatabaseObject.SingleValueFromQuery
// and SingleIntegerValueFromQuery); the SQLCipher stand-in net.sqlcipher.database.SQLiteDatabase is
// its only implementer.
package androidx.sqlite.db;

import android.database.Cursor;

public interface SupportSQLiteDatabase
{
    /** Runs a raw SQL query with bindArgs for its ? placeholders. */
    Cursor query(String query, Object[] bindArgs);
}

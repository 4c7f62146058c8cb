// Stand-in for SQLCipher for Android's SQLiteDatabaseHook, for the JVM under Robolectric. The
// stand-in SQLiteDatabase.openOrCreateDatabase calls preKey right after opening and postKey after
// the (here skipped) keying; the data is not encrypted. Only the members the app uses.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook
{
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}

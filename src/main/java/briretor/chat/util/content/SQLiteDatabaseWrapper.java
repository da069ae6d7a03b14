/*
 * Every query, write and transaction call goes through getDatabase, which asks the callback for a
 * database the first time one is needed and keeps it for all later calls. Transactions are
 * therefore begun, marked and ended on that one kept database, so beginTransaction,
 * setTransactionSuccessful and endTransaction are called in that order, as with SQLiteDatabase
 * itself.
 */
package briretor.chat.util.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Forwards to a database that is opened on first use, through the callback, rather than when the
 * wrapper is made.
 */
public class SQLiteDatabaseWrapper {

    /**
     * May be null, and then isReady is false; callers check isReady before any other call when
     * this can be null.
     */
    private final LazyLoadCallback mLazyLoadCallback;
    /**
     * Null until the first forwarding call, and never replaced once set.
     */
    private SQLiteDatabase mDatabase;

    public SQLiteDatabaseWrapper(final LazyLoadCallback callback) {
        mLazyLoadCallback = callback;
    }

    /**
     * True once there is a database or a callback that can open one; this opens nothing.
     */
    public boolean isReady() {
        return mDatabase != null || mLazyLoadCallback != null;
    }

    public void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getDatabase().endTransaction();
    }

    public Cursor query(final String table, final String[] columns, final String selection,
                        final String[] selectionArgs, final String groupBy, final String having,
                        final String orderBy) {
        return getDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public long insert(final String table, final String nullColumnHack, final ContentValues values) {
        return getDatabase().insert(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(final String table, final String nullColumnHack,
                                     final ContentValues initialValues, final int conflictAlgorithm) {
        return getDatabase().insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
    }

    public int update(final String table, final ContentValues values, final String whereClause,
                      final String[] whereArgs) {
        return getDatabase().update(table, values, whereClause, whereArgs);
    }

    public int delete(final String table, final String whereClause, final String[] whereArgs) {
        return getDatabase().delete(table, whereClause, whereArgs);
    }

    private SQLiteDatabase getDatabase() {
        // The database is opened only here, on the first call that needs it; isReady never reaches
        // this.
        if (mDatabase == null) {
            mDatabase = mLazyLoadCallback.onCreateSQLiteDatabase();
        }
        return mDatabase;
    }

    public interface LazyLoadCallback {
        SQLiteDatabase onCreateSQLiteDatabase();
    }
}

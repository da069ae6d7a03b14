/*
 * Maps each request URI to a table id and name through Utils, then queries, inserts, bulk-inserts,
 * updates or deletes on one shared SQLite database wrapper. Each data method first calls
 * checkPermission, which admits only this app's own package name or system-uid names. After rows
 * change, observers on the request URI are notified, and the friends, messages and
 * read-message-ids tables also notify the message entries URI. Cursors are tied to a notification
 * URI so those calls make them re-query. The wrapper gets its database by calling back
 * onCreateSQLiteDatabase, and two file ids are served from raw resources.
 */
package briretor.chat.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.support.annotation.NonNull;
import android.util.Log;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.util.Utils;
import briretor.chat.util.content.CatchChatSQLiteOpenHelper;
import briretor.chat.util.content.SQLiteDatabaseWrapper;

import java.io.FileNotFoundException;

import org.mariotaku.querybuilder.Expression;

public class CatchChatDataProvider extends ContentProvider implements Constants, SQLiteDatabaseWrapper.LazyLoadCallback {

    /**
     * Built in onCreate with this provider as its callback; every read and write goes through it.
     */
    private SQLiteDatabaseWrapper mDatabaseWrapper;
    private CatchChatSQLiteOpenHelper mSQLiteOpenHelper;
    /**
     * Filled on first use by getContentResolver and reused after that.
     */
    private ContentResolver mContentResolver;

    private PackageManager mPackageManager;


    @Override
    public boolean onCreate() {
        final Context context = getContext();
        mSQLiteOpenHelper = new CatchChatSQLiteOpenHelper(context);
        mDatabaseWrapper = new SQLiteDatabaseWrapper(this);
        mPackageManager = context.getPackageManager();
        // The provider reports a successful load only if the wrapper says it is ready.
        return mDatabaseWrapper.isReady();
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
                        final String sortOrder) {
        checkPermission();
        final int tableId = Utils.getTableId(uri);
        final String tableName = Utils.getTableName(tableId);
        // An unknown table gives a null cursor rather than an exception.
        if (tableName == null) return null;
        final Cursor c = mDatabaseWrapper.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
        // Utils picks the notification URI from the table id and request URI, so a later
        // notifyChange on it makes this cursor re-query.
        setNotificationUri(c, Utils.getNotificationUri(tableId, uri));
        return c;
    }

    @Override
    public String getType(final Uri uri) {
        checkPermission();
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        checkPermission();
        final int tableId = Utils.getTableId(uri);
        final String tableName = Utils.getTableName(tableId);
        if (tableName == null) return null;
        // shouldReplaceOnConflict returns true for every table, so an insert with a clashing key
        // replaces the existing row.
        final boolean replaceOnConflict = shouldReplaceOnConflict(tableId);
        final long rowId;
        if (replaceOnConflict) {
            rowId = mDatabaseWrapper.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            rowId = mDatabaseWrapper.insert(tableName, null, values);
        }
        // Observers are notified even when the insert fails; a failed insert gives rowId -1, so
        // the returned URI ends in "/-1".
        onDatabaseUpdated(tableId, uri);
        onNewItemsInserted(uri, values);
        // For example, a rowId of 42 gives the request URI with "/42" appended.
        return Uri.withAppendedPath(uri, String.valueOf(rowId));
    }

    @Override
    public int bulkInsert(final Uri uri, @NonNull final ContentValues[] values) {
        checkPermission();
        int result = 0;
        final int tableId = Utils.getTableId(uri);
        final String tableName = Utils.getTableName(tableId);
        switch (tableId) {
            case TABLE_ID_UPDATE_FRIEND_POSITIONS_VIRTUAL: {
                // Friend rows are updated in place by their _id instead of inserted
                mDatabaseWrapper.beginTransaction();
                try {
                    for (final ContentValues valuesItem : values) {
                        // Each item must carry an _id; it becomes the WHERE clause and is then
                        // removed from the caller's ContentValues, so the update does not try to
                        // rewrite the key.
                        final String where = Expression.equals("_id", valuesItem.getAsLong("_id")).getSQL();
                        valuesItem.remove("_id");
                        // Rows always go to the friends table, whatever table name the URI maps
                        // to.
                        mDatabaseWrapper.update("friends", valuesItem, where, null);
                    }
                    mDatabaseWrapper.setTransactionSuccessful();
                } finally {
                    // Ending in finally without setTransactionSuccessful rolls back every row if
                    // any update throws.
                    mDatabaseWrapper.endTransaction();
                }
                // The count is the number of items given, not rows matched, and this branch sends
                // no change notification.
                result = values.length;
                break;
            }
            default: {
                if (tableName != null) {
                    // The whole batch runs in one transaction, so observers see it as a single
                    // change.
                    mDatabaseWrapper.beginTransaction();
                    final boolean replaceOnConflict = shouldReplaceOnConflict(tableId);
                    for (final ContentValues contentValues : values) {
                        if (replaceOnConflict) {
                            mDatabaseWrapper.insertWithOnConflict(tableName, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
                        } else {
                            mDatabaseWrapper.insert(tableName, null, contentValues);
                        }
                        // Counts each attempted insert, including ones the database rejected.
                        result++;
                    }
                    mDatabaseWrapper.setTransactionSuccessful();
                    mDatabaseWrapper.endTransaction();
                }
                // An unknown table or an empty array leaves result at 0, so no notification is
                // sent.
                if (result > 0) {
                    onDatabaseUpdated(tableId, uri);
                }
                onNewItemsInserted(uri, values);
            }
        }
        return result;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        checkPermission();
        final int tableId = Utils.getTableId(uri);
        final String tableName = Utils.getTableName(tableId);
        if (tableName == null) return 0;
        // The caller's selection and arguments are passed through unchanged.
        final int result = mDatabaseWrapper.delete(tableName, selection, selectionArgs);
        if (result > 0) {
            onDatabaseUpdated(tableId, uri);
        }
        return result;
    }

    @Override
    public int update(final Uri uri, final ContentValues values,
                      final String selection, final String[] selectionArgs) {
        checkPermission();
        final int tableId = Utils.getTableId(uri);
        final String tableName = Utils.getTableName(tableId);
        if (tableName == null) return 0;
        final int result = mDatabaseWrapper.update(tableName, values, selection, selectionArgs);
        if (result > 0) {
            onDatabaseUpdated(tableId, uri);
        }
        return result;
    }

    @Override
    public AssetFileDescriptor openAssetFile(final Uri uri, final String mode) throws FileNotFoundException {
        final AssetFileDescriptor fd;
        // Ids other than the two known ones fall back to ContentProvider, which by default throws
        // FileNotFoundException.
        switch (Utils.getFileUriId(uri)) {
            case FILE_URI_ID_RINGTONE: {
                fd = getContext().getResources().openRawResourceFd(R.raw.blub);
                break;
            }
            case FILE_URI_ID_LOGO: {
                fd = getContext().getResources().openRawResourceFd(R.raw.catchchat_logo);
                break;
            }
            default: {
                fd = super.openAssetFile(uri, mode);
                break;
            }
        }
        return fd;
    }

    @Override
    public SQLiteDatabase onCreateSQLiteDatabase() {
        Log.d("CatchChat", "creating writable database");
        return mSQLiteOpenHelper.getWritableDatabase();
    }

    private void checkPermission() {
        final Context context = getContext();
        // For a shared user id, getNameForUid returns "sharedUserName:uid" rather than a package,
        // which is why system callers are matched by prefix.
        final String callingPackage = mPackageManager.getNameForUid(Binder.getCallingUid());
        final String packageName = context.getPackageName();
        // For example, the app's own package or "android.uid.system:1000" passes, any other name
        // raises SecurityException, and an unresolvable uid raises NullPointerException.
        if (callingPackage == null) {
            throw new NullPointerException();
        } else if (!packageName.equals(callingPackage) && !callingPackage.startsWith(
                "android.uid.system:")) {
            throw new SecurityException(String.format(
                    "%s is not allowed to call this provider", callingPackage));
        }

    }

    private ContentResolver getContentResolver() {
        if (mContentResolver != null) return mContentResolver;
        final Context context = getContext();
        return mContentResolver = context.getContentResolver();
    }

    private void notifyContentObserver(final Uri uri) {
        final ContentResolver cr = getContentResolver();
        // A null URI or resolver makes the notification a silent no-op.
        if (uri == null || cr == null) return;
        // A null observer means every registered observer for the URI is told.
        cr.notifyChange(uri, null);
    }

    private void onDatabaseUpdated(final int tableId, final Uri uri) {
        notifyContentObserver(uri);
        // These tables also trigger a notify on the message entries URI, so cursors registered
        // there re-query when any of them changes.
        switch (tableId) {
            case TABLE_ID_FRIENDS:
            case TABLE_ID_MESSAGES:
            case TABLE_ID_READ_MESSAGE_IDS: {
                notifyContentObserver(CatchChatDataStore.MessageEntries.CONTENT_URI);
                break;
            }
        }
    }

    private void onNewItemsInserted(final Uri uri, final ContentValues... values) {
    }

    private void setNotificationUri(final Cursor c, final Uri uri) {
        final ContentResolver cr = getContentResolver();
        // Missing resolver, cursor or URI leaves the cursor without change notifications.
        if (cr == null || c == null || uri == null) return;
        c.setNotificationUri(cr, uri);
    }

    private static boolean shouldReplaceOnConflict(final int tableId) {
        return true;
    }

}

package briretor.chat.util.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import briretor.chat.util.ArrayUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

/**
 * Bulk writes in batches, so that no single call carries more rows (or SQL arguments) than a binder
 * transaction and SQLite's argument limit allow.
 */
public final class ContentResolverUtils {

    public static final int MAX_BULK_COUNT = 128;

    private ContentResolverUtils() {
    }

    /**
     * Deletes the rows whose inColumn is one of inValues, and that match extraWhere when it is given.
     * The values always go as bound arguments; SQLite compares them by the column's type, so
     * valuesAreStrings changes nothing here.
     */
    public static int bulkDelete(final ContentResolver cr, final Uri uri, final String inColumn,
                                 final String[] inValues, final String extraWhere, final boolean valuesAreStrings) {
        int rowsDeleted = 0;
        for (int start = 0; start < inValues.length; start += MAX_BULK_COUNT) {
            final int end = Math.min(start + MAX_BULK_COUNT, inValues.length);
            final String[] args = Arrays.copyOfRange(inValues, start, end);
            final String inWhere = String.format(Locale.ROOT, "%s IN (%s)", inColumn,
                    ArrayUtils.toStringForSQL(args.length));
            final String where = extraWhere != null ? String.format(Locale.ROOT, "(%s) AND (%s)", inWhere,
                    extraWhere) : inWhere;
            rowsDeleted += cr.delete(uri, where, args);
        }
        return rowsDeleted;
    }

    public static int bulkInsert(final ContentResolver cr, final Uri uri, final Collection<ContentValues> values) {
        return bulkInsert(cr, uri, values.toArray(new ContentValues[values.size()]));
    }

    public static int bulkInsert(final ContentResolver cr, final Uri uri, final ContentValues[] values) {
        int rowsInserted = 0;
        for (int start = 0; start < values.length; start += MAX_BULK_COUNT) {
            final int end = Math.min(start + MAX_BULK_COUNT, values.length);
            rowsInserted += cr.bulkInsert(uri, Arrays.copyOfRange(values, start, end));
        }
        return rowsInserted;
    }

    /**
     * Like ContentResolver.query, but a failure (no provider, bad column, no permission) gives null.
     */
    public static Cursor query(final ContentResolver cr, final Uri uri, final String[] projection,
                               final String selection, final String[] selectionArgs, final String sortOrder) {
        try {
            return cr.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (final Exception e) {
            return null;
        }
    }
}

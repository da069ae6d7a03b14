package briretor.chat.util.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import briretor.chat.util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.mariotaku.querybuilder.NewColumn;
import org.mariotaku.querybuilder.SQLQueryBuilder;

/**
 * Brings a table to a new set of columns while keeping its rows.
 */
public final class DatabaseUpgradeHelper {

    private DatabaseUpgradeHelper() {
    }

    /**
     * Recreates table with newColNames/newColTypes. Unless dropDirectly, the rows are kept: each new
     * column takes the old column of the same name, or of the name colAliases gives for it (may be
     * null); new columns without one stay empty. The copy goes through a temporary table, not ALTER
     * TABLE ... RENAME, so the views and triggers on the table are never rewritten to point elsewhere;
     * the table's triggers go with it and are to be created again by the caller.
     */
    public static void safeUpgrade(final SQLiteDatabase db, final String table, final String[] newColNames,
                                   final String[] newColTypes, final boolean dropDirectly,
                                   final Map<String, String> colAliases) {
        final String[] oldColNames = getColumnNames(db, table);
        final String createSQL = SQLQueryBuilder.createTable(false, table)
                .columns(NewColumn.createNewColumns(newColNames, newColTypes)).buildSQL();
        final List<String> toCols = new ArrayList<>();
        final List<String> fromCols = new ArrayList<>();
        if (oldColNames != null && !dropDirectly) {
            for (final String col : newColNames) {
                final String from = colAliases != null && colAliases.containsKey(col) ? colAliases.get(col) : col;
                if (ArrayUtils.contains(oldColNames, from)) {
                    toCols.add(col);
                    fromCols.add(from);
                }
            }
        }
        final String tempTable = String.format(Locale.ROOT, "temp_%s", table);
        db.beginTransaction();
        try {
            if (!toCols.isEmpty()) {
                db.execSQL(String.format(Locale.ROOT, "DROP TABLE IF EXISTS %s", tempTable));
                db.execSQL(String.format(Locale.ROOT, "CREATE TEMPORARY TABLE %s AS SELECT %s FROM %s", tempTable,
                        StringUtils.join(fromCols, ", "), table));
            }
            db.execSQL(String.format(Locale.ROOT, "DROP TABLE IF EXISTS %s", table));
            db.execSQL(createSQL);
            if (!toCols.isEmpty()) {
                db.execSQL(String.format(Locale.ROOT, "INSERT INTO %s (%s) SELECT %s FROM %s", table,
                        StringUtils.join(toCols, ", "), StringUtils.join(fromCols, ", "), tempTable));
                db.execSQL(String.format(Locale.ROOT, "DROP TABLE %s", tempTable));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The table's columns, or null if there is no such table.
     */
    private static String[] getColumnNames(final SQLiteDatabase db, final String table) {
        final Cursor tables = db.query("sqlite_master", new String[]{"name"}, "type = ? AND name = ?",
                new String[]{"table", table}, null, null, null);
        try {
            if (!tables.moveToFirst()) return null;
        } finally {
            tables.close();
        }
        final Cursor c = db.query(table, null, null, null, null, null, null, "0");
        try {
            return c.getColumnNames();
        } finally {
            c.close();
        }
    }
}

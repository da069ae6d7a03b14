/*
 * Creates and migrates the app's SQLite database. onCreate builds eight tables from the column and
 * type arrays of the data store definitions. onUpgrade passes the same eight tables to
 * DatabaseUpgradeHelper.safeUpgrade. Both paths then drop and rebuild two views and two triggers,
 * always after the table work, so those objects are defined against the current tables. Table and
 * view SQL comes from the query builder through two small wrappers.
 */
package briretor.chat.util.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import briretor.chat.Constants;
import briretor.chat.provider.CatchChatDataStore;

import org.mariotaku.querybuilder.NewColumn;
import org.mariotaku.querybuilder.SQLQueryBuilder;
import org.mariotaku.querybuilder.query.SQLCreateTableQuery;
import org.mariotaku.querybuilder.query.SQLCreateViewQuery;
import org.mariotaku.querybuilder.query.SQLSelectQuery;

public class CatchChatSQLiteOpenHelper extends SQLiteOpenHelper implements Constants {

	public CatchChatSQLiteOpenHelper(final Context context) {
		// Raising DATABASE_VERSION is what triggers onUpgrade on existing installs.
		super(context, "catchchat.db", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// All eight CREATE TABLE statements share one transaction and commit together; true is
		// passed as createTable's ifNotExists argument.
		db.beginTransaction();
		db.execSQL(createTable("friends", CatchChatDataStore.Friends.COLUMNS, CatchChatDataStore.Friends.TYPES, true));
		db.execSQL(createTable("messages", CatchChatDataStore.Messages.COLUMNS, CatchChatDataStore.Messages.TYPES, true));
		db.execSQL(createTable("group_members", CatchChatDataStore.Groups.Members.COLUMNS, CatchChatDataStore.Groups.Members.TYPES, true));
		db.execSQL(createTable("contacts", CatchChatDataStore.ContactFriends.COLUMNS, CatchChatDataStore.ContactFriends.TYPES, true));
		db.execSQL(createTable("unsent_messages", CatchChatDataStore.Messages.Unsent.COLUMNS, CatchChatDataStore.Messages.Unsent.TYPES, true));
		db.execSQL(createTable("read_message_ids", CatchChatDataStore.ReadMessageIds.COLUMNS, CatchChatDataStore.ReadMessageIds.TYPES, true));
		db.execSQL(createTable("friend_requests", CatchChatDataStore.FriendRequests.COLUMNS, CatchChatDataStore.FriendRequests.TYPES, true));
		db.execSQL(createTable("read_friend_request_ids", CatchChatDataStore.ReadFriendRequestIds.COLUMNS, CatchChatDataStore.ReadFriendRequestIds.TYPES, true));
		db.setTransactionSuccessful();
		db.endTransaction();
		// Views are rebuilt before triggers, and each step runs in its own transaction after the
		// tables have committed.
		recreateViews(db);
		recreateTriggers(db);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// The table names and arrays here must match onCreate, or fresh and upgraded installs end
		// up with different schemas. The fifth argument is true for contacts, read_message_ids,
		// friend_requests and read_friend_request_ids and false for the others. oldVersion and
		// newVersion are unused, so every upgrade runs the same steps.
		DatabaseUpgradeHelper.safeUpgrade(db, "friends", CatchChatDataStore.Friends.COLUMNS, CatchChatDataStore.Friends.TYPES, false, null);
		DatabaseUpgradeHelper.safeUpgrade(db, "messages", CatchChatDataStore.Messages.COLUMNS, CatchChatDataStore.Messages.TYPES, false, null);
		DatabaseUpgradeHelper.safeUpgrade(db, "group_members", CatchChatDataStore.Groups.Members.COLUMNS, CatchChatDataStore.Groups.Members.TYPES, false, null);
		DatabaseUpgradeHelper.safeUpgrade(db, "contacts", CatchChatDataStore.ContactFriends.COLUMNS, CatchChatDataStore.ContactFriends.TYPES, true, null);
		DatabaseUpgradeHelper.safeUpgrade(db, "unsent_messages", CatchChatDataStore.Messages.Unsent.COLUMNS, CatchChatDataStore.Messages.Unsent.TYPES, false, null);
		DatabaseUpgradeHelper.safeUpgrade(db, "read_message_ids", CatchChatDataStore.ReadMessageIds.COLUMNS, CatchChatDataStore.ReadMessageIds.TYPES, true, null);
		DatabaseUpgradeHelper.safeUpgrade(db, "friend_requests", CatchChatDataStore.FriendRequests.COLUMNS, CatchChatDataStore.FriendRequests.TYPES, true, null);
		DatabaseUpgradeHelper.safeUpgrade(db, "read_friend_request_ids", CatchChatDataStore.ReadFriendRequestIds.COLUMNS, CatchChatDataStore.ReadFriendRequestIds.TYPES, true, null);
		recreateViews(db);
		recreateTriggers(db);
	}

	/**
	 * Columns and types pair by position, so columns[0] is declared with types[0]; both arrays
	 * must list the same count in the same order.
	 */
	private static String createTable(final String table, final String[] columns, final String[] types, final boolean ifNotExists) {
		final SQLCreateTableQuery.Builder qb = SQLQueryBuilder.createTable(ifNotExists, table);
		qb.columns(NewColumn.createNewColumns(columns, types));
		return qb.buildSQL();
	}

	/**
	 * The parameter named table is the view name, and the generated statement is a CREATE VIEW
	 * over the given select query.
	 */
	private static String createView(final String table, final SQLSelectQuery query, final boolean ifNotExists) {
		final SQLCreateViewQuery.Builder qb = SQLQueryBuilder.createView(ifNotExists, table);
		qb.as(query);
		return qb.buildSQL();
	}

	/**
	 * Dropping before creating, in one transaction, lets the create statements succeed on an
	 * upgrade where older versions of both triggers already exist.
	 */
	private void recreateTriggers(final SQLiteDatabase db) {
		db.beginTransaction();
		db.execSQL(SQLQueryBuilder.dropTrigger(true, "friends_message_timestamp").getSQL());
		db.execSQL(SQLQueryBuilder.dropTrigger(true, "friends_profile_update").getSQL());
		db.execSQL(CatchChatDataStore.Triggers.Creator.createFriendsMessageTimestampTrigger().getSQL());
		db.execSQL(CatchChatDataStore.Triggers.Creator.createFriendsProfileTrigger().getSQL());
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * The groups view comes from GroupsQueryBuilder and message_entries from the data store's
	 * creator; each is dropped first so its definition is replaced rather than kept.
	 */
	private void recreateViews(final SQLiteDatabase db) {
		db.beginTransaction();
		db.execSQL(SQLQueryBuilder.dropView(true, "groups").getSQL());
		db.execSQL(createView("groups", GroupsQueryBuilder.build(), true));
		db.execSQL(SQLQueryBuilder.dropView(true, "message_entries").getSQL());
		db.execSQL(CatchChatDataStore.MessageEntries.Creator.createMessageEntriesView().getSQL());
		db.setTransactionSuccessful();
		db.endTransaction();
	}
}

/*
 * Defines the content-provider contract for a chat app's SQLite store: the authority and content
 * URIs, the column names and SQL types for each table, and builders for one view and two triggers.
 * Where a table interface has both COLUMNS and TYPES, the two arrays are index-aligned, so entry i
 * of TYPES declares the type of entry i of COLUMNS. Users supplies the shared user columns that
 * the contact, friend, friend-request and group-member tables reuse. The message_entries view
 * reads messages while filtering against friends and read_message_ids. The two triggers copy data
 * from each inserted message into matching friends rows.
 */
package briretor.chat.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.Locale;

import org.mariotaku.querybuilder.AllColumns;
import org.mariotaku.querybuilder.Columns;
import org.mariotaku.querybuilder.Expression;
import org.mariotaku.querybuilder.OnConflict;
import org.mariotaku.querybuilder.OrderBy;
import org.mariotaku.querybuilder.SQLFunctions;
import org.mariotaku.querybuilder.SQLQueryBuilder;
import org.mariotaku.querybuilder.SetValue;
import org.mariotaku.querybuilder.Table;
import org.mariotaku.querybuilder.Tables;
import org.mariotaku.querybuilder.query.SQLCreateTriggerQuery;
import org.mariotaku.querybuilder.query.SQLCreateViewQuery;
import org.mariotaku.querybuilder.query.SQLSelectQuery;
import org.mariotaku.querybuilder.query.SQLUpdateQuery;

public interface CatchChatDataStore {

    String AUTHORITY = "catchchat";
    String CONTENT_PATH_NULL = "null_content";
    String CONTENT_PATH_DATABASE_READY = "database_ready";

    /**
     * SQLite column type declarations referenced by the TYPES arrays; the size in INTEGER(1) does
     * not limit values in SQLite, so booleans are stored as ordinary integers.
     */
    String TYPE_PRIMARY_KEY = "INTEGER PRIMARY KEY AUTOINCREMENT";
    String TYPE_FLOAT = "FLOAT";
    String TYPE_INT_UNIQUE = "INTEGER UNIQUE";
    String TYPE_BOOLEAN = "INTEGER(1)";
    String TYPE_BOOLEAN_DEFAULT_TRUE = "INTEGER(1) DEFAULT 1";
    String TYPE_TEXT = "TEXT";
    String TYPE_TEXT_NOT_NULL = "TEXT NOT NULL";
    String TYPE_TEXT_NOT_NULL_UNIQUE = "TEXT NOT NULL UNIQUE";
    String TYPE_INT = "INTEGER";

    Uri BASE_CONTENT_URI = new Uri.Builder().scheme("content").authority(AUTHORITY).build();

    Uri CONTENT_URI_NULL = Uri.withAppendedPath(BASE_CONTENT_URI, CONTENT_PATH_NULL);
    Uri CONTENT_URI_DATABASE_READY = Uri.withAppendedPath(BASE_CONTENT_URI, CONTENT_PATH_DATABASE_READY);

    /**
     * Shared user columns with no table name of its own; sub-interfaces either reuse these arrays
     * or hide them with longer ones.
     */
    interface Users extends BaseColumns {
        String ACCOUNT_ID = "account_id";
        String USER_ID = "user_id";
        String USERNAME = "username";
        String NICKNAME = "nickname";
        String AVATAR = "avatar";

        String[] COLUMNS = new String[]{_ID, ACCOUNT_ID, USER_ID, USERNAME, NICKNAME, AVATAR};

        /**
         * Aligned with COLUMNS: _ID is the autoincrement key, ACCOUNT_ID and USER_ID are required
         * text, and username, nickname and avatar may be null.
         */
        String[] TYPES = new String[]{TYPE_PRIMARY_KEY, TYPE_TEXT_NOT_NULL, TYPE_TEXT_NOT_NULL, TYPE_TEXT,
                TYPE_TEXT, TYPE_TEXT};

    }

    /**
     * Holds only path segments; no URIs are built from them in this interface.
     */
    interface Files {

        String CONTENT_PATH_LOGO = "logo";
        String CONTENT_PATH_RINGTONE = "ringtone";

    }

    interface ContactFriends extends Users {

        String TABLE_NAME = "contacts";
        String CONTENT_PATH = TABLE_NAME;

        String CONTACT_ID = "contact_id";
        String CONTACT_NAME = "contact_name";
        String PHONE_NUMBER = "phone_number";
        String SORT_KEY = "sort_key";

        /**
         * Hides Users.COLUMNS; the first six entries repeat the Users set in the same order, so
         * the inherited types still line up before the four contact columns.
         */
        String[] COLUMNS = new String[]{_ID, ACCOUNT_ID, USER_ID, USERNAME, NICKNAME, AVATAR, CONTACT_ID,
                CONTACT_NAME, PHONE_NUMBER, SORT_KEY};

        /**
         * CONTACT_ID is the only integer among the added columns; contact name, phone number and
         * sort key are nullable text.
         */
        String[] TYPES = new String[]{TYPE_PRIMARY_KEY, TYPE_TEXT_NOT_NULL, TYPE_TEXT_NOT_NULL, TYPE_TEXT,
                TYPE_TEXT, TYPE_TEXT, TYPE_INT, TYPE_TEXT,
                TYPE_TEXT, TYPE_TEXT};

        Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, CONTENT_PATH);


    }

    interface Friends extends Users {

        String TABLE_NAME = "friends";
        String CONTENT_PATH = TABLE_NAME;

        String BLOCKED = "blocked";
        String SORT_ORDER = "sort_order";
        String NO_HIDE = "no_hide";
        String LATEST_MESSAGE_TIMESTAMP = "latest_message_timestamp";

        /**
         * Both orders are the same string, latest_message_timestamp DESC, so the newest
         * conversation comes first; SQLite treats NULL as smallest, so friends with no message
         * timestamp sort last.
         */
        String DEFAULT_SORT_ORDER = LATEST_MESSAGE_TIMESTAMP + " DESC";
        String TIMESTAMP_SORT_ORDER = LATEST_MESSAGE_TIMESTAMP + " DESC";

        /**
         * Yields friends/update_positions, a sub-path under the friends path rather than a
         * separate table name.
         */
        String CONTENT_PATH_UPDATE_POSITIONS = String.format(Locale.ROOT, "%s/%s", CONTENT_PATH, "update_positions");

        String[] COLUMNS = new String[]{_ID, ACCOUNT_ID, USER_ID, USERNAME, NICKNAME, AVATAR, BLOCKED, SORT_ORDER,
                LATEST_MESSAGE_TIMESTAMP, NO_HIDE};

        /**
         * Aligned with COLUMNS: BLOCKED is the only boolean; SORT_ORDER, LATEST_MESSAGE_TIMESTAMP
         * and NO_HIDE are plain integers.
         */
        String[] TYPES = new String[]{TYPE_PRIMARY_KEY, TYPE_TEXT_NOT_NULL, TYPE_TEXT_NOT_NULL, TYPE_TEXT,
                TYPE_TEXT, TYPE_TEXT, TYPE_BOOLEAN, TYPE_INT, TYPE_INT, TYPE_INT};

        Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, CONTENT_PATH);

        Uri CONTENT_URI_UPDATE_POSITIONS = Uri.withAppendedPath(BASE_CONTENT_URI, CONTENT_PATH_UPDATE_POSITIONS);

    }

    /**
     * Declares no COLUMNS or TYPES, so references through this interface resolve to the Users
     * arrays and friend requests share the user schema unchanged.
     */
    interface FriendRequests extends Users {

        String TABLE_NAME = "friend_requests";
        String CONTENT_PATH = TABLE_NAME;

        Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, CONTENT_PATH);

    }

    /**
     * Stands alone rather than extending Users, so it carries only the account and user id pair.
     */
    interface ReadFriendRequestIds extends BaseColumns {

        String TABLE_NAME = "read_friend_request_ids";
        String CONTENT_PATH = TABLE_NAME;

        String ACCOUNT_ID = "account_id";
        String USER_ID = "user_id";

        String[] COLUMNS = new String[]{_ID, ACCOUNT_ID, USER_ID};

        Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, CONTENT_PATH);

        String[] TYPES = new String[]{TYPE_PRIMARY_KEY, TYPE_TEXT_NOT_NULL, TYPE_TEXT_NOT_NULL};
    }

    /**
     * Message ids stored here are excluded from the message_entries view, which is how a message
     * drops out of the entries list once it is read.
     */
    interface ReadMessageIds extends BaseColumns {

        String TABLE_NAME = "read_message_ids";
        String CONTENT_PATH = TABLE_NAME;

        String ACCOUNT_ID = "account_id";
        String MESSAGE_ID = "message_id";

        String[] COLUMNS = new String[]{_ID, ACCOUNT_ID, MESSAGE_ID};

        Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, CONTENT_PATH);

        String[] TYPES = new String[]{TYPE_PRIMARY_KEY, TYPE_TEXT_NOT_NULL, TYPE_TEXT_NOT_NULL};
    }

    interface Messages extends BaseColumns {

        String TABLE_NAME = "messages";
        String CONTENT_PATH = TABLE_NAME;

        String ACCOUNT_ID = "account_id";
        String MESSAGE_ID = "message_id";
        String FROM_ID = "from_id";
        String FROM_USERNAME = "from_username";
        String FROM_NICKNAME = "from_nickname";
        String FROM_AVATAR = "from_avatar";
        String TYPE = "type";
        String ATTACHMENT = "attachment";
        String MESSAGE = "message";
        String LOCATION = "location";
        String TIMESTAMP = "timestamp";
        String BATTERY_LEVEL = "battery_level";

        /**
         * Ascending timestamp, so a conversation lists its oldest message first.
         */
        String DEFAULT_SORT_ORDER = TIMESTAMP + " ASC";

        String[] COLUMNS = new String[]{_ID, ACCOUNT_ID, MESSAGE_ID, FROM_ID, FROM_USERNAME,
                FROM_NICKNAME, FROM_AVATAR, TYPE, ATTACHMENT, MESSAGE, LOCATION, TIMESTAMP, BATTERY_LEVEL};

        /**
         * The key plus account, message id, sender id and sender username are required; TIMESTAMP
         * is an integer and BATTERY_LEVEL is the only float column.
         */
        String[] TYPES = new String[]{TYPE_PRIMARY_KEY, TYPE_TEXT_NOT_NULL, TYPE_TEXT_NOT_NULL, TYPE_TEXT_NOT_NULL,
                TYPE_TEXT_NOT_NULL, TYPE_TEXT, TYPE_TEXT, TYPE_TEXT, TYPE_TEXT, TYPE_TEXT, TYPE_TEXT, TYPE_INT, TYPE_FLOAT};

        Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, CONTENT_PATH);

        /**
         * Inherits the Messages column names but hides TABLE_NAME, COLUMNS and TYPES; its columns
         * drop MESSAGE_ID and BATTERY_LEVEL and add TARGETS, TARGET_GROUP_NAME and SAVE.
         */
        interface Unsent extends Messages {

            String TABLE_NAME = "unsent_messages";
            String CONTENT_PATH = TABLE_NAME;

            String TARGETS = "targets";
            String TARGET_GROUP_NAME = "target_group_name";
            String SAVE = "save";
            String[] COLUMNS = new String[]{_ID, ACCOUNT_ID, FROM_ID, FROM_USERNAME, FROM_NICKNAME,
                    FROM_AVATAR, TARGETS, TARGET_GROUP_NAME, TYPE, ATTACHMENT, SAVE, MESSAGE, LOCATION, TIMESTAMP};

            /**
             * SAVE at index 10 is the only boolean; TIMESTAMP stays an integer in the last
             * position.
             */
            String[] TYPES = new String[]{TYPE_PRIMARY_KEY, TYPE_TEXT_NOT_NULL, TYPE_TEXT_NOT_NULL, TYPE_TEXT_NOT_NULL,
                    TYPE_TEXT, TYPE_TEXT, TYPE_TEXT, TYPE_TEXT, TYPE_TEXT, TYPE_TEXT, TYPE_BOOLEAN, TYPE_TEXT, TYPE_TEXT, TYPE_INT};

            Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, CONTENT_PATH);
        }
    }

    /**
     * Declares COLUMNS without a TYPES array, unlike the other table interfaces here.
     */
    interface Groups extends BaseColumns {

        String TABLE_NAME = "groups";
        String CONTENT_PATH = TABLE_NAME;

        String ACCOUNT_ID = "account_id";
        String NAME = "name";
        String SORT_ORDER = "sort_order";

        String[] COLUMNS = new String[]{_ID, ACCOUNT_ID, NAME, SORT_ORDER};

        Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, CONTENT_PATH);

        interface Members extends Users {

            String TABLE_NAME = "group_members";
            String CONTENT_PATH = TABLE_NAME;

            String GROUP_NAME = "group_name";
            String GROUP_ORDER = "group_order";
            String MEMBER_ORDER = "member_order";
            /**
             * Resolves to "group_order, member_order": rows are ordered by group first, then by
             * position inside each group.
             */
            String DEFAULT_SORT_ORDER = String.format(Locale.ROOT, "%s, %s", GROUP_ORDER, MEMBER_ORDER);

            String[] COLUMNS = new String[]{_ID, ACCOUNT_ID, USER_ID, USERNAME, NICKNAME, AVATAR, GROUP_NAME,
                    GROUP_ORDER, MEMBER_ORDER};

            String[] TYPES = new String[]{TYPE_PRIMARY_KEY, TYPE_TEXT_NOT_NULL, TYPE_TEXT_NOT_NULL, TYPE_TEXT,
                    TYPE_TEXT, TYPE_TEXT, TYPE_TEXT, TYPE_INT, TYPE_INT};

            Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, CONTENT_PATH);

        }
    }


    /**
     * Names the columns of a view, not a table; the FROM_* names alias Messages so the grouped
     * rows keep the source column names, while the timestamp is renamed messages_timestamp.
     */
    interface MessageEntries extends BaseColumns {

        String TABLE_NAME = "message_entries";
        String CONTENT_PATH = TABLE_NAME;

        String ACCOUNT_ID = "account_id";
        String FROM_ID = Messages.FROM_ID;
        String FROM_USERNAME = Messages.FROM_USERNAME;
        String FROM_NICKNAME = Messages.FROM_NICKNAME;
        String FROM_AVATAR = Messages.FROM_AVATAR;
        String MESSAGE_TIMESTAMP = "messages_timestamp";
        String MESSAGES_COUNT = "messages_count";

        String[] COLUMNS = new String[]{_ID, ACCOUNT_ID, FROM_ID, FROM_USERNAME, FROM_NICKNAME,
                FROM_AVATAR, MESSAGE_TIMESTAMP, MESSAGES_COUNT};

        Uri CONTENT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, CONTENT_PATH);

        class Creator {
            /**
             * Builds a view in three layers: two id subqueries, a filtered and ordered message
             * select, and an outer aggregate that reduces it to one row per sender.
             */
            public static SQLCreateViewQuery createMessageEntriesView() {
                SQLCreateViewQuery.Builder builder = SQLQueryBuilder.createView(true, TABLE_NAME);

                // Collects the user ids of every friends row whose blocked flag equals 1,
                // regardless of account.
                SQLSelectQuery.Builder blockedIdsQueryBuilder = new SQLSelectQuery.Builder();
                blockedIdsQueryBuilder.select(new Columns.Column(Friends.USER_ID));
                blockedIdsQueryBuilder.from(new Tables(Friends.TABLE_NAME));
                Expression blockedIdsWhere = Expression.equals(new Columns.Column(Friends.BLOCKED), 1L);
                blockedIdsQueryBuilder.where(blockedIdsWhere);

                // Collects every read message id with no account filter.
                SQLSelectQuery.Builder readIdsQueryBuilder = new SQLSelectQuery.Builder();
                readIdsQueryBuilder.select(new Columns.Column(ReadMessageIds.MESSAGE_ID));
                readIdsQueryBuilder.from(new Tables(ReadMessageIds.TABLE_NAME));

                // Skip messages sent by blocked friends and messages already read
                SQLSelectQuery.Builder validMessagesBuilder = SQLQueryBuilder.select(new AllColumns());
                validMessagesBuilder.from(new Table(Messages.TABLE_NAME));
                // NOT IN returns no rows if a subquery yields NULL, but friends.user_id and
                // read_message_ids.message_id are both declared NOT NULL, so neither list can hold
                // one.
                validMessagesBuilder.where(Expression.and(
                        Expression.notIn(new Columns.Column(Messages.FROM_ID), blockedIdsQueryBuilder.build()),
                        Expression.notIn(new Columns.Column(Messages.MESSAGE_ID), readIdsQueryBuilder.build())
                ));
                validMessagesBuilder.orderBy(new OrderBy(Messages.TIMESTAMP + " DESC"));

                // In SQLite, bare columns in a query with a single MAX take their values from the
                // row holding that maximum. Example: three unread messages from one sender at
                // timestamps 100, 200 and 300 produce one row with messages_timestamp 300,
                // messages_count 3, and _ID and profile fields taken from the 300 row.
                SQLSelectQuery.Builder groupBuilder = SQLQueryBuilder.select(new Columns(
                        new Columns.Column(MessageEntries._ID, MessageEntries._ID),
                        new Columns.Column(MessageEntries.ACCOUNT_ID, MessageEntries.ACCOUNT_ID),
                        new Columns.Column(MessageEntries.FROM_ID, MessageEntries.FROM_ID),
                        new Columns.Column(MessageEntries.FROM_AVATAR, MessageEntries.FROM_AVATAR),
                        new Columns.Column(MessageEntries.FROM_USERNAME, MessageEntries.FROM_USERNAME),
                        new Columns.Column(MessageEntries.FROM_NICKNAME, MessageEntries.FROM_NICKNAME),
                        new Columns.Column(SQLFunctions.MAX(Messages.TIMESTAMP), MessageEntries.MESSAGE_TIMESTAMP),
                        new Columns.Column(SQLFunctions.COUNT(Messages.MESSAGE_ID), MessageEntries.MESSAGES_COUNT)));
                groupBuilder.from(validMessagesBuilder.build());
                // Grouping on account and sender gives each sender one entry per account, so the
                // same sender seen under two accounts yields two rows.
                groupBuilder.groupBy(new Columns(MessageEntries.ACCOUNT_ID, MessageEntries.FROM_ID));
                groupBuilder.orderBy(new OrderBy(Messages.TIMESTAMP + " DESC"));
                builder.as(groupBuilder.build());
                return builder.build();
            }
        }
    }


    interface Triggers {

        String TRIGGER_FRIENDS_MESSAGE_TIMESTAMP = Friends.TABLE_NAME + "_message_timestamp";
        String TRIGGER_FRIENDS_PROFILE_UPDATE = Friends.TABLE_NAME + "_profile_update";

        class Creator {
            /**
             * Fires once per inserted messages row, after the insert, and updates the sender's
             * friends row.
             */
            public static SQLCreateTriggerQuery createFriendsMessageTimestampTrigger() {
                SQLCreateTriggerQuery.Builder builder = SQLQueryBuilder.createTrigger(false, true, TRIGGER_FRIENDS_MESSAGE_TIMESTAMP);
                builder.type(SQLCreateTriggerQuery.Type.AFTER);
                builder.event(SQLCreateTriggerQuery.Event.INSERT);
                builder.on(new Table(Messages.TABLE_NAME));
                builder.forEachRow(true);

                SQLUpdateQuery.Builder actionBuilder = new SQLUpdateQuery.Builder();
                // The update only changes existing friends rows; a message from someone with no
                // friends row changes nothing.
                actionBuilder.update(OnConflict.REPLACE, Friends.TABLE_NAME);

                Columns.Column friendsLatestMessageTimestamp = new Columns.Column(new Table(Friends.TABLE_NAME), Friends.LATEST_MESSAGE_TIMESTAMP);
                Columns.Column friendsUserId = new Columns.Column(new Table(Friends.TABLE_NAME), Friends.USER_ID);
                Columns.Column friendsAccountId = new Columns.Column(new Table(Friends.TABLE_NAME), Friends.ACCOUNT_ID);
                // NEW is the messages row that has just been inserted, so these columns read the
                // incoming message's values.
                Columns.Column newTimestamp = new Columns.Column(Table.NEW, Messages.TIMESTAMP);
                Columns.Column newFromId = new Columns.Column(Table.NEW, Messages.FROM_ID);
                Columns.Column newAccountId = new Columns.Column(Table.NEW, Messages.ACCOUNT_ID);

                actionBuilder.set(new SetValue(new Columns.Column(Friends.LATEST_MESSAGE_TIMESTAMP),
                        new Expression(newTimestamp)));

                // Matches the friend by sender and account and moves the timestamp only forward.
                // Example: stored 500 with new 400 leaves 500; new 600 sets 600; a NULL stored
                // value takes whatever arrives.
                Expression actionWhere = Expression.and(
                        Expression.equals(newFromId, friendsUserId),
                        Expression.equals(newAccountId, friendsAccountId),
                        Expression.or(Expression.isNull(friendsLatestMessageTimestamp),
                                Expression.greaterThan(newTimestamp, friendsLatestMessageTimestamp))
                );
                actionBuilder.where(actionWhere);

                builder.actions(actionBuilder.build());
                return builder.build();
            }

            /**
             * Runs after each message insert and copies the sender's avatar, username and nickname
             * into friends, keeping stored profiles in step with the latest message.
             */
            public static SQLCreateTriggerQuery createFriendsProfileTrigger() {
                SQLCreateTriggerQuery.Builder builder = SQLQueryBuilder.createTrigger(false, true, TRIGGER_FRIENDS_PROFILE_UPDATE);
                builder.type(SQLCreateTriggerQuery.Type.AFTER);
                builder.event(SQLCreateTriggerQuery.Event.INSERT);
                builder.on(new Table(Messages.TABLE_NAME));
                builder.forEachRow(true);

                SQLUpdateQuery.Builder actionBuilder = new SQLUpdateQuery.Builder();
                actionBuilder.update(OnConflict.REPLACE, Friends.TABLE_NAME);

                Columns.Column friendsUserId = new Columns.Column(new Table(Friends.TABLE_NAME), Friends.USER_ID);
                Columns.Column newUsername = new Columns.Column(Table.NEW, Messages.FROM_USERNAME);
                Columns.Column newNickname = new Columns.Column(Table.NEW, Messages.FROM_NICKNAME);
                Columns.Column newAvatar = new Columns.Column(Table.NEW, Messages.FROM_AVATAR);
                Columns.Column newFromId = new Columns.Column(Table.NEW, Messages.FROM_ID);

                actionBuilder.set(new SetValue(new Columns.Column(Friends.AVATAR),
                        new Expression(newAvatar)), new SetValue(new Columns.Column(Friends.USERNAME),
                        new Expression(newUsername)), new SetValue(new Columns.Column(Friends.NICKNAME),
                        new Expression(newNickname)));

                // The single condition compares user id only, so every friends row with that user
                // id is updated, whatever its account.
                Expression actionWhere = Expression.and(
                        Expression.equals(newFromId, friendsUserId));
                actionBuilder.where(actionWhere);

                builder.actions(actionBuilder.build());
                return builder.build();
            }
        }
    }
}

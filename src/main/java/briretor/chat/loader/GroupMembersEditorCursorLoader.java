/*
 * Builds one cursor for editing a group: the group's current members first, then the account's
 * friends who are not yet members. A negative group order returns only the friends. While the
 * loader is started, content observers on the group members and friends URIs trigger reloads, and
 * stopping drops them. The merged cursor carries the member count, so callers can tell where
 * members end and friends begin.
 */
package briretor.chat.loader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Handler;
import android.support.v4.content.CursorLoader;

import briretor.chat.Constants;
import briretor.chat.provider.CatchChatDataStore;

import java.util.Locale;

import org.mariotaku.querybuilder.Columns;
import org.mariotaku.querybuilder.Expression;
import org.mariotaku.querybuilder.SQLQueryBuilder;
import org.mariotaku.querybuilder.Tables;
import org.mariotaku.querybuilder.query.SQLSelectQuery;

public class GroupMembersEditorCursorLoader extends CursorLoader implements Constants {

    private final Account mAccount;
    private final Handler mHandler = new Handler();
    private final int mGroupOrder;
    /**
     * Its change callbacks are dispatched through mHandler, so they run on the looper of the
     * thread that constructed the loader.
     */
    private final GroupsContentObserver mObserver = new GroupsContentObserver(this);


    public GroupMembersEditorCursorLoader(Context context, Account account, int groupOrder) {
        super(context);
        mAccount = account;
        mGroupOrder = groupOrder;
    }

    @Override
    protected void onStartLoading() {
        final ContentResolver cr = getContext().getContentResolver();
        // The second argument, true, makes changes on any URI below these roots count as well.
        cr.registerContentObserver(CatchChatDataStore.Groups.Members.CONTENT_URI, true, mObserver);
        cr.registerContentObserver(CatchChatDataStore.Friends.CONTENT_URI, true, mObserver);
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
        // Registered again on the next start, which also reloads.
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    public Cursor loadInBackground() {
        final Context context = getContext();
        final AccountManager am = AccountManager.get(context);
        final ContentResolver cr = context.getContentResolver();
        final String accountId = am.getUserData(mAccount, "id");
        final Expression friendsWhere;
        final String[] friendsWhereArgs;
        final Cursor[] cursors;
        final int membersCount;
        // A negative order means there is no group: the result is one cursor of all the account's
        // friends, with a member count of zero.
        if (mGroupOrder < 0) {
            cursors = new Cursor[1];
            membersCount = 0;
            friendsWhere = Expression.and(Expression.equalsArgs("account_id"));
            friendsWhereArgs = new String[]{accountId};
        } else {
            cursors = new Cursor[2];
            // The group order is an int formatted straight into the SQL; only the account id is
            // bound as an argument.
            final String membersWhere = String.format(Locale.ROOT, "%s = ? AND %s = %d", "account_id", "group_order", mGroupOrder);
            final String[] membersWhereArgs = new String[]{accountId};

            final Cursor c = cr.query(CatchChatDataStore.Groups.Members.CONTENT_URI, CatchChatDataStore.Users.COLUMNS,
                    membersWhere, membersWhereArgs, "member_order");
            // Records how many leading rows of the merged cursor are members.
            membersCount = c.getCount();
            cursors[0] = c;

            // Friends not yet in this group
            final SQLSelectQuery.Builder selectMemberIdsBuilder = SQLQueryBuilder.select(new Columns.Column("user_id"));
            selectMemberIdsBuilder.from(new Tables("group_members"));
            // This sub-select lists the user ids of this group's members. Its own account_id
            // placeholder needs a second argument, which is why friendsWhereArgs repeats
            // accountId.
            selectMemberIdsBuilder.where(Expression.and(Expression.equalsArgs("account_id"), Expression.equals("group_order", mGroupOrder)));
            friendsWhere = Expression.and(Expression.equalsArgs("account_id"),
                    Expression.notIn(new Columns.Column("user_id"), selectMemberIdsBuilder.build()));
            friendsWhereArgs = new String[]{accountId, accountId};
        }
        final Cursor c = cr.query(CatchChatDataStore.Friends.CONTENT_URI, CatchChatDataStore.Users.COLUMNS,
                friendsWhere.getSQL(), friendsWhereArgs, null);
        // The friends cursor always takes the last slot: index 0 when it is alone, index 1 after
        // the members.
        cursors[cursors.length - 1] = c;
        return new GroupMembersEditorCursor(cursors, membersCount);
    }

    private Handler getHandler() {
        return mHandler;
    }

    private class GroupsContentObserver extends ContentObserver {
        private final GroupMembersEditorCursorLoader mLoader;

        public GroupsContentObserver(GroupMembersEditorCursorLoader loader) {
            super(loader.getHandler());
            mLoader = loader;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Any change reloads the whole merged result.
            mLoader.forceLoad();
        }
    }

    /**
     * Presents the given cursors back to back. With 3 members and 5 other friends, positions 0 to
     * 2 are members and positions 3 to 7 are friends.
     */
    public static class GroupMembersEditorCursor extends MergeCursor {

        private final int membersCount;

        public GroupMembersEditorCursor(Cursor[] cursors, int membersCount) {
            super(cursors);
            this.membersCount = membersCount;
        }

        public int getMembersCount() {
            return membersCount;
        }
    }
}

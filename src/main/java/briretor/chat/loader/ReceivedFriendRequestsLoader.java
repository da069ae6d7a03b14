/*
 * Queries friend requests sent to this account whose sender is not yet a friend, and delivers the
 * results. The account id and the friend ids come from Utils, and the Realm from the RealmLoader
 * base class.
 */
package briretor.chat.loader;

import android.accounts.Account;
import android.content.Context;

import briretor.chat.model.FriendRequest;
import briretor.chat.util.Utils;

import io.realm.Realm;
import io.realm.RealmQuery;

public class ReceivedFriendRequestsLoader extends RealmLoader<FriendRequest> {

    public ReceivedFriendRequestsLoader(Context context, Account account) {
        super(context, account);
    }

    @Override
    protected void onStartLoading() {
        final Realm realm = getRealm();
        final long myId = Utils.getAccountId(getContext(), getAccount());
        final long[] friendIds = Utils.getFriendIds(getContext(), getAccount());
        final RealmQuery<FriendRequest> query = realm.where(FriendRequest.class);
        query.equalTo("friendId", myId);
        // Each notEqualTo is ANDed: friend ids {5, 8} drop requests from users 5 and 8, and an
        // empty array excludes nobody.
        for (long friendId : friendIds) {
            query.notEqualTo("userId", friendId);
        }
        deliverResult(query.findAll());
    }
}

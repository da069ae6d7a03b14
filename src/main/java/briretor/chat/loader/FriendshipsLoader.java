/*
 * Queries the account's friendships from Realm, optionally filtered by a search string and sorted
 * in one of three orders, and delivers the live results directly. A change listener on the whole
 * Realm calls startLoading again after any write, so the query is rebuilt and redelivered.
 * getRealm comes from the RealmLoader base class, which owns the Realm instance this loader reads
 * from.
 */
package briretor.chat.loader;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import briretor.chat.model.Friendship;

import io.realm.Case;
import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmQuery;
import io.realm.Sort;

public class FriendshipsLoader extends RealmLoader<Friendship> {

    private final String mQuery;
    @Order
    private final int mOrder;
    /**
     * Fires on every commit to the Realm, not just on changes to friendships, and does nothing
     * once the loader has been abandoned.
     */
    private final RealmChangeListener mChangeListener;

    public FriendshipsLoader(Context context, Account account, String query, @Order int order) {
        super(context, account);
        mQuery = query;
        mOrder = order;
        mChangeListener = new RealmChangeListener<Realm>() {
            @Override
            public void onChange(Realm element) {
                if (isAbandoned()) return;
                startLoading();
            }
        };
    }

    @Override
    protected void onStartLoading() {
        final Realm realm = getRealm();
        // Removing before adding keeps repeated starts from registering the same listener twice,
        // which would otherwise double each reload.
        realm.removeChangeListener(mChangeListener);
        realm.addChangeListener(mChangeListener);
        final RealmQuery<Friendship> query = realm.where(Friendship.class);
        // TextUtils.isEmpty treats both null and "" as empty, so either case returns every
        // friendship unfiltered.
        if (!TextUtils.isEmpty(mQuery)) {
            // The three contains checks are grouped so they act as one condition: a query of "an"
            // matches "Anna" in any of the three name fields, regardless of case.
            query.beginGroup();
            query.contains("contactName", mQuery, Case.INSENSITIVE);
            query.or();
            query.contains("remarkedName", mQuery, Case.INSENSITIVE);
            query.or();
            query.contains("name", mQuery, Case.INSENSITIVE);
            query.endGroup();
        }
        // An order value other than the three constants matches no case, and nothing is delivered
        // for that start.
        switch (mOrder) {
            case Order.POSITION: {
                // Most recent sendAt comes first; friendships with equal sendAt keep ascending
                // position order.
                deliverResult(query.findAllSorted(new String[]{"sendAt", "position"},
                        new Sort[]{Sort.DESCENDING, Sort.ASCENDING}));
                break;
            }
            case Order.NAME: {
                deliverResult(query.findAllSorted(new String[]{"contactName",
                                "remarkedName", "name"}, new Sort[]{Sort.ASCENDING, Sort.ASCENDING,
                        Sort.ASCENDING}));
                break;
            }
            case Order.TIMESTAMP: {
                // Most recent sendAt first, with ties broken alphabetically by contact name, then
                // remarked name, then name.
                deliverResult(query.findAllSorted(new String[]{"sendAt", "contactName",
                                "remarkedName", "name"}, new Sort[]{Sort.DESCENDING, Sort.ASCENDING,
                        Sort.ASCENDING, Sort.ASCENDING}));
                break;
            }
        }
    }

    /**
     * Marks int values that choose the sort used in onStartLoading; the three constants map to the
     * three switch cases.
     */
    public @interface Order {
        int POSITION = 1;
        int NAME = 2;
        int TIMESTAMP = 3;
    }
}

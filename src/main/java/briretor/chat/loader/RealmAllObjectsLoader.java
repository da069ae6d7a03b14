package briretor.chat.loader;

import android.accounts.Account;
import android.content.Context;
import android.support.v4.content.Loader;

import briretor.chat.util.Utils;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmResults;

/**
 * Delivers every stored object of the given class for the account, queried on the thread that
 * starts loading.
 */
public class RealmAllObjectsLoader<T extends RealmObject> extends Loader<RealmResults<T>> {

    private final Account mAccount;
    private final Class<T> mClass;
    private Realm mRealm;

    public RealmAllObjectsLoader(Context context, Account account, Class<T> cls) {
        super(context);
        mAccount = account;
        mClass = cls;
    }

    @Override
    protected void onStartLoading() {
        // This Realm is closed only on reset. The delivered live results can only be read while
        // it stays open.
        if (mRealm == null) mRealm = Utils.getRealmForAccount(getContext(), mAccount);
        deliverResult(mRealm.where(mClass).findAll());
    }

    @Override
    protected void onReset() {
        if (mRealm != null) mRealm.close();
        mRealm = null;
    }
}

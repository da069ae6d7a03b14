/*
 * Loader that delivers one group from the account's Realm, looked up by id each time loading
 * starts. The Realm is opened in the constructor and stays open for the loader's lifetime. It is
 * closed on reset only if the loader has been abandoned.
 */
package briretor.chat.activity;

import android.accounts.Account;
import android.content.Context;
import android.support.v4.content.Loader;

import briretor.chat.model.Group;
import briretor.chat.util.Utils;

import io.realm.Realm;

public class GroupLoader extends Loader<Group> {
    private final long mGroupId;
    private final Realm mRealm;

    public GroupLoader(Context context, Account account, long groupId) {
        super(context);
        mGroupId = groupId;
        mRealm = Utils.getRealmForAccount(getContext(), account);
    }

    @Override
    protected void onStartLoading() {
        // findFirst gives null when no stored group has this id, and that null is delivered as the
        // result.
        deliverResult(mRealm.where(Group.class).equalTo("id", mGroupId).findFirst());
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (isAbandoned()) {
            mRealm.close();
        }
    }
}

package briretor.chat.loader;

import android.accounts.Account;
import android.content.Context;

import briretor.chat.model.Group;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class GroupsLoader extends RealmLoader<Group> {

    private final RealmChangeListener<RealmResults<Group>> mChangeListener;
    private RealmResults<Group> mResults;

    public GroupsLoader(Context context, Account account) {
        super(context, account);
        mChangeListener = new RealmChangeListener<RealmResults<Group>>() {
            @Override
            public void onChange(RealmResults<Group> element) {
                if (isAbandoned()) return;
                startLoading();
            }
        };
    }

    @Override
    protected void onStartLoading() {
        final Realm realm = getRealm();
        RealmResults<Group> results = realm.where(Group.class).findAll();
        // The listener restarts loading when these results change, unless the loader was
        // abandoned. Each start moves it from the last results object to a newly created one.
        if (mResults != null) mResults.removeChangeListener(mChangeListener);
        mResults = results;
        results.addChangeListener(mChangeListener);
        deliverResult(results);
    }

    @Override
    protected void onReset() {
        super.onReset();
        if (mResults != null) mResults.removeChangeListener(mChangeListener);
    }
}

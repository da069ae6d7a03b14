/*
 * Loads all of an account's groups, with their members, from the local group members table on a
 * background thread. While the loader is started, an observer on that table reloads on any change.
 * Stopping or resetting unregisters the observer, and the next start registers it again and
 * reloads.
 */
package briretor.chat.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;

import briretor.chat.model.ParcelableGroup;
import briretor.chat.provider.CatchChatDataStore;

public class ParcelableGroupsLoader extends AsyncTaskLoader<ParcelableGroup[]> {

    private final String mAccountId;
    private final Handler mHandler;
    private final GroupsContentObserver mObserver;


    public ParcelableGroupsLoader(Context context, String accountId) {
        super(context);
        mAccountId = accountId;
        // Bound to the constructing thread's looper; the observer delivers its changes through
        // this handler.
        mHandler = new Handler();
        mObserver = new GroupsContentObserver(this);
    }

    private Handler getHandler() {
        return mHandler;
    }

    @Override
    protected void onStartLoading() {
        final ContentResolver cr = getContext().getContentResolver();
        cr.registerContentObserver(CatchChatDataStore.Groups.Members.CONTENT_URI, true, mObserver);
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        // Registered again on the next start, which also reloads.
        getContext().getContentResolver().unregisterContentObserver(mObserver);
    }

    @Override
    protected void onReset() {
        // Reset only drops the observer; the loader holds no result of its own to release.
        onStopLoading();
    }

    @Override
    public ParcelableGroup[] loadInBackground() {
        // Returns null when the resolver yields no cursor.
        return ParcelableGroup.fromGroupMembers(getContext(), mAccountId);
    }

    private class GroupsContentObserver extends ContentObserver {
        private final ParcelableGroupsLoader mLoader;

        public GroupsContentObserver(ParcelableGroupsLoader loader) {
            super(loader.getHandler());
            mLoader = loader;
        }

        @Override
        public void onChange(boolean selfChange) {
            mLoader.forceLoad();
        }
    }
}

/*
 * Screen for choosing which friends belong to a group. A loader fills a multiple-choice list with
 * friendships, and the rows whose friend is already a stored member of the group are checked.
 * Leaving by back or the home button compares each row the list holds a state for with the stored
 * members. It collects friendship ids to add and to remove and hands them to a background task.
 * That task sends each change to the server, fetches the group again, writes it into the account's
 * Realm and then finishes the activity, so the screen closes only after the save.
 */
package briretor.chat.activity;

import android.accounts.Account;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import briretor.chat.CatchChatApplication;
import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.adapter.ArrayAdapter;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.fragment.ProgressDialogFragment;
import briretor.chat.loader.FriendshipsLoader;
import briretor.chat.model.Friendship;
import briretor.chat.model.Group;
import briretor.chat.model.TaskResponse;
import briretor.chat.model.User;
import briretor.chat.util.ImageLoaderWrapper;
import briretor.chat.util.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

/**
 * The account and group id come from the launching intent's extras "account" and "id".
 */
public class GroupMembersEditorActivity extends BaseThemedActivity implements Constants,
        LoaderManager.LoaderCallbacks<RealmResults<Friendship>> {

    private ListView mListView;
    private GroupMembersEditorListAdapter mAdapter;

    /**
     * Kept so that a back press during a save does not compute and send the changes a second time.
     */
    private SaveGroupTask mSaveGroupTask;

    @Override
    public void onBackPressed() {
        // While a save is running, back closes the screen normally and no new task is started.
        if (mSaveGroupTask != null && mSaveGroupTask.getStatus() == AsyncTask.Status.RUNNING) {
            super.onBackPressed();
            return;
        }
        final Account account = getAccount();
        final long groupId = getGroupId();
        Realm realm = Utils.getRealmForAccount(this, account);
        Group group = realm.where(Group.class).equalTo("id", groupId).findFirst();
        // Rows with no entry in this array are skipped, so only positions the list holds a checked
        // state for can produce a change.
        SparseBooleanArray checkedItemPositions = mListView.getCheckedItemPositions();
        final ArrayList<Long> idsToAdd = new ArrayList<Long>();
        final ArrayList<Long> idsToRemove = new ArrayList<Long>();
        for (int i = 0, j = checkedItemPositions.size(); i < j; i++) {
            int key = checkedItemPositions.keyAt(i);
            boolean value = checkedItemPositions.valueAt(i);
            Friendship friendship = mAdapter.getItem(key);
            long userId = friendship.getFriendId();
            long friendshipId = friendship.getId();
            // Membership is matched by user id, but the lists collect friendship ids, which the
            // server calls take.
            // A group that is not stored locally has no members yet.
            int pos = group != null ? findUserPosition(group.getFriends(), userId) : -1;
            // Example: a checked row whose friend is not a member adds its friendship id; an
            // unchecked row whose friend is a member removes it; a checked existing member or an
            // unchecked non-member changes nothing.
            if (value && pos == -1) {
                idsToAdd.add(friendshipId);
            } else if (!value && pos != -1) {
                idsToRemove.add(friendshipId);
            }
        }
        // The Realm is closed before the task starts; the task opens its own Realm when it stores
        // the result.
        realm.close();
        // The activity stays open until the task's onPostExecute finishes it.
        mSaveGroupTask = new SaveGroupTask(this, account, groupId, idsToAdd, idsToRemove);
        mSaveGroupTask.execute();
    }

    @Override
    public Loader<RealmResults<Friendship>> onCreateLoader(int id, Bundle args) {
        return new FriendshipsLoader(this, getAccount(), null, 2);
    }

    @Override
    public void onLoadFinished(Loader<RealmResults<Friendship>> loader, RealmResults<Friendship> data) {
        // The adapter is refilled in data order, so list positions match indices in data, which
        // findFriendshipPosition relies on.
        mAdapter.clear();
        mAdapter.addAll(data);
        Realm realm = Utils.getRealmForAccount(this, getAccount());
        Group group = realm.where(Group.class).equalTo("id", getGroupId()).findFirst();
        // Choices are cleared first so that checks from an earlier load do not remain at positions
        // that now hold other friendships.
        mListView.clearChoices();
        if (group != null) {
            for (User user : group.getFriends()) {
                int position = findFriendshipPosition(data, user.getId());
                // A member with no loaded friendship has no row to check.
                if (position != -1) {
                    mListView.setItemChecked(position, true);
                }
            }
        }
        realm.close();
    }

    @Override
    public void onLoaderReset(Loader<RealmResults<Friendship>> loader) {
        mAdapter.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button goes through the same save path as back.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_members_editor);
        mAdapter = new GroupMembersEditorListAdapter(this);
        // mListView is already set here because setContentView triggers onContentChanged.
        mListView.setAdapter(mAdapter);
        // Multiple choice mode makes each row's checked state the membership selection that
        // onBackPressed reads.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // One loader, id 0, supplies the friendship list to this activity's callbacks.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mListView = (ListView) findViewById(android.R.id.list);
    }

    /**
     * Linear scan that returns the first row whose friend id equals the user id, or -1 when no row
     * matches.
     */
    private int findFriendshipPosition(List<Friendship> data, long userId) {
        for (int i = 0, j = data.size(); i < j; i++) {
            if (data.get(i).getFriendId() == userId) return i;
        }
        return -1;
    }

    /**
     * Linear scan over the group's members by user id; -1 when the user is not a member.
     */
    private int findUserPosition(List<User> data, long userId) {
        for (int i = 0, j = data.size(); i < j; i++) {
            if (data.get(i).getId() == userId) return i;
        }
        return -1;
    }

    private Account getAccount() {
        return getIntent().getParcelableExtra("account");
    }

    private long getGroupId() {
        // Returns -1 when the extra is missing. With no stored group for the id, every checked row
        // counts as an addition.
        return getIntent().getLongExtra("id", -1);
    }

    /**
     * Runs the membership changes off the main thread while a non-cancelable progress dialog is
     * shown.
     */
    private static class SaveGroupTask extends AsyncTask<Void, Void, TaskResponse<Group>> {
        public final static String DIALOG_FRAGMENT_TAG = "save_groups_progress";
        private final GroupMembersEditorActivity mActivity;
        private final Account mAccount;
        private final long mGroupId;
        private final ArrayList<Long> mIdsToAdd, mIdsToRemove;

        public SaveGroupTask(GroupMembersEditorActivity activity, Account account, long groupId, ArrayList<Long> idsToAdd,
                             ArrayList<Long> idsToRemove) {
            mActivity = activity;
            mAccount = account;
            mGroupId = groupId;
            mIdsToAdd = idsToAdd;
            mIdsToRemove = idsToRemove;
        }

        @Override
        protected TaskResponse<Group> doInBackground(Void... params) {
            CatchChat catchChat = Utils.getCatchChatInstance(mActivity, mAccount);
            // Each add and each remove is sent separately. A failure is logged and the loop moves
            // on, so one rejected id does not stop the rest.
            for (Long id : mIdsToAdd) {
                try {
                    catchChat.addFriendToGroup(mGroupId, id);
                } catch (CatchChatException e) {
                    Log.w("CatchChat", e);
                }
            }
            for (Long id : mIdsToRemove) {
                try {
                    catchChat.removeFriendFromGroup(mGroupId, id);
                } catch (CatchChatException e) {
                    Log.w("CatchChat", e);
                }
            }
            // The group is fetched after all changes so the stored copy reflects the server's
            // state; a failed fetch becomes the response's exception.
            try {
                return TaskResponse.getInstance(catchChat.showGroup(mGroupId));
            } catch (CatchChatException e) {
                return TaskResponse.getInstance(e);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogFragment.show(mActivity, DIALOG_FRAGMENT_TAG).setCancelable(false);
        }

        @Override
        protected void onPostExecute(TaskResponse<Group> result) {
            // The progress dialog is found by the tag it was shown with.
            Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(DIALOG_FRAGMENT_TAG);
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismiss();
            }
            // Only a fetched group is written. Without one, the stored group keeps its old
            // members, and the activity still finishes.
            if (result.hasData()) {
                Realm realm = Utils.getRealmForAccount(mActivity, mAccount);
                realm.beginTransaction();
                realm.copyToRealmOrUpdate(result.getData());
                realm.commitTransaction();
                realm.close();
            }
            mActivity.finish();
            super.onPostExecute(result);
        }
    }

    /**
     * Row adapter that shows each friendship's name and the friend's profile image in the
     * android.R.id.text1 and android.R.id.icon views of the row layout.
     */
    static class GroupMembersEditorListAdapter extends ArrayAdapter<Friendship> {
        private final ImageLoaderWrapper mImageLoader;

        public GroupMembersEditorListAdapter(Context context) {
            super(context, R.layout.list_item_group_member_editor);
            mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // super.getView supplies the row view; the name and image are bound on top of it.
            final View view = super.getView(position, convertView, parent);
            final ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
            final TextView text1 = (TextView) view.findViewById(android.R.id.text1);
            final Friendship friendship = getItem(position);
            text1.setText(friendship.getName());
            mImageLoader.displayProfileImage(friendship.getFriend(), icon);
            return view;
        }
    }
}

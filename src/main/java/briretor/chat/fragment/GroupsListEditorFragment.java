/*
 * Shows one account's groups in a drag-sortable list and saves their order when the fragment is
 * destroyed. A ParcelableGroupsLoader keyed by the account's "id" user data fills
 * ParcelableGroupsListAdapter, and drop moves items within the adapter only. onDestroy hands the
 * adapter's groups in their current order to SaveGroupsTask, which calls saveGroups off the main
 * thread and, when the response carries data, asks BackgroundOperationService to refresh the
 * groups list. Creating or clicking a group opens GroupEditorActivity with the account and a group
 * order.
 */
package briretor.chat.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import briretor.chat.R;
import briretor.chat.activity.GroupEditorActivity;
import briretor.chat.adapter.ParcelableGroupsListAdapter;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.CatchChatResponse;
import briretor.chat.loader.ParcelableGroupsLoader;
import briretor.chat.model.ParcelableGroup;
import briretor.chat.model.TaskResponse;
import briretor.chat.service.BackgroundOperationService;
import briretor.chat.util.Utils;

import com.mobeta.android.dslv.DragSortListView;

import java.util.Arrays;

public class GroupsListEditorFragment extends Fragment implements LoaderManager.LoaderCallbacks<ParcelableGroup[]>,
        AdapterView.OnItemClickListener, DragSortListView.DropListener {

    private View mProgress;
    private DragSortListView mListView;
    private AccountManager mAccountManager;
    private ParcelableGroupsListAdapter mAdapter;

    /**
     * Reads the account id from AccountManager user data, so mAccountManager must be set first;
     * onActivityCreated assigns it before calling initLoader.
     */
    @Override
    public Loader<ParcelableGroup[]> onCreateLoader(int id, Bundle args) {
        final Context context = getActivity();
        final String accountId = mAccountManager.getUserData(getAccount(), "id");
        return new ParcelableGroupsLoader(context, accountId);
    }

    /**
     * Replaces all adapter contents with the loaded array and reveals the list.
     */
    @Override
    public void onLoadFinished(Loader<ParcelableGroup[]> loader, ParcelableGroup[] data) {
        mAdapter.clear();
        mAdapter.addAll(Arrays.asList(data));
        mListView.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<ParcelableGroup[]> loader) {
        mAdapter.clear();
    }

    /**
     * Reads the "account" parcelable from the fragment arguments, which must be set for this
     * fragment.
     */
    private Account getAccount() {
        final Bundle args = getArguments();
        return args.getParcelable("account");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle
            savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friends_groups_editor, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (DragSortListView) view.findViewById(android.R.id.list);
        mProgress = view.findViewById(android.R.id.progress);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        final FragmentActivity activity = getActivity();
        mAccountManager = AccountManager.get(activity);
        mAdapter = new ParcelableGroupsListAdapter(activity);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setDropListener(this);
        // Loader id 0 with no args; the account comes from getAccount inside onCreateLoader.
        getLoaderManager().initLoader(0, null, this);
        mListView.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
    }

    /**
     * Saves on every destroy, even when nothing was dragged, passing an array sized to the adapter
     * count.
     */
    @Override
    public void onDestroy() {
        final SaveGroupsTask task = new SaveGroupsTask(getActivity(), getAccount());
        task.execute(mAdapter.getAsArray(new ParcelableGroup[mAdapter.getCount()]));
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_groups_list_editor, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.create_group: {
                // One past the last item's order, or 0 for an empty list; a last group with order
                // 4 gives 5. It uses the last item rather than the largest order, so after drags
                // it follows whichever group sits last.
                final int newGroupOrder;
                if (mAdapter.isEmpty()) {
                    newGroupOrder = 0;
                } else {
                    final ParcelableGroup group = mAdapter.getItem(mAdapter.getCount() - 1);
                    newGroupOrder = group.getGroupOrder() + 1;
                }
                final Intent intent = new Intent(getActivity(), GroupEditorActivity.class);
                intent.putExtra("account", getAccount());
                intent.putExtra("group_order", newGroupOrder);
                startActivity(intent);
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Opens the editor for the clicked group, identified by its group order.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ParcelableGroup group = mAdapter.getItem(position);
        final Intent intent = new Intent(getActivity(), GroupEditorActivity.class);
        intent.putExtra("account", getAccount());
        intent.putExtra("group_order", group.getGroupOrder());
        startActivity(intent);
    }

    /**
     * Reorders by removing the item at from and inserting it at to; the server sees the new order
     * only when onDestroy saves.
     */
    @Override
    public void drop(int from, int to) {
        final ParcelableGroup item = mAdapter.getItem(from);
        mAdapter.remove(from);
        mAdapter.insert(item, to);
    }

    /**
     * Static, so it holds only the context and account passed in, not the fragment, and can finish
     * after the fragment is gone.
     */
    private static class SaveGroupsTask extends AsyncTask<ParcelableGroup, Void, TaskResponse<CatchChatResponse>> {
        private final Context mContext;
        private final Account mAccount;

        SaveGroupsTask(Context context, Account account) {
            mContext = context;
            mAccount = account;
        }

        @Override
        protected TaskResponse<CatchChatResponse> doInBackground(ParcelableGroup... groups) {
            // saveGroups runs on the worker thread; a CatchChatException is wrapped in the
            // TaskResponse instead of thrown.
            final CatchChat catchChat = Utils.getCatchChatInstance(mContext, mAccount);
            try {
                final CatchChatResponse response = catchChat.saveGroups(groups);
                return TaskResponse.getInstance(response);
            } catch (CatchChatException e) {
                return TaskResponse.getInstance(e);
            }
        }

        @Override
        protected void onPostExecute(TaskResponse<CatchChatResponse> result) {
            super.onPostExecute(result);
            // Refreshes only when the response carries data, so nothing is refreshed after a
            // failed save.
            if (!result.hasData()) return;
            BackgroundOperationService.refreshGroupsList(mContext, mAccount);
        }


    }
}

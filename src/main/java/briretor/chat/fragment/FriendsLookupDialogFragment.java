/*
 * Shows a searchable dialog listing an account's friendships, loaded through a single Loader (id
 * 0) that is restarted whenever the search text changes. The views are looked up in onViewCreated
 * and then wired in onActivityCreated, which starts the first unfiltered load; onLoadFinished
 * swaps the results into the adapter and hides the progress view. Picking a friend sets that
 * friendship's send time to now inside a Realm transaction, shows a toast and closes the dialog.
 * The soft keyboard is shown when the dialog appears and hidden on dismissal.
 */
package briretor.chat.fragment;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.adapter.FriendsListAdapter;
import briretor.chat.loader.FriendshipsLoader;
import briretor.chat.model.Friendship;
import briretor.chat.util.Utils;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Date;

public class FriendsLookupDialogFragment extends DialogFragment
        implements Constants, LoaderManager.LoaderCallbacks<RealmResults<Friendship>>,
        AdapterView.OnItemClickListener, TextWatcher {

    private ListView mListView;
    private View mProgress;
    private EditText mSearchView;
    private FriendsListAdapter mAdapter;
    private SharedPreferences mPreferences;

    private boolean mLoaderInitialized;

    public FriendsLookupDialogFragment() {
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every keystroke restarts the loader, so the list follows the current text; an empty
        // field reloads without a filter.
        loadFriends(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                InputMethodManager im = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Runs only once the dialog is shown, since the search field must be on screen
                // before the keyboard can attach to it.
                im.showSoftInput(mSearchView, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(mSearchView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final FragmentActivity activity = getActivity();
        // Depends on onViewCreated having already set mSearchView and mListView, which it has by
        // this point in the fragment lifecycle.
        mPreferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        mSearchView.addTextChangedListener(this);
        mAdapter = new FriendsListAdapter(activity);
        mListView.setAdapter(mAdapter);
        mListView.setVisibility(View.GONE);
        mListView.setOnItemClickListener(this);
        mProgress.setVisibility(View.VISIBLE);
        // The list stays hidden behind the progress view until this first load finishes.
        loadFriends(null);
    }

    @Override
    public Loader<RealmResults<Friendship>> onCreateLoader(int id, Bundle args) {
        final FragmentActivity activity = getActivity();
        final Account selectedAccount = getAccount();
        // Both a missing key and an empty string become a null query, passed to the loader as "no
        // filter".
        final String query = args != null && !TextUtils.isEmpty(args.getString("query")) ?
                args.getString("query") : null;
        return new FriendshipsLoader(activity, selectedAccount, query, 2);
    }

    @Override
    public void onLoadFinished(Loader<RealmResults<Friendship>> loader, RealmResults<Friendship> data) {
        // Replaces the previous results rather than appending, so each new query shows only its
        // own matches.
        mAdapter.clear();
        mAdapter.addAll(data);
        mListView.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onLoaderReset(Loader<RealmResults<Friendship>> loader) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_friends_lookup, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mProgress = view.findViewById(android.R.id.progress);
        mSearchView = (EditText) view.findViewById(R.id.edit_search_query);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final FragmentActivity activity = getActivity();
        Realm realm = Utils.getRealmForAccount(activity, getAccount());
        // Realm only allows changes to managed objects inside a write transaction, so the item is
        // changed between begin and commit, and the instance is closed afterwards.
        realm.beginTransaction();
        final Friendship friendship = mAdapter.getItem(position);
        friendship.setSendAt(new Date());
        realm.commitTransaction();
        realm.close();
        Toast.makeText(activity, R.string.user_put_on_top, Toast.LENGTH_SHORT).show();
        dismiss();
    }

    private Account getAccount() {
        // Requires the caller to have put the account under "account" in the arguments; with no
        // arguments this throws.
        return getArguments().getParcelable("account");
    }

    private void loadFriends(String query) {
        final LoaderManager lm = getLoaderManager();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(query)) {
            args.putString("query", query);
        }
        // The first call uses initLoader; later calls use restartLoader, because initLoader would
        // reuse the existing loader and ignore the new query arguments.
        if (!mLoaderInitialized) {
            mLoaderInitialized = true;
            lm.initLoader(0, args, this);
        } else {
            lm.restartLoader(0, args, this);
        }
    }
}

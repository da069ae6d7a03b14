/*
 * Lets the user choose a new username after the current one was rejected. The change button is
 * enabled only while the typed text passes Utils.isValidUsername, and clicking it starts
 * ChangeUsernameTask with the account from the intent's "account" extra. The task sends the new
 * name through CatchChat on a background thread and shows a non-cancelable progress dialog
 * meanwhile. On success it deletes the stored account and adds it back under the new name with the
 * same avatar, nickname, id and auth token. It then opens MainActivity and closes this screen.
 */
package briretor.chat.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.User;
import briretor.chat.fragment.ProgressDialogFragment;
import briretor.chat.model.TaskResponse;
import briretor.chat.util.Utils;

import java.io.IOException;

public class UsernameNotValidActivity extends BaseThemedFragmentActivity implements Constants,
		View.OnClickListener, TextWatcher {

	private View mCancelButton, mChangeButton;
	private EditText mEditUsername;

	/**
	 * Keeps the most recently started task so that a click while it is still running can be
	 * detected.
	 */
	private ChangeUsernameTask mTask;

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateChangeButton();
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.cancel: {
				finish();
				break;
			}
			case R.id.change: {
				// Ignoring clicks during a running request keeps two renames of the same account
				// from overlapping.
				if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) return;
				final Account account = getAccount();
				final String username = mEditUsername.getText().toString();
				mTask = new ChangeUsernameTask(this, account, username);
				mTask.execute();
				break;
			}
		}
	}

	/**
	 * setContentView triggers this callback, so the views are bound before onCreate attaches the
	 * listeners to them.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mCancelButton = findViewById(R.id.cancel);
		mChangeButton = findViewById(R.id.change);
		mEditUsername = (EditText) findViewById(R.id.edit_username);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_username_not_valid);
		mCancelButton.setOnClickListener(this);
		mChangeButton.setOnClickListener(this);
		mEditUsername.addTextChangedListener(this);
		// Sets the initial enabled state, because the text watcher only fires on later edits.
		updateChangeButton();
	}

	private Account getAccount() {
		return getIntent().getParcelableExtra("account");
	}

	private void updateChangeButton() {
		mChangeButton.setEnabled(Utils.isValidUsername(mEditUsername.getText()));
	}

	/**
	 * Renames the account on the server off the main thread, then swaps the local account on the
	 * main thread.
	 */
	private static class ChangeUsernameTask extends AsyncTask<Void, Void, TaskResponse<User>> {

		private static final String FRAGMENT_TAG = "edit_username_progress";
		private final UsernameNotValidActivity mActivity;
		private final Account mAccount;
		private final String mUsername;

		public ChangeUsernameTask(UsernameNotValidActivity activity, Account account, String username) {
			mActivity = activity;
			mAccount = account;
			mUsername = username;
		}

		@Override
		protected TaskResponse<User> doInBackground(Void... params) {
			final CatchChat catchChat = Utils.getCatchChatInstance(mActivity, mAccount);
			try {
				// A CatchChatException is wrapped in the response instead of thrown, so
				// onPostExecute can tell a result from an error.
				return TaskResponse.getInstance(catchChat.updateUsername(mUsername));
			} catch (CatchChatException e) {
				return TaskResponse.getInstance(e);
			}
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogFragment.show(mActivity, FRAGMENT_TAG).setCancelable(false);
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(TaskResponse<User> result) {
			super.onPostExecute(result);
			// Looks up the dialog by the same tag used in onPreExecute.
			final Fragment f = mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
			if (f instanceof DialogFragment) {
				((DialogFragment) f).dismiss();
			}
			if (result.hasData()) {
				final AccountManager am = AccountManager.get(mActivity);
				// These values are read before removal, because removing an account also drops its
				// user data and cached auth token.
				final String accountId = am.getUserData(mAccount, "id");
				final String accountToken = am.peekAuthToken(mAccount, "briretor.chat.account:auth_token");
				final Bundle userData = new Bundle();
				userData.putString("avatar", am.getUserData(mAccount, "avatar"));
				userData.putString("nickname", am.getUserData(mAccount, "nickname"));
				userData.putString("id", accountId);
				// Re-create the account under the new username, keeping its user data and auth token
				am.removeAccount(mAccount, new AccountManagerCallback<Boolean>() {
					@Override
					public void run(AccountManagerFuture<Boolean> future) {
						try {
							// Only a true result re-creates the account; on false the screen stays
							// open with nothing changed.
							if (future.getResult()) {
								final Account newAccount = new Account(mUsername, "briretor.chat.account");
								am.addAccountExplicitly(newAccount, null, userData);
								am.setAuthToken(newAccount, "briretor.chat.account:auth_token", accountToken);
								// The new account becomes current only when no current account is
								// set.
								if (Utils.getCurrentAccount(mActivity) == null) {
									Utils.setCurrentAccount(mActivity, newAccount);
								}
								final Intent intent = new Intent(mActivity, MainActivity.class);
								mActivity.startActivity(intent);
								mActivity.finish();
							}
						} catch (OperationCanceledException | IOException | AuthenticatorException e) {
							e.printStackTrace();
						}
					}
				}, new Handler());
			} else if (result.hasException()) {
				// A failed request is only logged, and the screen stays open so another name can
				// be tried.
				Log.w("CatchChat", result.getException());
			}
		}
	}
}

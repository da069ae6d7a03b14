/*
 * Edits one contact group, picked by the "account" and "group_order" intent extras, in a
 * sticky-header grid of current members and candidate users loaded by
 * GroupMembersEditorCursorLoader. Tapping a member deletes that member's row from the
 * group-members table; tapping any other user inserts a row with the next member order, and the
 * loader then refreshes the grid. The group name lives in mGroupName, set from saved state, the
 * stored group or a default, changed through the rename dialog, and written to every member row of
 * the group only in onDestroy. The delete dialog removes all member rows of the group and finishes
 * the activity.
 */
package briretor.chat.activity;

import android.accounts.Account;
import android.app.ActionBar;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.adapter.GroupMembersEditorGridAdapter;
import briretor.chat.dialog.CatchChatAlertDialog;
import briretor.chat.loader.GroupMembersEditorCursorLoader;
import briretor.chat.model.ParcelableGroup;
import briretor.chat.model.ParcelableUser;
import briretor.chat.provider.CatchChatDataStore;
import briretor.chat.util.ParseUtils;
import briretor.chat.util.ThemeUtils;
import briretor.chat.util.Utils;
import briretor.chat.util.content.ContentValuesCreator;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.Locale;

public class GroupEditorActivity extends BaseFragmentActivity implements Constants,
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener,
		StickyGridHeadersGridView.OnHeaderClickListener {

	private StickyGridHeadersGridView mGridView;
	private GroupMembersEditorGridAdapter mAdapter;
	private String mGroupName;

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mGridView = (StickyGridHeadersGridView) findViewById(R.id.group_members_grid);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_group_editor, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		boolean result = true;
		switch (itemId) {
			case android.R.id.home: {
				onBackPressed();
				break;
			}
			case R.id.delete: {
				final Intent intent = getIntent();
				// A missing extra gives group order -1, which is then used as-is in the dialog's
				// arguments.
				final int groupOrder = intent.getIntExtra("group_order", -1);
				final Account account = intent.getParcelableExtra("account");
				DeleteGroupConfirmDialogFragment.show(this, account, groupOrder);
				break;
			}
			case R.id.rename: {
				final Intent intent = getIntent();
				final int groupOrder = intent.getIntExtra("group_order", -1);
				final Account account = intent.getParcelableExtra("account");
				EditGroupNameDialogFragment.show(this, account, groupOrder);
				break;
			}
			default:
				// Items not handled above go to the superclass and its result is returned; the
				// three handled items always return true.
				result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onTitleChanged(final CharSequence title, final int color) {
		super.onTitleChanged(title, color);
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			// The action bar logo is rebuilt from the title on every title change, including each
			// call to setGroupName.
			actionBar.setLogo(ThemeUtils.createActionBarTitleLogo(this, title));
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_editor);
		// The adapter must exist before setGroupName runs below, since that method forwards the
		// name to it; mGridView was already filled by onContentChanged during setContentView.
		mAdapter = new GroupMembersEditorGridAdapter(this);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnHeaderClickListener(this);
		final Intent intent = getIntent();
		final Bundle args = new Bundle();
		final int groupOrder = intent.getIntExtra("group_order", -1);
		final Account account = intent.getParcelableExtra("account");
		args.putInt("group_order", groupOrder);
		args.putParcelable("account", account);
		// On recreation the saved name wins, so a rename not yet written in onDestroy survives;
		// otherwise the stored group's name is used, or the default new-group string when no group
		// has this order.
		if (savedInstanceState != null) {
			setGroupName(savedInstanceState.getString("name"));
		} else {
			final String accountId = Utils.getAccountId(this, account);
			final ParcelableGroup group = ParcelableGroup.fromGroupOrder(this, accountId, groupOrder);
			if (group != null) {
				setGroupName(group.getName());
			} else {
				setGroupName(getString(R.string.new_group));
			}
		}
		// The bundle hands the account and group order to onCreateLoader.
		getSupportLoaderManager().initLoader(0, args, this);
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the pending name that onCreate restores.
		outState.putString("name", mGroupName);
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		final Account account = args.getParcelable("account");
		final int groupOrder = args.getInt("group_order", -1);
		return new GroupMembersEditorCursorLoader(this, account, groupOrder);
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
		mAdapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		mAdapter.changeCursor(null);
	}

	@Override
	protected void onDestroy() {
		// The name reaches the provider only here, by setting group_name on every member row
		// matching the account and group order; a group with no member rows has nothing to update,
		// for example after the delete dialog removed them.
		if (mGroupName != null) {
			final ContentResolver cr = getContentResolver();
			final Intent intent = getIntent();
			final Account account = intent.getParcelableExtra("account");
			final int groupOrder = intent.getIntExtra("group_order", -1);
			final String accountId = Utils.getAccountId(this, account);
			// The account id is bound as an argument while the int group order is formatted
			// straight into the clause; with group order 3 the clause is "account_id = ? AND
			// group_order = 3".
			final String where = String.format(Locale.ROOT, "%s = ? AND %s = %d",
					"account_id", "group_order", groupOrder);
			final String[] whereArgs = {accountId};
			final ContentValues values = new ContentValues();
			values.put("group_name", mGroupName);
			cr.update(CatchChatDataStore.Groups.Members.CONTENT_URI, values, where, whereArgs);
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position,
							final long id) {
		final ContentResolver cr = getContentResolver();
		final Intent intent = getIntent();
		final int groupOrder = intent.getIntExtra("group_order", -1);
		final Account account = intent.getParcelableExtra("account");
		final String accountId = Utils.getAccountId(this, account);
		// The stored group is looked up only for its name, copied into a new member row; when no
		// group exists the row gets a null group_name rather than mGroupName.
		final ParcelableGroup group = ParcelableGroup.fromGroupOrder(this, accountId, groupOrder);
		final ParcelableUser user = mAdapter.getUser(position);
		// The member section is expected to fill the first positions: with 4 members, positions 0
		// to 3 delete that member and position 4 onward add a user.
		if (position < mAdapter.getCountForHeader(GroupMembersEditorGridAdapter.HEADER_POSITION_GROUP_MEMBER)) {
			final String where = String.format(Locale.ROOT, "%s = ? AND %s = ? AND %s = %d",
					"account_id", "user_id", "group_order", groupOrder);
			final String[] whereArgs = {accountId, user.getId()};
			cr.delete(CatchChatDataStore.Groups.Members.CONTENT_URI, where, whereArgs);
		} else {
			final int membersCount = mAdapter.getMembersCount();
			final ContentValues values = ContentValuesCreator.fromUser(user, accountId);
			values.put("group_order", groupOrder);
			values.put("group_name", group != null ? group.getName() : null);
			// The new member's order is the current member count, appending it at the end; with 4
			// members the new row gets member_order 4.
			values.put("member_order", membersCount);
			cr.insert(CatchChatDataStore.Groups.Members.CONTENT_URI, values);
		}
	}

	/**
	 * Updates the field, the adapter's header and the window title together; mAdapter must already
	 * exist, so this works only after onCreate has created it.
	 */
	public void setGroupName(final String groupName) {
		mGroupName = groupName;
		mAdapter.setGroupName(groupName);
		setTitle(getString(R.string.edit_group_name, groupName));
	}

	@Override
	public void onHeaderClick(final AdapterView<?> parent, final View view, final long id) {
		// Only the name header opens the rename dialog; clicks on other headers do nothing.
		if (id == GroupMembersEditorGridAdapter.HEADER_POSITION_NAME) {
			final Intent intent = getIntent();
			final int groupOrder = intent.getIntExtra("group_order", -1);
			final Account account = intent.getParcelableExtra("account");
			EditGroupNameDialogFragment.show(this, account, groupOrder);
		}
	}

	/**
	 * Confirms deletion of the whole group; the account and group order travel in the fragment
	 * arguments rather than fields, so they are kept if the fragment is recreated.
	 */
	public static final class DeleteGroupConfirmDialogFragment extends DialogFragment implements
			DialogInterface.OnClickListener {

		public static DeleteGroupConfirmDialogFragment show(final FragmentActivity activity,
															final Account account,
															final int groupOrder) {
			final Bundle args = new Bundle();
			args.putParcelable("account", account);
			args.putInt("group_order", groupOrder);
			final DeleteGroupConfirmDialogFragment f = new DeleteGroupConfirmDialogFragment();
			f.setArguments(args);
			f.show(activity.getSupportFragmentManager(), "delete_group_confirm");
			return f;
		}

		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			final FragmentActivity activity = getActivity();
			final ContentResolver cr = activity.getContentResolver();
			final Bundle args = getArguments();
			final Account account = args.getParcelable("account");
			final int groupOrder = args.getInt("group_order");
			final String accountId = Utils.getAccountId(activity, account);
			final String where = String.format(Locale.ROOT, "%s = ? AND %s = %d", "account_id",
					"group_order", groupOrder);
			final String[] whereArgs = {accountId};
			cr.delete(CatchChatDataStore.Groups.Members.CONTENT_URI, where, whereArgs);
			activity.finish();
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final CatchChatAlertDialog.Builder builder = new CatchChatAlertDialog.Builder(getActivity());
			builder.setTitle(R.string.delete_group);
			builder.setMessage(R.string.delete_group_confirm_message);
			builder.setPositiveButton(android.R.string.ok, this);
			// A null listener makes cancel just dismiss the dialog.
			builder.setNegativeButton(android.R.string.cancel, null);
			return builder.create();
		}

	}

	/**
	 * Asks for a new group name and hands it to the host activity, which stores it later; the OK
	 * button is enabled only while the text field is non-empty.
	 */
	public static final class EditGroupNameDialogFragment extends DialogFragment implements
			DialogInterface.OnShowListener, TextWatcher, View.OnClickListener {

		public static EditGroupNameDialogFragment show(final FragmentActivity activity,
													   final Account account,
													   final int groupOrder) {
			final Bundle args = new Bundle();
			args.putParcelable("account", account);
			args.putInt("group_order", groupOrder);
			final EditGroupNameDialogFragment f = new EditGroupNameDialogFragment();
			f.setArguments(args);
			f.show(activity.getSupportFragmentManager(), "edit_group_name_confirm");
			return f;
		}

		@Override
		public void onShow(final DialogInterface dialog) {
			// The positive button was built with a null listener, so its click handler is replaced
			// here once the dialog is shown, letting onClick decide when to dismiss; the initial
			// enabled state is set at the same time.
			if (dialog instanceof CatchChatAlertDialog) {
				final CatchChatAlertDialog alertDialog = (CatchChatAlertDialog) dialog;
				final Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				button.setOnClickListener(this);
				updateOkButton();
			}
		}

		private void updateOkButton() {
			final Dialog dialog = getDialog();
			// instanceof is false when getDialog returns null, so calls made before the dialog is
			// available do nothing and onShow sets the state later.
			if (dialog instanceof CatchChatAlertDialog) {
				final CatchChatAlertDialog alertDialog = (CatchChatAlertDialog) dialog;
				final Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				final EditText editGroupName = (EditText) alertDialog.findViewById(R.id.edit_group_name);
				if (button != null && editGroupName != null) {
					button.setEnabled(editGroupName.length() > 0);
				}
			}
		}

		@Override
		public void beforeTextChanged(final CharSequence s, final int start, final int count,
									  final int after) {

		}

		@Override
		public void onTextChanged(final CharSequence s, final int start, final int before,
								  final int count) {
			updateOkButton();
		}

		@Override
		public void afterTextChanged(final Editable s) {

		}

		@NonNull
		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final FragmentActivity activity = getActivity();
			final CatchChatAlertDialog.Builder builder = new CatchChatAlertDialog.Builder(activity);
			final LayoutInflater inflater = activity.getLayoutInflater();
			builder.setTitle(R.string.rename);
			builder.setView(inflater.inflate(R.layout.dialog_edit_group_name, null));
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setNegativeButton(android.R.string.cancel, null);
			final CatchChatAlertDialog dialog = builder.create();
			dialog.setOnShowListener(this);
			final EditText editGroupName = (EditText) dialog.findViewById(R.id.edit_group_name);
			// The watcher is attached before setText below, so the prefilled text also passes
			// through onTextChanged.
			editGroupName.addTextChangedListener(this);
			final Bundle args = getArguments();
			final Account account = args.getParcelable("account");
			final int groupOrder = args.getInt("group_order");
			final String accountId = Utils.getAccountId(activity, account);
			final ParcelableGroup group = ParcelableGroup.fromGroupOrder(activity, accountId, groupOrder);
			if (group != null) {
				editGroupName.setText(group.getName());
			} else {
				editGroupName.setText(R.string.new_group);
			}
			// Selects the whole name so typing replaces it.
			editGroupName.setSelection(0, editGroupName.length());
			return dialog;
		}

		@Override
		public void onClick(final View v) {
			final Dialog dialog = getDialog();
			final FragmentActivity activity = getActivity();
			// Returns when the fragment is detached or has no dialog, since both are needed below.
			if (activity == null || dialog == null) return;
			final EditText editGroupName = (EditText) dialog.findViewById(R.id.edit_group_name);
			// The parsed name is passed to the host, which must be a GroupEditorActivity for the
			// cast on the next line; the name is not written to the provider here.
			final String groupName = ParseUtils.parseString(editGroupName.getText());
			((GroupEditorActivity) activity).setGroupName(groupName);
			dismiss();
		}
	}
}

/*
 * Asks for a group name and stores the given users as members of a new group in the content
 * provider for the account. The OK button's listener is set in onShow, and the button stays
 * disabled while the name field is empty. On click, the new group's sort order is one more than
 * the highest existing order for the account. Each member's position is its index in the users
 * array, the rows are bulk-inserted, and the dialog is dismissed.
 */
package briretor.chat.fragment;

import android.accounts.Account;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.dialog.CatchChatAlertDialog;
import briretor.chat.model.ParcelableUser;
import briretor.chat.provider.CatchChatDataStore;
import briretor.chat.util.ParseUtils;
import briretor.chat.util.Utils;
import briretor.chat.util.content.ContentResolverUtils;
import briretor.chat.util.content.ContentValuesCreator;

import java.util.Locale;

public final class CreateGroupDialogFragment extends DialogFragment implements Constants,
        DialogInterface.OnShowListener, TextWatcher, View.OnClickListener {

    @Override
    public void onShow(final DialogInterface dialog) {
        if (dialog instanceof CatchChatAlertDialog) {
            final Button button = ((CatchChatAlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            button.setOnClickListener(this);
            updateOkButton();
        }
    }

    /**
     * The button and the field are null-checked because this can run from the text watcher before
     * the dialog is showing.
     */
    private void updateOkButton() {
        final Dialog dialog = getDialog();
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
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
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

        builder.setTitle(R.string.new_group);
        builder.setView(inflater.inflate(R.layout.dialog_edit_group_name, null));
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        final CatchChatAlertDialog dialog = builder.create();
        dialog.setOnShowListener(this);
        final EditText editGroupName = (EditText) dialog.findViewById(R.id.edit_group_name);
        editGroupName.addTextChangedListener(this);
        return dialog;
    }

    @Override
    public void onClick(final View v) {
        final Dialog dialog = getDialog();
        final FragmentActivity activity = getActivity();
        // Nothing happens if the fragment is detached or the dialog is gone.
        if (activity == null || dialog == null) return;
        final EditText editGroupName = (EditText) dialog.findViewById(R.id.edit_group_name);
        final String groupName = ParseUtils.parseString(editGroupName.getText());
        final Bundle args = getArguments();

        final Account account = args.getParcelable("account");
        // A Bundle can return the stored array as plain Parcelable[], so Utils.newParcelableArray
        // rebuilds it as ParcelableUser[] using the CREATOR.
        final ParcelableUser[] users = Utils.newParcelableArray(args.getParcelableArray("users"), ParcelableUser.CREATOR);
        final String accountId = Utils.getAccountId(activity, account);
        final ContentResolver cr = activity.getContentResolver();
        final ContentValues[] values = new ContentValues[users.length];
        final String[] groupProjection = new String[]{"sort_order"};
        final String groupSelection = String.format(Locale.ROOT, "%s = ?", "account_id");
        final String[] groupSelectionArgs = new String[]{accountId};
        // The rows are sorted by ascending sort_order, so the last row holds the highest value.
        // For example, if the last row is 4 the new group gets 5, and if the account has no groups
        // it gets 0.
        final Cursor groupCursor = cr.query(CatchChatDataStore.Groups.CONTENT_URI, groupProjection, groupSelection,
                groupSelectionArgs, "sort_order");
        final int groupOrder;
        if (groupCursor.moveToLast()) {
            groupOrder = groupCursor.getInt(0) + 1;
        } else {
            groupOrder = 0;
        }
        groupCursor.close();
        // Every member row shares the same group name and order and differs only in position. For
        // example, three users get positions 0, 1 and 2.
        for (int i = 0, j = users.length; i < j; i++) {
            final ParcelableUser user = users[i];
            values[i] = ContentValuesCreator.fromGroupMember(user, accountId, groupName, groupOrder, i);
        }
        ContentResolverUtils.bulkInsert(cr, CatchChatDataStore.Groups.Members.CONTENT_URI, values);
        // The dialog is dismissed only after the insert call returns.
        dismiss();
    }

    /**
     * The users are stored as an array, which is why onClick has to rebuild the typed array.
     */
    public static CreateGroupDialogFragment show(final FragmentManager fm, final Account account,
                                                 final ParcelableUser... users) {
        final Bundle args = new Bundle();
        args.putParcelable("account", account);
        args.putParcelableArray("users", users);
        final CreateGroupDialogFragment df = new CreateGroupDialogFragment();
        df.setArguments(args);
        df.show(fm, "create_group");
        return df;
    }

}

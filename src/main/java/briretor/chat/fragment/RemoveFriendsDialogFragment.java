/*
 * Asks the user to confirm removing one or more friends and, on OK, hands the users to
 * RemoveFriendsTask under the given account. show stores the account and users in the fragment's
 * arguments, and both onCreateDialog and onClick read them back from there.
 */
package briretor.chat.fragment;

import android.accounts.Account;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import briretor.chat.R;
import briretor.chat.api.User;
import briretor.chat.dialog.CatchChatAlertDialog;
import briretor.chat.model.ParcelableUser;
import briretor.chat.util.task.RemoveFriendsTask;

import java.util.ArrayList;

public class RemoveFriendsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {


    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button has this listener, so a call here means the user pressed OK.
        final Bundle args = getArguments();
        final Account account = args.getParcelable("account");
        final ArrayList<ParcelableUser> users = args.getParcelableArrayList("users");
        new RemoveFriendsTask(getActivity(), account).execute(users.toArray(new User[users.size()]));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<ParcelableUser> users = getArguments().getParcelableArrayList("users");
        final Context context = getActivity();
        final CatchChatAlertDialog.Builder builder = new CatchChatAlertDialog.Builder(context);
        // More than one user selects the plural title and message; one or zero users selects the
        // singular.
        if (users.size() > 1) {
            builder.setTitle(R.string.remove_friends);
            builder.setMessage(R.string.remove_friends_message);
        } else {
            builder.setTitle(R.string.remove_friend);
            builder.setMessage(R.string.remove_friend_message);
        }
        builder.setPositiveButton(android.R.string.ok, this);
        // Cancel has no listener, so it only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    public static RemoveFriendsDialogFragment show(FragmentManager fm, Account account,
                                                   ArrayList<? extends ParcelableUser> users) {
        final RemoveFriendsDialogFragment df = new RemoveFriendsDialogFragment();
        final Bundle args = new Bundle();
        args.putParcelable("account", account);
        args.putParcelableArrayList("users", users);
        df.setArguments(args);
        // Shown under the tag remove_friends.
        df.show(fm, "remove_friends");
        return df;
    }
}

/*
 * Asks the user to confirm unblocking one or more users and, on OK, runs UpdateBlockStateTask for
 * them under the given account, passing false as its flag. The show overloads put the account and
 * users into the arguments. onCreateDialog reads them for singular or plural wording, and onClick
 * reads them to start the task.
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
import briretor.chat.util.task.UpdateBlockStateTask;

import java.util.ArrayList;

public class UnblockFriendsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<ParcelableUser> users = getArguments().getParcelableArrayList("users");
        final Context context = getActivity();
        final CatchChatAlertDialog.Builder builder = new CatchChatAlertDialog.Builder(context);
        // More than one user selects the plural title and message; otherwise the singular is used.
        if (users.size() > 1) {
            builder.setTitle(R.string.unblock_friends);
            builder.setMessage(R.string.unblock_friends_message);
        } else {
            builder.setTitle(R.string.unblock_friend);
            builder.setMessage(R.string.unblock_friend_message);
        }
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Called only for OK, since cancel has no listener.
        final Bundle args = getArguments();
        final Account account = args.getParcelable("account");
        final ArrayList<ParcelableUser> users = args.getParcelableArrayList("users");
        // The list is turned into a User array for the task's varargs.
        new UpdateBlockStateTask(getActivity(), account, false).execute(users.toArray(new User[users.size()]));
    }

    public static UnblockFriendsDialogFragment show(FragmentManager fm, Account account,
                                                    ArrayList<? extends ParcelableUser> users) {
        final UnblockFriendsDialogFragment df = new UnblockFriendsDialogFragment();
        final Bundle args = new Bundle();
        args.putParcelable("account", account);
        args.putParcelableArrayList("users", users);
        df.setArguments(args);
        // Shown under the tag unblock_friends.
        df.show(fm, "unblock_friends");
        return df;
    }

    public static UnblockFriendsDialogFragment show(FragmentManager fm, Account account,
                                                    ParcelableUser... users) {
        // The varargs form copies the users into a list in order and passes it to the list
        // overload.
        final ArrayList<ParcelableUser> list = new ArrayList<>(users.length);
        for (ParcelableUser user : users) {
            list.add(user);
        }
        return show(fm, account, list);
    }
}

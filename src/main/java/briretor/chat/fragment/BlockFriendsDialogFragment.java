/*
 * Asks the user to confirm blocking one or more users, then runs UpdateBlockStateTask on every
 * user stored in the arguments. The title and message switch between singular and plural strings
 * by the number of users. Both show() overloads put the users into the arguments as an ArrayList,
 * which is where onCreateDialog and onClick read them.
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

public class BlockFriendsDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public static BlockFriendsDialogFragment show(final FragmentManager fm, final Account account,
                                                  final ArrayList<? extends ParcelableUser> users) {
        final BlockFriendsDialogFragment df = new BlockFriendsDialogFragment();
        final Bundle args = new Bundle();
        args.putParcelable("account", account);
        args.putParcelableArrayList("users", users);
        df.setArguments(args);
        df.show(fm, "block_friends");
        return df;
    }

    /**
     * The varargs overload copies the users into an ArrayList so that both overloads store the
     * arguments in the same form.
     */
    public static BlockFriendsDialogFragment show(final FragmentManager fm, final Account account,
                                                  final ParcelableUser... users) {
        final ArrayList<ParcelableUser> list = new ArrayList<>();
        for (final ParcelableUser user : users) {
            list.add(user);
        }
        return show(fm, account, list);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final ArrayList<ParcelableUser> users = getArguments().getParcelableArrayList("users");
        final Context context = getActivity();
        final CatchChatAlertDialog.Builder builder = new CatchChatAlertDialog.Builder(context);
        // Two or more users get the plural strings. One user, or an empty list, gets the singular
        // ones.
        if (users.size() > 1) {
            builder.setTitle(R.string.block_friends);
            builder.setMessage(R.string.block_friends_message);
        } else {
            builder.setTitle(R.string.block_friend);
            builder.setMessage(R.string.block_friend_message);
        }
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        final Bundle args = getArguments();
        final Account account = args.getParcelable("account");
        final ArrayList<ParcelableUser> users = args.getParcelableArrayList("users");
        // The true flag asks the task to block. All users are passed to the task in a single
        // execute call.
        final UpdateBlockStateTask task = new UpdateBlockStateTask(getActivity(), account, true);
        task.execute(users.toArray(new User[users.size()]));
    }
}

/*
 * Loads the account's friends from the remote API on a background thread and wraps each one as a
 * parcelable user. On success the response holds the list. An API exception is returned inside the
 * response instead of being thrown, so callers must check which of the two they got.
 */
package briretor.chat.loader;

import android.accounts.Account;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.Contacts;
import briretor.chat.api.User;
import briretor.chat.model.ParcelableUser;
import briretor.chat.model.TaskResponse;
import briretor.chat.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class FriendsListLoader extends AsyncTaskLoader<TaskResponse<List<ParcelableUser>>> {


    private final Account mAccount;

    public FriendsListLoader(Context context, Account account) {
        super(context);
        mAccount = account;
    }

    @Override
    protected void onStartLoading() {
        // Fetches anew on every start, without first delivering an earlier result.
        forceLoad();
    }

    @Override
    public TaskResponse<List<ParcelableUser>> loadInBackground() {
        final Context context = getContext();
        final CatchChat catchChat = Utils.getCatchChatInstance(context, mAccount);
        try {
            final Contacts contacts = catchChat.getUsersFriends();
            final List<ParcelableUser> resultList = new ArrayList<>();
            // Each friend becomes one ParcelableUser, in the order the contacts are iterated.
            for (User friend : contacts) {
                resultList.add(new ParcelableUser(friend));
            }
            return TaskResponse.getInstance(resultList);
        } catch (CatchChatException e) {
            return TaskResponse.getInstance(e);
        }
    }
}

/*
 * Looks up one user by exact username through the remote API on a background thread and delivers
 * the result as a list.
 */
package briretor.chat.loader;

import android.accounts.Account;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import briretor.chat.Constants;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.model.ParcelableUser;
import briretor.chat.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class UsersSearchLoader extends AsyncTaskLoader<List<ParcelableUser>> implements Constants {


    private final Account mAccount;
    private final String mQuery;

    public UsersSearchLoader(Context context, Account account, String query) {
        super(context);
        mAccount = account;
        mQuery = query;
    }

    @Override
    protected void onStartLoading() {

        // Searches again on every start.
        forceLoad();
    }

    @Override
    public List<ParcelableUser> loadInBackground() {
        final CatchChat catchChat = Utils.getCatchChatInstance(getContext(), mAccount);
        // The list holds at most one user. When the lookup throws, the exception is only logged
        // and the caller gets an empty list instead of an error.
        final List<ParcelableUser> users = new ArrayList<>();
        try {
            users.add(new ParcelableUser(catchChat.showUserByUsername(mQuery)));
        } catch (CatchChatException e) {
            Log.w("CatchChat", e);
        }
        return users;
    }

}

/*
 * Fetches suggested users for the account from the remote API on a background thread, and fetches
 * again on every start.
 */
package briretor.chat.loader;

import android.accounts.Account;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import briretor.chat.Constants;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.UserSuggestion;
import briretor.chat.util.Utils;

import java.util.List;

public class UserSuggestionsLoader extends AsyncTaskLoader<List<UserSuggestion>> implements Constants {


    private final Account mAccount;

    public UserSuggestionsLoader(Context context, Account account) {
        super(context);
        mAccount = account;
    }

    @Override
    protected void onStartLoading() {

        forceLoad();
    }

    @Override
    public List<UserSuggestion> loadInBackground() {
        final CatchChat catchChat = Utils.getCatchChatInstance(getContext(), mAccount);
        try {
            // An API exception is logged and becomes a null result, so callers must treat null as
            // a failed load.
            return catchChat.getUserSuggestions();
        } catch (CatchChatException e) {
            Log.w("CatchChat", e);
            return null;
        }
    }

}

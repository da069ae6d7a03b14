/*
 * Fetches the account's friend suggestions from the CatchChat API on a background thread each time
 * loading starts. An API failure is logged and delivered as null, so callers must treat a null
 * result as a failed request.
 */
package briretor.chat.loader;

import android.accounts.Account;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import briretor.chat.Constants;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.model.FriendSuggestion;
import briretor.chat.model.ResponseList;
import briretor.chat.util.Utils;

public class FriendSuggestionsLoader extends AsyncTaskLoader<ResponseList<FriendSuggestion>> implements Constants {
    private final Account mAccount;

    public FriendSuggestionsLoader(Context context, Account account) {
        super(context);
        mAccount = account;
    }

    @Override
    public ResponseList<FriendSuggestion> loadInBackground() {
        final CatchChat catchChat = Utils.getCatchChatInstance(getContext(), mAccount);
        try {
            return catchChat.getFriendSuggestions();
        } catch (CatchChatException e) {
            Log.w("CatchChat", e);
            // Only CatchChatException is caught here; the null return is what reaches the loader's
            // callbacks in place of a list.
            return null;
        }
    }

    @Override
    protected void onStartLoading() {
        // No result is cached, so every start, including a return to the screen, triggers a new
        // network request.
        forceLoad();
    }

}

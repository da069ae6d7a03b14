package briretor.chat.util;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.activity.WelcomeActivity;

/**
 * Authenticator of the "briretor.chat.account" accounts. Accounts are only made by
 * WelcomeActivity after a sign-in or sign-up, so adding one, or a token that is missing, leads
 * there.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator implements Constants {

    private final Context mContext;

    public AccountAuthenticator(final Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType,
                             final String authTokenType, final String[] requiredFeatures, final Bundle options) {
        return getSignInIntentBundle(response);
    }

    @Override
    public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account,
                                     final Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the token stored when the account was added; without one the user signs in again.
     */
    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account,
                               final String authTokenType, final Bundle options) {
        final String token = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(token)) return getSignInIntentBundle(response);
        final Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    @Override
    public String getAuthTokenLabel(final String authTokenType) {
        return mContext.getString(R.string.app_name);
    }

    @Override
    public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account,
                              final String[] features) {
        // The accounts have no features, so only an empty request is satisfied.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, features == null || features.length == 0);
        return result;
    }

    @Override
    public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account,
                                    final String authTokenType, final Bundle options) {
        throw new UnsupportedOperationException();
    }

    private Bundle getSignInIntentBundle(final AccountAuthenticatorResponse response) {
        final Intent intent = new Intent(mContext, WelcomeActivity.class);
        // WelcomeActivity answers this response when the account is added, and does not go on to
        // the launcher then.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }
}

/*
 * Bound service that hands the system's account framework the authenticator's binder.
 */
package briretor.chat.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import briretor.chat.util.AccountAuthenticator;

/**
 * Exposes AccountAuthenticator to AccountManager (action android.accounts.AccountAuthenticator).
 */
public class AccountAuthenticatorService extends Service {

    private AccountAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        // Made once in onCreate, so every bind to this service instance gets the same binder.
        mAuthenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return mAuthenticator.getIBinder();
    }
}

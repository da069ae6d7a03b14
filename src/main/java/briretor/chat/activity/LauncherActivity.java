package briretor.chat.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import briretor.chat.Constants;
import briretor.chat.util.Utils;

/**
 * Entry point with no screen of its own: opens the welcome screen when no account exists, asks for
 * a new username when the current one is no longer valid, and otherwise opens the main screen.
 */
public class LauncherActivity extends Activity implements Constants {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account account = Utils.getCurrentAccount(this);
        // With no current account stored (it was signed out), the first remaining one becomes it.
        if (account == null) {
            final Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
            if (accounts.length > 0) {
                account = accounts[0];
                Utils.setCurrentAccount(this, account);
            }
        }
        final Intent intent;
        if (account == null) {
            intent = new Intent(this, WelcomeActivity.class);
        } else if (!Utils.isValidUsername(account.name)) {
            intent = new Intent(this, UsernameNotValidActivity.class);
            intent.putExtra(EXTRA_ACCOUNT, account);
        } else {
            // The flags set after a sign-in (WelcomeActivity) reach the main screen unchanged.
            final Intent launchIntent = getIntent();
            intent = new Intent(this, MainActivity.class);
            intent.putExtra(EXTRA_REFRESH_FRIEND_LIST, launchIntent.getBooleanExtra(EXTRA_REFRESH_FRIEND_LIST, false));
            intent.putExtra(EXTRA_FIRST_SIGN_IN, launchIntent.getBooleanExtra(EXTRA_FIRST_SIGN_IN, false));
        }
        startActivity(intent);
        finish();
    }
}

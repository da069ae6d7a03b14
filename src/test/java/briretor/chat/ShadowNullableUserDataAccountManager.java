package briretor.chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * Android keeps no value for a null user-data entry (a user without an avatar), where
 * Robolectric's AccountManager throws; this one leaves such entries out, as Android does.
 */
@Implements(AccountManager.class)
public class ShadowNullableUserDataAccountManager extends ShadowAccountManager {

    @Override
    @Implementation
    protected boolean addAccountExplicitly(Account account, String password, Bundle userdata) {
        final Bundle values = new Bundle();
        if (userdata != null) {
            for (String key : userdata.keySet()) {
                if (userdata.get(key) != null) values.putString(key, userdata.get(key).toString());
            }
        }
        return super.addAccountExplicitly(account, password, values);
    }
}

package briretor.chat.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import briretor.chat.Constants;

/**
 * Shows the preference screen whose XML resource id comes in the "resid" argument, stored in the
 * "preferences" file every reader of the settings uses.
 */
public class SettingsDetailsFragment extends PreferenceFragment implements Constants {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(SHARED_PREFERENCES_NAME);
        addPreferencesFromResource(getArguments().getInt(EXTRA_RESID));
    }
}

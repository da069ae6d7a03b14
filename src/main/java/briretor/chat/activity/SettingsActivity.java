package briretor.chat.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.fragment.AboutFragment;
import briretor.chat.fragment.SettingsDetailsFragment;

import java.util.List;

/**
 * Settings with two headers: the general settings and About. The debug settings open here too,
 * through EXTRA_SHOW_FRAGMENT (SecretCodeReceiver).
 */
public class SettingsActivity extends PreferenceActivity implements Constants {

    /**
     * Headers are built here rather than read from XML, because a header's extra cannot carry the
     * id of an XML resource as the int SettingsDetailsFragment reads.
     */
    @Override
    public void onBuildHeaders(final List<Header> target) {
        final Header general = new Header();
        general.titleRes = R.string.settings_general;
        general.fragment = SettingsDetailsFragment.class.getName();
        final Bundle args = new Bundle();
        args.putInt(EXTRA_RESID, R.xml.settings);
        general.fragmentArguments = args;
        target.add(general);
        final Header about = new Header();
        about.titleRes = R.string.about;
        about.fragment = AboutFragment.class.getName();
        target.add(about);
    }

    @Override
    protected boolean isValidFragment(final String fragmentName) {
        return SettingsDetailsFragment.class.getName().equals(fragmentName)
                || AboutFragment.class.getName().equals(fragmentName);
    }
}

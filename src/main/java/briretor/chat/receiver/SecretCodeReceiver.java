/*
 * On debug builds, any broadcast delivered here opens the settings screen directly on the debug
 * preferences. On other builds it does nothing.
 */
package briretor.chat.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.activity.SettingsActivity;
import briretor.chat.fragment.SettingsDetailsFragment;
import briretor.chat.util.Utils;

public class SecretCodeReceiver extends BroadcastReceiver implements Constants {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Utils.isDebugBuild()) {
            final Intent activity_intent = new Intent(context, SettingsActivity.class);
            // NEW_TASK is required because a receiver's context is not an activity.
            activity_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity_intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsDetailsFragment.class.getName());
            final Bundle args = new Bundle();
            // The fragment is told which preference XML to inflate through the resid argument, and
            // the debug title is passed alongside.
            args.putInt("resid", R.xml.settings_debug);
            activity_intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE, R.string.settings_debug);
            activity_intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
            context.startActivity(activity_intent);
        }
    }
}

/*
 * Shows an about screen with the app version, an optional rate button, a tutorial reset and a
 * terms link. Views are looked up in onViewCreated, and onActivityCreated then sets the rate
 * button's visibility and fills in the version, because both need the host activity. A single
 * onClick handles all three buttons by view id. Resetting tutorials clears a stored flag and
 * relaunches LauncherActivity in a fresh task.
 */
package briretor.chat.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.activity.LauncherActivity;
import briretor.chat.util.Utils;

public class AboutFragment extends Fragment implements Constants, View.OnClickListener {

    /**
     * Opened with ACTION_VIEW by the terms button, so whichever app handles the link shows it.
     */
    private static final String URL_TOS = "http://app.example/terms/out";

    private TextView mAppVersionView;
    private View mRateButton;

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mAppVersionView = (TextView) view.findViewById(R.id.app_version);
        mRateButton = view.findViewById(R.id.rate_us);
        view.findViewById(R.id.reset_tutorials).setOnClickListener(this);
        view.findViewById(R.id.view_tos).setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        // The button is hidden when Utils.hasRateLink reports no link for this activity. The
        // listener is set either way, but a GONE view receives no clicks.
        mRateButton.setVisibility(Utils.hasRateLink(activity) ? View.VISIBLE : View.GONE);
        mRateButton.setOnClickListener(this);
        showAppVersion();
    }

    /**
     * Debug builds use the template that takes both the version name and the version code. If the
     * package lookup fails, the text view keeps whatever the layout gave it.
     */
    private void showAppVersion() {
        final Activity activity = getActivity();
        final PackageManager pm = activity.getPackageManager();
        final PackageInfo info;
        try {
            info = pm.getPackageInfo(activity.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            return;
        }
        final String versionName = info.versionName;
        if (Utils.isDebugBuild()) {
            final int versionCode = info.versionCode;
            mAppVersionView.setText(getString(R.string.app_version_with_code_template, versionName, versionCode));
        } else {
            mAppVersionView.setText(getString(R.string.app_version_template, versionName));
        }
    }

    @Override
    public void onClick(final View v) {
        final Activity activity = getActivity();
        switch (v.getId()) {
            case R.id.rate_us: {
                final Uri appSource = Utils.getAppSourceUri(activity);
                // With no source URI, the click does nothing.
                if (appSource != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, appSource));
                }
                break;
            }
            case R.id.reset_tutorials: {
                final SharedPreferences preferences = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = preferences.edit();
                // Removing the key, rather than setting it to a value, clears whatever state
                // records which tutorials were shown. apply() writes in the background.
                editor.remove("tutorials_shown");
                editor.apply();
                final Intent intent = new Intent(activity, LauncherActivity.class);
                // NEW_TASK combined with CLEAR_TASK finishes the activities already in the task,
                // so LauncherActivity starts in a new task instead of sitting on top of this
                // screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                break;
            }
            case R.id.view_tos: {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TOS)));
                break;
            }
        }
    }
}

/*
 * Shows the app version and handles three buttons: rate the app, view the terms of service, and
 * reset the tutorials. setContentView triggers onContentChanged, which caches the views, so
 * onCreate can use mRateButton right after setting the layout.
 */
package briretor.chat.activity;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.util.ThemeUtils;
import briretor.chat.util.Utils;

public class AboutActivity extends BaseFragmentActivity implements Constants, View.OnClickListener {

	private static final String URL_TOS = "http://app.example/terms/out";
	private TextView mAppVersionView;
	private View mRateButton;

	/**
	 * setContentView calls this, so the fields are set only after the layout is applied; any use
	 * of them before setContentView in onCreate would find null.
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
		mAppVersionView = (TextView) findViewById(R.id.app_version);
		mRateButton = findViewById(R.id.rate_us);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setLogo(ThemeUtils.createActionBarTitleLogo(this, getTitle()));
		}

		setContentView(R.layout.activity_about);
		// The rate button is hidden when Utils reports no rate link, yet it still gets a listener;
		// its click handler also checks the URI for null.
		mRateButton.setVisibility(Utils.hasRateLink(this) ? View.VISIBLE : View.GONE);
		mRateButton.setOnClickListener(this);
		findViewById(R.id.reset_tutorials).setOnClickListener(this);
		findViewById(R.id.view_tos).setOnClickListener(this);
		showAppVersion();
	}

	/**
	 * When the package lookup fails, the method returns early and the version view keeps its text
	 * from the layout. Debug builds also pass versionCode to the template, so testers can tell
	 * builds apart.
	 */
	private void showAppVersion() {
		final PackageManager pm = getPackageManager();
		final PackageInfo info;
		try {
			info = pm.getPackageInfo(getPackageName(), 0);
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
		switch (v.getId()) {
			case R.id.rate_us: {
				final Uri appSourceUri = Utils.getAppSourceUri(this);
				if (appSourceUri != null) {
					startActivity(new Intent(Intent.ACTION_VIEW, appSourceUri));
				}
				break;
			}
			case R.id.view_tos: {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_TOS)));
				break;
			}
			case R.id.reset_tutorials: {
				// Removing the key, rather than writing false, makes later readers fall back to
				// their own default. apply() saves the change in the background without blocking
				// the click.
				final SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = preferences.edit();
				editor.remove(KEY_TUTORIALS_SHOWN);
				editor.apply();
				break;
			}
		}
	}
}

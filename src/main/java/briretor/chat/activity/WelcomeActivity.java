/*
 * Shows a welcome screen with a looping video and sign-up and sign-in entries, starts the matching
 * activity for a result, and turns a returned user that carries a token into a system account.
 * setContentView triggers onContentChanged, which caches the views, so onCreate can attach the
 * click, long-click and media listeners right afterwards. The video view calls onCreateMediaPlayer
 * to load the bundled clip and onPrepared to start it. After an account is added, the activity
 * records a success result, opens LauncherActivity unless the account manager started it, and
 * finishes.
 */
package briretor.chat.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.api.User;
import briretor.chat.model.ParcelableUser;
import briretor.chat.util.Utils;
import briretor.chat.view.VideoView;

import java.io.IOException;

@SuppressWarnings("ALL")
public class WelcomeActivity extends FragmentAccountAuthenticatorActivity implements Constants,
        View.OnClickListener, MediaPlayer.OnPreparedListener, View.OnLongClickListener,
        VideoView.MediaPlayerLifecycleListener {

    /**
     * Request codes for the two child flows; onActivityResult handles both in the same way.
     */
    private static final int REQUEST_SIGN_IN = 101;
    private static final int REQUEST_SIGN_UP = 102;
    private AccountManager mAccountManager;
    private TextView mSignInLabel;
    private View mSignUpButton;
    private VideoView mVideoView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_SIGN_IN:
            case REQUEST_SIGN_UP: {
                // An account is created only for a successful result with a "user" extra whose
                // token is non-null; a cancelled flow or a token-less user leaves this screen
                // open.
                if (resultCode == RESULT_OK && data != null && data.hasExtra("user")) {
                    ParcelableUser user = data.getParcelableExtra("user");
                    if (user.getToken() != null) {
                        addAccount(user);
                    }
                }
                break;
            }
            default: {
                // Any other request code is passed to the base activity unchanged.
                super.onActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Registers the account under the account type with avatar, nickname and id as user data, then
     * attaches the token under the auth-token type; setAuthToken comes second because it targets
     * the account just added.
     */
    private void addAccount(User user) {
        if (user == null) return;
        String accountId = user.getId();
        String accountToken = user.getToken();
        Account account = new Account(user.getUsername(), "briretor.chat.account");
        Bundle userData = new Bundle();
        userData.putString("avatar", user.getAvatar());
        userData.putString("nickname", user.getNickname());
        userData.putString("id", accountId);
        mAccountManager.addAccountExplicitly(account, null, userData);
        mAccountManager.setAuthToken(account, "briretor.chat.account:auth_token", accountToken);

        // Only the first account becomes current; adding another account leaves an existing
        // current account in place.
        if (Utils.getCurrentAccount(this) == null) {
            Utils.setCurrentAccount(this, account);
        }

        // Records success as the authenticator result held by the base activity before the
        // activity finishes.
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        setAccountAuthenticatorResult(result);

        // When the intent carries an authenticator response, the account manager's add-account
        // flow started this screen and gets control back; otherwise the launcher opens with flags
        // for a friend-list refresh and first sign-in.
        if (!getIntent().hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)) {
            Intent loggedInIntent = new Intent(this, LauncherActivity.class);
            loggedInIntent.putExtra("refresh_friend_list", true);
            loggedInIntent.putExtra("first_sign_in", true);
            startActivity(loggedInIntent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountManager = AccountManager.get(this);
        // The listener calls below depend on this line, because onContentChanged fills
        // mSignUpButton, mSignInLabel and mVideoView during it.
        setContentView(R.layout.activity_welcome);
        mSignUpButton.setOnClickListener(this);
        mSignInLabel.setOnClickListener(this);
        // Long-pressing the logo opens settings only in debug builds.
        if (Utils.isDebugBuild()) {
            findViewById(R.id.catchchat_logo).setOnLongClickListener(this);
        }
        mVideoView.setMediaPlayerLifecycleListener(this);
        mVideoView.setOnPreparedListener(this);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        mSignUpButton = findViewById(R.id.sign_up);
        mSignInLabel = (TextView) findViewById(R.id.sign_in);
        mVideoView = (VideoView) findViewById(R.id.welcome_video);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign_up: {
                startActivityForResult(new Intent(this, SignUpActivity.class), REQUEST_SIGN_UP);
                break;
            }
            case R.id.sign_in: {
                startActivityForResult(new Intent(this, SignInActivity.class), REQUEST_SIGN_IN);
                break;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Makes the welcome clip repeat forever; playback starts here because prepareAsync returns
        // before the player is ready.
        mp.setLooping(true);
        mp.start();
    }

    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.catchchat_logo: {
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateMediaPlayer() {
        try {
            // Opens the clip from the APK assets; the start offset and length pick its bytes out
            // of the asset file.
            final AssetFileDescriptor afd = getAssets().openFd("videos/catchchat_welcome.mp4");
            // The player keeps its own copy of the descriptor, so this one is closed once set.
            try {
                mVideoView.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            // Preparation runs in the background and ends in onPrepared, which starts playback.
            mVideoView.prepareAsync();
        } catch (IOException e) {
            // An I/O failure is only logged, and the screen stays up without video.
            Log.w("CatchChat", e);
        }
    }

    @Override
    public void onDestroyMediaPlayer() {

    }
}

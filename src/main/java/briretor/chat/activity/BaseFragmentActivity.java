package briretor.chat.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import briretor.chat.util.ThemeUtils;

/**
 * Support FragmentActivity base of the screens that use the framework action bar; the twin of
 * BaseActivity.
 */
public class BaseFragmentActivity extends FragmentActivity {

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the close animation applies to the exit that finish()
        // starts.
        ThemeUtils.overrideActivityCloseAnimation(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.overrideActivityOpenAnimation(this);
        super.onCreate(savedInstanceState);
    }
}

/*
 * Base activity that applies the theme's open transition before the framework's creation step
 * runs, and the theme's close transition right after each finish call.
 */
package briretor.chat.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import briretor.chat.util.ThemeUtils;

public class BaseActivity extends AppCompatActivity {
    @Override
    public void finish() {
        super.finish();
        ThemeUtils.overrideActivityCloseAnimation(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeUtils.overrideActivityOpenAnimation(this);
        super.onCreate(savedInstanceState);
    }
}

/*
 * Subclass of the base activity whose onCreate and finish call the same transition helpers again,
 * so each helper runs twice per open and twice per close.
 */
package briretor.chat.activity;

import android.os.Bundle;

import briretor.chat.util.ThemeUtils;

public class BaseThemedActivity extends BaseActivity {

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

package briretor.chat.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Fragment pager that keeps only the state of pages off screen. Support 28's
 * FragmentStatePagerAdapter already does the work this class was written for.
 */
public abstract class SupportFixedFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    public SupportFixedFragmentStatePagerAdapter(final FragmentManager fm) {
        super(fm);
    }
}

/*
 * Feeds a view pager from a growing list of page specs, each holding a fragment class, a title and
 * an argument bundle. add appends a spec and notifies the pager. getItem builds a fresh fragment
 * from the spec at that position, and getPageTitle and getCount read the same list, so the order
 * of add calls sets the page order.
 */
package briretor.chat.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

public class FragmentListPagerAdapter extends SupportFixedFragmentStatePagerAdapter {

    private final Context mContext;
    private final ArrayList<PageSpec> mList = new ArrayList<>();

    public FragmentListPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    public void add(@NonNull Class<? extends Fragment> clazz, @Nullable CharSequence title,
                    @Nullable Bundle args) {
        // Pages can only be appended, and each new page goes to the end.
        mList.add(new PageSpec(clazz, title, args));
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        final PageSpec spec = mList.get(position);
        // Fragment.instantiate creates the fragment through its public no-argument constructor and
        // sets the bundle as its arguments, giving a new instance on each call.
        return Fragment.instantiate(mContext, spec.clazz.getName(), spec.args);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mList.get(position).title;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    /**
     * A fixed record of one page, read by getItem and getPageTitle.
     */
    private static class PageSpec {
        private final Class<? extends Fragment> clazz;
        private final CharSequence title;
        private final Bundle args;

        PageSpec(Class<? extends Fragment> clazz, CharSequence title, Bundle args) {
            this.clazz = clazz;
            this.title = title;
            this.args = args;
        }
    }
}

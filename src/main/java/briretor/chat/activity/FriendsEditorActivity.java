/*
 * Keeps a two-page ViewPager and the action-bar tabs pointing at the same page. A tab selection
 * moves the pager, and a swipe selects the matching tab. onCreate inflates the layout, which binds
 * mViewPager through onContentChanged, fills the adapter with a friends page and a groups page,
 * and then adds one tab per adapter page in that same order. The tab index therefore always equals
 * the page index. The home button finishes the activity.
 */
package briretor.chat.activity;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.adapter.FragmentListPagerAdapter;
import briretor.chat.fragment.FriendsListEditorFragment;
import briretor.chat.fragment.GroupsListEditorFragment;

/**
 * Edits the friends list and the groups of the account in the "account" extra, one tab each. Both
 * pages get the account as their "account" argument.
 */
public class FriendsEditorActivity extends BaseThemedFragmentActivity implements Constants, ActionBar.TabListener,
        ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private FragmentListPagerAdapter mPagerAdapter;

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // Looked up again on every content change, so the field always refers to the pager of the
        // current layout; it stays null until setContentView runs.
        mViewPager = (ViewPager) findViewById(R.id.view_pager);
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
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(final int position) {
        final ActionBar actionBar = getActionBar();
        // getActionBar() is null when the theme has no action bar; the swipe then only moves the
        // pager.
        if (actionBar != null) {
            actionBar.setSelectedNavigationItem(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {

    }

    @Override
    public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
        // Tabs were added in adapter order, so a tab's position is also its page index.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView triggers onContentChanged, so the pager is bound right after it.
        setContentView(R.layout.activity_friends_editor);
        final Bundle args = new Bundle();
        // Both pages share this one Bundle. When the intent has no "account" extra they both get
        // null.
        args.putParcelable(EXTRA_ACCOUNT, getIntent().getParcelableExtra(EXTRA_ACCOUNT));
        mPagerAdapter = new FragmentListPagerAdapter(this, getSupportFragmentManager());
        mPagerAdapter.add(FriendsListEditorFragment.class, getString(R.string.friends), args);
        mPagerAdapter.add(GroupsListEditorFragment.class, getString(R.string.groups), args);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(this);
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            // Tab navigation is turned on before the tabs are added, so they appear in the bar.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            // Builds tab i from page i's title. This keeps the index mapping that onTabSelected
            // and onPageSelected rely on.
            for (int i = 0, j = mPagerAdapter.getCount(); i < j; i++) {
                actionBar.addTab(actionBar.newTab().setText(mPagerAdapter.getPageTitle(i)).setTabListener(this));
            }
        }
    }
}

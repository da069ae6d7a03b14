/*
 * Horizontal RecyclerView that shows one dot per page of a ViewPager, with the current page's dot
 * opaque and the rest half transparent. setViewPager registers the indicator as the pager's page
 * change listener and hands the pager to the adapter, which reads the page count and current item
 * whenever it binds. Each page selection rebinds all dots. Every pager callback is passed on to an
 * optional listener set through setOnPageChangeListener, because the indicator occupies the
 * pager's single listener slot.
 */
package briretor.chat.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import briretor.chat.R;

public class DotPageIndicator extends RecyclerView implements ViewPager.OnPageChangeListener {

    private final DotPagerIndicatorAdapter mIndicatorAdapter;

    private ViewPager.OnPageChangeListener mPageChangeListener;

    public DotPageIndicator(Context context) {
        this(context, null);
    }

    public DotPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new InternalLayoutManager(this));
        mIndicatorAdapter = new DotPagerIndicatorAdapter(this);
        setAdapter(mIndicatorAdapter);
        ViewCompat.setOverScrollMode(this, ViewCompat.OVER_SCROLL_NEVER);
    }

    /**
     * Returning false for every event makes the dots inert, so touches go to the views behind
     * them.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Don't allow touch events.
        return false;
    }

    /**
     * Uses the pager's current item as the starting position.
     */
    public void setViewPager(ViewPager view) {
        setViewPager(view, view.getCurrentItem());
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mPageChangeListener = listener;
    }

    /**
     * Replaces any listener already set on the pager; other code should register through this
     * view's setOnPageChangeListener instead.
     */
    public void setViewPager(ViewPager view, int initialPosition) {
        view.setOnPageChangeListener(this);
        mIndicatorAdapter.setViewPager(view);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Rebinding all dots moves the opaque one to the new page, and the item count is read
        // again, so a changed page count shows up here as well.
        mIndicatorAdapter.notifyDataSetChanged();
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Lays the dots out in a single horizontal row, not reversed.
     */
    private static class InternalLayoutManager extends LinearLayoutManager {

        private final DotPageIndicator mIndicator;

        public InternalLayoutManager(DotPageIndicator indicator) {
            super(indicator.getContext(), HORIZONTAL, false);
            mIndicator = indicator;
        }

    }

    private static class PageItemHolder extends ViewHolder {

        public PageItemHolder(View itemView) {
            super(itemView);
        }

        /**
         * Alpha 1 marks the current page and 0.5 the others; only the alpha changes, not the
         * view's activated state.
         */
        public void setActivated(boolean activated) {
            itemView.setAlpha(activated ? 1f : 0.5f);
        }
    }

    private static class DotPagerIndicatorAdapter extends Adapter<PageItemHolder> {

        /**
         * Null until setViewPager is called; while it is null there are no dots.
         */
        private ViewPager mViewPager;
        private final DotPageIndicator mIndicator;
        private LayoutInflater mInflater;

        public DotPagerIndicatorAdapter(DotPageIndicator indicator) {
            mIndicator = indicator;
            mInflater = LayoutInflater.from(indicator.getContext());
        }

        @Override
        public PageItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PageItemHolder(mInflater.inflate(R.layout.layout_dot_item, parent, false));
        }

        @Override
        public void onBindViewHolder(PageItemHolder holder, int position) {
            if (mViewPager != null) {
                holder.setActivated(mViewPager.getCurrentItem() == position);
            }

        }

        /**
         * The dot count follows the pager adapter's page count, e.g. 4 pages give 4 dots, and is 0
         * when the pager or its adapter is missing.
         */
        @Override
        public int getItemCount() {
            if (mViewPager != null) {
                final PagerAdapter adapter = mViewPager.getAdapter();
                return adapter != null ? adapter.getCount() : 0;
            }
            return 0;
        }

        /**
         * Redraws the dots for the new pager's pages immediately.
         */
        public void setViewPager(ViewPager view) {
            mViewPager = view;
            notifyDataSetChanged();
        }

    }
}

/*
 * Shows a fixed tutorial of three pages in a dialog: a ViewPager with one full-bleed image per
 * page, a row of indicator dots and a separate text view with the current page's message. The
 * views are found in onViewCreated; onActivityCreated then fills the adapter, inflates one dot per
 * page and syncs the dots and text to the starting page. Each page change dims all dots except the
 * current one and swaps the message. Tapping the close button records in shared preferences that
 * the tutorial was shown, then dismisses the dialog.
 */
package briretor.chat.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import briretor.chat.Constants;
import briretor.chat.R;

import java.util.ArrayList;
import java.util.List;

public class TutorialDialogFragment extends DialogFragment implements Constants,
        ViewPager.OnPageChangeListener, View.OnClickListener {


    private ViewPager mViewPager;
    private ImageView mCloseButton;
    private LinearLayout mPagerIndicator;
    private TextView mTutorialMessage;
    private TutorialPagerAdapter mPagerAdapter;

    public TutorialDialogFragment() {
        setStyle(STYLE_NORMAL, R.style.Theme_Base_Light_Dialog);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View view = getView();
        // The content view must exist by now, since onCreateView always inflates a layout.
        if (view == null) throw new AssertionError();
        final Context context = view.getContext();
        mPagerAdapter = new TutorialPagerAdapter(context);
        // Pages are added before setAdapter, so the pager sees all three at once; each addPage
        // also notifies the adapter.
        mPagerAdapter.addPage(R.drawable.tutorial_page_image_photo, R.string.tutorial_page_message_photo);
        mPagerAdapter.addPage(R.drawable.tutorial_page_image_video, R.string.tutorial_page_message_video);
        mPagerAdapter.addPage(R.drawable.tutorial_page_image_group, R.string.tutorial_page_message_group);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        mCloseButton.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        mCloseButton.setOnClickListener(this);
        // One dot per page, so dot index i lines up with pager position i used in onPageSelected.
        for (int i = 0, j = mPagerAdapter.getCount(); i < j; i++) {
            View.inflate(context, R.layout.layout_dot_item_tutorial, mPagerIndicator);
        }
        // Called by hand so the dots and message match the starting page, since the listener only
        // fires on later changes.
        onPageSelected(mViewPager.getCurrentItem());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mPagerIndicator = (LinearLayout) view.findViewById(R.id.pager_indicator);
        mTutorialMessage = (TextView) view.findViewById(R.id.tutorial_message);
        mCloseButton = (ImageView) view.findViewById(R.id.close);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_quick_tip, container, false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        for (int i = 0, j = mPagerIndicator.getChildCount(); i < j; i++) {
            // For position 1 of three pages, dot 1 is fully opaque and dots 0 and 2 are drawn at
            // 0.25 alpha.
            mPagerIndicator.getChildAt(i).setAlpha(position == i ? 1 : 0.25f);
        }
        // The message lives outside the pager, so it is set here rather than in instantiateItem.
        mTutorialMessage.setText(mPagerAdapter.getPage(position).text);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        // Only the close button has this listener, so the flag is written just when the user
        // closes the tutorial this way.
        final SharedPreferences preferences = getActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("tutorials_shown", true).apply();
        dismiss();
    }

    /**
     * Builds each pager item as a plain ImageView; the view itself serves as the key object, which
     * is why isViewFromObject compares by identity.
     */
    private static class TutorialPagerAdapter extends PagerAdapter {

        private final LayoutInflater mLayoutInflater;
        private final List<Page> mPages;

        public TutorialPagerAdapter(Context context) {
            mLayoutInflater = LayoutInflater.from(context);
            mPages = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        public void addPage(int image, int text) {
            mPages.add(new Page(image, text));
            // Notifies the pager so that a page added after setAdapter would still be counted.
            notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final Page page = mPages.get(position);
            final ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageResource(page.image);
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public Page getPage(int position) {
            return mPages.get(position);
        }
    }

    /**
     * Holds two resource ids: a drawable for the pager image and a string for the message text.
     */
    private static class Page {
        private int image;
        private int text;

        private Page(int image, int text) {
            this.image = image;
            this.text = text;
        }
    }
}

/*
 * A sticky-header grid view that folds system-window insets into its padding, on top of the
 * padding it was created with.
 */
package briretor.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

public class PaddingStickyGridHeadersGridView extends StickyGridHeadersGridView {
	/**
	 * Padding from construction, kept as the base so that repeated inset calls don't add up.
	 */
	private final Rect mPaddingBackup = new Rect();

	public PaddingStickyGridHeadersGridView(final Context context) {
		this(context, null);
	}

	public PaddingStickyGridHeadersGridView(final Context context, final AttributeSet attrs) {
		this(context, attrs, android.R.attr.gridViewStyle);
	}

	public PaddingStickyGridHeadersGridView(final Context context, final AttributeSet attrs,
	                                        final int defStyle) {
		super(context, attrs, defStyle);
		mPaddingBackup.left = getPaddingLeft();
		mPaddingBackup.top = getPaddingTop();
		mPaddingBackup.bottom = getPaddingBottom();
		mPaddingBackup.right = getPaddingRight();
	}

	@Override
	protected boolean fitSystemWindows(final Rect insets) {
		final Rect padding = mPaddingBackup;
		// With top padding 8 and inset top 24 the top becomes 32, and another call with 24 still
		// gives 32.
		final int left = insets.left + padding.left;
		final int top = insets.top + padding.top;
		final int right = insets.right + padding.right;
		final int bottom = insets.bottom + padding.bottom;
		setPadding(left, top, right, bottom);
		// False leaves the insets unconsumed, so other views can still fit to them.
		return false;
	}
}

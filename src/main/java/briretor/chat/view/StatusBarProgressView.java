/*
 * A ProgressBar sized to the top system-window inset, less whatever
 * Utils.getInsetsTopWithoutActionBarHeight removes.
 */
package briretor.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import briretor.chat.util.MIUIUtils;
import briretor.chat.util.Utils;

public class StatusBarProgressView extends ProgressBar {
	public StatusBarProgressView(final Context context) {
		super(context);
	}

	public StatusBarProgressView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public StatusBarProgressView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected boolean fitSystemWindows(final Rect insets) {
		final int top = Utils.getInsetsTopWithoutActionBarHeight(getContext(), insets.top);
		// A zero value leaves the layout params untouched.
		if (top != 0) {
			final ViewGroup.LayoutParams params = getLayoutParams();
			// On MIUI the value becomes a top margin, and only when the params support margins;
			// elsewhere it becomes the height.
			if (MIUIUtils.isMIUI()) {
				if (params instanceof ViewGroup.MarginLayoutParams) {
					((ViewGroup.MarginLayoutParams) params).topMargin = top;
				}
			} else {
				params.height = top;
			}
			setLayoutParams(params);
		}
		// The insets still go through ProgressBar's default handling.
		return super.fitSystemWindows(insets);
	}
}

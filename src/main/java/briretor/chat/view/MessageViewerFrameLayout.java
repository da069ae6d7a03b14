/*
 * Forwards system-window insets and size changes to its Context when that Context implements
 * Callback, so the host can react to them; otherwise it behaves as a plain FrameLayout.
 */
package briretor.chat.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MessageViewerFrameLayout extends FrameLayout {

	public MessageViewerFrameLayout(final Context context) {
		super(context);
	}

	public MessageViewerFrameLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public MessageViewerFrameLayout(final Context context, final AttributeSet attrs,
	                                final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected boolean fitSystemWindows(@NonNull final Rect insets) {
		// The callback sees the insets before the frame's own fitting runs, and the callback's
		// result doesn't affect the return value.
		if (getContext() instanceof Callback) {
			((Callback) getContext()).fitSystemWindows(insets);
		}
		return super.fitSystemWindows(insets);
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Runs after the frame's own size handling.
		if (getContext() instanceof Callback) {
			((Callback) getContext()).onSizeChanged(w, h, oldw, oldh);
		}
	}

	public interface Callback {
		void fitSystemWindows(Rect insets);

		void onSizeChanged(int w, int h, int oldw, int oldh);
	}
}

/*
 * An HtmlTextView whose touch handling is replaced entirely by a flag set through
 * setBlockTouchEvent.
 */
package briretor.chat.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MultiSelectInfoTextView extends HtmlTextView {

	private boolean mBlockTouchEvent;

	public MultiSelectInfoTextView(final Context context) {
		this(context, null);
	}

	public MultiSelectInfoTextView(final Context context, final AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public MultiSelectInfoTextView(final Context context, final AttributeSet attrs,
	                               final int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBlockTouchEvent(final boolean blockTouchEvent) {
		mBlockTouchEvent = blockTouchEvent;
	}

	@Override
	public boolean onTouchEvent(@NonNull final MotionEvent event) {
		// The view never handles the touch itself: true consumes the event so parents don't
		// receive it, and false passes it on.
		return mBlockTouchEvent;
	}
}

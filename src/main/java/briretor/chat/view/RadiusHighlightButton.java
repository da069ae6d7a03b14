package briretor.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import briretor.chat.graphic.RadiusHighlightDrawable;
import briretor.chat.util.accessor.ViewAccessor;

/**
 * Implements a Button with a {@link RadiusHighlightDrawable} background.
 */
public class RadiusHighlightButton extends Button {
	/**
	 * Instantiates a new instance of this view.
	 */
	public RadiusHighlightButton(Context context) {
		this(context, null);
	}

	/**
	 * Instantiates a new instance of this view.
	 */
	public RadiusHighlightButton(Context context, AttributeSet attrs) {
		// The platform button style still supplies the other attributes; only the background is
		// replaced below.
		this(context, attrs, android.R.attr.buttonStyle);
	}

	/**
	 * Instantiates a new instance of this view.
	 */
	public RadiusHighlightButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Set after super so it overrides any background from XML or style. Each button gets its
		// own drawable.
		ViewAccessor.setBackground(this, new RadiusHighlightDrawable());
	}


}

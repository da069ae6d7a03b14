package briretor.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import briretor.chat.graphic.RadiusHighlightDrawable;
import briretor.chat.util.accessor.ViewAccessor;

/**
 * Implements an ImageButton with a {@link RadiusHighlightDrawable} background.
 */
public class RadiusHighlightImageButton extends ImageButton {
	/**
	 * Instantiates a new instance of this view.
	 */
	public RadiusHighlightImageButton(Context context) {
		this(context, null);
	}

	/**
	 * Instantiates a new instance of this view.
	 */
	public RadiusHighlightImageButton(Context context, AttributeSet attrs) {
		// The platform image button style supplies every attribute except the background, which is
		// replaced below.
		this(context, attrs, android.R.attr.imageButtonStyle);
	}

	/**
	 * Instantiates a new instance of this view.
	 */
	public RadiusHighlightImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Set after super so it overrides any background from XML or style. Each button gets its
		// own drawable.
		ViewAccessor.setBackground(this, new RadiusHighlightDrawable());
	}


}

/*
 * Builds themed visual pieces for the app. It picks one of four bundled font files from bold and
 * italic flags, and makes half-transparent highlight drawables from the theme's selectable-item
 * background. It reads activity transition animation ids from a window animation style and applies
 * them. It also assembles an action bar title drawable and a tooltip that use the brand font.
 * Every theme lookup reads a TypedArray and recycles it before returning, and every font path ends
 * in the AssetManager overload of createBrandTypeface.
 */
package briretor.chat.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

import briretor.chat.R;
import briretor.chat.graphic.TextDrawable;

import com.nhaarman.supertooltips.ToolTip;

public class ThemeUtils {

	/**
	 * Index 0 must stay the enter animation and index 1 the exit animation, because the override
	 * methods read them at exactly those positions.
	 */
	private static final int[] ANIM_OPEN_STYLE_ATTRS = {android.R.attr.activityOpenEnterAnimation,
			android.R.attr.activityOpenExitAnimation};

	private static final int[] ANIM_CLOSE_STYLE_ATTRS = {android.R.attr.activityCloseEnterAnimation,
			android.R.attr.activityCloseExitAnimation};

	/**
	 * Maps the flag pair to a file: both true gives bold italic, bold alone gives bold, italic
	 * alone gives italic, neither gives regular; each call loads the asset again.
	 */
	public static Typeface createBrandTypeface(final AssetManager mgr, final boolean bold, final boolean italic) {
		if (bold && italic)
			return Typeface.createFromAsset(mgr, "fonts/Cantarell-BoldItalic.ttf");
		else if (bold)
			return Typeface.createFromAsset(mgr, "fonts/Cantarell-Bold.ttf");
		else if (italic)
			return Typeface.createFromAsset(mgr, "fonts/Cantarell-Italic.ttf");
		else
			return Typeface.createFromAsset(mgr, "fonts/Cantarell-Regular.ttf");
	}

	public static Drawable getImageHighlightDrawable(final Context context) {
		final Drawable d = getSelectableItemBackgroundDrawable(context);
		if (d != null) {
			// mutate() keeps the alpha change on this drawable instead of on state it may share
			// with other drawables from the same theme; 128 out of 255 is about half opacity.
			d.mutate();
			d.setAlpha(128);
		}
		return d;
	}

	/**
	 * Unlike the Context overload, this changes and returns the caller's own drawable, so any
	 * other reference to it also sees the new alpha.
	 */
	public static Drawable getImageHighlightDrawable(final Drawable drawable) {
		if (drawable != null) {
			drawable.mutate();
			drawable.setAlpha(128);
		}
		return drawable;
	}

	public static Drawable getSelectableItemBackgroundDrawable(final Context context) {
		// With a one-entry attribute array, index 0 is selectableItemBackground; the finally block
		// recycles the array even when getDrawable throws.
		final TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
		if (a == null) return null;
		try {
			return a.getDrawable(0);
		} finally {
			a.recycle();
		}
	}

	public static Typeface createBrandTypeface(final Resources res, final boolean bold, final boolean italic) {
		return createBrandTypeface(res.getAssets(), bold, italic);
	}

	public static void overrideActivityCloseAnimation(final Activity activity) {
		// A two-step lookup: first the theme's windowAnimationStyle resource id, then the close
		// enter and exit animation ids inside that style. Missing entries default to 0, which
		// overridePendingTransition treats as no animation for that side.
		TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.windowAnimationStyle});
		final int windowAnimationStyleResId = a.getResourceId(0, 0);
		a.recycle();
		a = activity.obtainStyledAttributes(windowAnimationStyleResId, ANIM_CLOSE_STYLE_ATTRS);
		final int activityCloseEnterAnimation = a.getResourceId(0, 0);
		final int activityCloseExitAnimation = a.getResourceId(1, 0);
		a.recycle();
		activity.overridePendingTransition(activityCloseEnterAnimation, activityCloseExitAnimation);
	}

	public static void overrideActivityOpenAnimation(final Activity activity) {
		// Mirrors the close variant but reads the open enter and exit attributes from the theme's
		// window animation style.
		TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.windowAnimationStyle});
		final int windowAnimationStyleResId = a.getResourceId(0, 0);
		a.recycle();
		a = activity.obtainStyledAttributes(windowAnimationStyleResId, ANIM_OPEN_STYLE_ATTRS);
		final int activityOpenEnterAnimation = a.getResourceId(0, 0);
		final int activityOpenExitAnimation = a.getResourceId(1, 0);
		a.recycle();
		activity.overridePendingTransition(activityOpenEnterAnimation, activityOpenExitAnimation);
	}

	public static void overrideNormalActivityCloseAnimation(final Activity activity) {
		// Reads straight from the platform Animation_Activity style, so a custom
		// windowAnimationStyle in the app theme is ignored.
		final TypedArray a = activity.obtainStyledAttributes(android.R.style.Animation_Activity, ANIM_CLOSE_STYLE_ATTRS);
		final int activityCloseEnterAnimation = a.getResourceId(0, 0);
		final int activityCloseExitAnimation = a.getResourceId(1, 0);
		a.recycle();
		activity.overridePendingTransition(activityCloseEnterAnimation, activityCloseExitAnimation);
	}

	public static Drawable createActionBarTitleLogo(final Context context, final CharSequence title) {
		final TextDrawable actionBarLogo = new TextDrawable(context);
		// The title text style is taken from the action bar style, with the Holo action bar as
		// fallback; if no titleTextStyle resource is found, Widget_Holo_TextView is used instead.
		TypedArray a = context.obtainStyledAttributes(null, new int[]{android.R.attr.titleTextStyle},
				android.R.attr.actionBarStyle, android.R.style.Widget_Holo_ActionBar);
		final int textStyle = a.getResourceId(0, android.R.style.Widget_Holo_TextView);
		a.recycle();
		a = context.obtainStyledAttributes(textStyle, new int[]{android.R.attr.textSize, android.R.attr.textColor});
		// getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
		// scaling it a second time; a missing size or color becomes 0.
		actionBarLogo.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(0, 0));
		actionBarLogo.setTextColor(a.getColor(1, 0));
		actionBarLogo.setTypeface(createBrandTypeface(context.getResources(), true, false));
		actionBarLogo.setText(title);
		a.recycle();
		return actionBarLogo;
	}


	public static void initTypeFace(final TextView textView) {
		// Editor previews are skipped, so the view keeps its existing typeface there.
		if (!textView.isInEditMode()) {
			final AssetManager mgr = textView.getResources().getAssets();
			final Typeface orig = textView.getTypeface();
			final Typeface tf;
			// A view with no typeface gets the regular file; otherwise its current style carries
			// over, so a bold, non-italic view gets the bold file.
			if (orig == null) {
				tf = Typeface.createFromAsset(mgr, "fonts/Cantarell-Regular.ttf");
			} else {
				tf = createBrandTypeface(mgr, orig.isBold(), orig.isItalic());
			}
			textView.setTypeface(tf);
		}
	}

	public static ToolTip getThemedToolTip(final Context context, final CharSequence text) {
		final Resources resources = context.getResources();
		final ToolTip toolTip = new ToolTip();
		// The tooltip gets a shadow, its background from bg_color_tool_tip, the regular brand font
		// and black text.
		toolTip.withShadow();
		toolTip.withColor(resources.getColor(R.color.bg_color_tool_tip));
		toolTip.withTypeface(createBrandTypeface(resources, false, false));
		toolTip.withTextColor(Color.BLACK);
		toolTip.withText(text);
		return toolTip;
	}
}

/*
 * An alert dialog with its own layout: an optional title, message, custom view and up to three
 * buttons, each hidden when it has no content. The Builder stores settings in DialogParams, and
 * create() builds a dialog and pushes every setting through the dialog's public setters, so the
 * same visibility rules apply either way. All three buttons share one click listener that finds
 * the stored OnClickListener by view id, calls it and then dismisses. When built from an Activity,
 * the window sits at the top and copies a translucent status bar.
 */
package briretor.chat.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import briretor.chat.R;

public class CatchChatAlertDialog extends Dialog {

	/**
	 * Kept as passed because getContext() returns the themed wrapper, and setWindowAttributes
	 * needs the original to test for an Activity.
	 */
	private final Context mBaseContext;

	private final TextView mTitleView, mMessageView;
	private final View mTitleContent, mMessageContent, mButtonBar;

	private final Button mButtonPositive, mButtonNegative, mButtonNeutral;
	private final FrameLayout mCustomViewContent;

	/**
	 * One instance serves all three buttons and reads the listener fields below at click time.
	 */
	private final DialogButtonClickListener mButtonClickListener = new DialogButtonClickListener(this);

	/**
	 * Set by setButton; a null listener means a click only dismisses.
	 */
	private OnClickListener mListenerPositive, mListenerNegative, mListenerNeutral;

	public CatchChatAlertDialog(final Context context) {
		super(context, R.style.Theme_CatchChat_Dialog_Alert);
		mBaseContext = context;
		// Must come before setContentView, or Android refuses the window feature.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_catchchat);
		mMessageContent = findViewById(R.id.message_content);
		mTitleView = (TextView) findViewById(R.id.title_text);
		mTitleContent = findViewById(R.id.title_content);
		mMessageView = (TextView) findViewById(R.id.message_text);
		mCustomViewContent = (FrameLayout) findViewById(R.id.custom_view_content);
		mButtonBar = findViewById(R.id.button_bar);
		mButtonPositive = (Button) findViewById(R.id.button_positive);
		mButtonNeutral = (Button) findViewById(R.id.button_neutral);
		mButtonNegative = (Button) findViewById(R.id.button_negative);

		// Runs after the button fields are assigned, since it registers the shared listener on
		// them.
		setupViews();
		setWindowAttributes();
	}

	/**
	 * Expects the DialogInterface BUTTON_* constants; any other value yields null, which setButton
	 * treats as a no-op.
	 */
	public Button getButton(final int whichButton) {
		switch (whichButton) {
			case BUTTON_POSITIVE:
				return mButtonPositive;
			case BUTTON_NEGATIVE:
				return mButtonNegative;
			case BUTTON_NEUTRAL:
				return mButtonNeutral;
		}
		return null;
	}

	public void setButton(final int whichButton, final CharSequence text, final OnClickListener listener) {
		final Button button = getButton(whichButton);
		if (button != null) {
			// Null or empty text hides the button, though the listener is still stored, e.g.
			// setButton(BUTTON_NEUTRAL, "", l) leaves neutral GONE.
			button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
			button.setText(text);
			switch (whichButton) {
				case BUTTON_POSITIVE:
					mListenerPositive = listener;
					break;
				case BUTTON_NEGATIVE:
					mListenerNegative = listener;
					break;
				case BUTTON_NEUTRAL:
					mListenerNeutral = listener;
					break;
			}
			// Rechecked after every change so the bar disappears only when all three buttons are
			// hidden.
			final boolean hasButton = mButtonPositive.getVisibility() == View.VISIBLE
					|| mButtonNegative.getVisibility() == View.VISIBLE
					|| mButtonNeutral.getVisibility() == View.VISIBLE;
			mButtonBar.setVisibility(hasButton ? View.VISIBLE : View.GONE);
		}
	}

	public void setMessage(final CharSequence message) {
		// Null or empty text hides the whole message container, not just the TextView.
		mMessageContent.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
		mMessageView.setText(message);
	}

	@Override
	public void setTitle(final CharSequence title) {
		// The window title is kept in step, while the visible title is the custom view, since the
		// window's own title bar is turned off.
		super.setTitle(title);
		mTitleContent.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		mTitleView.setText(title);
	}

	@Override
	public void setTitle(int titleId) {
		// Resolves the resource and goes through the CharSequence overload so the empty-title rule
		// applies.
		setTitle(getContext().getText(titleId));
	}

	public void setView(final View view) {
		// Null hides and empties the container; a non-null view replaces any earlier one, and one
		// that already has a parent makes addView throw IllegalStateException.
		mCustomViewContent.setVisibility(view != null ? View.VISIBLE : View.GONE);
		mCustomViewContent.removeAllViews();
		if (view != null) {
			mCustomViewContent.addView(view);
		}
	}

	private void setupViews() {
		mButtonPositive.setOnClickListener(mButtonClickListener);
		mButtonNeutral.setOnClickListener(mButtonClickListener);
		mButtonNegative.setOnClickListener(mButtonClickListener);
	}

	/**
	 * Only an Activity context changes the window; otherwise the theme's placement stands.
	 */
	private void setWindowAttributes() {
		if (mBaseContext instanceof Activity) {
			final Window window = getWindow();
			final WindowManager.LayoutParams layoutParams = window.getAttributes();
			layoutParams.gravity = Gravity.TOP;
			final Window activityWindow = ((Activity) mBaseContext).getWindow();
			// Carry the activity's translucent status bar over to the dialog window
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// FLAG_TRANSLUCENT_STATUS exists only from KitKat on, hence the version check
				// above.
				final int flags = activityWindow.getAttributes().flags;
				if ((flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0) {
					layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
				}
			}
		}
	}

	/**
	 * Static, so it reaches the dialog through an explicit field and reads its private listener
	 * fields directly.
	 */
	private static final class DialogButtonClickListener implements View.OnClickListener {

		private final CatchChatAlertDialog mDialog;

		DialogButtonClickListener(final CatchChatAlertDialog dialog) {
			mDialog = dialog;
		}

		@Override
		public void onClick(final View v) {
			final OnClickListener listener;
			final int whichButton;
			// Clicks from any view other than the three buttons return early and do not dismiss.
			switch (v.getId()) {
				case R.id.button_negative: {
					listener = mDialog.mListenerNegative;
					whichButton = DialogInterface.BUTTON_NEGATIVE;
					break;
				}
				case R.id.button_neutral: {
					listener = mDialog.mListenerNeutral;
					whichButton = DialogInterface.BUTTON_NEUTRAL;
					break;
				}
				case R.id.button_positive: {
					listener = mDialog.mListenerPositive;
					whichButton = DialogInterface.BUTTON_POSITIVE;
					break;
				}
				default:
					return;
			}
			if (listener != null) {
				// The listener runs while the dialog is still showing; dismiss follows whether or
				// not a listener was set.
				listener.onClick(mDialog, whichButton);
			}
			mDialog.dismiss();
		}

	}

	public static class Builder {
		private final Context mContext;
		private final DialogParams mParams;

		public Builder(Context context) {
			mContext = context;
			// DialogParams ignores the context; resource ids are resolved here in the Builder
			// through getText, which keeps styled text.
			mParams = new DialogParams(context);
		}

		public Builder setMessage(int messageId) {
			return setMessage(mContext.getText(messageId));
		}

		public Builder setMessage(CharSequence message) {
			mParams.setMessage(message);
			return this;
		}

		public Builder setPositiveButton(int textId, final OnClickListener listener) {
			return setPositiveButton(mContext.getText(textId), listener);
		}

		public Builder setPositiveButton(final CharSequence text, final OnClickListener listener) {
			mParams.setPositiveButton(text, listener);
			return this;
		}

		public Builder setNeutralButton(int textId, final OnClickListener listener) {
			return setNeutralButton(mContext.getText(textId), listener);
		}

		public Builder setNeutralButton(final CharSequence text, final OnClickListener listener) {
			mParams.setNeutralButton(text, listener);
			return this;
		}

		public Builder setNegativeButton(int textId, final OnClickListener listener) {
			return setNegativeButton(mContext.getText(textId), listener);
		}

		public Builder setNegativeButton(final CharSequence text, final OnClickListener listener) {
			mParams.setNegativeButton(text, listener);
			return this;
		}

		@SuppressLint("Override")
		public CatchChatAlertDialog create() {
			final CatchChatAlertDialog dialog = new CatchChatAlertDialog(mContext);
			mParams.applyTo(dialog);
			return dialog;
		}

		public Builder setView(final View view) {
			mParams.setView(view);
			return this;
		}

		public Builder setTitle(final int titleId) {
			return setTitle(mContext.getText(titleId));
		}

		public Builder setTitle(final CharSequence title) {
			mParams.setTitle(title);
			return this;
		}


		/**
		 * Every field starts null, so any part never set ends up hidden by the dialog's setters.
		 */
		private static class DialogParams {
			private CharSequence message, positiveMessage, neutralMessage, negativeMessage, title;
			private OnClickListener positiveListener, neutralListener, negativeListener;
			private View view;

			public DialogParams(Context context) {

			}

			/**
			 * Unset buttons get null text and so stay hidden; if none were set, setButton also
			 * hides the button bar.
			 */
			public void applyTo(CatchChatAlertDialog dialog) {
				dialog.setMessage(message);
				dialog.setTitle(title);
				dialog.setView(view);
				dialog.setButton(BUTTON_POSITIVE, positiveMessage, positiveListener);
				dialog.setButton(BUTTON_NEUTRAL, neutralMessage, neutralListener);
				dialog.setButton(BUTTON_NEGATIVE, negativeMessage, negativeListener);
			}

			public void setMessage(final CharSequence message) {
				this.message = message;
			}

			public void setNegativeButton(final CharSequence text, final OnClickListener listener) {
				this.negativeMessage = text;
				this.negativeListener = listener;
			}

			public void setNeutralButton(final CharSequence text, final OnClickListener listener) {
				this.neutralMessage = text;
				this.neutralListener = listener;
			}

			public void setPositiveButton(final CharSequence text, final OnClickListener listener) {
				this.positiveMessage = text;
				this.positiveListener = listener;
			}

			public void setView(final View view) {
				this.view = view;
			}

			public void setTitle(final CharSequence title) {
				this.title = title;
			}

		}
	}
}

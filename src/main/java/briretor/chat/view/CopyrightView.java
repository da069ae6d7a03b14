package briretor.chat.view;

import android.content.Context;
import android.util.AttributeSet;

import briretor.chat.R;
import briretor.chat.view.themed.ThemedTextView;

import java.util.Calendar;

public class CopyrightView extends ThemedTextView {

    public CopyrightView(Context context) {
        this(context, null);
    }

    public CopyrightView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    /**
     * The year is read once from the device clock at construction, so it doesn't change while the
     * view exists.
     */
    public CopyrightView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final Calendar cal = Calendar.getInstance();
        setText(context.getString(R.string.copyright_format, cal.get(Calendar.YEAR)));
    }
}

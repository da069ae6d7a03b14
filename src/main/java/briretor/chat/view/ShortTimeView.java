/*
 * setTime formats the given time against the current clock at the moment it is called; the text is
 * not refreshed afterwards, so it must be set again to stay current.
 */
package briretor.chat.view;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a time as a short span relative to now, such as "5 min. ago".
 */
public class ShortTimeView extends TextView {

    public ShortTimeView(Context context) {
        this(context, null);
    }

    public ShortTimeView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public ShortTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTime(long time) {
        // Minutes are the smallest unit used, so seconds are never shown.
        setText(DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
    }
}

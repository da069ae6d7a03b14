package briretor.chat.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * List preference that never keeps a value missing from its entry values: such a value, for
 * example one left by an older version, is replaced by the first entry value.
 */
public class AutoFixListPreference extends ListPreference {

    public AutoFixListPreference(Context context) {
        super(context);
    }

    public AutoFixListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        super.onSetInitialValue(restoreValue, defaultValue);
        final CharSequence[] entryValues = getEntryValues();
        if (entryValues != null && entryValues.length > 0 && findIndexOfValue(getValue()) < 0) {
            setValue(String.valueOf(entryValues[0]));
        }
    }
}

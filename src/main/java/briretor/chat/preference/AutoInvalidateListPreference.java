/*
 * A list preference that, when a value is about to be persisted, first notifies listeners that the
 * preference changed, so its shown entry refreshes.
 */
package briretor.chat.preference;

import android.content.Context;
import android.util.AttributeSet;

public class AutoInvalidateListPreference extends AutoFixListPreference {

    public AutoInvalidateListPreference(Context context) {
        super(context);
    }

    public AutoInvalidateListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean shouldPersist() {
        // Returns false without notifying when persistence is off, so listeners hear about changes
        // only for values that will be stored.
        if (!super.shouldPersist()) return false;
        notifyChanged();
        return true;
    }
}

/*
 * Exposes a view's horizontal scroll to animators as a fraction of its width; SINGLETON is a
 * shared instance.
 */
package briretor.chat.animation;

import android.util.Property;
import android.view.View;

public final class ViewScrollXFractionProperty extends Property<View, Float> {

    public final static ViewScrollXFractionProperty SINGLETON = new ViewScrollXFractionProperty();

    public ViewScrollXFractionProperty() {
        super(Float.TYPE, "scrollX");
    }

    @Override
    public void set(final View object, final Float value) {
        // Rounds to whole pixels: 0.5 on a 300-pixel-wide view scrolls to 150, and get reads that
        // back as 0.5.
        object.setScrollX(Math.round(object.getWidth() * value));
    }

    @SuppressWarnings("ResourceType")
    @Override
    public Float get(final View object) {
        return (float) object.getScrollX() / object.getWidth();
    }
}

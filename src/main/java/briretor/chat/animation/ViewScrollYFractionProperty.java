/*
 * Exposes a view's vertical scroll to animators as a fraction of its height; SINGLETON is a shared
 * instance.
 */
package briretor.chat.animation;

import android.util.Property;
import android.view.View;

public final class ViewScrollYFractionProperty extends Property<View, Float> {

    public final static ViewScrollYFractionProperty SINGLETON = new ViewScrollYFractionProperty();

    public ViewScrollYFractionProperty() {
        super(Float.TYPE, "scrollY");
    }

    @Override
    public void set(final View object, final Float value) {
        // Rounds to whole pixels: 0.25 on a 400-pixel-tall view scrolls to 100, and get reads that
        // back as 0.25.
        object.setScrollY(Math.round(object.getHeight() * value));
    }

    @SuppressWarnings("ResourceType")
    @Override
    public Float get(final View object) {
        return (float) object.getScrollY() / object.getHeight();
    }
}

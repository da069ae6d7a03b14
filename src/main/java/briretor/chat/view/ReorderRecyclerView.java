package briretor.chat.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;

/**
 * A RecyclerView whose items can be long-pressed and dragged up or down to a new place. Which
 * items move, and how, is up to its ReorderAdapter.
 */
public class ReorderRecyclerView extends RecyclerView {

    public ReorderRecyclerView(Context context) {
        this(context, null);
    }

    public ReorderRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReorderRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new ItemTouchHelper(new ReorderCallback()).attachToRecyclerView(this);
    }

    public abstract static class ReorderAdapter<VH extends ViewHolder> extends Adapter<VH> {

        public abstract boolean itemDraggable(int index);

        public abstract void swapElements(int from, int to);
    }

    private static class ReorderCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
            final Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof ReorderAdapter
                    && ((ReorderAdapter) adapter).itemDraggable(viewHolder.getAdapterPosition())) {
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }
            return 0;
        }

        /**
         * Called once for each place the dragged item passes, so each swap moves it by one step.
         */
        @Override
        public boolean onMove(RecyclerView recyclerView, ViewHolder viewHolder, ViewHolder target) {
            final ReorderAdapter adapter = (ReorderAdapter) recyclerView.getAdapter();
            final int to = target.getAdapterPosition();
            if (!adapter.itemDraggable(to)) return false;
            adapter.swapElements(viewHolder.getAdapterPosition(), to);
            return true;
        }

        @Override
        public void onSwiped(ViewHolder viewHolder, int direction) {
            // No swipe direction is enabled.
        }
    }
}

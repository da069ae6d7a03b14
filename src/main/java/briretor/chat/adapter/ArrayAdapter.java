package briretor.chat.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * List-backed adapter that inflates one layout per row. getView only inflates or reuses the row;
 * subclasses bind the item themselves.
 */
public class ArrayAdapter<T> extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final int mLayoutRes;
    private final ArrayList<T> mData = new ArrayList<>();

    public ArrayAdapter(final Context context, final int layoutRes) {
        mInflater = LayoutInflater.from(context);
        mLayoutRes = layoutRes;
    }

    public void add(final T item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addAll(final Collection<? extends T> collection) {
        mData.addAll(collection);
        notifyDataSetChanged();
    }

    public void insert(final T item, final int index) {
        mData.add(index, item);
        notifyDataSetChanged();
    }

    public T remove(final int index) {
        final T item = mData.remove(index);
        notifyDataSetChanged();
        return item;
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    /**
     * Same contract as List.toArray(T[]): the given array is filled when it is large enough.
     */
    public T[] getAsArray(final T[] array) {
        return mData.toArray(array);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(final int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Also called for positions past the data (an extra cell), so the item is not touched here.
        if (convertView != null) return convertView;
        return mInflater.inflate(mLayoutRes, parent, false);
    }
}

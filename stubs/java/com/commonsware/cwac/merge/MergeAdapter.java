/*
 * Stand-in for cwac-merge (not served): only the members this app calls.
 */
package com.commonsware.cwac.merge;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its pieces one after another as one list: adapters, and single views that act as
 * disabled rows. A change in any piece is passed on to this adapter's observers. Add every piece
 * before the adapter is set on the list, since the list reads the view type count only once.
 */
public class MergeAdapter extends BaseAdapter {

    private final List<ListAdapter> mPieces = new ArrayList<>();
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addAdapter(final ListAdapter adapter) {
        mPieces.add(adapter);
        adapter.registerDataSetObserver(mObserver);
        notifyDataSetChanged();
    }

    public void addView(final View view) {
        addAdapter(new ViewAdapter(view));
    }

    /**
     * The piece that holds the row at this merged position, or null past the end.
     */
    public ListAdapter getAdapter(final int position) {
        int offset = position;
        for (final ListAdapter piece : mPieces) {
            final int count = piece.getCount();
            if (offset < count) return piece;
            offset -= count;
        }
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (final ListAdapter piece : mPieces) {
            count += piece.getCount();
        }
        return count;
    }

    @Override
    public Object getItem(final int position) {
        int offset = position;
        for (final ListAdapter piece : mPieces) {
            final int count = piece.getCount();
            if (offset < count) return piece.getItem(offset);
            offset -= count;
        }
        return null;
    }

    @Override
    public long getItemId(final int position) {
        int offset = position;
        for (final ListAdapter piece : mPieces) {
            final int count = piece.getCount();
            if (offset < count) return piece.getItemId(offset);
            offset -= count;
        }
        return -1;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        int offset = position;
        for (final ListAdapter piece : mPieces) {
            final int count = piece.getCount();
            if (offset < count) return piece.getView(offset, convertView, parent);
            offset -= count;
        }
        return null;
    }

    @Override
    public int getViewTypeCount() {
        int types = 0;
        for (final ListAdapter piece : mPieces) {
            types += piece.getViewTypeCount();
        }
        return Math.max(1, types);
    }

    /**
     * Each piece's types follow those of the pieces before it.
     */
    @Override
    public int getItemViewType(final int position) {
        int offset = position, typeOffset = 0;
        for (final ListAdapter piece : mPieces) {
            final int count = piece.getCount();
            if (offset < count) {
                final int type = piece.getItemViewType(offset);
                return type < 0 ? type : typeOffset + type;
            }
            offset -= count;
            typeOffset += piece.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(final int position) {
        int offset = position;
        for (final ListAdapter piece : mPieces) {
            final int count = piece.getCount();
            if (offset < count) return piece.isEnabled(offset);
            offset -= count;
        }
        return false;
    }

    /**
     * One fixed view as a single disabled row.
     */
    private static class ViewAdapter extends BaseAdapter {

        private final View mView;

        ViewAdapter(final View view) {
            mView = view;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(final int position) {
            return mView;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            return mView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(final int position) {
            return false;
        }
    }
}

/*
 * Shows the user's friends as a fixed-width grid fed from a cursor. swapCursor wraps the incoming
 * cursor in a merged cursor of three parts: an optional official-user row, the real friend rows,
 * and padding rows. mActualCount records how many of those merged rows are real users. bindView
 * then sorts each position into a user cell, a single add-friend cell right after the users, or a
 * blank filler cell. A set of user ids marks friends with a send in progress, and changing that
 * set redraws the grid.
 */
package briretor.chat.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import briretor.chat.CatchChatApplication;
import briretor.chat.Constants;
import briretor.chat.R;
import briretor.chat.api.User;
import briretor.chat.model.ParcelableUser;
import briretor.chat.model.indices.UserCursorIndices;
import briretor.chat.provider.CatchChatDataStore;
import briretor.chat.util.ImageLoaderWrapper;
import briretor.chat.util.Utils;

import java.util.HashSet;
import java.util.Set;

public class FriendsGridAdapter extends SimpleCursorAdapter implements Constants {
    private final ImageLoaderWrapper mImageLoader;
    /**
     * Cells per grid row; padding rounds the total cell count up to a multiple of this.
     */
    private final int mColumnCount;
    /**
     * Smallest number of cells the grid ever shows, the square of the column count, so 4 columns
     * give 16 cells.
     */
    private final int mMinCount;
    private final Context mContext;

    private final SharedPreferences mPreferences;

    private UserCursorIndices mIndices;

    private boolean mShouldDisplayName;

    private boolean mOfficialOnTop;

    /**
     * Number of leading merged-cursor rows that are users: the real cursor's rows, plus one when
     * the official row was added. The add-friend cell and the filler cells come at this position
     * and after it.
     */
    private int mActualCount;

    /**
     * The unwrapped cursor last passed to swapCursor; bindView draws nothing of its own while it
     * is null or closed.
     */
    private Cursor mRealCursor;

    /**
     * Ids of users whose cells show a progress spinner.
     */
    private Set<String> mSendingIds = new HashSet<>();

    public FriendsGridAdapter(Context context, int columnCount) {
        super(context, R.layout.grid_item_friend, null, new String[0], new int[0], 0);
        mContext = context;
        mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
        mColumnCount = columnCount;
        mMinCount = columnCount * columnCount;
        mPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public void addSendingUserId(String id) {
        // Set.add returns false for an id that is already present, so a duplicate causes no
        // redraw.
        if (mSendingIds.add(id)) {
            notifyDataSetChanged();
        }
    }

    public void removeSendingUserId(String id) {
        // Redraws only when the id was actually in the set.
        if (mSendingIds.remove(id)) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // With no real cursor the merged rows are only padding, so binding stops after the base
        // class has run.
        if (mRealCursor == null || mRealCursor.isClosed()) return;
        final ImageView iconView = (ImageView) view.findViewById(android.R.id.icon);
        final TextView nameView = (TextView) view.findViewById(android.R.id.text1);
        final ProgressBar progress = (ProgressBar) view.findViewById(android.R.id.progress);

        final int nameViewVisibility = mShouldDisplayName ? View.VISIBLE : View.GONE;
        final int position = cursor.getPosition();
        if (position < mActualCount) {
            final String userId = cursor.getString(mIndices.user_id);
            final String avatar = cursor.getString(mIndices.avatar);
            final String username = cursor.getString(mIndices.username);
            final String nickname = cursor.getString(mIndices.nickname);
            final Object imageTag = iconView.getTag();
            // Skips the reload when this recycled view already carries the same non-null avatar
            // from an earlier bind; a null avatar always goes through the loader.
            if (avatar == null || imageTag == null || !imageTag.equals(avatar)) {
                mImageLoader.displayProfileImage(userId, username, nickname, avatar, iconView);
            }
            // The tag remembers which avatar this view last showed, for the check above on its
            // next bind.
            iconView.setTag(avatar);

            nameView.setText(username);
            nameView.setVisibility(nameViewVisibility);
            if (mSendingIds.contains(userId)) {
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
            }
        } else if (position == mActualCount) {
            mImageLoader.cancelDisplaying(iconView);
            iconView.setImageResource(R.drawable.ic_round_button_add);
            nameView.setText(R.string.add_friend);
            nameView.setVisibility(nameViewVisibility);
            progress.setVisibility(View.GONE);
        } else {
            // Filler cells cancel any pending load and clear every field, so a recycled user cell
            // shows nothing.
            mImageLoader.cancelDisplaying(iconView);
            iconView.setImageDrawable(null);
            nameView.setText(null);
            nameView.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        mIndices = c != null ? new UserCursorIndices(c) : null;
        Cursor[] cursors;
        final MatrixCursor start, end;
        mRealCursor = c;
        if (c == null) {
            start = new MatrixCursor(CatchChatDataStore.Friends.COLUMNS);
            end = new MatrixCursor(CatchChatDataStore.Friends.COLUMNS);
            mActualCount = 0;
            cursors = new Cursor[]{start, end};
        } else {
            // start and end take the real cursor's column names, so the indices built from it are
            // valid for every row of the merged cursor.
            final String[] columns = c.getColumnNames();
            start = new MatrixCursor(columns);
            end = new MatrixCursor(columns);
            mActualCount = c.getCount();
            cursors = new Cursor[]{start, c, end};
        }
        // The official row goes into start, so it sits at position 0, ahead of the real rows.
        // Without an official user no row is added, and the count stays as it was.
        if (mOfficialOnTop) {
            final String[] columns = start.getColumnNames();
            final Object[] newRow = new Object[columns.length];
            final User user = Utils.getOfficialUser();
            if (user != null) {
                mActualCount++;
                for (int i = 0, j = columns.length; i < j; i++) {
                    final String column = columns[i];
                    final Object value;
                    // Fields are matched by column name, so the official row fills only user_id,
                    // username, nickname and avatar, and every other column stays null.
                    switch (column) {
                        case "user_id": {
                            value = user.getId();
                            break;
                        }
                        case "username": {
                            value = user.getUsername();
                            break;
                        }
                        case "nickname": {
                            value = user.getNickname();
                            break;
                        }
                        case "avatar": {
                            value = user.getAvatar();
                            break;
                        }
                        default: {
                            value = null;
                            break;
                        }
                    }
                    newRow[i] = value;
                }
                start.addRow(newRow);
            }
        }
        // Pad with empty cells so the grid fills whole rows, at least mMinCount cells
        final int countWithAdd = mActualCount + 1;
        final int matrixCount;
        // Example with 3 columns (minimum 9): 10 users give countWithAdd 11, which is above 9, so
        // the total is 11 + (3 - 2) % 3 = 12. With 4 users, 5 is not above 9, so the total stays
        // 9. The outer % keeps an exact multiple such as 12 from gaining a whole extra row.
        if (countWithAdd > mMinCount) {
            matrixCount = countWithAdd + (mColumnCount - countWithAdd % mColumnCount) % mColumnCount;
        } else {
            matrixCount = mMinCount;
        }

        // Every cell past the users is an empty end row, and that includes the add-friend cell: 12
        // - 10 leaves one add cell and one filler cell.
        for (int i = 0, j = matrixCount - mActualCount; i < j; i++) {
            end.addRow(new Object[end.getColumnCount()]);
        }
        final Cursor newCursor = new MergeCursor(cursors);
        return super.swapCursor(newCursor);
    }

    public void setDisplayUsername(boolean display) {
        if (mShouldDisplayName != display) {
            mShouldDisplayName = display;
            notifyDataSetChanged();
        }
    }

    public int getActualCount() {
        return mActualCount;
    }

    public ParcelableUser getUser(int position) {
        final Cursor cursor = getCursor();
        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position))
            return null;
        // Returns null for the add-friend and filler cells. When the official row is on top,
        // position 0 yields the official user.
        if (position < mActualCount) {
            return new ParcelableUser(cursor, mIndices);
        }
        return null;
    }

    public boolean isOfficialOnTop() {
        return mOfficialOnTop;
    }

    /**
     * This flag is read only in swapCursor, so a change takes effect at the next cursor swap, not
     * on the grid already shown.
     */
    public void setOfficialOnTop(boolean officialOnTop) {
        mOfficialOnTop = officialOnTop;
    }
}

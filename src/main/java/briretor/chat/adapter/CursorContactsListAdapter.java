/*
 * Lists phone contacts from a ContactsContract.Contacts cursor, showing each contact's name and
 * thumbnail, and can cap the list to its first rows. swapCursor caches the column positions that
 * bindView and getItem use. getItem builds a ContactFriend.Person by running a second query on the
 * contact's phone rows and taking the first number.
 */
package briretor.chat.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import briretor.chat.CatchChatApplication;
import briretor.chat.R;
import briretor.chat.model.ContactFriend;
import briretor.chat.util.ImageLoaderWrapper;

import java.util.Locale;

public class CursorContactsListAdapter extends SimpleCursorAdapter {

    private final Context mContext;
    private final ImageLoaderWrapper mImageLoader;
    /**
     * Row cap used by getCount.
     */
    private final int mLimit;
    private int mIdIdx;
    private int mDisplayNameIdx;
    private int mSortKeyIdx;
    private int mPhotoThumbnailIdx;

    public CursorContactsListAdapter(Context context) {
        // A limit of 0 means no cap.
        this(context, 0);
    }

    public CursorContactsListAdapter(Context context, int limit) {
        super(context, R.layout.list_item_contact, null, new String[0], new int[0], 0);
        mContext = context;
        mImageLoader = CatchChatApplication.getInstance(context).getImageLoaderWrapper();
        mLimit = limit;
    }

    @Override
    public int getCount() {
        // A positive limit caps the count: limit 3 with 10 rows gives 3, and limit 3 with 2 rows
        // gives 2; zero or negative returns the full count.
        return mLimit > 0 ? Math.min(mLimit, super.getCount()) : super.getCount();
    }

    @Override
    public ContactFriend.Person getItem(int position) {
        final Cursor cursor = getCursor();
        if (cursor != null && !cursor.isClosed() && cursor.moveToPosition(position)) {
            final String displayName = cursor.getString(mDisplayNameIdx);
            final String sortKey = cursor.getString(mSortKeyIdx);
            final long contactId = cursor.getLong(mIdIdx);

            // Builds a selection such as "contact_id = 42"; Locale.ROOT keeps the digits ASCII
            // whatever the device locale.
            String where = String.format(Locale.ROOT, "%s = %d", ContactsContract.CommonDataKinds.Phone.CONTACT_ID, contactId);

            final ContentResolver cr = mContext.getContentResolver();
            // Fetches every phone data row for this contact; a contact with several numbers
            // returns several rows, and only the first is used.
            final Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    where, null, null);
            try {
                // A contact without a phone number gives null, as an invalid position does; the
                // finally block still closes the phone cursor.
                if (c.getCount() == 0) return null;
                c.moveToFirst();
                int phoneNumberIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String rawPhoneNumber = c.getString(phoneNumberIdx);

                return new ContactFriend.Person(contactId, sortKey, displayName, rawPhoneNumber, 0);
            } finally {
                c.close();
            }
        }
        return null;
    }

    @Override
    public void bindView(@NonNull View view, Context context, @NonNull Cursor cursor) {
        super.bindView(view, context, cursor);
        final long contactId = cursor.getLong(mIdIdx);
        final String photoThumUri = cursor.getString(mPhotoThumbnailIdx);
        final String displayName = cursor.getString(mDisplayNameIdx);
        final ImageView profileImageView = (ImageView) view.findViewById(R.id.user_profile_image);
        final TextView nameView = (TextView) view.findViewById(R.id.user_name);
        nameView.setText(displayName);
        // The avatar is loaded from the contact id, name and thumbnail URI, which may be null for
        // contacts without a photo.
        mImageLoader.displayProfileImage(contactId, displayName, photoThumUri, profileImageView);
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        if (c != null) {
            // getColumnIndex returns -1 for a column the cursor lacks.
            mIdIdx = c.getColumnIndex(ContactsContract.Contacts._ID);
            mDisplayNameIdx = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            mSortKeyIdx = c.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY);
            mPhotoThumbnailIdx = c.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
        }
        return super.swapCursor(c);
    }
}

/*
 * Serves generated letter avatars for content URIs under the catchchat.avatar authority, and loads
 * other content URIs through the ContentResolver. The two static builders encode either a numeric
 * id with a display name, or a string id with username and nickname, as query parameters.
 * getStreamFromContent recognises the authority, and getLetterAvatarStream reads the parameters
 * back, renders a square bitmap at the large profile size and returns it as PNG bytes. Any failure
 * falls back to the base downloader.
 */
package briretor.chat.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;

import briretor.chat.R;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class CatchChatImageDownloader extends BaseImageDownloader {
    private static final String AUTHORITY_CATCHCHAT_AVATAR = "catchchat.avatar";
    private static final String QUERY_PARAM_USER_ID_LONG = "user_id_long";
    private static final String QUERY_PARAM_USER_ID = "user_id";
    private static final String QUERY_PARAM_DISPLAY_NAME = "display_name";
    private static final String QUERY_PARAM_USERNAME = "username";
    private static final String QUERY_PARAM_NICKNAME = "nickname";
    private final Context mContext;
    /**
     * Side length in pixels of every generated avatar, read once from the large profile image
     * dimension.
     */
    private final int mProfileImageSize;

    public CatchChatImageDownloader(Context context) {
        super(context);
        mContext = context;
        final Resources res = context.getResources();
        mProfileImageSize = res.getDimensionPixelSize(R.dimen.profile_image_size_large);
    }

    public static Uri generateLetterAvatarUri(final long userId, final String displayName) {
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(AUTHORITY_CATCHCHAT_AVATAR);
        builder.appendQueryParameter(QUERY_PARAM_USER_ID_LONG, String.valueOf(userId));
        builder.appendQueryParameter(QUERY_PARAM_DISPLAY_NAME, displayName);
        return builder.build();
    }

    /**
     * getLetterAvatarStream checks this form's user_id key first, so if both forms' keys appear in
     * one URI, this form wins.
     */
    public static Uri generateLetterAvatarUri(String userId, String username, String nickname) {
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_CONTENT);
        builder.authority(AUTHORITY_CATCHCHAT_AVATAR);
        builder.appendQueryParameter(QUERY_PARAM_USER_ID, userId);
        builder.appendQueryParameter(QUERY_PARAM_USERNAME, username);
        builder.appendQueryParameter(QUERY_PARAM_NICKNAME, nickname);
        return builder.build();
    }

    @Override
    protected InputStream getStreamFromContent(String imageUri, Object extra) throws FileNotFoundException {
        // A null URI is rejected before it can reach Uri.parse.
        if (imageUri == null) throw new NullPointerException();
        final InputStream stream;
        try {
            final Uri uri = Uri.parse(imageUri);
            if (AUTHORITY_CATCHCHAT_AVATAR.equals(uri.getAuthority())) {
                stream = getLetterAvatarStream(uri);
            } else {
                final ContentResolver res = context.getContentResolver();
                stream = res.openInputStream(uri);
            }
        } catch (Exception e) {
            return super.getStreamFromContent(imageUri, extra);
        }
        return stream;
    }

    private InputStream getLetterAvatarStream(Uri uri) {
        final Bitmap bitmap;
        if (uri.getQueryParameter(QUERY_PARAM_USER_ID) != null) {
            bitmap = Utils.getDisplayNameLargeIcon(mContext, mProfileImageSize, mProfileImageSize,
                    uri.getQueryParameter(QUERY_PARAM_USER_ID),
                    uri.getQueryParameter(QUERY_PARAM_USERNAME),
                    uri.getQueryParameter(QUERY_PARAM_NICKNAME));
        } else {
            // -1 is the default passed for when user_id_long cannot be read.
            final long userId = ParseUtils.parseLong(uri.getQueryParameter(QUERY_PARAM_USER_ID_LONG), -1);
            bitmap = Utils.getDisplayNameLargeIcon(mContext, mProfileImageSize, mProfileImageSize,
                    userId, uri.getQueryParameter(QUERY_PARAM_DISPLAY_NAME));
        }
        final ByteArrayInputStream stream;
        if (bitmap == null) {
            // When no bitmap could be rendered, null is returned instead of an empty stream.
            stream = null;
        } else {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect; the whole encoded image is
            // held in memory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            stream = new ByteArrayInputStream(os.toByteArray());
        }
        return stream;
    }
}

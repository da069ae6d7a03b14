/*
 * Image decoder that returns a video thumbnail instead of decoding bytes when the source is a
 * local .mp4 file or the load was tagged with TryVideoFirstExtra. Otherwise, or when no thumbnail
 * can be made, it decodes normally through the base class.
 */
package briretor.chat.util;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import java.io.IOException;

public class CatchChatImageDecoder extends BaseImageDecoder {

    public CatchChatImageDecoder(boolean loggingEnabled) {
        super(loggingEnabled);
    }

    @Override
    public Bitmap decode(ImageDecodingInfo decodingInfo) throws IOException {
        final String origUri = decodingInfo.getOriginalImageUri();
        final Uri uri = Uri.parse(origUri);
        Bitmap bitmap;
        // && binds tighter than ||, so the extra alone triggers a thumbnail attempt even for
        // non-file URIs, whose getPath() is then used as the file path.
        if ("file".equals(uri.getScheme()) && origUri.endsWith(".mp4")
                || decodingInfo.getExtraForDownloader() instanceof ImageLoaderWrapper.TryVideoFirstExtra) {
            bitmap = ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
            if (bitmap != null) return bitmap;
        }
        return super.decode(decodingInfo);
    }
}

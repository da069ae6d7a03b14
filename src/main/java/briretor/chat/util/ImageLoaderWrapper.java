/*
 * Wraps a Universal Image Loader instance with four fixed DisplayImageOptions sets (profile,
 * general, blurred, send-animation), built once in the constructor, and sends each display call to
 * the matching set. Profile calls show a generated letter-avatar URI when no usable image URL is
 * given. Remote profile URLs get a size query appended. Custom ImageAware classes fix the decode
 * size for the send animation and adapt a CropImageView, whose measured size may not be known yet,
 * to the loader. getCachedImageFile reads the loader's disk cache and queues a preload when no
 * valid file is there.
 */
package briretor.chat.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import briretor.chat.R;
import briretor.chat.api.User;
import briretor.chat.util.imageloader.BlurBitmapProcessor;

import com.edmodo.cropper.CropImageView;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.imageaware.ViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.utils.L;

import java.io.File;
import java.lang.reflect.Field;

public class ImageLoaderWrapper {
    private final ImageLoader mLoader;

    /**
     * Taken from the loader once; getCachedImageFile looks entries up in it by URL.
     */
    private final DiskCache mDiskCache;

    private final DisplayImageOptions mProfileImageOptions;
    private final DisplayImageOptions mImageOptions;
    private final DisplayImageOptions mSendAnimationImageOptions;
    private final DisplayImageOptions mBlurImageOptions;

    /**
     * Pixel size from resources, used as both width and height in the size query appended to
     * remote profile URLs.
     */
    private final int mLargeProfileImageSize;
    /**
     * Target decode size for the synchronous loadBlurImage.
     */
    private final int mCameraPictureWidth, mCameraPictureHeight;
    private int mBlurRadius;

    public ImageLoaderWrapper(ImageLoader loader, Resources res) {
        mLoader = loader;
        mDiskCache = loader.getDiskCache();

        final DisplayImageOptions.Builder profileImageOptionsBuilder = new DisplayImageOptions.Builder();
        // One default drawable covers the empty-URI, failure and in-progress states, so a profile
        // view never stays blank.
        profileImageOptionsBuilder.showImageForEmptyUri(R.drawable.ic_profile_image_default);
        profileImageOptionsBuilder.showImageOnFail(R.drawable.ic_profile_image_default);
        profileImageOptionsBuilder.showImageOnLoading(R.drawable.ic_profile_image_default);
        profileImageOptionsBuilder.cacheInMemory(true);
        profileImageOptionsBuilder.cacheOnDisk(true);
        profileImageOptionsBuilder.considerExifParams(true);
        mProfileImageOptions = profileImageOptionsBuilder.build();

        final DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();
        // Black shows while loading; no empty-URI or failure image is set for these options.
        imageOptionsBuilder.showImageOnLoading(android.R.color.black);
        imageOptionsBuilder.cacheInMemory(true);
        imageOptionsBuilder.cacheOnDisk(true);
        imageOptionsBuilder.considerExifParams(true);
        mImageOptions = imageOptionsBuilder.build();

        final DisplayImageOptions.Builder blurImageOptionsBuilder = new DisplayImageOptions.Builder();
        blurImageOptionsBuilder.cacheInMemory(true);
        blurImageOptionsBuilder.cacheOnDisk(true);
        blurImageOptionsBuilder.considerExifParams(true);
        // Radius 48 goes to BlurBitmapProcessor and is also reported by getBlurRadius, so callers
        // see the value the images were blurred with.
        mBlurRadius = 48;
        // A pre-processor runs before the bitmap enters the memory cache, so the cached copy is
        // already blurred and repeat displays skip the blur.
        blurImageOptionsBuilder.preProcessor(new BlurBitmapProcessor(mBlurRadius, true));
        blurImageOptionsBuilder.displayer(new FadeInBitmapDisplayer(200));
        // Hands the member-less TryVideoFirstExtra to the downloader as its extra, where it acts
        // only as a marker.
        blurImageOptionsBuilder.extraForDownloader(new TryVideoFirstExtra());
        mBlurImageOptions = blurImageOptionsBuilder.build();

        final DisplayImageOptions.Builder sendAnimationImageOptionsBuilder = new DisplayImageOptions.Builder();
        sendAnimationImageOptionsBuilder.cacheInMemory(true);
        // Memory-only: these bitmaps are never written to the disk cache.
        sendAnimationImageOptionsBuilder.cacheOnDisk(false);
        sendAnimationImageOptionsBuilder.considerExifParams(true);
        mSendAnimationImageOptions = sendAnimationImageOptionsBuilder.build();

        mLargeProfileImageSize = res.getDimensionPixelSize(R.dimen.profile_image_size_large);
        mCameraPictureWidth = res.getInteger(R.integer.camera_picture_width);
        mCameraPictureHeight = res.getInteger(R.integer.camera_picture_height);
    }

    public void displayProfileImage(final long userId, final String usernameOrNickname, final String profileImageUri,
            final ImageView imageView) {
        // Null, empty and the literal string "null" all count as no image, and these fall through
        // to a letter avatar built from the id and name.
        if (!TextUtils.isEmpty(profileImageUri) && !"null".equals(profileImageUri)) {
            mLoader.displayImage(profileImageUri, imageView, mProfileImageOptions);
        } else {
            final Uri letterProfileImage = CatchChatImageDownloader.generateLetterAvatarUri(userId, usernameOrNickname);
            mLoader.displayImage(letterProfileImage.toString(), imageView, mProfileImageOptions);
        }
    }

    public void displayProfileImage(final String userId, final String userName, final String userNickname,
            final String avatar, final ImageView imageView) {
        // The nickname wins unless it is null or empty; then the username is used.
        displayProfileImage(userId, TextUtils.isEmpty(userNickname) ? userName : userNickname, avatar, imageView);
    }

    public void displayProfileImage(final String userId, final String usernameOrNickname, final String profileImageUrl,
            final ImageView imageView) {
        // Besides null, empty and "null", this one fixed URL also gets a letter avatar instead of
        // being loaded.
        if (TextUtils.isEmpty(profileImageUrl) || "null".equals(profileImageUrl)
                || "http://cdn.example/staticDefault_Avatar@2x.png".equals(profileImageUrl)) {
            final Uri letterProfileImage = CatchChatImageDownloader.generateLetterAvatarUri(userId, usernameOrNickname,
                    usernameOrNickname);
            mLoader.displayImage(letterProfileImage.toString(), imageView, mProfileImageOptions);
        } else {
            // Example: with a size of 160 px, "u.png" becomes "u.png?imageView2/1/w/160/h/160".
            final String profileImageUrlWithSize = String.format("%s?imageView2/1/w/%d/h/%d", profileImageUrl,
                    mLargeProfileImageSize, mLargeProfileImageSize);
            mLoader.displayImage(profileImageUrlWithSize, imageView, mProfileImageOptions);
        }
    }

    public File getCachedImageFile(final String imageUrl) {
        // A null URL returns null without touching the cache.
        if (imageUrl == null) return null;
        final File file = mDiskCache.get(imageUrl);
        // A cache entry that fails ImageValidator is not returned. A background load starts with
        // the general options, which write to disk, so a later call may find the file.
        if (!ImageValidator.checkImageValidity(file)) {
            preloadImage(imageUrl);
            return null;
        }
        return file;
    }

    public void preloadImage(final String imageUrl) {
        if (!TextUtils.isEmpty(imageUrl)) {
            // The loaded bitmap is not delivered anywhere here; the effect is the memory and disk
            // caching that the general options turn on.
            mLoader.loadImage(imageUrl, mImageOptions, null);
        }
    }

    public void displaySignUpProfileImage(Uri imageUri, ImageView profileImageView) {
        if (imageUri == null) {
            // A null URI shows the add icon directly, without going through the loader.
            profileImageView.setImageResource(R.drawable.ic_btn_add_white);
        } else {
            mLoader.displayImage(imageUri.toString(), profileImageView, mProfileImageOptions);
        }
    }

    public void displayImage(String uri, ImageView imageView, ImageLoadingListener listener,
            ImageLoadingProgressListener progressListener) {
        mLoader.displayImage(uri, imageView, mImageOptions, listener, progressListener);
    }


    public void displayBlurImage(String uri, ImageView imageView, ImageLoadingListener listener,
            ImageLoadingProgressListener progressListener) {
        mLoader.displayImage(uri, imageView, mBlurImageOptions, listener, progressListener);
    }

    public Bitmap loadBlurImage(String uri) {
        // Blocks the calling thread until the blurred bitmap is ready, decoding toward the camera
        // picture size.
        return mLoader.loadImageSync(uri, new ImageSize(mCameraPictureWidth, mCameraPictureHeight), mBlurImageOptions);
    }

    public void displaySendAnimationImage(String uri, ImageView imageView) {
        // The wrapper fixes the decode size at the send-animation dimension instead of the view's
        // measured size.
        mLoader.displayImage(uri, new SendAnimationImageViewAware(imageView), mSendAnimationImageOptions);
    }

    public void displayImage(String uri, CropImageView imageView, ImageLoadingListener listener,
            ImageLoadingProgressListener progressListener) {
        // The loader cannot size or fill a CropImageView by itself, so a custom ViewAware does
        // both.
        final ImageAware imageAware = new CropImageViewAware(imageView);
        mLoader.displayImage(uri, imageAware, mImageOptions, listener, progressListener);
    }

    public void displayProfileImage(User user, ImageView imageView) {
        // Goes through the nickname-or-username choice before the letter-avatar fallback.
        displayProfileImage(user.getId(), user.getUsername(), user.getNickname(), user.getAvatar(), imageView);
    }

    public void cancelDisplaying(ImageView imageView) {
        // Cancels the loader's pending task for this view, so a late result doesn't overwrite
        // whatever is shown next.
        mLoader.cancelDisplayTask(imageView);
    }

    public int getBlurRadius() {
        return mBlurRadius;
    }

    /**
     * Reports one square size from resources as both width and height, so every send-animation
     * image is decoded to the same bounds.
     */
    private static class SendAnimationImageViewAware extends ImageViewAware {
        private final int mImageSize;

        public SendAnimationImageViewAware(ImageView imageView) {
            // false turns off checking the view's actual size, which leaves the overrides below as
            // the only size source.
            super(imageView, false);
            mImageSize = imageView.getResources().getDimensionPixelSize(R.dimen.image_size_send_animation);
        }

        @Override
        public int getWidth() {
            return mImageSize;
        }

        @Override
        public int getHeight() {
            return mImageSize;
        }
    }

    public static class TryVideoFirstExtra {

    }

    /**
     * Sizes fall back to ImageView's max width and height through reflection when layout gives
     * none, and bitmaps are set with CropImageView.setImageBitmap.
     */
    private static class CropImageViewAware extends ViewAware {

        public CropImageViewAware(CropImageView imageView) {
            super(imageView);
        }

        public CropImageViewAware(CropImageView imageView, boolean checkActualViewSize) {
            super(imageView, checkActualViewSize);
        }

        // Reads a private int field of ImageView via reflection; returns 0 if unset or unreadable
        private static int getImageViewFieldValue(Object object, String fieldName) {
            int value = 0;
            try {
                final Field field = ImageView.class.getDeclaredField(fieldName);
                field.setAccessible(true);
                final int fieldValue = (Integer) field.get(object);
                // Both 0 and Integer.MAX_VALUE are rejected, so an unbounded maximum yields 0
                // rather than a huge decode size.
                if (fieldValue > 0 && fieldValue < Integer.MAX_VALUE) {
                    value = fieldValue;
                }
            } catch (Exception e) {
                // Any failure, such as a missing field or a non-integer value, is logged and
                // leaves 0.
                L.e(e);
            }
            return value;
        }

        @Override
        public int getWidth() {
            int width = super.getWidth();
            // With no layout width, the max width is used instead: if super returns 0 and
            // mMaxWidth is 1080, the width is 1080. If the view has been collected, 0 stays.
            if (width <= 0) {
                CropImageView imageView = (CropImageView) viewRef.get();
                if (imageView != null) {
                    width = getImageViewFieldValue(imageView, "mMaxWidth");
                }
            }

            return width;
        }

        @Override
        public int getHeight() {
            int height = super.getHeight();
            // Same fallback as getWidth, using mMaxHeight.
            if (height <= 0) {
                CropImageView imageView = (CropImageView) viewRef.get();
                if (imageView != null) {
                    height = getImageViewFieldValue(imageView, "mMaxHeight");
                }
            }

            return height;
        }

        @Override
        public ViewScaleType getScaleType() {
            // FIT_INSIDE makes the loader scale the bitmap to fit within the bounds above rather
            // than cover them.
            return ViewScaleType.FIT_INSIDE;
        }

        @Override
        public CropImageView getWrappedView() {
            return (CropImageView) super.getWrappedView();
        }

        @Override
        protected void setImageDrawableInto(Drawable drawable, View view) {
            // Only bitmap drawables reach the crop view; any other drawable is ignored and leaves
            // the view unchanged.
            if (drawable instanceof BitmapDrawable) {
                final Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                ((CropImageView) view).setImageBitmap(bitmap);
            }
        }

        @Override
        protected void setImageBitmapInto(Bitmap bitmap, View view) {
            ((CropImageView) view).setImageBitmap(bitmap);
        }
    }
}

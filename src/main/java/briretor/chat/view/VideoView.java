/*
 * Plays video onto a TextureView through a MediaPlayer whose lifetime follows the texture: the
 * player is created when the surface texture becomes available and released when it is destroyed.
 * Outside that window every setDataSource, prepare and playback call does nothing, so callers
 * should wait for onCreateMediaPlayer before loading media. InternalListener receives both texture
 * and player callbacks. It marks the view prepared, scales the video to cover the view, and
 * forwards size and prepared events to the caller's listeners. Through MediaPlayerControl,
 * position, duration and seeking act only once the player is prepared.
 */
package briretor.chat.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Map;

public class VideoView extends TextureView implements MediaController.MediaPlayerControl {

    /**
     * Registered as the texture listener in the constructor and as every player listener in
     * initMediaPlayer, so one object routes all callbacks.
     */
    private final InternalListener mInternalListener = new InternalListener(this);

    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    /**
     * mPrepared is set by onPrepared and cleared by reset or release. mPaused records whether
     * pause was the latest of start, pause and stop.
     */
    private boolean mPrepared, mPaused;

    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(mInternalListener);
    }

    public VideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoView(Context context) {
        this(context, null);
    }

    public void setDataSource(Context context, Uri uri) throws IOException {
        // Ignored while no player exists, that is, before the surface is available or after it is
        // destroyed.
        if (mMediaPlayer != null) {
            mMediaPlayer.setDataSource(context, uri);
        }
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
        if (mMediaPlayer != null) {
            mMediaPlayer.setDataSource(context, uri, headers);
        }
    }

    public void setDataSource(String path) throws IOException {
        if (mMediaPlayer != null) {
            mMediaPlayer.setDataSource(path);
        }
    }

    public void setDataSource(FileDescriptor fd) throws IOException {
        if (mMediaPlayer != null) {
            mMediaPlayer.setDataSource(fd);
        }
    }

    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mInternalListener.setOnVideoSizeChangedListener(listener);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mInternalListener.setOnPreparedListener(listener);
    }

    public void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
        if (mMediaPlayer != null) {
            mMediaPlayer.setDataSource(fd, offset, length);
        }
    }

    public boolean isPrepared() {
        // Guards the MediaPlayerControl methods, which return -1 or false, or do nothing, until
        // this is true.
        return isMediaPlayerCreated() && mPrepared;
    }

    private void setPrepared(boolean prepared) {
        mPrepared = prepared;
    }

    public void prepare() throws IOException {
        if (mMediaPlayer != null) {
            mMediaPlayer.prepare();
        }
    }

    public void prepareAsync() {
        if (mMediaPlayer != null) {
            mMediaPlayer.prepareAsync();
        }
    }

    public void setMediaPlayerLifecycleListener(MediaPlayerLifecycleListener listener) {
        mInternalListener.setMediaPlayerLifecycleListener(listener);
    }

    public boolean isMediaPlayerCreated() {
        return mMediaPlayer != null;
    }

    private void releaseMediaPlayer() {
        // Cleared first so nothing treats the old player as usable during teardown.
        mPrepared = false;
        final MediaPlayer oldMediaPlayer = mMediaPlayer;
        if (oldMediaPlayer != null) {
            // Stopped only if playing, then reset and released. The field is set to null so later
            // calls become no-ops.
            if (oldMediaPlayer.isPlaying()) {
                oldMediaPlayer.stop();
            }
            oldMediaPlayer.reset();
            oldMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void initMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        // Attaches the Surface stored by onSurfaceTextureAvailable just before this call.
        mMediaPlayer.setSurface(mSurface);
        mMediaPlayer.setOnVideoSizeChangedListener(mInternalListener);
        mMediaPlayer.setOnPreparedListener(mInternalListener);
        mMediaPlayer.setOnInfoListener(mInternalListener);
        mMediaPlayer.setOnErrorListener(mInternalListener);
    }

    @Override
    public void start() {
        if (mMediaPlayer != null) {
            mPaused = false;
            mMediaPlayer.start();
        }
    }

    @Override
    public void pause() {
        if (mMediaPlayer != null) {
            mPaused = true;
            mMediaPlayer.pause();
        }
    }

    @Override
    public int getDuration() {
        // -1 signals that the duration is unknown while not prepared.
        return !isPrepared() ? -1 : mMediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return !isPrepared() ? -1 : mMediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int pos) {
        if (isPrepared()) {
            mMediaPlayer.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        return !isPrepared() ? false : mMediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Always 0; buffering progress is not tracked.
        return 0;
    }

    @Override
    public boolean canPause() {
        return isPrepared();
    }

    @Override
    public boolean canSeekBackward() {
        return isPrepared();
    }

    @Override
    public boolean canSeekForward() {
        return isPrepared();
    }

    @Override
    public int getAudioSessionId() {
        return mMediaPlayer == null ? -1 : mMediaPlayer.getAudioSessionId();
    }

    public void stop() {
        if (isPrepared()) {
            mPaused = false;
            mMediaPlayer.stop();
        }
    }

    public boolean isPaused() {
        // True only when a player exists, it is not playing, and the latest call was pause; start
        // and stop clear the flag.
        return mMediaPlayer != null && !isPlaying() && mPaused;
    }

    public void reset() {
        if (mMediaPlayer != null) {
            setPrepared(false);
            mMediaPlayer.reset();
        }
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    private static class InternalListener implements TextureView.SurfaceTextureListener,
            MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener,
            MediaPlayer.OnErrorListener {

        private final VideoView mVideoView;

        private MediaPlayerLifecycleListener mMediaPlayerLifecycleListener;
        private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
        private MediaPlayer.OnPreparedListener mOnPreparedListener;

        public InternalListener(VideoView videoView) {
            mVideoView = videoView;
        }

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // Order matters: the new Surface is stored before initMediaPlayer reads it, and any
            // earlier player is released first so only one player is bound.
            mVideoView.setSurface(new Surface(surface));
            mVideoView.releaseMediaPlayer();
            mVideoView.initMediaPlayer();
            if (mMediaPlayerLifecycleListener != null) {
                mMediaPlayerLifecycleListener.onCreateMediaPlayer();
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The listener is told before release, while the player can still be used.
            if (mMediaPlayerLifecycleListener != null) {
                mMediaPlayerLifecycleListener.onDestroyMediaPlayer();
            }
            mVideoView.releaseMediaPlayer();
            if (mVideoView.mSurface != null) {
                mVideoView.mSurface.release();
            }
            mVideoView.setSurface(null);
            // Returning true lets TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }

        public void setMediaPlayerLifecycleListener(MediaPlayerLifecycleListener listener) {
            mMediaPlayerLifecycleListener = listener;
        }

        public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
            mOnVideoSizeChangedListener = listener;
        }

        // Scales and centers the video so it fills the view without distortion
        private void updateSurface(int videoWidth, int videoHeight, int width, int height) {
            // Returns early while any size is zero, since a zero size gives no usable ratio.
            if (videoWidth == 0 || videoHeight == 0 || width == 0 || height == 0) return;
            // Example: a 1080x1920 view (ratio 0.5625) showing 1920x1080 video (ratio about
            // 1.778). The view ratio is smaller, so x scales by 1920*1.778/1080, about 3.16, which
            // makes the frame about 3413 wide. Then dx = -(3413-1080)/2, about -1167, centers it,
            // and y keeps scale 1.
            float viewRatio = width / (float) height, movieRatio = videoWidth / (float) videoHeight;
            Matrix matrix = new Matrix();
            if (viewRatio > movieRatio) {
                matrix.setScale(1, width / movieRatio / height);
            } else {
                matrix.setScale(height * movieRatio / width, 1);
            }
            float dx = 0, dy = 0;
            if (viewRatio > movieRatio) {
                dy = -(width / movieRatio - height) / 2;
            } else {
                dx = -(height * movieRatio - width) / 2;
            }
            matrix.postTranslate(dx, dy);
            mVideoView.setTransform(matrix);
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // Fits the video against the view's size at the moment the video size is reported.
            updateSurface(width, height, mVideoView.getWidth(), mVideoView.getHeight());
            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(mp, width, height);
            }
        }

        public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
            mOnPreparedListener = listener;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set before forwarding, so the caller's onPrepared already sees isPrepared() as true
            // and can start or seek.
            mVideoView.setPrepared(true);
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
        }

        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            // Reports every info event as not handled.
            return false;
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.w("CatchChat", String.format("MediaPlayer Error: %d, %d", what, extra));
            // Logs the codes and returns false, so the error is not marked as handled.
            return false;
        }
    }

    /**
     * Tells callers when the player is created and when it is about to be released: the window in
     * which setDataSource and prepare take effect.
     */
    public interface MediaPlayerLifecycleListener {
        void onCreateMediaPlayer();

        void onDestroyMediaPlayer();
    }
}

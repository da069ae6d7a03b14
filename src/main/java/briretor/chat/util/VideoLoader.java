package briretor.chat.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import briretor.chat.CatchChatApplication;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads videos into a cache folder, one download per URI, through the app's image downloader.
 * Each finished download is also announced with the VIDEO_LOAD_FINISHED broadcast, so a screen
 * that did not start it (a preload) still hears about it. Call only from the main thread.
 * Attachments are network URLs: for local video files and content URIs the image downloader hands
 * back a thumbnail instead, so those are not loaded this way.
 */
public class VideoLoader {

    public static final String BROADCAST_VIDEO_LOAD_FINISHED = "briretor.chat.video_preloader.broadcast.VIDEO_LOAD_FINISHED";
    public static final String EXTRA_URI = "uri";

    private final Context mContext;
    private final File mCacheDir;
    private final FileNameGenerator mFileNameGenerator = new Md5FileNameGenerator();
    private final Map<String, VideoLoadTask> mTasks = new HashMap<>();

    public VideoLoader(final Context context) {
        mContext = context;
        mCacheDir = new File(context.getCacheDir(), "videos");
    }

    /**
     * The finished download of uri, or null when there is none. With create true the file is
     * returned even when it does not exist yet (the place a download goes).
     */
    public File getCachedVideoFile(final String uri, final boolean create) {
        final File file = new File(mCacheDir, mFileNameGenerator.generate(uri));
        if (create || file.isFile()) return file;
        return null;
    }

    /**
     * A null listener only preloads. A listener that waits for another URI is detached from it
     * and told that load is cancelled, so it only ever hears about the last URI it asked for.
     */
    public void loadVideo(final String uri, final VideoLoadingListener listener) {
        if (listener != null) {
            for (final VideoLoadTask task : mTasks.values()) {
                if (task.mListener == listener && !task.mUri.equals(uri)) {
                    task.mListener = null;
                    listener.onVideoLoadingCancelled(task.mUri, listener);
                }
            }
        }
        final File cached = getCachedVideoFile(uri, false);
        if (cached != null) {
            if (listener != null) {
                listener.onVideoLoadingComplete(uri, listener, cached);
            }
            return;
        }
        final VideoLoadTask running = mTasks.get(uri);
        if (running != null) {
            // Already downloading: the listener takes over the running download.
            if (listener != null) {
                running.mListener = listener;
                listener.onVideoLoadingStarted(uri, listener);
            }
            return;
        }
        final VideoLoadTask task = new VideoLoadTask(uri, listener);
        mTasks.put(uri, task);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void onLoadFinished(final String uri) {
        mTasks.remove(uri);
        final Intent intent = new Intent(BROADCAST_VIDEO_LOAD_FINISHED);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_URI, uri);
        mContext.sendBroadcast(intent);
    }

    public interface VideoLoadingListener {
        void onVideoLoadingStarted(String uri, VideoLoadingListener listener);

        void onVideoLoadingFailed(String uri, VideoLoadingListener listener, Exception reason);

        void onVideoLoadingProgressUpdate(String uri, VideoLoadingListener listener, int current, int total);

        void onVideoLoadingCancelled(String uri, VideoLoadingListener listener);

        void onVideoLoadingComplete(String uri, VideoLoadingListener listener, File file);
    }

    private class VideoLoadTask extends AsyncTask<Object, Integer, Object> implements IoUtils.CopyListener {

        private final String mUri;
        private VideoLoadingListener mListener;

        VideoLoadTask(final String uri, final VideoLoadingListener listener) {
            mUri = uri;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            if (mListener != null) {
                mListener.onVideoLoadingStarted(mUri, mListener);
            }
        }

        /**
         * Returns the cached file, or the exception that stopped the download.
         */
        @Override
        protected Object doInBackground(final Object... params) {
            final File file = getCachedVideoFile(mUri, true);
            // Written under another name first, so a broken download never counts as cached.
            final File tempFile = new File(file.getPath() + ".tmp");
            InputStream is = null;
            OutputStream os = null;
            try {
                if (!mCacheDir.isDirectory() && !mCacheDir.mkdirs()) {
                    throw new IOException("Can't create " + mCacheDir);
                }
                final CatchChatApplication app = CatchChatApplication.getInstance(mContext);
                is = app.getImageDownloader().getStream(mUri, null);
                if (is == null) throw new IOException("No stream for " + mUri);
                os = new FileOutputStream(tempFile);
                IoUtils.copyStream(is, os, this);
                os.close();
                os = null;
                if (!tempFile.renameTo(file)) throw new IOException("Can't rename " + tempFile);
                return file;
            } catch (IOException e) {
                tempFile.delete();
                return e;
            } finally {
                IoUtils.closeSilently(is);
                IoUtils.closeSilently(os);
            }
        }

        @Override
        public boolean onBytesCopied(final int current, final int total) {
            publishProgress(current, total);
            return true;
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            if (mListener != null) {
                mListener.onVideoLoadingProgressUpdate(mUri, mListener, values[0], values[1]);
            }
        }

        @Override
        protected void onPostExecute(final Object result) {
            if (mListener != null) {
                if (result instanceof File) {
                    mListener.onVideoLoadingComplete(mUri, mListener, (File) result);
                } else {
                    mListener.onVideoLoadingFailed(mUri, mListener, (Exception) result);
                }
            }
            onLoadFinished(mUri);
        }
    }
}

/*
 * Serves as the process-wide Application object that lazily builds and caches shared helpers: the
 * image loader with its downloader and decoder, a wrapper around it, a video preloader and an
 * async task manager. Each getter returns its field if set and otherwise builds the object once
 * and stores it, so later calls get the same instance. getImageLoader pulls in the downloader and
 * decoder getters, and the wrapper and disk-cache getters pull in getImageLoader, so callers may
 * use them in any order. At startup onCreate installs the HTTP client used by the upload library
 * and the default push notification style.
 */
package briretor.chat;

import android.app.Application;
import android.content.Context;

import briretor.chat.util.CatchChatImageDecoder;
import briretor.chat.util.CatchChatImageDownloader;
import briretor.chat.util.ImageLoaderWrapper;
import briretor.chat.util.Utils;
import briretor.chat.util.VideoLoader;
import briretor.chat.util.task.AsyncTaskManager;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.ImageDecoder;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.utils.L;
import com.qiniu.api.net.Http;
import com.tencent.android.tpush.XGBasicPushNotificationBuilder;
import com.tencent.android.tpush.XGPushManager;

import org.apache.http.HttpHost;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

public class CatchChatApplication extends Application implements Constants {

	private AsyncTaskManager mAsyncTaskManager;
	private ImageLoader mImageLoader;
	private VideoLoader mVideoLoader;

	private ImageDecoder mImageDecoder;
	private ImageDownloader mImageDownloader;

	private ImageLoaderWrapper mImageLoaderWrapper;

	/**
	 * Any Context in this process resolves to the same application object; the cast throws
	 * ClassCastException if the manifest names another Application class.
	 */
	public static CatchChatApplication getInstance(final Context context) {
		return (CatchChatApplication) context.getApplicationContext();
	}

	/**
	 * ImageLoader.getInstance() is the library singleton, so the field only records that this
	 * method has already run init with this configuration.
	 */
	public ImageLoader getImageLoader() {
		if (mImageLoader != null) return mImageLoader;
		final ImageLoader loader = ImageLoader.getInstance();
		final ImageLoaderConfiguration.Builder cb = new ImageLoaderConfiguration.Builder(this);
		// Thread priority 3, one cached size per image in memory, newest requests served first
		// (LIFO), and disk cache files named by the MD5 of the image URI.
		cb.threadPriority(3);
		cb.denyCacheImageMultipleSizesInMemory();
		cb.tasksProcessingOrder(QueueProcessingType.LIFO);
		cb.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		cb.imageDownloader(getImageDownloader());
		cb.imageDecoder(getImageDecoder());
		// Library debug logging follows the build type and is set before init, so it is already in
		// effect when loading starts.
		L.writeDebugLogs(Utils.isDebugBuild());
		loader.init(cb.build());
		return mImageLoader = loader;
	}

	public ImageDownloader getImageDownloader() {
		if (mImageDownloader != null) return mImageDownloader;
		return mImageDownloader = new CatchChatImageDownloader(this);
	}

	public ImageLoaderWrapper getImageLoaderWrapper() {
		if (mImageLoaderWrapper != null) return mImageLoaderWrapper;
		// Building the wrapper calls getImageLoader, so asking for the wrapper first also
		// initializes the loader.
		return mImageLoaderWrapper = new ImageLoaderWrapper(getImageLoader(), getResources());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The client is built once here, so a proxy setting read through Utils is fixed for the
		// life of the process; later changes take effect only after a restart.
		final HttpClientBuilder clientBuilder = HttpClients.custom();
		final HttpHost proxyHost = Utils.getProxyHttpHost(this);
		if (proxyHost != null) {
			clientBuilder.setProxy(proxyHost);
		}
		// Http.setClient is static, so every later request made through that library uses this
		// client.
		Http.setClient(clientBuilder.build());
		// Push notifications default to the app's status icon and the bundled sound, which is
		// addressed by a resource URI built from the package name.
		final XGBasicPushNotificationBuilder xgBuilder = new XGBasicPushNotificationBuilder();
		xgBuilder.setIcon(R.drawable.ic_stat_catch_chat);
		xgBuilder.setSound(Utils.getResourceUri(getPackageName(), R.raw.blub));
		XGPushManager.setDefaultNotificationBuilder(this, xgBuilder);
	}

	public AsyncTaskManager getAsyncTaskManager() {
		if (mAsyncTaskManager != null) return mAsyncTaskManager;
		return mAsyncTaskManager = new AsyncTaskManager();
	}

	/**
	 * Going through getImageLoader means asking for the disk cache also runs the loader's one-time
	 * setup.
	 */
	public DiskCache getDiskCache() {
		return getImageLoader().getDiskCache();
	}

	public VideoLoader getVideoPreloader() {
		if (mVideoLoader != null) return mVideoLoader;
		return mVideoLoader = new VideoLoader(this);
	}

	public ImageDecoder getImageDecoder() {
		if (mImageDecoder != null) return mImageDecoder;
		return mImageDecoder = new CatchChatImageDecoder(Utils.isDebugBuild());
	}
}

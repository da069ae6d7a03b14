/*
 * Runs the app's background network work as ManagedAsyncTasks on the application-wide
 * AsyncTaskManager. That work covers refreshing messages, friends, friend requests, phone-book
 * friends and group members, uploading and sending messages, marking messages read, clearing a
 * user's messages and checking whether the installed version is still supported. Callers either
 * use the static helpers, which pack arguments into Intent extras for onStartCommand to unpack by
 * action, or bind and call through ServiceBinder, which forwards to the same private methods. Each
 * private entry point builds one task and returns the int from AsyncTaskManager.add. Tasks rewrite
 * an account's rows in CatchChatDataStore tables through the ContentResolver, and the refresh and
 * send tasks announce start and finish through package-scoped broadcasts keyed by the task's hash
 * code.
 */
package briretor.chat.service;

import android.accounts.Account;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import briretor.chat.CatchChatApplication;
import briretor.chat.Constants;
import briretor.chat.IBackgroundOperationService;
import briretor.chat.R;
import briretor.chat.activity.LauncherActivity;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.CatchChatResponse;
import briretor.chat.api.Contacts;
import briretor.chat.api.Group;
import briretor.chat.api.Message;
import briretor.chat.api.NewMessage;
import briretor.chat.api.PhoneContact;
import briretor.chat.api.ResponseList;
import briretor.chat.api.SupportStatus;
import briretor.chat.api.UploadToken;
import briretor.chat.api.User;
import briretor.chat.api.internal.util.InternalStringUtils;
import briretor.chat.model.ContactFriend;
import briretor.chat.model.ParcelableAccount;
import briretor.chat.model.ParcelableMessage;
import briretor.chat.model.ParcelableUser;
import briretor.chat.model.TaskResponse;
import briretor.chat.provider.CatchChatDataStore;
import briretor.chat.util.ArrayUtils;
import briretor.chat.util.ImageLoaderWrapper;
import briretor.chat.util.Utils;
import briretor.chat.util.VideoLoader;
import briretor.chat.util.content.ContentResolverUtils;
import briretor.chat.util.content.ContentValuesCreator;
import briretor.chat.util.task.AsyncTaskManager;
import briretor.chat.util.task.ManagedAsyncTask;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.qiniu.api.io.IoApi;
import com.qiniu.api.io.PutExtra;
import com.qiniu.api.io.PutRet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.mariotaku.querybuilder.Columns;
import org.mariotaku.querybuilder.Expression;

/**
 * Implements Constants so the notification ids NOTIFICATION_ID_MESSAGE_UNSENT and
 * NOTIFICATION_ID_UPDATE can be used unqualified in this class and its nested tasks.
 */
public class BackgroundOperationService extends Service implements Constants {

	/**
	 * Every action and broadcast string below is built from one of these prefixes; onStartCommand
	 * matches the incoming action against the ACTION_ constants by exact string equality.
	 */
	private static final String ACTION_PREFIX = "briretor.chat.service.action.";
	private static final String BROADCAST_PREFIX = "briretor.chat.service.broadcast.";

	/**
	 * Each static helper sets exactly one of these actions plus its own extras, and onStartCommand
	 * routes on it to the private method that reads those extras back.
	 */
	public static final String ACTION_UPLOAD_SEND_MESSAGE = ACTION_PREFIX + "UPLOAD_SEND_MESSAGE";
	public static final String ACTION_REFRESH_MESSAGES = ACTION_PREFIX + "REFRESH_MESSAGES";
	public static final String ACTION_REFRESH_FRIENDS_LIST = ACTION_PREFIX + "REFRESH_FRIENDS_LIST";
	public static final String ACTION_REFRESH_GROUPS_LIST = ACTION_PREFIX + "REFRESH_GROUPS_LIST";
	public static final String ACTION_MARK_MESSAGES_READ = ACTION_PREFIX + "MARK_MESSAGES_READ";
	public static final String ACTION_REFRESH_CONTACT_FRIENDS_LIST = ACTION_PREFIX + "REFRESH_CONTACT_FRIENDS_LIST";
	public static final String ACTION_REFRESH_FRIEND_REQUESTS_LIST = ACTION_PREFIX + "REFRESH_FRIEND_REQUESTS_LIST";
	public static final String ACTION_CHECK_UPDATES = ACTION_PREFIX + "CHECK_UPDATES";
	public static final String ACTION_CLEAR_USER_MESSAGES = ACTION_PREFIX + "CLEAR_USER_MESSAGES";

	/**
	 * Sent with setPackage(getPackageName()), so only components of this app receive them; each
	 * carries task_hashcode so a receiver can pair a START with its FINISH from the same task.
	 */
	public static final String BROADCAST_SEND_TASK_START = BROADCAST_PREFIX + "SEND_TASK_START";
	public static final String BROADCAST_SEND_TASK_FINISH = BROADCAST_PREFIX + "SEND_TASK_FINISH";
	public static final String BROADCAST_REFRESH_MESSAGES_TASK_START = BROADCAST_PREFIX + "REFRESH_MESSAGES_TASK_START";
	public static final String BROADCAST_REFRESH_MESSAGES_TASK_FINISH = BROADCAST_PREFIX + "REFRESH_MESSAGES_TASK_FINISH";

	/**
	 * UploadAndSendMessageTask registers with the manager under TASK_TAG_UPLOAD_ATTACHMENT.
	 */
	public static final String TASK_TAG_UPLOAD_ATTACHMENT = "upload_attachment";
	public static final String TASK_TAG_SEND_MESSAGE = "send_message";
	/**
	 * Cached thread pool passed to AsyncTaskManager.add for mark-read tasks; it starts a thread
	 * per concurrent task when none is idle and reuses idle ones.
	 */
	public static final Executor UNLIMITED_EXECUTOR = Executors.newCachedThreadPool();

	/**
	 * Null until getSharedPreferences() first opens the file, then reused for the life of the
	 * service.
	 */
	private SharedPreferences mPreferences;

	private AsyncTaskManager mAsyncTaskManager;
	private NotificationManager mNotificationManager;
	/**
	 * Created together with the service instance, before onCreate runs; the binder holds the
	 * service only through a weak reference.
	 */
	private ServiceBinder mBinder = new ServiceBinder(this);

	/**
	 * Starts the service with ACTION_CHECK_UPDATES; the once-a-day limit is enforced inside the
	 * service, so calling this often only queues a check when a day has passed. A null context
	 * does nothing.
	 */
	public static void checkUpdates(final Context context) {
		if (context == null) return;
		final Intent intent = new Intent(context, BackgroundOperationService.class);
		intent.setAction(ACTION_CHECK_UPDATES);
		context.startService(intent);
	}

	public static void clearUnsentMessages(final Context context, final Account account) {

	}

	/**
	 * Passes the account as its id string; ClearUserMessagesTask resolves it back to an Account
	 * with Utils.findAccountById when the task is built.
	 */
	public static void clearUserMessages(final Context context, final String accountId, final String... userIds) {
		if (context == null) return;
		final Intent intent = new Intent(context, BackgroundOperationService.class);
		intent.setAction(ACTION_CLEAR_USER_MESSAGES);
		intent.putExtra("account_id", accountId);
		intent.putExtra("user_ids", userIds);
		context.startService(intent);
	}

	/**
	 * The messages are converted to ParcelableMessage so they can travel as an intent extra;
	 * markMessagesRead(Intent) rebuilds a typed array from them.
	 */
	public static void markMessagesRead(final Context context, final Account account, final Message... messages) {
		if (context == null) return;
		final Intent intent = new Intent(context, BackgroundOperationService.class);
		intent.setAction(ACTION_MARK_MESSAGES_READ);
		intent.putExtra("account", account);
		intent.putExtra("messages", ParcelableMessage.createFromMessages(messages));
		context.startService(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every task constructor reads the manager through getAsyncTaskManager(), so it must be
		// set here before onStartCommand or a binder call builds a task.
		mAsyncTaskManager = CatchChatApplication.getInstance(this).getAsyncTaskManager();
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Each case hands the whole intent to a private method that reads its own extras and
			// queues one task; an action missing from this list is accepted and does nothing.
			switch (intent.getAction()) {
				case ACTION_REFRESH_CONTACT_FRIENDS_LIST: {
					refreshContactFriendsList(intent);
					break;
				}
				case ACTION_REFRESH_MESSAGES: {
					refreshMessages(intent);
					break;
				}
				case ACTION_REFRESH_FRIEND_REQUESTS_LIST: {
					refreshFriendRequestsList(intent);
					break;
				}
				case ACTION_REFRESH_FRIENDS_LIST: {
					refreshFriendsList(intent);
					break;
				}
				case ACTION_REFRESH_GROUPS_LIST: {
					refreshGroupsList(intent);
					break;
				}
				case ACTION_UPLOAD_SEND_MESSAGE: {
					uploadAndSendMessage(intent);
					break;
				}
				case ACTION_MARK_MESSAGES_READ: {
					markMessagesRead(intent);
					break;
				}
				case ACTION_CHECK_UPDATES: {
					checkUpdates();
					break;
				}
				case ACTION_CLEAR_USER_MESSAGES: {
					clearUsersMessages(intent);
					break;
				}
			}
		}
		// A delivered intent keeps the service sticky so the system restarts it after the process
		// is killed; the restart delivers a null intent, which is answered with START_NOT_STICKY.
		return intent != null ? START_STICKY : START_NOT_STICKY;
	}


	@Override
	public IBinder onBind(final Intent intent) {
		// Clients receive the ServiceBinder stub; wrapping it in BackgroundOperationServiceWrapper
		// turns RemoteException into a -1 return.
		return mBinder.asBinder();
	}

	/**
	 * Each refresh helper stores the accounts under the accounts extra; the service reads them
	 * back with Utils.newParcelableArray and Account.CREATOR into a typed Account array.
	 */
	public static void refreshContactFriendsList(final Context context, final Account... accounts) {
		if (context == null) return;
		final Intent intent = new Intent(context, BackgroundOperationService.class);
		intent.setAction(ACTION_REFRESH_CONTACT_FRIENDS_LIST);
		intent.putExtra("accounts", accounts);
		context.startService(intent);
	}

	public static void refreshFriendRequestsList(final Context context, final Account... accounts) {
		if (context == null) return;
		final Intent intent = new Intent(context, BackgroundOperationService.class);
		intent.setAction(ACTION_REFRESH_FRIEND_REQUESTS_LIST);
		intent.putExtra("accounts", accounts);
		context.startService(intent);
	}

	public static void refreshFriendsList(final Context context, final Account... accounts) {
		if (context == null) return;
		final Intent intent = new Intent(context, BackgroundOperationService.class);
		intent.setAction(ACTION_REFRESH_FRIENDS_LIST);
		intent.putExtra("accounts", accounts);
		context.startService(intent);
	}

	public static void refreshGroupsList(final Context context, final Account... accounts) {
		if (context == null) return;
		final Intent intent = new Intent(context, BackgroundOperationService.class);
		intent.setAction(ACTION_REFRESH_GROUPS_LIST);
		intent.putExtra("accounts", accounts);
		context.startService(intent);
	}

	public static void refreshMessages(final Context context, final Account... accounts) {
		if (context == null) return;
		final Intent intent = new Intent(context, BackgroundOperationService.class);
		intent.setAction(ACTION_REFRESH_MESSAGES);
		intent.putExtra("accounts", accounts);
		context.startService(intent);
	}

	public static void sendUnsentMessages(final Context context, final Account... accounts) {
	}

	/**
	 * The target users are converted to ParcelableUser so the array fits in the intent. save
	 * decides, after a successful upload, whether the attachment is kept and media-scanned or
	 * deleted.
	 */
	public static void uploadAndSendMessage(final Context context, final Account account, final String attachmentPath,
											final boolean save, final String type, final String message,
											final Location location, final User... users) {
		if (context == null) return;
		final Intent intent = new Intent(context, BackgroundOperationService.class);
		intent.setAction(ACTION_UPLOAD_SEND_MESSAGE);
		intent.putExtra("account", account);
		intent.putExtra("attachment_path", attachmentPath);
		intent.putExtra("save", save);
		intent.putExtra("type", type);
		intent.putExtra("message", message);
		intent.putExtra("location", location);
		intent.putExtra("users", ParcelableUser.createFromUsers(users));
		context.startService(intent);
	}

	private void checkUpdates() {
		final SharedPreferences preferences = getSharedPreferences();
		final long current = System.currentTimeMillis();
		// With no stored time the default -1 makes the difference larger than a day, so the first
		// call queues a check. Example: a check 20 hours ago leaves a difference under
		// DAY_IN_MILLIS and nothing is queued.
		final long lastChecked = preferences.getLong("last_check_update_time", -1);
		// Check at most once a day
		if (current - lastChecked < DateUtils.DAY_IN_MILLIS) return;
		// The timestamp is written only when the task's response has data, so a failed check is
		// retried on the next call rather than a day later.
		final CheckForUpdatesTask task = new CheckForUpdatesTask(this);
		mAsyncTaskManager.add(task, true);
	}

	/**
	 * Queues deletion of every stored unsent row for each account; the returned int is the value
	 * of AsyncTaskManager.add.
	 */
	private int clearUnsentMessages(final ParcelableAccount[] accounts) {
		final ClearUnsentMessagesTask task = new ClearUnsentMessagesTask(this);
		return mAsyncTaskManager.add(task, true, accounts);
	}

	/**
	 * Reads back the account_id and user_ids extras set by the static clearUserMessages helper.
	 */
	private int clearUsersMessages(final Intent intent) {
		final String accountId = intent.getStringExtra("account_id");
		final String[] userIds = intent.getStringArrayExtra("user_ids");
		return clearUsersMessages(accountId, userIds);
	}

	/**
	 * The account id goes to the task constructor and the user ids become the doInBackground
	 * params, so one task clears all listed senders for one account.
	 */
	private int clearUsersMessages(final String accountId, final String... userIds) {
		final ClearUserMessagesTask task = new ClearUserMessagesTask(this, accountId);
		return mAsyncTaskManager.add(task, true, userIds);
	}

	private AsyncTaskManager getAsyncTaskManager() {
		return mAsyncTaskManager;
	}

	/**
	 * Opens the private preferences file named preferences on first use and caches it. The update
	 * throttle, save_photos_taken and preload_on_cellular are all read from this same file.
	 */
	private SharedPreferences getSharedPreferences() {
		return mPreferences != null ? mPreferences : (mPreferences = getSharedPreferences("preferences",
				Context.MODE_PRIVATE));
	}

	/**
	 * Converts the generic Parcelable[] extra back into a ParcelableMessage[] through its CREATOR
	 * before queuing.
	 */
	private int markMessagesRead(final Intent intent) {
		final Account account = intent.getParcelableExtra("account");
		final ParcelableMessage[] messages = Utils.newParcelableArray(intent.getParcelableArrayExtra("messages"),
				ParcelableMessage.CREATOR);
		return markMessagesRead(account, messages);
	}

	/**
	 * Unlike the other entry points this one passes UNLIMITED_EXECUTOR to add, so mark-read tasks
	 * run on the cached pool.
	 */
	private int markMessagesRead(final Account account, final ParcelableMessage... messages) {
		final MarkMessagesReadTask task = new MarkMessagesReadTask(this, account);
		return mAsyncTaskManager.add(task, true, UNLIMITED_EXECUTOR, messages);
	}

	private int notifyScreenshot(final ParcelableAccount account, final String fromId) {
		final NotifyScreenshotTask task = new NotifyScreenshotTask(this, account, fromId);
		return mAsyncTaskManager.add(task, true);
	}

	/**
	 * succeeded is computed by RefreshMessagesTask as no account having failed; receivers match
	 * this to the start broadcast by task_hashcode.
	 */
	private void onRefreshMessagesTaskFinish(final int hashCode, final boolean succeeded) {
		final Intent intent = new Intent(BROADCAST_REFRESH_MESSAGES_TASK_FINISH);
		intent.setPackage(getPackageName());
		intent.putExtra("task_hashcode", hashCode);
		intent.putExtra("succeeded", succeeded);
		sendBroadcast(intent);
	}

	/**
	 * Sent from the task's onPreExecute, before any network call, with the same hash code the
	 * finish broadcast will carry.
	 */
	private void onRefreshMessagesTaskStart(final int hashCode) {
		final Intent intent = new Intent(BROADCAST_REFRESH_MESSAGES_TASK_START);
		intent.setPackage(getPackageName());
		intent.putExtra("task_hashcode", hashCode);
		sendBroadcast(intent);
	}

	/**
	 * Repeats the target users with the outcome, so a receiver can update those recipients from
	 * this broadcast alone.
	 */
	private void onSendTaskFinish(final int hashCode, final User[] users, final boolean succeeded) {
		final Intent intent = new Intent(BROADCAST_SEND_TASK_FINISH);
		intent.setPackage(getPackageName());
		intent.putExtra("task_hashcode", hashCode);
		intent.putExtra("users", ParcelableUser.createFromUsers(users));
		intent.putExtra("succeeded", succeeded);
		sendBroadcast(intent);
	}

	/**
	 * Sent from UploadAndSendMessageTask.onPreExecute with the targets converted to ParcelableUser
	 * for the intent.
	 */
	private void onSendTaskStart(final int hashCode, final User[] users) {
		final Intent intent = new Intent(BROADCAST_SEND_TASK_START);
		intent.setPackage(getPackageName());
		intent.putExtra("task_hashcode", hashCode);
		intent.putExtra("users", ParcelableUser.createFromUsers(users));
		sendBroadcast(intent);
	}

	/**
	 * Each refresh method rebuilds the Account array from the accounts extra and queues one task
	 * that processes all of them in order.
	 */
	private int refreshContactFriendsList(final Intent intent) {
		final Account[] accounts = Utils.newParcelableArray(intent.getParcelableArrayExtra("accounts"),
				Account.CREATOR);
		final RefreshContactFriendsListTask task = new RefreshContactFriendsListTask(this);
		return mAsyncTaskManager.add(task, true, accounts);
	}

	/**
	 * Same shape as refreshContactFriendsList; the task replaces the FriendRequests rows per
	 * account.
	 */
	private int refreshFriendRequestsList(final Intent intent) {
		final Account[] accounts = Utils.newParcelableArray(intent.getParcelableArrayExtra("accounts"),
				Account.CREATOR);
		final RefreshFriendRequestsListTask task = new RefreshFriendRequestsListTask(this);
		return mAsyncTaskManager.add(task, true, accounts);
	}

	/**
	 * Same shape; the task replaces the Friends rows per account while keeping some locally stored
	 * columns.
	 */
	private int refreshFriendsList(final Intent intent) {
		final Account[] accounts = Utils.newParcelableArray(intent.getParcelableArrayExtra("accounts"),
				Account.CREATOR);
		final RefreshFriendsListTask task = new RefreshFriendsListTask(this);
		return mAsyncTaskManager.add(task, true, accounts);
	}

	/**
	 * Same shape; the task rebuilds Groups.Members per account with one server call per group.
	 */
	private int refreshGroupsList(final Intent intent) {
		final Account[] accounts = Utils.newParcelableArray(intent.getParcelableArrayExtra("accounts"),
				Account.CREATOR);
		final RefreshGroupsTask task = new RefreshGroupsTask(this);
		return mAsyncTaskManager.add(task, true, accounts);
	}

	/**
	 * Both the intent path and the binder end here; the task sends the start and finish broadcasts
	 * itself from onPreExecute and onPostExecute.
	 */
	private int refreshMessages(final Account... accounts) {
		final RefreshMessagesTask task = new RefreshMessagesTask(this);
		return mAsyncTaskManager.add(task, true, accounts);
	}

	private int refreshMessages(final Intent intent) {
		final Account[] accounts = Utils.newParcelableArray(intent.getParcelableArrayExtra("accounts"),
				Account.CREATOR);
		return refreshMessages(accounts);
	}

	/**
	 * The file is kept only when both the per-message save flag and the user's save_photos_taken
	 * preference are true; then the media scanner indexes it. In every other case the file is
	 * deleted and the delete result is ignored.
	 */
	private void saveOrDeleteAttachment(final String path, final String type, final boolean save) {
		final boolean userSave = getSharedPreferences().getBoolean("save_photos_taken", false);
		if (userSave && save) {
			final String[] paths = {path};
			final String[] mime_types = {String.format(Locale.ROOT, "%s/*", type)};
			MediaScannerConnection.scanFile(this, paths, mime_types, null);
		} else {
			new File(path).delete();
		}
	}

	/**
	 * For each account, reads the stored unsent rows, queues each as a new
	 * UploadAndSendMessageTask, then deletes the rows that were read.
	 */
	private int sendUnsentMessages(final Account[] accounts) {
		for (Account account : accounts) {
			final ContentResolver cr = getContentResolver();
			final String[] projection = CatchChatDataStore.Messages.Unsent.COLUMNS;
			final String selection = String.format(Locale.ROOT, "%s = ?", "account_id");
			final String[] selectionArgs = {Utils.getAccountId(this, account)};
			final Cursor c = cr.query(CatchChatDataStore.Messages.Unsent.CONTENT_URI, projection, selection,
					selectionArgs, null);
			final int idx_attachment = c.getColumnIndex("attachment");
			final int idx_type = c.getColumnIndex("type");
			final int idx_message = c.getColumnIndex("message");
			final int idx_location = c.getColumnIndex("location");
			final int idx_group_name = c.getColumnIndex("target_group_name");
			final int idx_targets = c.getColumnIndex("targets");
			final int idx_save = c.getColumnIndex("save");
			final int idx_id = c.getColumnIndex("_id");
			// Tracks the highest _id read so the delete below is bounded to rows this loop queued;
			// with no rows it stays -1 and the delete matches no positive id.
			long max_id = -1;
			while (c.moveToNext()) {
				max_id = Math.max(max_id, c.getLong(idx_id));
				final String attachment = c.getString(idx_attachment);
				// save is stored as an integer; only the value 1 counts as true.
				final boolean save = c.getInt(idx_save) == 1;
				final String type = c.getString(idx_type);
				final String message = c.getString(idx_message);
				final String targets_string = c.getString(idx_targets);
				final Location location = Utils.parseLocationString(c.getString(idx_location));
				final String group_name = c.getString(idx_group_name);
				// targets is stored as comma-separated user ids. Example: the string 12,34 gives
				// two ParcelableUser objects with ids 12 and 34.
				final ParcelableUser[] targets = ParcelableUser.createFromIds(targets_string.split(","));
				uploadAndSendMessage(account, attachment, save, type, message, location, group_name, targets);
			}
			c.close();
			// Only the rows just queued for this account are removed; a queued task that already
			// failed again has stored its row under a higher id.
			cr.delete(CatchChatDataStore.Messages.Unsent.CONTENT_URI, String.format(Locale.ROOT, "%s = ? AND %s <= ?",
					"account_id", "_id"), new String[]{selectionArgs[0], String.valueOf(max_id)});
		}
		// Returns 0; the per-message values from uploadAndSendMessage are not collected.
		return 0;
	}

	/**
	 * Uses the fixed NOTIFICATION_ID_MESSAGE_UNSENT, so repeated failures replace one notification
	 * instead of stacking. Tapping it opens LauncherActivity through a PendingIntent with
	 * FLAG_UPDATE_CURRENT.
	 */
	private void showMessageUnsentNotification() {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(getString(R.string.unable_to_send_message));
		builder.setTicker(getString(R.string.unable_to_send_message));
		builder.setSmallIcon(R.drawable.ic_stat_warning);
		final Intent intent = new Intent(this, LauncherActivity.class);
		builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		mNotificationManager.notify(NOTIFICATION_ID_MESSAGE_UNSENT, builder.build());
	}

	/**
	 * Common end point for the intent path, the binder and sendUnsentMessages; builds one task
	 * from already-typed arguments and queues it.
	 */
	private int uploadAndSendMessage(final Account account, final String attachment_path, final boolean save,
									 final String type, final String message, final Location location,
									 final String group_name, final User... targets) {
		final UploadAndSendMessageTask task = new UploadAndSendMessageTask(this, account, attachment_path, save,
				type, message, location, group_name, targets);
		return mAsyncTaskManager.add(task, true);
	}

	/**
	 * Reads the send extras; save defaults to false, so an intent without it leads to the
	 * attachment being deleted after a successful send.
	 */
	private int uploadAndSendMessage(final Intent intent) {
		final Account account = intent.getParcelableExtra("account");
		final String path = intent.getStringExtra("attachment_path");
		final boolean save = intent.getBooleanExtra("save", false);
		final String message = intent.getStringExtra("message");
		final String type = intent.getStringExtra("type");
		final Location location = intent.getParcelableExtra("location");
		final String group_name = intent.getStringExtra("group_name");
		final ParcelableUser[] targets = Utils.newParcelableArray(intent.getParcelableArrayExtra("users"),
				ParcelableUser.CREATOR);
		return uploadAndSendMessage(account, path, save, type, message, location, group_name, targets);
	}

	/**
	 * Client-side proxy over the service binder: each call forwards to the remote interface and
	 * returns -1 when a RemoteException is thrown, so callers check the int instead of catching.
	 */
	public static class BackgroundOperationServiceWrapper implements IBackgroundOperationService {

		private WeakReference<IBackgroundOperationService> mService;

		public BackgroundOperationServiceWrapper(final IBinder binder) {
			// Stub.asInterface turns the raw binder into the IBackgroundOperationService proxy
			// that every method below calls.
			mService = new WeakReference<>(IBackgroundOperationService.Stub.asInterface(binder));
		}

		@Override
		public IBinder asBinder() {
			// Returns the wrapped proxy's binder, so this wrapper can be handed on wherever the
			// binder itself is needed.
			return mService.get().asBinder();
		}

		@Override
		public int uploadAndSendMessage(final ParcelableAccount account, final String attachment_path,
										final boolean save, final String type, final String message,
										final Location location, final String group_name,
										final ParcelableUser... targets) {
			try {
				return mService.get().uploadAndSendMessage(account, attachment_path, save, type, message,
						location, group_name, targets);
			} catch (final RemoteException e) {
				// -1 is this wrapper's failure value for a remote call; the other methods below
				// return it the same way.
				return -1;
			}
		}

		@Override
		public int refreshMessages(final ParcelableAccount... accounts) {
			try {
				return mService.get().refreshMessages(accounts);
			} catch (final RemoteException e) {
				return -1;
			}
		}

		@Override
		public int sendUnsentMessages(final ParcelableAccount... accounts) {
			try {
				return mService.get().sendUnsentMessages(accounts);
			} catch (final RemoteException e) {
				return -1;
			}
		}

		@Override
		public int clearUnsentMessages(final ParcelableAccount... accounts) {
			try {
				return mService.get().clearUnsentMessages(accounts);
			} catch (final RemoteException e) {
				return -1;
			}
		}

		@Override
		public int markMessagesRead(final ParcelableAccount account, final ParcelableMessage... messages) {
			try {
				return mService.get().markMessagesRead(account, messages);
			} catch (final RemoteException e) {
				return -1;
			}
		}

		@Override
		public int notifyScreenshotTaken(final ParcelableAccount account, final String fromId) {
			try {
				return mService.get().notifyScreenshotTaken(account, fromId);
			} catch (RemoteException e) {
				return -1;
			}
		}
	}

	/**
	 * Asks the server whether the installed version name is supported and, if not, posts an update
	 * notification. The task is registered under the tag check_for_updates.
	 */
	private static class CheckForUpdatesTask extends ManagedAsyncTask<Void, Void, TaskResponse<SupportStatus>> {

		private final BackgroundOperationService mService;

		public CheckForUpdatesTask(final BackgroundOperationService service) {
			super(service.getAsyncTaskManager(), "check_for_updates");
			mService = service;
		}

		@Override
		protected void onPostExecute(final TaskResponse<SupportStatus> result) {
			super.onPostExecute(result);
			// A response without data leaves last_check_update_time unchanged, so checkUpdates
			// retries on its next call.
			if (!result.hasData()) return;

			final SharedPreferences preferences = mService.getSharedPreferences();
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putLong("last_check_update_time", System.currentTimeMillis());
			editor.apply();
			final SupportStatus response = result.getData();
			// Server-supplied text is used when present; a null or empty message falls back to the
			// bundled update string.
			if (!response.isSupported()) {
				final NotificationManager nm = (NotificationManager) mService.getSystemService(
						Context.NOTIFICATION_SERVICE);
				final NotificationCompat.Builder builder = new NotificationCompat.Builder(mService);
				final String message;
				if (!TextUtils.isEmpty(response.getMessage())) {
					message = response.getMessage();
				} else {
					message = mService.getString(R.string.update_catchchat_message);
				}
				builder.setTicker(message);
				builder.setContentTitle(mService.getString(R.string.update_catchchat));
				builder.setContentText(message);
				builder.setSmallIcon(R.drawable.ic_stat_catch_chat);
				// Opens the app's source page when Utils.getAppSourceUri returns one, otherwise a
				// fixed web page.
				final Uri sourceUri = Utils.getAppSourceUri(mService);
				final Intent intent;
				if (sourceUri != null) {
					intent = new Intent(Intent.ACTION_VIEW, sourceUri);
				} else {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://project-home.example/"));
				}
				builder.setContentIntent(PendingIntent.getActivity(mService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				// The fixed NOTIFICATION_ID_UPDATE means a later unsupported result replaces the
				// earlier notification.
				nm.notify(NOTIFICATION_ID_UPDATE, builder.build());
			}
		}

		@Override
		protected TaskResponse<SupportStatus> doInBackground(final Void... params) {
			final CatchChat api = Utils.getCatchChatInstance(mService);
			final PackageManager pm = mService.getPackageManager();
			try {
				final String versionName = pm.getPackageInfo(mService.getPackageName(), 0).versionName;
				return TaskResponse.getInstance(api.verifyVersion("catchchat", "android", versionName));
			} catch (final PackageManager.NameNotFoundException | CatchChatException e) {
				return TaskResponse.getInstance(e);
			}
		}
	}

	/**
	 * Deletes every row in Messages.Unsent for each given account id; nothing is sent to the
	 * server.
	 */
	private static class ClearUnsentMessagesTask extends ManagedAsyncTask<ParcelableAccount, Void, Void> {

		private final BackgroundOperationService mService;

		public ClearUnsentMessagesTask(final BackgroundOperationService service) {
			super(service.getAsyncTaskManager());
			mService = service;
		}

		@Override
		protected Void doInBackground(final ParcelableAccount... params) {
			final ContentResolver cr = mService.getContentResolver();
			final String where = String.format(Locale.ROOT, "%s = ?", "account_id");
			for (ParcelableAccount param : params) {
				final String[] where_args = {Utils.getAccountId(mService, param)};
				cr.delete(CatchChatDataStore.Messages.Unsent.CONTENT_URI, where, where_args);
			}
			return null;
		}
	}

	/**
	 * Calls api.notifyScreenshot(fromId) for the given account; an error is only logged in
	 * onPostExecute.
	 */
	private class NotifyScreenshotTask extends ManagedAsyncTask<Void, Void, TaskResponse<CatchChatResponse>> {

		private final BackgroundOperationService mService;
		private final Account mAccount;
		private final String mFromId;

		public NotifyScreenshotTask(BackgroundOperationService service, Account account, String fromId) {
			super(service.getAsyncTaskManager());
			mService = service;
			mAccount = account;
			mFromId = fromId;
		}

		@Override
		protected void onPostExecute(TaskResponse<CatchChatResponse> result) {
			super.onPostExecute(result);
			if (!result.hasData() && result.hasException()) {
				Log.w("CatchChat", "Error notifying screenshot", result.getException());
			}
		}

		@Override
		protected TaskResponse<CatchChatResponse> doInBackground(Void... params) {
			final CatchChat api = Utils.getCatchChatInstance(mService, mAccount);
			try {
				// A missing API instance is turned into a CatchChatException so it takes the same
				// error path as a failed call.
				if (api == null) throw new CatchChatException();
				return TaskResponse.getInstance(api.notifyScreenshot(mFromId));
			} catch (CatchChatException e) {
				return TaskResponse.getInstance(e);
			}
		}
	}

	/**
	 * For each sender id, deletes that sender's stored messages, queues their ids as read locally,
	 * then tells the server each one was read.
	 */
	private static class ClearUserMessagesTask extends ManagedAsyncTask<String, Void, TaskResponse<boolean[]>> {

		private final Context mContext;
		private final DiskCache mDiskCache;
		private final Account mAccount;

		public ClearUserMessagesTask(final BackgroundOperationService service, final String accountId) {
			super(service.getAsyncTaskManager());
			mContext = service;
			mDiskCache = CatchChatApplication.getInstance(service).getDiskCache();
			// The Account is looked up from its id when the task is built, on the thread that
			// queues it.
			mAccount = Utils.findAccountById(service, accountId);
		}

		@Override
		protected TaskResponse<boolean[]> doInBackground(final String... userIds) {
			// A null params array returns an empty result; the same happens when no API instance
			// can be made for the account.
			if (userIds == null) return TaskResponse.getInstance(new boolean[0]);
			final ContentResolver cr = mContext.getContentResolver();
			boolean[] results = new boolean[userIds.length];
			final CatchChat api = Utils.getCatchChatInstance(mContext, mAccount);
			if (api == null) return TaskResponse.getInstance(new boolean[0]);
			final String accountId = api.getId();
			for (final String userId : userIds) {
				final List<ContentValues> readValuesList = new ArrayList<>();
				final String[] messagesProjection = {"message_id"};
				// The query filters on from_id alone; the per-row delete below adds account_id.
				final String messagesWhere = Expression.equalsArgs("from_id").getSQL();
				final String[] messagesWhereArgs = {userId};
				final Cursor messagesCursor = cr.query(CatchChatDataStore.Messages.CONTENT_URI, messagesProjection,
						messagesWhere, messagesWhereArgs, null);
				// moveToFirst followed by isAfterLast walks every row and also copes with an empty
				// cursor, where isAfterLast is true at once.
				messagesCursor.moveToFirst();
				while (!messagesCursor.isAfterLast()) {
					final ContentValues readValues = new ContentValues();
					final String messageId = messagesCursor.getString(0);
					readValues.put("account_id", accountId);
					readValues.put("message_id", messageId);
					readValuesList.add(readValues);
					final String messageWhere = String.format(Locale.ROOT, "%s = ? AND %s = ?",
							"account_id", "message_id");
					final String[] whereArgs = {accountId, messageId};
					cr.delete(CatchChatDataStore.Messages.CONTENT_URI, messageWhere, whereArgs);
					messagesCursor.moveToNext();
				}
				// All ids are queued in ReadMessageIds before any server call; they are not
				// removed here, and RefreshMessagesTask later resends and removes them.
				ContentResolverUtils.bulkInsert(cr, CatchChatDataStore.ReadMessageIds.CONTENT_URI, readValuesList);
				// Rewinds the same cursor for a second pass, so the server calls happen only after
				// local rows are deleted and queued.
				messagesCursor.moveToFirst();
				while (!messagesCursor.isAfterLast()) {
					final String messageId = messagesCursor.getString(0);
					try {
						// Each failed markRead is skipped; the queued read mark stays for a later
						// resend.
						api.markRead(messageId);
					} catch (CatchChatException ignore) {
					}
					messagesCursor.moveToNext();
				}
				messagesCursor.close();
			}
			return TaskResponse.getInstance(results);
		}
	}

	/**
	 * Marks a batch of messages read for one account. It deletes them from Messages and queues
	 * their ids in ReadMessageIds. Then, per message, it calls the server, deletes the cached
	 * attachment file and removes the queued id when the call returns.
	 */
	private static class MarkMessagesReadTask extends ManagedAsyncTask<Message, Void, TaskResponse<Boolean[]>> {

		private final Context mContext;
		private final DiskCache mDiskCache;
		private final Account mAccount;

		public MarkMessagesReadTask(final BackgroundOperationService service, final Account account) {
			super(service.getAsyncTaskManager());
			mContext = service;
			mDiskCache = CatchChatApplication.getInstance(service).getDiskCache();
			mAccount = account;
		}

		@Override
		protected TaskResponse<Boolean[]> doInBackground(final Message... messages) {
			if (messages == null) return TaskResponse.getInstance(new Boolean[0]);
			final ContentResolver cr = mContext.getContentResolver();
			Boolean[] results = new Boolean[messages.length];
			final CatchChat api = Utils.getCatchChatInstance(mContext, mAccount);
			if (api == null) return TaskResponse.getInstance(new Boolean[0]);
			final String accountId = api.getId();
			// ArrayUtils.toStringForSQL(n) must yield exactly n placeholders, since whereArgs
			// supplies account_id first and then one id per message.
			final String messageWhere = String.format(Locale.ROOT, "%s = ? AND %s IN (%s)",
					"account_id", "message_id", ArrayUtils.toStringForSQL(messages.length));

			final ContentValues[] readValuesArray = new ContentValues[messages.length];
			// Example: two messages give whereArgs {accountId, id0, id1} against account_id = ?
			// AND message_id IN (two placeholders).
			final String[] whereArgs = new String[messages.length + 1];
			whereArgs[0] = accountId;
			for (int i = 0, j = messages.length; i < j; i++) {
				final String messageId = messages[i].getId();
				whereArgs[i + 1] = messageId;
				final ContentValues readValues = new ContentValues();
				readValues.put("account_id", accountId);
				readValues.put("message_id", messageId);
				readValuesArray[i] = readValues;
			}
			cr.delete(CatchChatDataStore.Messages.CONTENT_URI, messageWhere, whereArgs);
			// Every id is queued before any network call, so a message whose markRead throws stays
			// in ReadMessageIds for RefreshMessagesTask to resend.
			ContentResolverUtils.bulkInsert(cr, CatchChatDataStore.ReadMessageIds.CONTENT_URI, readValuesArray);
			for (int i = 0, j = messages.length; i < j; i++) {
				final Message message = messages[i];
				final String messageId = message.getId();
				try {
					// results[i] holds the server's status; the cache cleanup and the queued-id
					// removal below run whenever markRead returns without throwing, whatever that
					// status is.
					results[i] = api.markRead(messageId).getStatusBoolean();
					final String attachment = message.getAttachment();
					if (attachment != null) {
						// The attachment key is looked up in the application's shared disk cache;
						// a file that exists but cannot be deleted is only logged.
						final File file = mDiskCache.get(attachment);
						if (file.exists() && !file.delete()) {
							Log.w("CatchChat", String.format("Unable to delete %s", file));
						}
					}
					final String readWhere = String.format(Locale.ROOT, "%s = ? AND %s = ?",
							"account_id", "message_id");
					cr.delete(CatchChatDataStore.ReadMessageIds.CONTENT_URI, readWhere,
							new String[]{accountId, messageId});
				} catch (CatchChatException e) {
					// The id stays in ReadMessageIds, so the next message refresh resends it.
					results[i] = false;
				}
			}
			return TaskResponse.getInstance(results);
		}
	}


	/**
	 * Replaces each account's FriendRequests rows with the server list. result[j] is the inserted
	 * row count, or -1 when that account failed; later accounts still run.
	 */
	private static class RefreshFriendRequestsListTask extends ManagedAsyncTask<Account, Void, int[]> {

		private final Context mContext;

		public RefreshFriendRequestsListTask(final BackgroundOperationService service) {
			super(service.getAsyncTaskManager());
			mContext = service;
		}

		@Override
		protected int[] doInBackground(final Account... params) {
			if (params == null) return new int[0];
			final ContentResolver cr = mContext.getContentResolver();
			final int[] result = new int[params.length];
			for (int j = 0, k = params.length; j < k; j++) {
				final Account account = params[j];
				final CatchChat api = Utils.getCatchChatInstance(mContext, account);
				final User account_user = ParcelableUser.createFromAccount(mContext, account);
				try {
					// A missing API instance or account user counts as a failure for this account
					// only.
					if (api == null || account_user == null) throw new CatchChatException();
					final String account_id = account_user.getId();
					final String where = String.format(Locale.ROOT, "%s = ?", "account_id");
					final String[] where_args = {account_id};
					final ResponseList<User> requests = api.getFriendRequests();
					// All values are built before the delete, so a failing getFriendRequests
					// leaves the previous rows in place.
					final ContentValues[] values_array = new ContentValues[requests.size()];
					for (int i = 0, len = values_array.length; i < len; i++) {
						final User user = requests.get(i);
						final ContentValues values = ContentValuesCreator.fromUser(user, account_id);
						values_array[i] = values;
					}
					// Delete then insert, so afterwards the table holds only the latest server
					// list for this account.
					cr.delete(CatchChatDataStore.FriendRequests.CONTENT_URI, where, where_args);
					result[j] = ContentResolverUtils.bulkInsert(cr, CatchChatDataStore.FriendRequests.CONTENT_URI,
							values_array);
				} catch (final CatchChatException e) {
					result[j] = -1;
					Log.w("CatchChat", e);
				}

			}
			return result;
		}
	}

	/**
	 * Replaces each account's Friends rows with the server's friends in server order. For any user
	 * already stored, the old blocked, latest_message_timestamp and sort_order values are kept.
	 */
	private static class RefreshFriendsListTask extends ManagedAsyncTask<Account, Void, int[]> {

		private final Context mContext;

		public RefreshFriendsListTask(final BackgroundOperationService service) {
			super(service.getAsyncTaskManager());
			mContext = service;
		}

		@Override
		protected int[] doInBackground(final Account... params) {
			if (params == null) return new int[0];
			final ContentResolver cr = mContext.getContentResolver();
			final int[] result = new int[params.length];
			for (int j = 0, k = params.length; j < k; j++) {
				final Account account = params[j];
				final CatchChat api = Utils.getCatchChatInstance(mContext, account);
				final User account_user = ParcelableUser.createFromAccount(mContext, account);
				try {
					if (api == null || account_user == null) throw new CatchChatException();
					final String account_id = account_user.getId();
					final String where = String.format(Locale.ROOT, "%s = ?", "account_id");
					final String[] where_args = {account_id};
					// These are the only stored columns read back; every other column comes fresh
					// from the server.
					final String[] projection = {"user_id", "blocked", "latest_message_timestamp", "sort_order"};
					final Contacts friends = api.getUsersFriends();
					final Cursor old_cursor = cr.query(CatchChatDataStore.Friends.CONTENT_URI, projection, where, where_args, null);
					final int idx_user_id = old_cursor.getColumnIndex("user_id");
					final int idx_blocked = old_cursor.getColumnIndex("blocked");
					final int idx_timestamp = old_cursor.getColumnIndex("latest_message_timestamp");
					final int idx_sort_order = old_cursor.getColumnIndex("sort_order");
					final ContentValues[] values_array = new ContentValues[friends.size()];
					final String[] friends_ids = new String[friends.size()];
					for (int i = 0, len = values_array.length; i < len; i++) {
						final User user = friends.get(i);
						final ContentValues values = ContentValuesCreator.fromUser(user, account_id);
						// sort_order defaults to the server position i; a stored value for the
						// same user overrides it below.
						values.put("sort_order", i);
						values_array[i] = values;
						friends_ids[i] = user.getId();
					}
					// Keep the locally stored state of friends that are still in the list
					while (old_cursor.moveToNext()) {
						final String user_id = old_cursor.getString(idx_user_id);
						// Linear search per stored row. Example: friends [a, b] with stored rows
						// for b and c: b's local values go into values_array[1], and c is skipped
						// and disappears when the table is replaced.
						final int index = ArrayUtils.indexOf(friends_ids, user_id);
						if (index == -1) continue;
						final ContentValues values = values_array[index];
						values.put("blocked", old_cursor.getInt(idx_blocked));
						values.put("latest_message_timestamp", old_cursor.getLong(idx_timestamp));
						values.put("sort_order", old_cursor.getInt(idx_sort_order));
					}
					old_cursor.close();
					// The delete comes after both the server call and the read of old values, so a
					// failed request keeps the previous rows.
					cr.delete(CatchChatDataStore.Friends.CONTENT_URI, where, where_args);
					result[j] = ContentResolverUtils.bulkInsert(cr, CatchChatDataStore.Friends.CONTENT_URI,
							values_array);
				} catch (final CatchChatException e) {
					result[j] = -1;
					Log.w("CatchChat", e);
				}

			}
			return result;
		}
	}

	/**
	 * Uploads the device phone book and, for each account, stores the returned users that match a
	 * local contact by phone number as ContactFriends rows. Contacts are read once and reused for
	 * every account.
	 */
	private static class RefreshContactFriendsListTask extends ManagedAsyncTask<Account, Void, int[]> {

		private final Context mContext;

		public RefreshContactFriendsListTask(final BackgroundOperationService service) {
			super(service.getAsyncTaskManager());
			mContext = service;
		}

		@Override
		protected int[] doInBackground(final Account... params) {
			if (params == null) return new int[0];
			final ContentResolver cr = mContext.getContentResolver();
			final ArrayList<ContactFriend.Person> persons = ContactFriend.Person.getContactPersons(mContext);
			final int[] result = new int[params.length];
			for (int j = 0, k = params.length; j < k; j++) {
				final Account account = params[j];
				final CatchChat api = Utils.getCatchChatInstance(mContext, account);
				final User account_user = ParcelableUser.createFromAccount(mContext, account);
				try {
					if (api == null || account_user == null) throw new CatchChatException();
					final PhoneContact[] contacts = new PhoneContact[persons.size()];
					// Keyed by the numeric phone number; two contacts with the same number keep
					// only the last one in the map, though both are uploaded.
					final HashMap<Long, ContactFriend.Person> personsMap = new HashMap<>();
					for (int i = 0, len = persons.size(); i < len; i++) {
						final ContactFriend.Person person = persons.get(i);
						final long phoneNumber = person.getPhoneNumber();
						personsMap.put(phoneNumber, person);
						// The upload sends the raw number string from the contact, while matching
						// below uses the numeric form.
						contacts[i] = new PhoneContact(person.getDisplayName(), person.getRawPhoneNumber());
					}
					final ResponseList<User> friends = api.uploadPhoneBook(contacts);
					final List<ContentValues> result_list = new ArrayList<>();
					for (final User friend : friends) {
						// A server number that does not parse becomes -1 before lookup; any
						// returned user with no contact under that key is skipped.
						final long phoneNumber = InternalStringUtils.toLong(friend.getPhoneNumber(), -1);
						final ContactFriend.Person person = personsMap.get(phoneNumber);
						if (person == null) continue;
						result_list.add(ContentValuesCreator.fromContactFriend(friend, account_user.getId(), person));
					}
					final String where = String.format(Locale.ROOT, "%s = ?", "account_id");
					final String[] where_args = {account_user.getId()};
					// Only this account's ContactFriends rows are replaced, and only after the
					// upload succeeded.
					cr.delete(CatchChatDataStore.ContactFriends.CONTENT_URI, where, where_args);
					result[j] = ContentResolverUtils.bulkInsert(cr, CatchChatDataStore.ContactFriends.CONTENT_URI,
							result_list);
				} catch (final CatchChatException e) {
					result[j] = -1;
					Log.w("CatchChat", e);
				}

			}
			return result;
		}
	}

	/**
	 * Rebuilds Groups.Members for each account with one row per member per group, using one
	 * showUsers call per group.
	 */
	private static class RefreshGroupsTask extends ManagedAsyncTask<Account, Void, int[]> {

		private final Context mContext;

		public RefreshGroupsTask(final BackgroundOperationService service) {
			super(service.getAsyncTaskManager());
			mContext = service;
		}

		@Override
		protected int[] doInBackground(final Account... params) {
			if (params == null) return new int[0];
			final ContentResolver cr = mContext.getContentResolver();
			final int[] result = new int[params.length];
			for (int j = 0, k = params.length; j < k; j++) {
				final Account account = params[j];
				final CatchChat api = Utils.getCatchChatInstance(mContext, account);
				final User account_user = ParcelableUser.createFromAccount(mContext, account);
				try {
					if (api == null || account_user == null) throw new CatchChatException();
					final String account_id = account_user.getId();
					final ResponseList<Group> groups = api.getGroups();
					final ArrayList<ContentValues> values_array_list = new ArrayList<>();
					for (int i = 0, len = groups.size(); i < len; i++) {
						final Group group = groups.get(i);
						final ResponseList<User> members = api.showUsers(group.getMemberIDs().getIDs());
						for (int g = 0, h = members.size(); g < h; g++) {
							final User member = members.get(g);
							// Each row carries the group name, the group's position i and the
							// member's position g. Example: a second group with three members
							// yields group index 1 and member indexes 0, 1 and 2.
							values_array_list.add(ContentValuesCreator.fromGroupMember(member, account_id,
									group.getName(), i, g));
						}
					}
					final String where = String.format(Locale.ROOT, "%s = ?", "account_id");
					final String[] where_args = {account_id};
					// Any failing getGroups or showUsers call aborts the account before this
					// delete, so the stored members stay as they were.
					cr.delete(CatchChatDataStore.Groups.Members.CONTENT_URI, where, where_args);
					result[j] = ContentResolverUtils.bulkInsert(cr, CatchChatDataStore.Groups.Members.CONTENT_URI,
							values_array_list);
				} catch (final CatchChatException e) {
					result[j] = -1;
					Log.w("CatchChat", e);
				}

			}
			return result;
		}
	}

	/**
	 * Fetches the messages for each account, replaces the stored ones, preloads attachments on the
	 * UI thread and then resends queued read marks. Start and finish are announced by broadcasts
	 * keyed by the task's hash code.
	 */
	private static class RefreshMessagesTask extends ManagedAsyncTask<Account, Message, int[]> {

		private final BackgroundOperationService mService;
		private final SharedPreferences mPreferences;
		private final int mHashCode;
		private final boolean mShouldPreload;
		private final ImageLoaderWrapper mImageLoaderWrapper;
		private final VideoLoader mVideoLoader;

		public RefreshMessagesTask(final BackgroundOperationService service) {
			super(service.getAsyncTaskManager());
			mService = service;
			mPreferences = service.getSharedPreferences();
			// Captured once so the start and finish broadcasts carry the same value.
			mHashCode = hashCode();
			// Decided once at construction: preload when the user allows cellular preloading or
			// the device is on Wi-Fi; a network change while the task runs is not seen.
			mShouldPreload = mPreferences.getBoolean("preload_on_cellular", false) || Utils.isOnWifi(mService);
			final CatchChatApplication app = CatchChatApplication.getInstance(service);
			mImageLoaderWrapper = app.getImageLoaderWrapper();
			mVideoLoader = app.getVideoPreloader();
		}

		@Override
		protected void onPostExecute(final int[] result) {
			super.onPostExecute(result);
			// succeeded is true only if no account produced -1, so an empty result array counts as
			// success.
			mService.onRefreshMessagesTaskFinish(mHashCode, !ArrayUtils.contains(result, -1));
		}

		@Override
		protected void onProgressUpdate(final Message... values) {
			// Runs on the UI thread for each published message; only IMAGE and VIDEO types start a
			// preload, and other types are ignored.
			if (mShouldPreload) {
				for (final Message message : values) {
					switch (message.getType()) {
						case IMAGE: {
							mImageLoaderWrapper.preloadImage(message.getAttachment());
							break;
						}
						case VIDEO: {
							mVideoLoader.loadVideo(message.getAttachment(), null);
							break;
						}
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mService.onRefreshMessagesTaskStart(mHashCode);
		}

		@Override
		protected int[] doInBackground(final Account... params) {
			if (params == null) return new int[0];
			final ContentResolver cr = mService.getContentResolver();
			final int[] result = new int[params.length];
			for (int j = 0, k = params.length; j < k; j++) {
				final Account account = params[j];
				final CatchChat api = Utils.getCatchChatInstance(mService, account);
				final User account_user = ParcelableUser.createFromAccount(mService, account);
				try {
					if (api == null || account_user == null) throw new CatchChatException();
					final ResponseList<Message> messages = api.getMessages();

					final ContentValues[] values_array = new ContentValues[messages.size()];
					final String[] message_ids = new String[messages.size()];
					for (int i = 0, len = values_array.length; i < len; i++) {
						final Message message = messages.get(i);
						// Published as each message is read, so preloading can start while the
						// rest of the list is still being converted.
						publishProgress(message);
						values_array[i] = ContentValuesCreator.fromMessage(message);
						message_ids[i] = message.getId();
					}

					// Restricts the bulk delete below to this account's rows.
					final String extraWhere = Expression.equals(new Columns.Column("account_id"), account_user.getId()).getSQL();
					ContentResolverUtils.bulkDelete(cr, CatchChatDataStore.Messages.CONTENT_URI, "message_id", message_ids,
							extraWhere, true);
					// result[j] is the bulkInsert count for this account.
					result[j] = ContentResolverUtils.bulkInsert(cr, CatchChatDataStore.Messages.CONTENT_URI,
							values_array);
					// Send read marks that were stored locally before
					final String[] projection = CatchChatDataStore.ReadMessageIds.COLUMNS;
					final String where = String.format(Locale.ROOT, "%s = ?", "account_id");
					final String[] where_args = {account_user.getId()};
					final Cursor c = cr.query(CatchChatDataStore.ReadMessageIds.CONTENT_URI, projection, where,
							where_args, null);
					// Each resend is independent: success removes the queued id, while a failure
					// is logged and the id stays for the next refresh.
					while (c.moveToNext()) {
						String messageId = c.getString(0);
						try {
							api.markRead(messageId);
							final String deleteWhere = String.format(Locale.ROOT, "%s = ? AND %s = ?",
									"account_id", "message_id");
							cr.delete(CatchChatDataStore.ReadMessageIds.CONTENT_URI, deleteWhere,
									new String[]{account_user.getId(), messageId});
						} catch (CatchChatException e) {
							Log.w("CatchChat", e);
						}
					}
					c.close();
				} catch (final CatchChatException e) {
					// An error anywhere for this account, including getMessages, marks it -1;
					// later accounts still refresh.
					result[j] = -1;
					Log.w("CatchChat", e);
				}

			}
			return result;
		}
	}

	/**
	 * Requests an upload token that describes the new message, then uploads the attachment with
	 * the Qiniu IoApi.Put call using that token; the PutRet is the task's result.
	 */
	private static class UploadAndSendMessageTask extends ManagedAsyncTask<Void, Void, TaskResponse<PutRet>> {

		private final BackgroundOperationService mService;
		private final Account mAccount;
		private final String mAttachmentPath;
		private final boolean mSave;
		private final String mType;
		private final String mMessage;
		private final Location mLocation;
		private final String mGroupName;
		private final User[] mTargets;
		/**
		 * Captured once so the start and finish broadcasts carry the same value.
		 */
		private final int mHashCode;

		UploadAndSendMessageTask(final BackgroundOperationService service, final Account account,
								 final String attachment_path, final boolean save, final String type,
								 final String message, final Location location, final String group_name,
								 final User... targets) {
			super(service.getAsyncTaskManager(), TASK_TAG_UPLOAD_ATTACHMENT);
			mService = service;
			mAccount = account;
			mAttachmentPath = attachment_path;
			mSave = save;
			mType = type;
			mMessage = message;
			mLocation = location;
			mGroupName = group_name;
			mTargets = targets;
			mHashCode = hashCode();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mService.onSendTaskStart(mHashCode, mTargets);
		}

		private String getMimeTypeByType(final File file, final String type) {
			switch (Message.Type.parseType(type)) {
				case IMAGE: {
					return "image/jpeg";
				}
				case VIDEO: {
					return "video/mpeg4";
				}
				default: {
					return "*/*";
				}
			}
		}

		private boolean hasOfficialTarget(final CatchChat api) {
			boolean hasOfficial = false;
			for (final User target : mTargets) {
				if (Utils.isSentToOfficial(mService, api, target.getId())) {
					hasOfficial = true;
					break;
				}
			}
			return hasOfficial;
		}

		@Override
		protected void onPostExecute(final TaskResponse<PutRet> result) {
			// The finish broadcast comes first with hasData as the outcome. On success the
			// attachment is kept or deleted, and on failure the unsent notification is shown.
			mService.onSendTaskFinish(mHashCode, mTargets, result.hasData());
			if (result.hasData()) {
				mService.saveOrDeleteAttachment(mAttachmentPath, mType, mSave);
			} else {
				mService.showMessageUnsentNotification();
				if (result.hasException()) {
					Log.w("CatchChat", result.getException());
				}
			}
		}

		@Override
		protected TaskResponse<PutRet> doInBackground(final Void... params) {
			final ContentResolver cr = mService.getContentResolver();
			final CatchChat api = Utils.getCatchChatInstance(mService, mAccount);
			// With no API instance, an exception response is returned and no unsent row is stored.
			if (api == null) return TaskResponse.getInstance(new CatchChatException());
			try {
				// The type string is parsed with Message.Type.parseType.
				final NewMessage newMessage = new NewMessage(Message.Type.parseType(mType));
				newMessage.message(mMessage);
				newMessage.to(mTargets);
				if (mLocation != null) {
					newMessage.location(mLocation.getLatitude(), mLocation.getLongitude());
				}
				File file = new File(mAttachmentPath);
				// attachmentName is the file's last path segment, e.g. a path ending in photo.jpg
				// gives photo.jpg.
				final String fileName = file.getName();
				newMessage.attachmentName(fileName);
				newMessage.batteryLevel(Utils.getBatteryLevel(mService));

				// The stream opens before the token request, so a missing file fails with
				// FileNotFoundException before any server call, and that case stores no unsent
				// row.
				final FileInputStream fileBody = new FileInputStream(file);
				try {
					final UploadToken uploadToken = api.getUploadToken(newMessage);
					PutExtra uploadExtra = new PutExtra();
					// The token's attachment value is passed as the upload key, and PutExtra is
					// left at its defaults.
					return TaskResponse.getInstance(IoApi.Put(uploadToken.getToken(), uploadToken.getAttachment(),
							fileBody, uploadExtra));
				} finally {
					// Runs whether the upload returns or throws, so the file stream is closed on
					// every path.
					Utils.closeSilently(fileBody);
				}
			} catch (final CatchChatException e) {
				// Keep the message so it can be sent later
				final ContentValues unsent = ContentValuesCreator.fromUnsent(mService, mAccount,
						mAttachmentPath, mType, mMessage, mLocation, mGroupName, mTargets);
				// sendUnsentMessages reads this row back later and queues it again.
				cr.insert(CatchChatDataStore.Messages.Unsent.CONTENT_URI, unsent);
				return TaskResponse.getInstance(e);
			} catch (final FileNotFoundException e) {
				return TaskResponse.getInstance(e);
			}
		}

	}

	/**
	 * Server-side AIDL stub: each call goes straight to the service's private method and returns
	 * its int. The weak reference does not keep the service reachable by itself.
	 */
	private static class ServiceBinder extends IBackgroundOperationService.Stub {

		private final WeakReference<BackgroundOperationService> mService;

		private ServiceBinder(final BackgroundOperationService service) {
			mService = new WeakReference<>(service);
		}


		@Override
		public int refreshMessages(final ParcelableAccount[] accounts) throws RemoteException {
			return mService.get().refreshMessages(accounts);
		}

		@Override
		public int uploadAndSendMessage(final ParcelableAccount account, final String attachment_path,
										final boolean save, final String type, final String message,
										final Location location, final String group_name,
										final ParcelableUser[] targets) throws RemoteException {
			return mService.get().uploadAndSendMessage(account, attachment_path, save, type, message, location,
					group_name, targets);
		}

		@Override
		public int sendUnsentMessages(final ParcelableAccount[] accounts) throws RemoteException {
			return mService.get().sendUnsentMessages(accounts);
		}

		@Override
		public int clearUnsentMessages(final ParcelableAccount[] accounts) throws RemoteException {
			return mService.get().clearUnsentMessages(accounts);
		}

		@Override
		public int markMessagesRead(final ParcelableAccount account, final ParcelableMessage[] messages) throws RemoteException {
			return mService.get().markMessagesRead(account, messages);
		}

		@Override
		public int notifyScreenshotTaken(ParcelableAccount account, String fromId) throws RemoteException {
			// The AIDL method notifyScreenshotTaken maps to the private notifyScreenshot.
			return mService.get().notifyScreenshot(account, fromId);
		}
	}
}

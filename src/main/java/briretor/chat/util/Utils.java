package briretor.chat.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.hardware.Camera;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Parcelable;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import briretor.chat.BuildConfig;
import briretor.chat.Constants;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.CatchChatFactory;
import briretor.chat.api.GeoLocation;
import briretor.chat.api.Message;
import briretor.chat.api.UploadToken;
import briretor.chat.api.User;
import briretor.chat.api.conf.ConfigurationBuilder;
import briretor.chat.CatchChatApplication;
import briretor.chat.R;
import briretor.chat.graphic.LetterAvatarDrawable;
import briretor.chat.model.ParcelableUser;
import briretor.chat.provider.CatchChatDataStore;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.qiniu.api.io.IoApi;
import com.qiniu.api.io.PutExtra;
import com.qiniu.api.io.PutRet;

import org.apache.http.HttpHost;
import org.mariotaku.querybuilder.Columns;
import org.mariotaku.querybuilder.Expression;
import org.mariotaku.querybuilder.SQLQueryBuilder;
import org.mariotaku.querybuilder.Table;
import org.mariotaku.querybuilder.query.SQLSelectQuery;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Utils implements Constants {

    private static final UriMatcher TABLE_ID_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final UriMatcher FILE_URI_ID_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        TABLE_ID_MATCHER.addURI(AUTHORITY_CATCHCHAT, CatchChatDataStore.Friends.CONTENT_PATH, TABLE_ID_FRIENDS);
        TABLE_ID_MATCHER.addURI(AUTHORITY_CATCHCHAT, CatchChatDataStore.ContactFriends.CONTENT_PATH,
                TABLE_ID_CONTACT_FRIENDS);
        TABLE_ID_MATCHER.addURI(AUTHORITY_CATCHCHAT, CatchChatDataStore.FriendRequests.CONTENT_PATH,
                TABLE_ID_FRIEND_REQUESTS);
        TABLE_ID_MATCHER.addURI(AUTHORITY_CATCHCHAT, CatchChatDataStore.Friends.CONTENT_PATH_UPDATE_POSITIONS,
                TABLE_ID_UPDATE_FRIEND_POSITIONS_VIRTUAL);
        TABLE_ID_MATCHER.addURI(AUTHORITY_CATCHCHAT, CatchChatDataStore.Messages.CONTENT_PATH, TABLE_ID_MESSAGES);
        TABLE_ID_MATCHER.addURI(AUTHORITY_CATCHCHAT, CatchChatDataStore.Messages.Unsent.CONTENT_PATH,
                TABLE_ID_UNSENT_MESSAGES);
        TABLE_ID_MATCHER.addURI(AUTHORITY_CATCHCHAT, CatchChatDataStore.ReadMessageIds.CONTENT_PATH,
                TABLE_ID_READ_MESSAGE_IDS);
        TABLE_ID_MATCHER.addURI(AUTHORITY_CATCHCHAT, CatchChatDataStore.ReadFriendRequestIds.CONTENT_PATH,
                TABLE_ID_READ_FRIEND_REQUEST_IDS);
        TABLE_ID_MATCHER.addURI(AUTHORITY_CATCHCHAT, CatchChatDataStore.MessageEntries.CONTENT_PATH,
                TABLE_ID_MESSAGE_ENTRIES);
        TABLE_ID_MATCHER.addURI(AUTHORITY_CATCHCHAT, CatchChatDataStore.Groups.Members.CONTENT_PATH,
                TABLE_ID_GROUP_MEMBERS);
        TABLE_ID_MATCHER.addURI(AUTHORITY_CATCHCHAT, CatchChatDataStore.Groups.CONTENT_PATH, TABLE_ID_GROUPS);

        FILE_URI_ID_MATCHER.addURI(AUTHORITY_CATCHCHAT, CatchChatDataStore.Files.CONTENT_PATH_RINGTONE,
                FILE_URI_ID_RINGTONE);
        FILE_URI_ID_MATCHER.addURI(AUTHORITY_CATCHCHAT, CatchChatDataStore.Files.CONTENT_PATH_LOGO,
                FILE_URI_ID_LOGO);
    }

    private Utils() {
    }

    /**
     * The provider's URI of a bundled file, e.g. "ringtone" gives content://catchchat/ringtone.
     */
    public static Uri getFileUri(final String path) {
        return Uri.withAppendedPath(CatchChatDataStore.BASE_CONTENT_URI, path);
    }

    /**
     * FILE_URI_ID_RINGTONE or FILE_URI_ID_LOGO, or -1 for any other URI.
     */
    public static int getFileUriId(final Uri uri) {
        return FILE_URI_ID_MATCHER.match(uri);
    }

    /**
     * The URI a cursor of this table is told about changes on: the groups view follows its
     * group_members table, every other table its own URI.
     */
    public static Uri getNotificationUri(final int tableId, final Uri def) {
        switch (tableId) {
            case TABLE_ID_GROUPS: {
                return CatchChatDataStore.Groups.Members.CONTENT_URI;
            }
        }
        return def;
    }

    /**
     * One of the TABLE_ID_ constants, or -1 for a URI the provider doesn't serve.
     */
    public static int getTableId(final Uri uri) {
        return TABLE_ID_MATCHER.match(uri);
    }

    /**
     * The table or view behind a table id; null for the virtual update-positions id and unknown ids.
     */
    public static String getTableName(final int tableId) {
        switch (tableId) {
            case TABLE_ID_FRIENDS:
                return CatchChatDataStore.Friends.TABLE_NAME;
            case TABLE_ID_CONTACT_FRIENDS:
                return CatchChatDataStore.ContactFriends.TABLE_NAME;
            case TABLE_ID_FRIEND_REQUESTS:
                return CatchChatDataStore.FriendRequests.TABLE_NAME;
            case TABLE_ID_MESSAGES:
                return CatchChatDataStore.Messages.TABLE_NAME;
            case TABLE_ID_UNSENT_MESSAGES:
                return CatchChatDataStore.Messages.Unsent.TABLE_NAME;
            case TABLE_ID_READ_MESSAGE_IDS:
                return CatchChatDataStore.ReadMessageIds.TABLE_NAME;
            case TABLE_ID_READ_FRIEND_REQUEST_IDS:
                return CatchChatDataStore.ReadFriendRequestIds.TABLE_NAME;
            case TABLE_ID_MESSAGE_ENTRIES:
                return CatchChatDataStore.MessageEntries.TABLE_NAME;
            case TABLE_ID_GROUP_MEMBERS:
                return CatchChatDataStore.Groups.Members.TABLE_NAME;
            case TABLE_ID_GROUPS:
                return CatchChatDataStore.Groups.TABLE_NAME;
            default:
                return null;
        }
    }

    /**
     * Inverse of toLocationString; null for null or malformed text.
     */
    public static Location parseLocationString(final String string) {
        return fromGeoLocation(GeoLocation.fromLocationString(string));
    }

    /**
     * "latitude,longitude" in GeoLocation's format, or null for a null location.
     */
    public static String toLocationString(final Location location) {
        if (location == null) return null;
        return GeoLocation.toLocationString(new GeoLocation(location.getLatitude(), location.getLongitude()));
    }

    /**
     * The top inset less the theme's action bar height, never below 0: with a 24 px status bar
     * over a 56 px action bar, a top of 80 gives 24.
     */
    public static int getInsetsTopWithoutActionBarHeight(final Context context, final int top) {
        final TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
        final int actionBarHeight = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return Math.max(0, top - actionBarHeight);
    }

    /**
     * A client with no account, for signing up and signing in.
     */
    public static CatchChat getCatchChatInstance(final Context context) {
        return getCatchChatInstance(context, null, null);
    }

    /**
     * The client for an account: its user id and cached token; null without an account.
     */
    public static CatchChat getCatchChatInstance(final Context context, final Account account) {
        if (account == null) return null;
        final AccountManager am = AccountManager.get(context);
        return getCatchChatInstance(context, am.getUserData(account, USER_DATA_ID),
                am.peekAuthToken(account, AUTH_TOKEN_TYPE));
    }

    public static CatchChat getCatchChatInstanceByToken(final Context context, final String token) {
        return getCatchChatInstance(context, null, token);
    }

    /**
     * The API URL from the debug settings when one is set, and the proxy from getProxyHttpHost.
     */
    public static CatchChat getCatchChatInstance(final Context context, final String userId, final String token) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        final String apiUrl = prefs.getString(KEY_API_URL, null);
        final ConfigurationBuilder cb = new ConfigurationBuilder();
        if (!TextUtils.isEmpty(apiUrl)) {
            cb.setAPIUrl(apiUrl);
        }
        cb.setProxyHttpHost(getProxyHttpHost(context));
        return new CatchChatFactory().getInstance(cb.build(), userId, token);
    }

    /**
     * The account named in the preferences, else null.
     */
    public static Account getCurrentAccount(final Context context) {
        final Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        final String name = prefs.getString(KEY_CURRENT_ACCOUNT, null);
        for (final Account account : accounts) {
            if (account.name.equals(name)) return account;
        }
        return null;
    }

    public static void setCurrentAccount(final Context context, final Account account) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_CURRENT_ACCOUNT, account.name).apply();
    }

    public static String getAccountId(final Context context, final Account account) {
        return AccountManager.get(context).getUserData(account, USER_DATA_ID);
    }

    public static Account findAccountById(final Context context, final String id) {
        final AccountManager am = AccountManager.get(context);
        for (final Account account : am.getAccountsByType(ACCOUNT_TYPE)) {
            if (am.getUserData(account, USER_DATA_ID).equals(id)) return account;
        }
        return null;
    }

    /**
     * Uploads an avatar under an avatar token, as messages are sent, and returns its URL.
     */
    public static String uploadAvatar(final CatchChat catchChat, final String fileName, final InputStream body,
                                      final String mimeType) throws CatchChatException {
        final UploadToken uploadToken = catchChat.getAvatarUploadToken();
        final PutExtra extra = new PutExtra();
        extra.mimeType = mimeType;
        final PutRet ret = IoApi.Put(uploadToken.getToken(), uploadToken.getAttachment(), body, extra);
        return catchChat.getAvatarUrl(ret.getKey());
    }

    /**
     * A letter avatar of the display name (nickname, else username) on a colour picked by the
     * user id, so one user keeps one colour.
     */
    public static Bitmap getDisplayNameLargeIcon(final Context context, final int width, final int height,
                                                 final String userId, final String username, final String nickname) {
        final String displayName = TextUtils.isEmpty(nickname) ? username : nickname;
        return getLetterAvatar(context, width, height, userId != null ? userId.hashCode() : 0, displayName);
    }

    public static Bitmap getDisplayNameLargeIcon(final Context context, final int width, final int height,
                                                 final long userId, final String displayName) {
        return getLetterAvatar(context, width, height, (int) (userId ^ (userId >>> 32)), displayName);
    }

    private static Bitmap getLetterAvatar(final Context context, final int width, final int height,
                                          final int colorSeed, final String displayName) {
        // The hue comes from the seed; saturation and value stay fixed so white text reads on any.
        final float hue = (colorSeed & Integer.MAX_VALUE) % 360;
        final int color = Color.HSVToColor(new float[]{hue, 0.5f, 0.75f});
        final String letter = TextUtils.isEmpty(displayName) ? "" : displayName.substring(0,
                displayName.offsetByCodePoints(0, 1)).toUpperCase(Locale.getDefault());
        final LetterAvatarDrawable drawable = new LetterAvatarDrawable(context, color, letter);
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The official account as the friends grid shows it on top.
     */
    public static User getOfficialUser() {
        return new ParcelableUser(OFFICIAL_ACCOUNT_ID, OFFICIAL_ACCOUNT_USERNAME, OFFICIAL_ACCOUNT_NICKNAME,
                OFFICIAL_ACCOUNT_AVATAR, null, null);
    }

    /**
     * The proxy from the debug settings, or null when it is off or has no host. The port is kept
     * as text (as a text preference stores it); none or a bad one means the scheme's default.
     */
    public static HttpHost getProxyHttpHost(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        final String host = prefs.getString(KEY_PROXY_HOST, null);
        if (!prefs.getBoolean(KEY_PROXY_ENABLED, false) || TextUtils.isEmpty(host)) return null;
        final int port = ParseUtils.parseInt(prefs.getString(KEY_PROXY_PORT, null), -1);
        return new HttpHost(host, port, prefs.getString(KEY_PROXY_SCHEME, "http"));
    }

    /**
     * android.resource://package/resId, e.g. for a raw sound.
     */
    public static Uri getResourceUri(final String packageName, final int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + packageName + "/" + resId);
    }

    public static boolean isDebugBuild() {
        return BuildConfig.DEBUG;
    }

    /**
     * Letters, digits and underscores, 4 to 16 of them.
     */
    private static final Pattern PATTERN_VALID_USERNAME = Pattern.compile("[A-Za-z0-9_]{4,16}");
    /**
     * The usernames the app suggests: a lowercase letter first, then lowercase letters, digits
     * and underscores.
     */
    private static final Pattern PATTERN_SUGGESTED_USERNAME = Pattern.compile("[a-z][a-z0-9_]*");
    /**
     * The code in a verification SMS: the first run of 4 to 8 digits.
     */
    private static final Pattern PATTERN_PIN = Pattern.compile("(?<!\\d)(\\d{4,8})(?!\\d)");

    public static boolean isValidUsername(final CharSequence username) {
        return username != null && PATTERN_VALID_USERNAME.matcher(username).matches();
    }

    public static boolean isSuggestedUsername(final CharSequence username) {
        return username != null && PATTERN_SUGGESTED_USERNAME.matcher(username).matches();
    }

    /**
     * The verification code in an incoming SMS_RECEIVED broadcast, or null when it has none.
     */
    public static String getPINFromVerifyMessage(final Intent intent) {
        final SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) return null;
        final StringBuilder body = new StringBuilder();
        for (final SmsMessage message : messages) {
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        final Matcher matcher = PATTERN_PIN.matcher(body);
        return matcher.find() ? matcher.group(1) : null;
    }

    public static void closeSilently(final Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            // Ignore
        }
    }

    public static Location fromGeoLocation(final GeoLocation geoLocation) {
        if (geoLocation == null) return null;
        final Location location = new Location("");
        location.setLatitude(geoLocation.getLatitude());
        location.setLongitude(geoLocation.getLongitude());
        return location;
    }

    /**
     * The server's error text of a CatchChatException, or null for any other exception.
     */
    public static String getApiErrorMessage(final Exception e) {
        if (e instanceof CatchChatException) return ((CatchChatException) e).getErrorMessage();
        return null;
    }

    /**
     * The server's error text, else the exception's own message, else the fallback string.
     */
    public static String getErrorMessage(final Context context, final Exception e, final int fallbackRes) {
        final String apiErrorMessage = getApiErrorMessage(e);
        if (!TextUtils.isEmpty(apiErrorMessage)) return apiErrorMessage;
        if (e != null && !TextUtils.isEmpty(e.getMessage())) return e.getMessage();
        return context.getString(fallbackRes);
    }

    /**
     * The distribution channel from the manifest's "channel" meta-data, or null without one.
     */
    public static String getAppChannel(final Context context) {
        try {
            final ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData.getString("channel") : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The store page of this app, or null when nothing on the device can open it.
     */
    public static Uri getAppSourceUri(final Context context) {
        final Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (intent.resolveActivity(context.getPackageManager()) == null) return null;
        return uri;
    }

    public static boolean hasRateLink(final Context context) {
        return getAppSourceUri(context) != null;
    }

    /**
     * The battery charge as a fraction (0.15 is 15%), or -1 when unknown.
     */
    public static double getBatteryLevel(final Context context) {
        final Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) return -1;
        final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) return -1;
        return (double) level / scale;
    }

    public static boolean isOnWifi(final Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Nickname when it is not empty, else username.
     */
    public static String getDisplayName(final String username, final String nickname) {
        return TextUtils.isEmpty(nickname) ? username : nickname;
    }

    /**
     * Kilometres, or miles where the locale's country uses them (as LocaleUnit decides), e.g.
     * "1.2 km" for 1234 m.
     */
    public static String getDistanceText(final Context context, final float meters) {
        final Locale locale = context.getResources().getConfiguration().locale;
        if (LocaleUnit.getFrom(locale) == LocaleUnit.IMPERIAL) {
            return String.format(locale, "%.1f mi", meters / 1609.344f);
        }
        return String.format(locale, "%.1f km", meters / 1000f);
    }

    /**
     * The flash toggle's icon for a Camera.Parameters flash mode; null or an unknown mode shows
     * as off.
     */
    public static int getFlashModeIcon(final String flashMode) {
        if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)) return R.drawable.ic_flash_mode_auto;
        if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) return R.drawable.ic_flash_mode_on;
        if (Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) return R.drawable.ic_flash_mode_torch;
        return R.drawable.ic_flash_mode_off;
    }

    /**
     * Turns a 3GP profile into MPEG-4 with H.264 video and AAC audio when the device's encoders
     * have all three; false leaves the profile as it was.
     */
    public static boolean setSupportedVideoFormatIfPossible(final CamcorderProfile profile) {
        try {
            final int[] formats = EncoderCapabilities.getOutputFileFormats();
            final int[] videoEncoders = EncoderCapabilities.getVideoEncoders();
            final int[] audioEncoders = EncoderCapabilities.getAudioEncoders();
            if (!ArrayUtils.contains(formats, MediaRecorder.OutputFormat.MPEG_4)
                    || !ArrayUtils.contains(videoEncoders, MediaRecorder.VideoEncoder.H264)
                    || !ArrayUtils.contains(audioEncoders, MediaRecorder.AudioEncoder.AAC)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
        profile.videoCodec = MediaRecorder.VideoEncoder.H264;
        profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
        return true;
    }

    /**
     * The topmost visible child whose bounds hold the point, or null.
     */
    public static View getViewForPosition(final ViewGroup parent, final int x, final int y) {
        final Rect rect = new Rect();
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            final View child = parent.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) continue;
            child.getHitRect(rect);
            if (rect.contains(x, y)) return child;
        }
        return null;
    }

    /**
     * The content resolver's type, else the type decoded from the image's header.
     */
    public static String getImageMimeType(final Context context, final Uri uri) {
        final ContentResolver cr = context.getContentResolver();
        final String type = cr.getType(uri);
        if (type != null) return type;
        InputStream is = null;
        try {
            is = cr.openInputStream(uri);
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opts);
            return opts.outMimeType;
        } catch (IOException e) {
            return null;
        } finally {
            closeSilently(is);
        }
    }

    /**
     * The user ids in the account's friends list.
     */
    public static String[] getFriendIds(final Context context, final Account account) {
        final String where = Expression.equalsArgs(CatchChatDataStore.Friends.ACCOUNT_ID).getSQL();
        final String[] whereArgs = {getAccountId(context, account)};
        final Cursor c = context.getContentResolver().query(CatchChatDataStore.Friends.CONTENT_URI,
                new String[]{CatchChatDataStore.Friends.USER_ID}, where, whereArgs, null);
        if (c == null) return new String[0];
        try {
            final String[] ids = new String[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getString(0);
            }
            return ids;
        } finally {
            c.close();
        }
    }

    /**
     * Friend requests to the account whose sender is not among its read friend request ids.
     */
    public static int getUnreadFriendRequestsCount(final Context context, final Account account) {
        final String accountId = getAccountId(context, account);
        final SQLSelectQuery.Builder qb = SQLQueryBuilder.select(new Columns(CatchChatDataStore.ReadFriendRequestIds.USER_ID));
        qb.from(new Table(CatchChatDataStore.ReadFriendRequestIds.TABLE_NAME));
        qb.where(Expression.equalsArgs(CatchChatDataStore.ReadFriendRequestIds.ACCOUNT_ID));
        // "account_id = ? AND user_id NOT IN (SELECT user_id FROM read_friend_request_ids WHERE
        // account_id = ?)": both placeholders take the account id.
        final String where = Expression.and(Expression.equalsArgs(CatchChatDataStore.FriendRequests.ACCOUNT_ID),
                Expression.notIn(new Columns.Column(CatchChatDataStore.FriendRequests.USER_ID), qb.build())).getSQL();
        final String[] whereArgs = {accountId, accountId};
        return count(context, CatchChatDataStore.FriendRequests.CONTENT_URI, where, whereArgs);
    }

    public static boolean hasFriend(final Context context, final Account account, final String userId) {
        final String where = Expression.and(Expression.equalsArgs(CatchChatDataStore.Friends.ACCOUNT_ID),
                Expression.equalsArgs(CatchChatDataStore.Friends.USER_ID)).getSQL();
        final String[] whereArgs = {getAccountId(context, account), userId};
        return count(context, CatchChatDataStore.Friends.CONTENT_URI, where, whereArgs) > 0;
    }

    public static boolean isBlocked(final Context context, final String accountId, final String userId) {
        final String where = Expression.and(Expression.equalsArgs(CatchChatDataStore.Friends.ACCOUNT_ID),
                Expression.equalsArgs(CatchChatDataStore.Friends.USER_ID),
                Expression.equals(new Columns.Column(CatchChatDataStore.Friends.BLOCKED), 1)).getSQL();
        final String[] whereArgs = {accountId, userId};
        return count(context, CatchChatDataStore.Friends.CONTENT_URI, where, whereArgs) > 0;
    }

    private static int count(final Context context, final Uri uri, final String where, final String[] whereArgs) {
        final Cursor c = context.getContentResolver().query(uri, new String[]{CatchChatDataStore.Users._ID}, where,
                whereArgs, null);
        if (c == null) return 0;
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Whether the user is the official account: the id saved at sign-up, else the one the server
     * names (saved then), else the built-in one.
     */
    public static boolean isSentToOfficial(final Context context, final CatchChat api, final String userId) {
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        String officialId = prefs.getString(KEY_OFFICIAL_FRIEND_ID, null);
        if (TextUtils.isEmpty(officialId) && api != null) {
            try {
                officialId = api.requestOfficialFriend().getId();
                prefs.edit().putString(KEY_OFFICIAL_FRIEND_ID, officialId).apply();
            } catch (CatchChatException e) {
                officialId = null;
            }
        }
        if (TextUtils.isEmpty(officialId)) {
            officialId = OFFICIAL_ACCOUNT_ID;
        }
        return officialId.equals(userId);
    }

    /**
     * Notification text for a message of the given type from the named sender.
     */
    public static String getMessageText(final Context context, final String displayName, final String type) {
        switch (Message.Type.parseType(type)) {
            case IMAGE:
                return context.getString(R.string.notification_message_image, displayName);
            case VIDEO:
                return context.getString(R.string.notification_message_video, displayName);
            default:
                return context.getString(R.string.notification_message_text, displayName);
        }
    }

    /**
     * The sender's avatar when the image cache already holds it, else a letter avatar, at the
     * notification's large icon size.
     */
    public static Bitmap getFromUserLargeIcon(final Context context, final String avatarUrl, final String userId,
                                              final String username, final String nickname) {
        final int width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        final int height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        final Bitmap avatar = getCachedAvatar(context, avatarUrl, width, height);
        if (avatar != null) return avatar;
        return getDisplayNameLargeIcon(context, width, height, userId, username, nickname);
    }

    /**
     * A round avatar bubble with a white rim for a map marker.
     */
    public static Bitmap getMarkerIcon(final Context context, final ParcelableUser user) {
        final int size = context.getResources().getDimensionPixelSize(R.dimen.map_bubble_size_message);
        Bitmap avatar = getCachedAvatar(context, user.getAvatar(), size, size);
        if (avatar == null) {
            avatar = getDisplayNameLargeIcon(context, size, size, user.getId(), user.getUsername(), user.getNickname());
        }
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final float radius = size / 2f;
        final float rim = size / 16f;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(radius, radius, radius, paint);
        final BitmapShader shader = new BitmapShader(avatar, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        final Matrix matrix = new Matrix();
        matrix.setScale((float) size / avatar.getWidth(), (float) size / avatar.getHeight());
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        canvas.drawCircle(radius, radius, radius - rim, paint);
        return bitmap;
    }

    private static Bitmap getCachedAvatar(final Context context, final String avatarUrl, final int width,
                                          final int height) {
        if (TextUtils.isEmpty(avatarUrl)) return null;
        final CatchChatApplication app = CatchChatApplication.getInstance(context);
        final File file = app.getDiskCache().get(avatarUrl);
        if (!ImageValidator.checkImageValidity(file)) return null;
        final ImageLoader loader = app.getImageLoader();
        return loader.loadImageSync(avatarUrl, new ImageSize(width, height));
    }

    /**
     * Copies a Parcelable[] (as an Intent or Bundle gives it back) into an array of the
     * creator's type; null stays null.
     */
    public static <T extends Parcelable> T[] newParcelableArray(final Parcelable[] array,
                                                                final Parcelable.Creator<T> creator) {
        if (array == null) return null;
        final T[] result = creator.newArray(array.length);
        for (int i = 0; i < array.length; i++) {
            //noinspection unchecked
            result[i] = (T) array[i];
        }
        return result;
    }

    /**
     * Friend suggestions are shown in the add-friends list.
     */
    public static boolean hasFriendSuggestion() {
        return true;
    }

    /**
     * The share SDK's panel serves Chinese users (WeChat); others get the system chooser.
     */
    public static boolean shouldUseSocialSDK() {
        return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage());
    }
}

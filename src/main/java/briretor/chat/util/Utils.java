package briretor.chat.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;

import briretor.chat.BuildConfig;
import briretor.chat.Constants;
import briretor.chat.api.CatchChat;
import briretor.chat.api.CatchChatException;
import briretor.chat.api.CatchChatFactory;
import briretor.chat.api.GeoLocation;
import briretor.chat.api.UploadToken;
import briretor.chat.api.User;
import briretor.chat.api.conf.ConfigurationBuilder;
import briretor.chat.graphic.LetterAvatarDrawable;
import briretor.chat.model.ParcelableUser;
import briretor.chat.provider.CatchChatDataStore;

import com.qiniu.api.io.IoApi;
import com.qiniu.api.io.PutExtra;
import com.qiniu.api.io.PutRet;

import org.apache.http.HttpHost;

import java.io.InputStream;
import java.util.Locale;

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
        final GeoLocation geoLocation = GeoLocation.fromLocationString(string);
        if (geoLocation == null) return null;
        final Location location = new Location("");
        location.setLatitude(geoLocation.getLatitude());
        location.setLongitude(geoLocation.getLongitude());
        return location;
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
     * The account named in the preferences, else the first one, else null.
     */
    public static Account getCurrentAccount(final Context context) {
        final Account[] accounts = AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) return null;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        final String name = prefs.getString(KEY_CURRENT_ACCOUNT, null);
        for (final Account account : accounts) {
            if (account.name.equals(name)) return account;
        }
        return accounts[0];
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
}

/*
 * Holds shared compile-time constants; classes that implement the interface, such as the
 * application and AboutActivity, use them without qualification. The groups cover preference keys,
 * account and auth-token types, database name and version, table ids, intent extra names,
 * user-data keys, request codes and notification ids.
 */
package briretor.chat;

public interface Constants {
	// //////////////////
	// Common Constants
	// //////////////////
	String LOGTAG = "CatchChat";
	String APP_WEBSITE = "http://app.example/";
	String WECHAT_APPID = "YOUR_WECHAT_APPID";
	String OFFICIAL_ACCOUNT_ID = "53fd760117970b49573fde2f";
	String OFFICIAL_ACCOUNT_USERNAME = "catchchat";
	String OFFICIAL_ACCOUNT_NICKNAME = "catchchat";
	String OFFICIAL_ACCOUNT_AVATAR = "http://avatars.example/avatar.jpg";

	/**
	 * Keys inside the SharedPreferences file named SHARED_PREFERENCES_NAME; renaming one makes
	 * values stored under the old string unreachable. For example, AboutActivity removes
	 * KEY_TUTORIALS_SHOWN to reset tutorials.
	 */
	String KEY_CAMERA_ID = "camera_id";
	String KEY_HIDE_INACTIVE_FRIENDS = "hide_inactive_friends";
	String KEY_LOCATION_ENABLED = "location_enabled";
	String KEY_CURRENT_ACCOUNT = "current_account";
	String KEY_API_URL = "api_url";
	String KEY_PRELOAD_ON_CELLULAR = "preload_on_cellular";
	String KEY_DOUBLE_TAP_TO_TAKE_PHOTO = "double_tap_to_take_photo";
	String KEY_ALLOW_CONTACTS_ACCESS = "allow_contacts_access";
	String KEY_PROXY_ENABLED = "proxy_enabled";
	String KEY_PROXY_HOST = "proxy_host";
	String KEY_PROXY_PORT = "proxy_port";
	String KEY_PROXY_SCHEME = "proxy_scheme";
	String KEY_SAVE_PHOTOS_TAKEN = "save_photos_taken";
	String KEY_OFFICIAL_FRIEND_ID = "official_friend_id";
	String KEY_SORT_AUTOMATICALLY = "sort_automatically";
	String KEY_TUTORIALS_SHOWN = "tutorials_shown";
	String KEY_ADD_FRIENDS_SHOWED = "add_friends_showed";
	String KEY_LAST_CHECK_UPDATE_TIME = "last_check_update_time";

	/**
	 * AUTH_TOKEN_TYPE becomes "briretor.chat.account:auth_token"; ACCOUNT_TYPE is the same text
	 * without the trailing colon.
	 */
	String ACCOUNT_TYPE_PREFIX = "briretor.chat.account:";
	/**
	 * Written out by hand instead of derived from the prefix, so editing either string means
	 * editing the other to keep the stated relation.
	 */
	String ACCOUNT_TYPE = "briretor.chat.account";
	String AUTH_TOKEN_TYPE = ACCOUNT_TYPE_PREFIX + "auth_token";

	String AUTHORITY_CATCHCHAT = "catchchat";

	String DATABASE_NAME = "catchchat.db";

	int DATABASE_VERSION = 29;

	int FILE_URI_ID_RINGTONE = 200;
	int FILE_URI_ID_LOGO = 201;

	String SHARED_PREFERENCES_NAME = "preferences";

	/**
	 * Extra names are the keys under which activities, fragments and services pass values in
	 * Intents and Bundles, so sender and receiver must use the same constant.
	 */
	String EXTRA_REFRESH = "refresh";
	String EXTRA_REFRESH_FRIEND_LIST = "refresh_friend_list";
	String EXTRA_RESID = "resid";
	String EXTRA_QUERY = "query";
	String EXTRA_URI = "uri";
	String EXTRA_DEBUG = "debug";
	String EXTRA_LOCATION = "location";
	String EXTRA_ACCOUNT_ID = "account_id";
	String EXTRA_ACCOUNT = "account";
	String EXTRA_ACCOUNTS = "accounts";
	String EXTRA_USER_ID = "user_id";
	String EXTRA_USER_IDS = "user_ids";
	String EXTRA_FIRST_SIGN_IN = "first_sign_in";
	String EXTRA_TYPE = "type";
	String EXTRA_SAVE = "save";
	String EXTRA_ATTACHMENT = "attachment";
	String EXTRA_ATTACHMENT_PATH = "attachment_path";
	String EXTRA_GROUP_NAME = "group_name";
	String EXTRA_GROUP_ORDER = "group_order";
	String EXTRA_NAME = "name";
	String EXTRA_TASK_HASHCODE = "task_hashcode";
	String EXTRA_USER = "user";
	String EXTRA_USERS = "users";
	String EXTRA_MESSAGES = "messages";
	String EXTRA_MESSAGE = "message";
	String EXTRA_SUCCEEDED = "succeeded";

	/**
	 * Keys for per-account user data.
	 */
	String USER_DATA_ID = "id";
	String USER_DATA_NICKNAME = "nickname";
	String USER_DATA_AVATAR = "avatar";
	String USER_DATA_PUSH_TOKEN = "push_token";

	/**
	 * Table ids are grouped by tens: the 10s are friend-related, the 20s are message-related and
	 * the 30s are group-related.
	 */
	int TABLE_ID_FRIENDS = 10;
	int TABLE_ID_CONTACT_FRIENDS = 11;
	int TABLE_ID_FRIEND_REQUESTS = 12;

	int TABLE_ID_UPDATE_FRIEND_POSITIONS_VIRTUAL = 13;

	int TABLE_ID_MESSAGES = 20;
	int TABLE_ID_UNSENT_MESSAGES = 21;
	int TABLE_ID_READ_MESSAGE_IDS = 22;
	int TABLE_ID_READ_FRIEND_REQUEST_IDS = 23;

	int TABLE_ID_MESSAGE_ENTRIES = 24;

	int TABLE_ID_GROUP_MEMBERS = 30;

	int TABLE_ID_GROUPS = 31;

	/**
	 * Request codes and notification ids are separate namespaces, so REQUEST_CODE_PICK_IMAGE and
	 * NOTIFICATION_ID_MESSAGE can both be 1 without clashing.
	 */
	int REQUEST_SELECT_ACCOUNT = 101;
	int REQUEST_CODE_PICK_IMAGE = 1;

	/**
	 * Reusing an id replaces the notification already shown under it, so each kind of notification
	 * keeps its own id.
	 */
	int NOTIFICATION_ID_MESSAGE = 1;
	int NOTIFICATION_ID_MESSAGE_UNSENT = 20;

	int NOTIFICATION_ID_UPDATE = 10;

}

/*
 * Implements the client API over HTTP: each method builds form parameters or a JSON body, sends it
 * through HttpClientWrapper to a path joined onto the configured API URL, and hands the response
 * to InternalJSONFactory to build the model. The user id and auth token are fixed at construction,
 * and the getParamsWith helpers add them, first for arrays and last for lists. With a null token
 * the array helpers add nothing, while the list helpers still append them. Only three methods call
 * ensureAuthorized before sending.
 */
package briretor.chat.api;

import android.util.Base64;

import briretor.chat.api.conf.Configuration;
import briretor.chat.api.http.HttpClientWrapper;
import briretor.chat.api.http.HttpParameter;
import briretor.chat.api.http.HttpResponse;
import briretor.chat.api.internal.json.InternalJSONFactory;
import briretor.chat.api.internal.json.InternalJSONFactoryImpl;
import briretor.chat.api.internal.util.InternalStringUtils;
import briretor.chat.model.EmptyResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private; CatchChatFactory creates the instances.
 */
@SuppressWarnings("deprecation")
final class CatchChatImpl implements CatchChat {

    private final Configuration conf;
    private final HttpClientWrapper http;
    private final InternalJSONFactory factory;
    /**
     * Null when built through the one-argument factory method; the IdAndToken helpers send it as
     * user_id.
     */
    private final String userId;
    /**
     * The array helpers check only this field: when it is null they add neither user_id nor token.
     */
    private final String authToken;

    /**
     * Both the HTTP client and the JSON factory are derived from conf, which must be non-null.
     */
    CatchChatImpl(Configuration conf, String userId, String authToken) {
        this.conf = conf;
        this.http = new HttpClientWrapper(conf.getHttpClientFactory().newHttpClient(conf));
        this.factory = new InternalJSONFactoryImpl(conf);
        this.userId = userId;
        this.authToken = authToken;
    }

    @Override
    public CatchChatResponse checkAvailability() throws CatchChatException {
        // A GET that carries only user_id and token.
        return factory.createCatchChatResponse(httpGet(URL_USERS_CHECK, getParamsWithIdAndToken()));
    }

    @Override
    public User createUser(NewUser user) throws CatchChatException {
        // No credentials are added; the request carries exactly what NewUser.toHttpParameters
        // returns.
        return factory.createUser(httpPost(URL_USERS, user.toHttpParameters()));
    }

    @Override
    public User loginBySecurityCode(String userName, String securityCode) throws CatchChatException {
        // Uses no stored credentials, so it works on a client created without a user id and token.
        final List<HttpParameter> params = new ArrayList<>();
        params.add(new HttpParameter("username", userName));
        params.add(new HttpParameter("security_code", securityCode));
        return factory.createUser(httpPost(URL_USERS_LOGIN, params));
    }

    @Override
    public User loginWithPassword(String userName, String password) throws CatchChatException {
        final List<HttpParameter> params = new ArrayList<>();
        params.add(new HttpParameter("username", userName));
        params.add(new HttpParameter("password", password));
        return factory.createUser(httpPost(URL_USERS_LOGIN_WITH_PASSWORD, params));
    }

    @Override
    public CatchChatResponse registerPush(String token) throws CatchChatException {
        // Credentials come first, then push_token.
        final HttpParameter[] params = getParamsWithIdAndToken(new HttpParameter("push_token", token));
        return factory.createCatchChatResponse(httpPost(URL_USERS_ANDROID_PUSH, params));
    }

    @Override
    public CatchChatResponse resetToken(String userName) throws CatchChatException {
        // Sends only the username, with no credentials.
        return factory.createCatchChatResponse(httpPost(URL_USERS_RESET_TOKEN, new HttpParameter("username", userName)));
    }

    @Override
    public CatchChatResponse sendVerifyCodeBySMS(String areaCode, String phoneNumber) throws CatchChatException {
        // Arguments are checked before credentials, so empty input raises IllegalArgumentException
        // even on a client without a token.
        if (InternalStringUtils.isEmpty(areaCode) || InternalStringUtils.isEmpty(phoneNumber))
            throw new IllegalArgumentException();
        ensureAuthorized();
        final List<HttpParameter> params = new ArrayList<>();
        params.add(new HttpParameter("phone_area_code", areaCode));
        params.add(new HttpParameter("phone_number", phoneNumber));
        // The list helper appends user_id and token after the phone fields.
        return factory.createCatchChatResponse(httpPost(URL_SEND_VERIFY, getParamsWithIdAndToken(params)));
    }

    @Override
    public AccessToken signInByLogin(final String userName, final String password, final long expires) throws CatchChatException {

        throw new UnsupportedOperationException();
    }

    @Override
    public AccessToken signInByMobile(final String fullNumber, final String verificationCode, final long expires) throws CatchChatException {


        throw new UnsupportedOperationException();
    }

    @Override
    public User updateProfile(String nickname, String avatar) throws CatchChatException {
        ensureAuthorized();
        final List<HttpParameter> params = new ArrayList<>();
        // Values that InternalStringUtils.isEmpty rejects are left out; user_id is always added,
        // and the list helper appends the token last.
        if (!InternalStringUtils.isEmpty(nickname))
            params.add(new HttpParameter("nickname", nickname));
        if (!InternalStringUtils.isEmpty(avatar))
            params.add(new HttpParameter("avatar", avatar));
        params.add(new HttpParameter("user_id", userId));
        return factory.createUser(httpPost(URL_USERS_UPDATE, getParamsWithToken(params)));
    }

    @Override
    public CatchChatResponse verifyPhoneNumber(String verifyCode) throws CatchChatException {
        // Credentials are checked before the argument here, the reverse of the order in
        // sendVerifyCodeBySMS.
        ensureAuthorized();
        if (InternalStringUtils.isEmpty(verifyCode)) throw new IllegalArgumentException();
        final HttpParameter[] params = getParamsWithIdAndToken(new HttpParameter("verify_code", verifyCode));
        return factory.createCatchChatResponse(httpPost(URL_VERIFY_PHONE, params));
    }

    @Override
    public User updateUsername(String username) throws CatchChatException {
        // Does not call ensureAuthorized; with a null token only the username is sent.
        final HttpParameter[] params = getParamsWithIdAndToken(new HttpParameter("username", username));
        return factory.createUser(httpPost(URL_USERS_UPDATE_USERNAME, params));
    }

    @Override
    public EmptyResult sendResetPasswordToken(String phoneNumber, String countryCode) throws CatchChatException {
        final List<HttpParameter> params = new ArrayList<>();
        // This method takes the phone number first and the country code second, unlike
        // resetPassword; both send phone_area_code before phone_number.
        params.add(new HttpParameter("phone_area_code", countryCode));
        params.add(new HttpParameter("phone_number", phoneNumber));
        // The parsed response is dropped; only an exception from the request or the parsing
        // reaches the caller, and otherwise an EmptyResult is returned.
        factory.createCatchChatResponse(httpPost(URL_USERS_SEND_RESET_PASSWORD_TOKEN, params));
        return new EmptyResult();
    }

    @Override
    public EmptyResult resetPassword(String countryCode, String phoneNumber, String password,
                                     String passwordConfirmation, String verifyCode) throws CatchChatException {
        final List<HttpParameter> params = new ArrayList<>();
        params.add(new HttpParameter("phone_area_code", countryCode));
        params.add(new HttpParameter("phone_number", phoneNumber));
        params.add(new HttpParameter("password", password));
        params.add(new HttpParameter("password_confirmation", passwordConfirmation));
        params.add(new HttpParameter("verify_code", verifyCode));
        // As in sendResetPasswordToken, success is signalled only by returning without an
        // exception.
        factory.createCatchChatResponse(httpPost(URL_USERS_RESET_PASSWORD, params));
        return new EmptyResult();
    }

    @Override
    public briretor.chat.model.AccessToken getTokenByLogin(String login, String password, long expires, int client)
            throws CatchChatException {
        // Posts to the unversioned auth path; expires and client are sent as decimal strings, e.g.
        // 3600 becomes "3600".
        final List<HttpParameter> params = new ArrayList<>();
        params.add(new HttpParameter("login", login));
        params.add(new HttpParameter("password", password));
        params.add(new HttpParameter("expires", String.valueOf(expires)));
        params.add(new HttpParameter("client", String.valueOf(client)));
        // The token is read from access_token; optString gives an empty string when the field is
        // missing.
        return new briretor.chat.model.AccessToken(httpPost(ENDPOINT_AUTH_TOKEN_BY_LOGIN, params).asJSONObject()
                .optString("access_token"));
    }

    @Override
    public briretor.chat.model.User getUser() throws CatchChatException {
        // Sends only the token, no user_id, and wraps the api User in the model User.
        return new briretor.chat.model.User(factory.createUser(httpGet(URL_USERS, getParamsWithToken())));
    }

    @Override
    public CatchChatResponse reportMessage(Long messageId) throws CatchChatException {
        // String.valueOf on a null Long sends the text "null" as message_id.
        final HttpParameter[] params = getParamsWithIdAndToken(new HttpParameter("message_id", String.valueOf(messageId)));
        return factory.createCatchChatResponse(httpPost(URL_MESSAGES_REPORT, params));
    }

    @Override
    public UploadToken getAvatarUploadToken() throws CatchChatException {
        // Sends no parameters, not even credentials.
        return factory.createUploadToken(httpPost(URL_ATTACHMENTS_AVATAR_TOKEN));
    }

    @Override
    public UploadToken getUploadToken(NewMessage message) throws CatchChatException {
        // The message JSON is built with the stored id and token, because this request carries no
        // separate credential parameters.
        final JSONObject data = message.toJSONObject(userId, authToken);
        final String dataString = data.toString();
        // Encoded from default-charset bytes with the URL-safe alphabet; without NO_WRAP,
        // Android's encoder also inserts line breaks and keeps '=' padding.
        final String base64Data = Base64.encodeToString(dataString.getBytes(Charset.defaultCharset()), Base64.URL_SAFE);
        final List<HttpParameter> qiniuParams = new ArrayList<>();
        // The callback body is the literal form data=<base64>, formatted with Locale.ROOT.
        qiniuParams.add(new HttpParameter("callbackBody", String.format(Locale.ROOT, "data=%s", base64Data)));
        qiniuParams.add(new HttpParameter("type", message.getType().getValue()));
        qiniuParams.add(new HttpParameter("filename", message.getAttachmentName()));
        return factory.createUploadToken(httpPost(URL_ATTACHMENTS_TOKEN_CALLBACK, qiniuParams));
    }

    @Override
    public String getAttachmentUrl(String key) throws CatchChatException {
        final HttpParameter param = new HttpParameter("key", key);
        // Returns the attachment field, or an empty string if the response lacks it.
        return httpPost(URL_ATTACHMENTS_GET_URL, param).asJSONObject().optString("attachment");
    }

    @Override
    public String getAvatarUrl(String key) throws CatchChatException {
        final HttpParameter param = new HttpParameter("key", key);
        return httpPost(URL_ATTACHMENTS_GET_AVATAR_URL, param).asJSONObject().optString("attachment");
    }

    @Override
    public Configuration getConfiguration() {
        return conf;
    }

    @Override
    public String getId() {
        return userId;
    }

    @Override
    public SupportStatus verifyVersion(String name, String system, String version) throws CatchChatException {
        // E.g. Chat, Android and 1.2 become chat-android-1.2 and the URL
        // /app/versions/chat-android-1.2/verify; Locale.ROOT keeps the lowercasing independent of
        // the device language.
        final String fullVer = String.format(Locale.ROOT, "%s-%s-%s", name, system, version).toLowerCase(Locale.ROOT);
        final String url = String.format(Locale.ROOT, URL_TEMPLATE_APP_VERSIONS_VERIFY, fullVer);
        // A GET with no parameters or credentials.
        return factory.createSupportStatus(httpGet(url));
    }

    @Override
    public ResponseList<Group> getGroups() throws CatchChatException {
        final HttpParameter[] params = getParamsWithIdAndToken();
        return factory.createGroupsList(httpPost(URL_USERS_GET_GROUPS, params));
    }

    @Override
    public CatchChatResponse saveGroups(final Group[] groups) throws CatchChatException {
        // Builds a JSON body {user_id, token, groups:[{name, users:[ids]}]}; org.json drops a key
        // whose value is null, so missing credentials are simply absent.
        try {
            JSONObject object = new JSONObject();
            object.put("user_id", userId);
            object.put("token", authToken);
            JSONArray groupsArray = new JSONArray();
            for (Group group : groups) {
                JSONObject groupObject = new JSONObject();
                String[] ids = group.getMemberIDs().getIDs();
                JSONArray idsArray = new JSONArray();
                groupObject.put("name", group.getName());
                for (String id : ids) {
                    idsArray.put(id);
                }
                groupObject.put("users", idsArray);
                groupsArray.put(groupObject);
            }
            object.put("groups", groupsArray);
            OutputStreamWriter w = new OutputStreamWriter(new ByteArrayOutputStream());
            w.write(object.toString());
            // The request body is the UTF-8 bytes of that JSON, wrapped in a stream.
            final byte[] bytes = object.toString().getBytes(Charset.forName("UTF-8"));
            final InputStream postData = new ByteArrayInputStream(bytes);
            // A parameter with no name or value, holding only the stream and the application/json
            // content type, carries the body.
            final HttpParameter param = new HttpParameter(null, null, postData, "application/json");
            return factory.createCatchChatResponse(httpPost(URL_USERS_SAVE_GROUPS, param));
        } catch (JSONException | IOException e) {
            // JSON construction errors are rethrown wrapped in a CatchChatException.
            throw new CatchChatException(e);
        }

    }

    @Override
    public CatchChatResponse notifyScreenshot(final String messageId) throws CatchChatException {
        final HttpParameter[] params = getParamsWithIdAndToken(new HttpParameter("message_id", messageId));
        return factory.createCatchChatResponse(httpPost(URL_MESSAGES_NOTIFY_SCREENSHOT, params));
    }

    @Override
    public CatchChatResponse markRead(final String messageId) throws CatchChatException {
        final HttpParameter[] params = getParamsWithIdAndToken(new HttpParameter("message_id", messageId));
        // Posts to the unversioned /messages/loaded path.
        return factory.createCatchChatResponse(httpPost(URL_MESSAGES_LOADED, params));
    }

    @Override
    public User showUser(String userId) throws CatchChatException {
        // Here user_id names the user to show, not the caller; only the token is added.
        final HttpParameter[] params = getParamsWithToken(new HttpParameter("user_id", userId));
        return factory.createUser(httpGet(URL_USERS, params));
    }

    @Override
    public ResponseList<User> showUsers(String... userIds) throws CatchChatException {
        try {
            JSONObject object = new JSONObject();
            object.put("user_id", this.userId);
            object.put("token", authToken);
            JSONArray usersArray = new JSONArray();
            for (String id : userIds) {
                usersArray.put(id);
            }
            object.put("users", usersArray);
            OutputStreamWriter w = new OutputStreamWriter(new ByteArrayOutputStream());
            w.write(object.toString());
            final byte[] bytes = object.toString().getBytes(Charset.forName("UTF-8"));
            final InputStream postData = new ByteArrayInputStream(bytes);
            final HttpParameter param = new HttpParameter(null, null, postData, "application/json");
            return factory.createUsersList(httpPost(URL_USERS_BATCH_QUERY, param));
        } catch (JSONException | IOException e) {
            throw new CatchChatException(e);
        }
    }

    @Override
    public ResponseList<User> uploadPhoneBook(PhoneContact... contacts) throws CatchChatException {
        try {
            JSONObject object = new JSONObject();
            object.put("user_id", this.userId);
            object.put("token", authToken);
            JSONArray phonebookArray = new JSONArray();
            for (PhoneContact contact : contacts) {
                JSONArray contactArray = new JSONArray();
                contactArray.put(contact.getName());
                contactArray.put(contact.getNumber());
                phonebookArray.put(contactArray);
            }
            object.put("phonebook", phonebookArray);
            OutputStreamWriter w = new OutputStreamWriter(new ByteArrayOutputStream());
            w.write(object.toString());
            final byte[] bytes = object.toString().getBytes(Charset.forName("UTF-8"));
            final InputStream postData = new ByteArrayInputStream(bytes);
            final HttpParameter param = new HttpParameter(null, null, postData, "application/json");
            return factory.createFriendsList(httpPost(URL_USERS_UPLOAD_PHONEBOOK, param));
        } catch (JSONException | IOException e) {
            throw new CatchChatException(e);
        }
    }

    @Override
    public ResponseList<User> getFriendRequests() throws CatchChatException {
        final HttpParameter[] params = getParamsWithIdAndToken();
        // A POST that carries only user_id and token.
        return factory.createFriendRequestsList(httpPost(URL_USERS_GET_FRIEND_REQUESTS, params));
    }

    @Override
    public User showUserByUsername(String username) throws CatchChatException {
        // A POST to the search path; a single User is built from the response.
        final HttpParameter[] params = getParamsWithToken(new HttpParameter("username", username));
        return factory.createUser(httpPost(URL_USERS_SEARCH_BY_USERNAME, params));
    }

    @Override
    public Contacts getUsersFriends() throws CatchChatException {
        // With a null token, only user_id is sent.
        final HttpParameter[] params = getParamsWithToken(new HttpParameter("user_id", userId));
        return factory.createContacts(httpPost(URL_USERS_FRIENDS, params));
    }

    @Override
    public ResponseList<Message> getMessages() throws CatchChatException {
        return factory.createMessagesList(httpPost(URL_USERS_MESSAGES, getParamsWithIdAndToken()));
    }

    @Override
    public CatchChatResponse addFriend(final String userId) throws CatchChatException {
        // The argument shadows the field: friend_id carries the target, while the helper sends the
        // caller's own id as user_id.
        final HttpParameter[] params = getParamsWithIdAndToken(new HttpParameter("friend_id", userId));
        return factory.createCatchChatResponse(httpPost(URL_USERS_ADD_FRIEND, params));
    }

    @Override
    public User requestOfficialFriend() throws CatchChatException {
        final HttpParameter[] params = getParamsWithIdAndToken();
        // The response is parsed as a single User.
        return factory.createUser(httpPost(URL_USERS_REQUEST_OFFICIAL_FRIEND, params));
    }

    @Override
    public Message requestOfficialMedia(final String type) throws CatchChatException {
        final HttpParameter[] params = getParamsWithIdAndToken(new HttpParameter("type", type));
        // The response is parsed as a single Message.
        return factory.createMessage(httpPost(URL_USERS_REQUEST_OFFICIAL_MEDIA, params));
    }

    @Override
    public CatchChatResponse removeFriend(final String userId) throws CatchChatException {
        // Uses the same shadowing as addFriend: friend_id is the argument and user_id is the
        // caller.
        final HttpParameter[] params = getParamsWithIdAndToken(new HttpParameter("friend_id", userId));
        return factory.createCatchChatResponse(httpPost(URL_USERS_REMOVE_FRIEND, params));
    }

    @Override
    public CatchChatResponse reportUser(final String userId) throws CatchChatException {
        // user_id carries the reported user; the caller is identified by the token alone.
        final HttpParameter[] params = getParamsWithToken(new HttpParameter("user_id", userId));
        return factory.createCatchChatResponse(httpPost(URL_USERS_REPORT, params));
    }

    @Override
    public ResponseList<UserSuggestion> getUserSuggestions() throws CatchChatException {
        final HttpParameter[] params = getParamsWithIdAndToken();
        // Suggestions come from the second-degree friends path.
        return factory.createUserSuggestionsList(httpPost(URL_USERS_SECOND_DEGREE_FRIENDS, params));
    }

    /**
     * Both fields must be non-null; empty strings pass this check.
     */
    private void ensureAuthorized() throws CatchChatException {
        if (userId == null || authToken == null)
            throw new CatchChatException("auth token required");
    }

    /**
     * Credentials go first: one extra parameter p yields [user_id, token, p], and none yields just
     * the two; with a null token the input array, possibly empty, is returned as given.
     */
    private HttpParameter[] getParamsWithIdAndToken(HttpParameter... params) {
        if (authToken != null) {
            if (params != null && params.length != 0) {
                final HttpParameter[] paramsWithToken = new HttpParameter[params.length + 2];
                paramsWithToken[0] = new HttpParameter("user_id", userId);
                paramsWithToken[1] = new HttpParameter("token", authToken);
                System.arraycopy(params, 0, paramsWithToken, 2, params.length);
                return paramsWithToken;
            } else {
                return new HttpParameter[]{new HttpParameter("user_id", userId), new HttpParameter("token", authToken)};
            }
        }
        return params;
    }

    /**
     * Builds a new list, leaving the input untouched, and appends user_id and token last even when
     * they are null.
     */
    private List<HttpParameter> getParamsWithIdAndToken(Collection<HttpParameter> params) {
        final List<HttpParameter> paramsWithToken = new ArrayList<>();
        if (params != null)
            paramsWithToken.addAll(params);
        paramsWithToken.add(new HttpParameter("user_id", userId));
        paramsWithToken.add(new HttpParameter("token", authToken));
        return paramsWithToken;
    }

    /**
     * Prepends the token alone, so [p] becomes [token, p]; with a null token the input comes back
     * unchanged.
     */
    private HttpParameter[] getParamsWithToken(HttpParameter... params) {
        if (authToken != null) {
            if (params != null && params.length != 0) {
                final HttpParameter[] paramsWithToken = new HttpParameter[params.length + 1];
                paramsWithToken[0] = new HttpParameter("token", authToken);
                System.arraycopy(params, 0, paramsWithToken, 1, params.length);
                return paramsWithToken;
            } else {
                return new HttpParameter[]{new HttpParameter("token", authToken)};
            }
        }
        return params;
    }

    /**
     * Copies the input and appends the token last, even when it is null.
     */
    private List<HttpParameter> getParamsWithToken(Collection<HttpParameter> params) {
        final List<HttpParameter> paramsWithToken = new ArrayList<>();
        if (params != null)
            paramsWithToken.addAll(params);
        paramsWithToken.add(new HttpParameter("token", authToken));
        return paramsWithToken;
    }

    /**
     * Removes one trailing slash from the base so the paths join with a single slash: base "host/"
     * plus "/v2/users" gives "host/v2/users".
     */
    private String getRequestUrl(String url) {
        final String apiUrl = conf.getAPIUrl();
        if (apiUrl.endsWith("/")) {
            return apiUrl.substring(0, apiUrl.length() - 1) + url;
        }
        return apiUrl + url;
    }

    /**
     * Every request goes through these three wrappers, which only prefix the base URL before
     * delegating to HttpClientWrapper.
     */
    private HttpResponse httpGet(String url, HttpParameter... params) throws CatchChatException {
        return http.get(getRequestUrl(url), params);
    }

    private HttpResponse httpPost(String url, List<HttpParameter> params) throws CatchChatException {
        return http.post(getRequestUrl(url), params);
    }

    private HttpResponse httpPost(String url, HttpParameter... params) throws CatchChatException {
        return http.post(getRequestUrl(url), params);
    }

}

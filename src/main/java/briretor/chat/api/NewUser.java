/*
 * Gathers registration fields through chained setters and turns them into HTTP parameters. The
 * constructor requires a username and password, and the other fields are optional.
 */
package briretor.chat.api;

import briretor.chat.api.http.HttpParameter;

import java.util.ArrayList;

public class NewUser {

    private String username;
    private String nickname;
    private String avatar;
    private String password;
    private String countryCode;
    private String phoneNumber;
    private String channel;

    public NewUser(String username, String password) {
        username(username);
        password(password);
    }

    public NewUser username(String username) {
        this.username = username;
        return this;
    }

    public NewUser nickname(String nickname) {
        this.nickname = nickname;
        return this;
    }

    public NewUser avatar(String avatar) {
        this.avatar = avatar;
        return this;
    }

    public NewUser password(String password) {
        this.password = password;
        return this;
    }

    public NewUser countryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public NewUser phoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
        return this;
    }

    public NewUser channel(String channel) {
        this.channel = channel;
        return this;
    }

    /**
     * Always starts with username and then password, even if either is null. The optional fields
     * follow in a fixed order and only when non-null. countryCode goes out under the name
     * phone_area_code. For example, a user with only a nickname set gives three parameters:
     * username, password, nickname.
     */
    public HttpParameter[] toHttpParameters() {
        final ArrayList<HttpParameter> paramsList = new ArrayList<>();
        paramsList.add(new HttpParameter("username", username));
        paramsList.add(new HttpParameter("password", password));
        if (nickname != null) {
            paramsList.add(new HttpParameter("nickname", nickname));
        }
        if (avatar != null) {
            paramsList.add(new HttpParameter("avatar", avatar));
        }
        if (countryCode != null) {
            paramsList.add(new HttpParameter("phone_area_code", countryCode));
        }
        if (phoneNumber != null) {
            paramsList.add(new HttpParameter("phone_number", phoneNumber));
        }
        if (channel != null) {
            paramsList.add(new HttpParameter("channel", channel));
        }
        return paramsList.toArray(new HttpParameter[paramsList.size()]);
    }
}

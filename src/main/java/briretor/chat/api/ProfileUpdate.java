/*
 * Builds a partial profile update and turns only the fields that were set into HTTP parameters.
 * Avatar and banner files are wrapped as parameters as soon as they are set.
 */
package briretor.chat.api;

import briretor.chat.api.http.HttpParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileUpdate {

    private String login;
    private String password;
    private String email;
    private HttpParameter avatar;
    private HttpParameter banner;
    private String bio;
    /**
     * Records that bio() was called. This lets a null bio still be sent, while the other fields
     * are dropped when null.
     */
    private boolean bioSet;

    public ProfileUpdate avatar(File avatar) {
        this.avatar = new HttpParameter("avatar", avatar);
        return this;
    }

    public ProfileUpdate banner(File banner) {
        this.banner = new HttpParameter("banner", banner);
        return this;
    }

    public ProfileUpdate bio(String bio) {
        this.bioSet = true;
        this.bio = bio;
        return this;
    }

    public ProfileUpdate email(String email) {
        this.email = email;
        return this;
    }

    public ProfileUpdate login(String login) {
        this.login = login;
        return this;
    }

    public ProfileUpdate password(String password) {
        this.password = password;
        return this;
    }

    /**
     * Parameters come out in a fixed order: login, password, email, avatar, banner, bio. An update
     * with nothing set gives an empty array.
     */
    public HttpParameter[] toHttpParameters() {
        final List<HttpParameter> paramsList = new ArrayList<>();
        if (login != null) {
            paramsList.add(new HttpParameter("login", login));
        }
        if (password != null) {
            paramsList.add(new HttpParameter("password", password));
        }
        if (email != null) {
            paramsList.add(new HttpParameter("email", email));
        }
        if (avatar != null) {
            paramsList.add(avatar);
        }
        if (banner != null) {
            paramsList.add(banner);
        }
        if (bioSet) {
            paramsList.add(new HttpParameter("bio", bio));
        }
        return paramsList.toArray(new HttpParameter[paramsList.size()]);
    }

    /**
     * Shows only the fields that are set, and prints "***" in place of the password. A bio set to
     * null sends a parameter but does not appear here.
     */
    @Override
    public String toString() {
        return "ProfileUpdate{" +
                (login != null ? "login=" + login + ", " : "") +
                (password != null ? "password=***, " : "") +
                (email != null ? "email=" + email + ", " : "") +
                (avatar != null ? "avatar=" + avatar + ", " : "") +
                (banner != null ? "banner=" + banner + ", " : "") +
                (bio != null ? "bio=" + bio : "") +
                '}';
    }
}

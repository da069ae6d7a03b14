package briretor.chat.model;

/**
 * The signed-in user as the token-based client returns it.
 */
public class User {

    private final briretor.chat.api.User user;

    public User(final briretor.chat.api.User user) {
        this.user = user;
    }

    public String getId() {
        return user.getId();
    }

    /**
     * The login name, which is the username.
     */
    public String getName() {
        return user.getUsername();
    }

    public String getUsername() {
        return user.getUsername();
    }

    public String getNickname() {
        return user.getNickname();
    }

    public String getAvatarUrl() {
        return user.getAvatar();
    }
}

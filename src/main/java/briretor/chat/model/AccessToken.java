package briretor.chat.model;

/**
 * A token handed out by the token-by-login call.
 */
public class AccessToken {

    private final String accessToken;

    public AccessToken(final String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}

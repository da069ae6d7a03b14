/*
 * Builds CatchChatImpl clients; the one-argument form leaves the user id and token null, so the
 * calls that check credentials throw.
 */
package briretor.chat.api;

import briretor.chat.api.conf.Configuration;

public final class CatchChatFactory {

    public CatchChat getInstance(Configuration conf) {
        return getInstance(conf, null, null);
    }

    public CatchChat getInstance(Configuration conf, String userId, String authToken) {
        return new CatchChatImpl(conf, userId, authToken);
    }
}

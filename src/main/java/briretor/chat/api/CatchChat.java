/*
 * Combines the endpoint constants and every resource interface into one client type, adding access
 * to its configuration, the current user id and an app version check.
 */
package briretor.chat.api;

import briretor.chat.api.conf.Configuration;
import briretor.chat.api.resource.AccountResources;
import briretor.chat.api.resource.AttachmentResources;
import briretor.chat.api.resource.ChatResources;
import briretor.chat.api.resource.FriendResources;
import briretor.chat.api.resource.GroupResources;
import briretor.chat.api.resource.UserResources;

public interface CatchChat extends CatchChatConstants, AccountResources, AttachmentResources,
        UserResources, ChatResources, FriendResources, GroupResources {

    public Configuration getConfiguration();

    public String getId();

    /**
     * CatchChatImpl lowercases name-system-version and puts it into the verify path.
     */
    public SupportStatus verifyVersion(String name, String system,
                                       String version) throws CatchChatException;

}

/*
 * Declares how a client gets upload tokens for avatars and message attachments and turns
 * attachment ids or avatar keys into URL strings.
 */
package briretor.chat.api.resource;

import briretor.chat.api.CatchChatException;
import briretor.chat.api.NewMessage;
import briretor.chat.api.UploadToken;

public interface AttachmentResources {

	UploadToken getAvatarUploadToken() throws CatchChatException;

	String getAttachmentUrl(String attachmentId) throws CatchChatException;

	String getAvatarUrl(String key) throws CatchChatException;

	UploadToken getUploadToken(NewMessage newMessage) throws CatchChatException;

}

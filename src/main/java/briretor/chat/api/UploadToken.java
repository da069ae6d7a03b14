/*
 * Pairs an upload token with the attachment it applies to.
 */
package briretor.chat.api;

public interface UploadToken {

    String getToken();

    String getAttachment();
}

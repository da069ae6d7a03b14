/*
 * Declares the get and set pairs for the two AttachmentFile links, file and fallbackFile.
 * AttachmentRealmProxy implements them, and its static helpers reach them by casting.
 */
package io.realm;

import briretor.chat.model.AttachmentFile;

public interface AttachmentRealmProxyInterface {
    public AttachmentFile realmGet$file();
    public void realmSet$file(AttachmentFile value);
    public AttachmentFile realmGet$fallbackFile();
    public void realmSet$fallbackFile(AttachmentFile value);
}

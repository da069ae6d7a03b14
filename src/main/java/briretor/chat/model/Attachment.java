/*
 * Realm-stored model holding two AttachmentFile references, mapped to the JSON keys
 * "fallback_file" and "file". The public getters and setters go through the realmGet$/realmSet$
 * accessors of the proxy interface instead of touching the fields directly.
 */
package briretor.chat.model;

import briretor.chat.model.util.RealmListConverter;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import io.realm.AttachmentRealmProxyInterface;
import io.realm.RealmObject;

@JsonObject
public class Attachment extends RealmObject implements AttachmentRealmProxyInterface {

    @JsonField(name = "fallback_file")
    private AttachmentFile fallbackFile;
    @JsonField(name = "file")
    private AttachmentFile file;

    public AttachmentFile getFallbackFile() {
        return realmGet$fallbackFile();
    }

    public void setFallbackFile(AttachmentFile fallbackFile) {
        realmSet$fallbackFile(fallbackFile);
    }

    public AttachmentFile getFile() {
        return realmGet$file();
    }

    public void setFile(AttachmentFile file) {
        realmSet$file(file);
    }

    /**
     * These four overrides are the only code here that reads or writes the fields.
     */
    @Override
    public AttachmentFile realmGet$fallbackFile() {
        return fallbackFile;
    }

    @Override
    public AttachmentFile realmGet$file() {
        return file;
    }

    @Override
    public void realmSet$fallbackFile(AttachmentFile value) {
        fallbackFile = value;
    }

    @Override
    public void realmSet$file(AttachmentFile value) {
        file = value;
    }

    /**
     * Passes Attachment.class to the protected superclass constructor so the converter can be
     * created with no arguments and turns a JSON array of attachments into a
     * RealmList<Attachment>.
     */
    public static class ListConverter extends RealmListConverter<Attachment> {
        public ListConverter() {
            super(Attachment.class);
        }
    }
}

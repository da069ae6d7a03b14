/*
 * Accessor pairs for a record with a recipientType string and a recipientId, text content, a
 * parentId, latitude and longitude doubles, and an int mediaType. It declares no id accessor. The
 * attachment field is held as a String, not as a linked object.
 */
package io.realm;

public interface UnsentMessageRealmProxyInterface {
    public String realmGet$recipientType();
    public void realmSet$recipientType(String value);
    public long realmGet$recipientId();
    public void realmSet$recipientId(long value);
    public String realmGet$textContent();
    public void realmSet$textContent(String value);
    /**
     * This String accessor is separate from the Attachment class that AttachmentRealmProxy backs,
     * and it does not link to that class.
     */
    public String realmGet$attachment();
    public void realmSet$attachment(String value);
    public long realmGet$parentId();
    public void realmSet$parentId(long value);
    public double realmGet$latitude();
    public void realmSet$latitude(double value);
    public double realmGet$longitude();
    public void realmSet$longitude(double value);
    public int realmGet$mediaType();
    public void realmSet$mediaType(int value);
}

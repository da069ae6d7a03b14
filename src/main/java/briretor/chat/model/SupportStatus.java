/*
 * Always reports support: isSupported returns true and getMessage returns null.
 */
package briretor.chat.model;

public class SupportStatus {

    public boolean isSupported() {
        return true;
    }

    public String getMessage() {
        return null;
    }
}

/*
 * A chat response that describes one message: sender, recipient ID, location, creation time, text,
 * attachment, battery level and media type.
 */
package briretor.chat.api;

import java.util.Date;

public interface Message extends CatchChatResponse {

    String getId();

    GeoLocation getLocation();

    Date getCreatedAt();

    String getToId();

    User getFrom();

    Type getType();

    String getMessage();

    String getAttachment();

    double getBatteryLevel();

    public enum Type {

        IMAGE("image"),
        VIDEO("video"),
        UNKNOWN(null);

        private final String value;

        Type(String value) {
            this.value = value;
        }

        /**
         * Matching ignores case, so "IMAGE" also gives IMAGE. Null or any other text gives
         * UNKNOWN, whose getValue is null.
         */
        public static Type parseType(String value) {
            return "image".equalsIgnoreCase(value) ? IMAGE : "video".equalsIgnoreCase(value) ? VIDEO : UNKNOWN;
        }

        public static boolean isKnown(String value) {
            return parseType(value) != UNKNOWN;
        }

        public String getValue() {
            return value;
        }
    }
}

/*
 * Response model for a created message, carrying a battery level, a numeric id, and media type and
 * state each in two string forms. The JSON mapper fills it through the setters and reads it back
 * through the getters.
 */
package briretor.chat.model;

import briretor.chat.api.CatchChat;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class MessageCreationResponse {

    /**
     * A primitive, so it stays 0 when the JSON omits it.
     */
    @JsonField(name = "battery_level")
    private int batteryLevel;
    /**
     * Also 0 when absent, so 0 can't be told apart from a missing id.
     */
    @JsonField(name = "id")
    private long id;
    /**
     * Marked with CatchChat.MediaType, as is getMediaType.
     */
    @JsonField(name = "media_type")
    @CatchChat.MediaType
    private String mediaType;
    @JsonField(name = "media_type_string")
    private String mediaTypeString;
    @JsonField(name = "state")
    private String state;
    @JsonField(name = "state_string")
    private String stateString;

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    @CatchChat.MediaType
    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaTypeString() {
        return mediaTypeString;
    }

    public void setMediaTypeString(String mediaTypeString) {
        this.mediaTypeString = mediaTypeString;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getStateString() {
        return stateString;
    }

    public void setStateString(String stateString) {
        this.stateString = stateString;
    }
}

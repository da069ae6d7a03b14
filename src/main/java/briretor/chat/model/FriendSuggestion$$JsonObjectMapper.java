/*
 * Converts FriendSuggestion objects to and from JSON for LoganSquare, using Jackson's streaming
 * API. parse walks one JSON object and passes each key and its value to parseField. parseField
 * fills plain strings, the id and a boolean directly, and delegates the common_friend_names array
 * to a shared CommonFriendName.ListConverter. serialize writes the keys in a fixed order and skips
 * null strings. It always writes id and mobile_verified, and it leaves the list field entirely to
 * the converter.
 */
package briretor.chat.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class FriendSuggestion$$JsonObjectMapper extends JsonMapper<FriendSuggestion> {
	    /**
	     * A single converter instance, created at class load, is reused for every parse and
	     * serialize call.
	     */
	    protected static final CommonFriendName.ListConverter BRIRETOR_CHAT_MODEL_COMMONFRIENDNAME_LISTCONVERTER = new CommonFriendName.ListConverter();

  @Override
  public FriendSuggestion parse(JsonParser jsonParser) throws IOException {
    FriendSuggestion instance = new FriendSuggestion();
    // Advances onto the first token only when the parser has not started yet. A parent mapper may
    // already have positioned it on this value.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any non-object value, such as JSON null, is consumed and produces null instead of a
    // half-filled instance.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // skipChildren after each field discards a nested object or array under a key that parseField
    // ignored. This keeps the next nextToken on a field name or on the closing END_OBJECT.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(FriendSuggestion instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("avatar_url".equals(fieldName)) {
      instance.setAvatarUrl(jsonParser.getValueAsString(null));
    } else if ("common_friend_names".equals(fieldName)) {
      // The converter reads the whole array value and returns the list that is set on the
      // suggestion.
      instance.setCommonFriendNames(BRIRETOR_CHAT_MODEL_COMMONFRIENDNAME_LISTCONVERTER.parse(jsonParser));
    } else if ("id".equals(fieldName)) {
      // A missing key leaves id at 0, and a null or non-numeric value also gives 0 through
      // getValueAsLong.
      instance.setId(jsonParser.getValueAsLong());
    } else if ("mobile".equals(fieldName)) {
      instance.setMobile(jsonParser.getValueAsString(null));
    } else if ("mobile_verified".equals(fieldName)) {
      // getValueAsBoolean gives false when the value is null or cannot be read as a boolean.
      instance.setMobileVerified(jsonParser.getValueAsBoolean());
    } else if ("name".equals(fieldName)) {
      instance.setName(jsonParser.getValueAsString(null));
    } else if ("nickname".equals(fieldName)) {
      instance.setNickname(jsonParser.getValueAsString(null));
    } else if ("phone_code".equals(fieldName)) {
      instance.setPhoneCode(jsonParser.getValueAsString(null));
    } else if ("state".equals(fieldName)) {
      instance.setState(jsonParser.getValueAsString(null));
    } else if ("state_string".equals(fieldName)) {
      instance.setStateString(jsonParser.getValueAsString(null));
    } else if ("username".equals(fieldName)) {
      instance.setUsername(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(FriendSuggestion object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getAvatarUrl() != null) {
      jsonGenerator.writeStringField("avatar_url", object.getAvatarUrl());
    }
    // The converter is given the key and writes the field itself, including how a null list is
    // written.
    BRIRETOR_CHAT_MODEL_COMMONFRIENDNAME_LISTCONVERTER.serialize(object.getCommonFriendNames(), "common_friend_names", true, jsonGenerator);
    jsonGenerator.writeNumberField("id", object.getId());
    if (object.getMobile() != null) {
      jsonGenerator.writeStringField("mobile", object.getMobile());
    }
    // Written even when the input never had the key, so an absent flag comes back out as false.
    jsonGenerator.writeBooleanField("mobile_verified", object.isMobileVerified());
    if (object.getName() != null) {
      jsonGenerator.writeStringField("name", object.getName());
    }
    if (object.getNickname() != null) {
      jsonGenerator.writeStringField("nickname", object.getNickname());
    }
    if (object.getPhoneCode() != null) {
      jsonGenerator.writeStringField("phone_code", object.getPhoneCode());
    }
    if (object.getState() != null) {
      jsonGenerator.writeStringField("state", object.getState());
    }
    if (object.getStateString() != null) {
      jsonGenerator.writeStringField("state_string", object.getStateString());
    }
    if (object.getUsername() != null) {
      jsonGenerator.writeStringField("username", object.getUsername());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}

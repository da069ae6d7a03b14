/*
 * Converts FriendRequest objects to and from JSON for LoganSquare, using Jackson's streaming
 * parser and generator. parse steps through one JSON object and hands each key to parseField,
 * which matches the key to a setter. Dates go through a shared ISO8601DateConverter, and the
 * nested friend goes through the User mapper. serialize writes the keys in a fixed order. It
 * leaves out a null friend and null strings, but always writes the numeric fields. Both static
 * helpers are built once when the class loads and are shared by every call.
 */
package briretor.chat.model;

import briretor.chat.model.util.ISO8601DateConverter;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class FriendRequest$$JsonObjectMapper extends JsonMapper<FriendRequest> {
	    protected static final ISO8601DateConverter BRIRETOR_CHAT_MODEL_UTIL_ISO8601DATECONVERTER = new ISO8601DateConverter();

/**
 * Fetched once from LoganSquare at class initialisation and reused for every nested "friend"
 * object, both when reading and when writing.
 */
private static final JsonMapper<User> BRIRETOR_CHAT_MODEL_USER__JSONOBJECTMAPPER = LoganSquare.mapperFor(User.class);

  @Override
  public FriendRequest parse(JsonParser jsonParser) throws IOException {
    FriendRequest instance = new FriendRequest();
    // A fresh parser has no current token yet, so it is advanced onto the first one. A parser
    // already positioned by a parent mapper is left as it is, so the same method works at top
    // level and when nested.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A value that is not an object, such as JSON null or an array, is skipped whole and yields
    // null rather than an empty FriendRequest.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // Each pass reads a field name, moves onto its value, and lets parseField consume it. The
    // skipChildren call then jumps past any object or array that parseField did not read, so the
    // loop resumes at the next key. Example: in {"id":5,"extra":{"a":1}} the "extra" key matches
    // no branch, and skipChildren moves from its START_OBJECT to the matching END_OBJECT.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(FriendRequest instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Unknown keys fall through every branch and change nothing. A repeated key overwrites the
    // earlier value. getValueAsLong yields 0 for null or non-numeric values, and
    // getValueAsString(null) yields null for JSON null.
    if ("created_at".equals(fieldName)) {
      instance.setCreatedAt(BRIRETOR_CHAT_MODEL_UTIL_ISO8601DATECONVERTER.parse(jsonParser));
    } else if ("friend".equals(fieldName)) {
      instance.setFriend(BRIRETOR_CHAT_MODEL_USER__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("friend_id".equals(fieldName)) {
      instance.setFriendId(jsonParser.getValueAsLong());
    } else if ("id".equals(fieldName)) {
      instance.setId(jsonParser.getValueAsLong());
    } else if ("state".equals(fieldName)) {
      instance.setState(jsonParser.getValueAsString(null));
    } else if ("state_string".equals(fieldName)) {
      instance.setStateString(jsonParser.getValueAsString(null));
    } else if ("updated_at".equals(fieldName)) {
      instance.setUpdatedAt(BRIRETOR_CHAT_MODEL_UTIL_ISO8601DATECONVERTER.parse(jsonParser));
    } else if ("user_id".equals(fieldName)) {
      instance.setUserId(jsonParser.getValueAsLong());
    }
  }

  @Override
  public void serialize(FriendRequest object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // Passing false lets a parent mapper write these fields into an object it has already opened
    // itself.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // The converter receives the key name and writes the whole field, so how a null date is
    // written is up to the converter.
    BRIRETOR_CHAT_MODEL_UTIL_ISO8601DATECONVERTER.serialize(object.getCreatedAt(), "created_at", true, jsonGenerator);
    if (object.getFriend() != null) {
      jsonGenerator.writeFieldName("friend");
      // Passing true wraps the friend's fields in its own nested JSON object.
      BRIRETOR_CHAT_MODEL_USER__JSONOBJECTMAPPER.serialize(object.getFriend(), jsonGenerator, true);
    }
    // Primitive longs are always written, so an id that was absent from the parsed input comes
    // back out as 0.
    jsonGenerator.writeNumberField("friend_id", object.getFriendId());
    jsonGenerator.writeNumberField("id", object.getId());
    if (object.getState() != null) {
      jsonGenerator.writeStringField("state", object.getState());
    }
    if (object.getStateString() != null) {
      jsonGenerator.writeStringField("state_string", object.getStateString());
    }
    BRIRETOR_CHAT_MODEL_UTIL_ISO8601DATECONVERTER.serialize(object.getUpdatedAt(), "updated_at", true, jsonGenerator);
    jsonGenerator.writeNumberField("user_id", object.getUserId());
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}

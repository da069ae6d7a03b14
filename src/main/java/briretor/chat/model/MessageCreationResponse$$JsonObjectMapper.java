/*
 * Converts MessageCreationResponse objects to and from JSON. parse loops over one JSON object's
 * fields and passes each to parseField, which matches six known names to setters and ignores the
 * rest; serialize always writes the two numeric fields and writes each of the four string fields
 * only when it is non-null.
 */
package briretor.chat.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class MessageCreationResponse$$JsonObjectMapper extends JsonMapper<MessageCreationResponse> {

  @Override
  public MessageCreationResponse parse(JsonParser jsonParser) throws IOException {
    MessageCreationResponse object = new MessageCreationResponse();
    // Advances an unread parser to its first token.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Non-object input, including JSON null, gives null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(object, fieldName, jsonParser);
      // Skips the nested value of an unrecognized object or array field so the next iteration
      // reads a field name.
      jsonParser.skipChildren();
    }
    return object;
  }

  @Override
  public void parseField(MessageCreationResponse object, String fieldName, JsonParser jsonParser) throws IOException {
    if ("battery_level".equals(fieldName)) {
      // getValueAsInt converts where it can, so a string "42" gives 42 and a value it can't
      // convert gives 0.
      object.setBatteryLevel(jsonParser.getValueAsInt());
    } else if ("id".equals(fieldName)) {
      // Same conversion as an int but to long, again falling back to 0.
      object.setId(jsonParser.getValueAsLong());
    } else if ("media_type".equals(fieldName)) {
      // getValueAsString(null) gives null for JSON null or for an object or array value, and
      // returns numbers and booleans as their text.
      object.setMediaType(jsonParser.getValueAsString(null));
    } else if ("media_type_string".equals(fieldName)) {
      object.setMediaTypeString(jsonParser.getValueAsString(null));
    } else if ("state".equals(fieldName)) {
      object.setState(jsonParser.getValueAsString(null));
    } else if ("state_string".equals(fieldName)) {
      object.setStateString(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(MessageCreationResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }

    // Both numeric fields are primitives and are always written; one missing when parsed stays 0
    // and is written back as 0.
    jsonGenerator.writeNumberField("battery_level", object.getBatteryLevel());
    jsonGenerator.writeNumberField("id", object.getId());
    // String fields are written only when set, so a null never appears in the output.
    if (object.getMediaType() != null) {
      jsonGenerator.writeStringField("media_type", object.getMediaType());
    }
    if (object.getMediaTypeString() != null) {
      jsonGenerator.writeStringField("media_type_string", object.getMediaTypeString());
    }
    if (object.getState() != null) {
      jsonGenerator.writeStringField("state", object.getState());
    }
    if (object.getStateString() != null) {
      jsonGenerator.writeStringField("state_string", object.getStateString());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}

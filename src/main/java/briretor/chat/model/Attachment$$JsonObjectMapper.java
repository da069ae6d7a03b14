/*
 * Converts Attachment objects to and from JSON with LoganSquare over Jackson's streaming parser
 * and generator. parse walks the fields of one JSON object and hands each name and value to
 * parseField, which sends both known fields to the shared AttachmentFile mapper; serialize writes
 * the same two fields back, leaving out any that are null.
 */
package briretor.chat.model;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class Attachment$$JsonObjectMapper extends JsonMapper<Attachment> {
  /**
   * Looked up once and reused by parseField and serialize for both the "file" and "fallback_file"
   * values.
   */
  private static final JsonMapper<AttachmentFile> BRIRETOR_CHAT_MODEL_ATTACHMENTFILE__JSONOBJECTMAPPER = LoganSquare.mapperFor(AttachmentFile.class);

  @Override
  public Attachment parse(JsonParser jsonParser) throws IOException {
    Attachment object = new Attachment();
    // A parser that hasn't been read yet has no current token, so it is advanced once to reach the
    // opening brace.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A value that isn't an object, such as JSON null, has its contents skipped and gives null,
    // not an empty Attachment.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      // Moves from the field name to its value so parseField starts on the value token.
      jsonParser.nextToken();
      parseField(object, fieldName, jsonParser);
      // Skips the value of an unrecognized object or array field so the loop lands on the next
      // field name; it does nothing after a scalar or an already consumed nested object.
      jsonParser.skipChildren();
    }
    return object;
  }

  @Override
  public void parseField(Attachment object, String fieldName, JsonParser jsonParser) throws IOException {
    // Any other field name matches neither branch and is ignored.
    if ("fallback_file".equals(fieldName)) {
      object.setFallbackFile(BRIRETOR_CHAT_MODEL_ATTACHMENTFILE__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("file".equals(fieldName)) {
      object.setFile(BRIRETOR_CHAT_MODEL_ATTACHMENTFILE__JSONOBJECTMAPPER.parse(jsonParser));
    }
  }

  @Override
  public void serialize(Attachment object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // Passing false lets a caller write these fields into an object it has already opened.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }

    // A null file is left out entirely rather than written as JSON null, so parsing the output
    // leaves it null again.
    if (object.getFallbackFile() != null) {
      jsonGenerator.writeFieldName("fallback_file");
      BRIRETOR_CHAT_MODEL_ATTACHMENTFILE__JSONOBJECTMAPPER.serialize(object.getFallbackFile(), jsonGenerator, true);
    }

    if (object.getFile() != null) {
      jsonGenerator.writeFieldName("file");
      BRIRETOR_CHAT_MODEL_ATTACHMENTFILE__JSONOBJECTMAPPER.serialize(object.getFile(), jsonGenerator, true);
    }

    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}

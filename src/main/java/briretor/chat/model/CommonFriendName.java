/*
 * Realm-stored model wrapping a single name string. Its nested converter maps a JSON array of
 * plain strings such as ["Ann","Bo"] to a RealmList holding one CommonFriendName per element, and
 * writes such a list back as an array of strings.
 */
package briretor.chat.model;

import com.bluelinelabs.logansquare.typeconverters.TypeConverter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import io.realm.CommonFriendNameRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.IOException;

public class CommonFriendName extends RealmObject implements CommonFriendNameRealmProxyInterface {
    private String name;

    /**
     * Realm needs a public no-argument constructor to create instances; the converter uses the
     * one-argument form.
     */
    public CommonFriendName() {

    }

    public CommonFriendName(String name) {
        this.name = name;
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String name) {
        realmSet$name(name);
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String value) {
        name = value;
    }

    public static class ListConverter implements TypeConverter<RealmList<CommonFriendName>> {
        @Override
        public RealmList<CommonFriendName> parse(JsonParser jsonParser) throws IOException {
            // Stays null unless an array is found, so JSON null or any other non-array value
            // parses to null rather than an empty list.
            RealmList<CommonFriendName> object = null;
            if (jsonParser.getCurrentToken() == null) {
                jsonParser.nextToken();
            }
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                object = new RealmList<>();
                // Each element is read with getValueAsString; ["Ann","Bo"] gives two entries and
                // [] gives an empty list.
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    object.add(new CommonFriendName(jsonParser.getValueAsString()));
                }
            } else {
                jsonParser.skipChildren();
            }
            return object;
        }

        @Override
        public void serialize(RealmList<CommonFriendName> object, String fieldName, boolean writeFieldNameForObject, JsonGenerator jsonGenerator) throws IOException {
            // The field name is written before the null check, so a null list still appears as the
            // key with a null value.
            if (writeFieldNameForObject) {
                jsonGenerator.writeFieldName(fieldName);
            }
            // A null list is written as JSON null, while an empty list is written as [].
            if (object != null) {
                jsonGenerator.writeStartArray();
                for (CommonFriendName name : object) {
                    jsonGenerator.writeString(name.realmGet$name());
                }
                jsonGenerator.writeEndArray();
            } else {
                jsonGenerator.writeNull();
            }
        }
    }
}

/*
 * Generic LoganSquare type converter that turns a JSON array into a RealmList of one Realm model
 * type and writes it back. It uses the mapper registered for the class a subclass passes in.
 */
package briretor.chat.model.util;

import com.bluelinelabs.logansquare.LoganSquare;
import com.bluelinelabs.logansquare.typeconverters.TypeConverter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.io.IOException;
import java.util.List;

public class RealmListConverter<T extends RealmObject> implements TypeConverter<RealmList<T>> {
    private final Class<T> cls;

    /**
     * Protected, so only subclasses such as Attachment.ListConverter can set the element class.
     */
    protected RealmListConverter(Class<T> cls) {
        this.cls = cls;
    }

    @Override
    public RealmList<T> parse(JsonParser jsonParser) throws IOException {
        // The mapper is looked up on each call; when parseList returns null, the result is null
        // and no list is built.
        final List<T> list = LoganSquare.mapperFor(cls).parseList(jsonParser);
        if (list == null) return null;
        final RealmList<T> realmList = new RealmList<>();
        realmList.addAll(list);
        return realmList;
    }

    @Override
    public void serialize(RealmList<T> object, String fieldName, boolean writeFieldNameForObject, JsonGenerator jsonGenerator) throws IOException {
        if (writeFieldNameForObject) {
            jsonGenerator.writeFieldName(fieldName);
        }
        if (object != null) {
            // A RealmList is a List, so the mapper's list serializer writes it as a JSON array.
            LoganSquare.mapperFor(cls).serialize(object, jsonGenerator);
        } else {
            jsonGenerator.writeNull();
        }
    }
}

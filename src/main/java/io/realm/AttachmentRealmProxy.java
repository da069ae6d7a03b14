/*
 * Backs a stored Attachment with a database row whose two object links, file and fallbackFile,
 * both point into the AttachmentFile table. Instance getters and setters read or write those links
 * through the row and column positions held by the proxy. Static helpers create or check the table
 * schema, build managed objects from a JSON object or a streaming reader, copy plain objects into
 * a Realm, and turn managed ones back into detached plain objects. Nested AttachmentFile values
 * are passed to the matching AttachmentFileRealmProxy helper, except where copy finds them already
 * in its cache.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import briretor.chat.model.Attachment;
import briretor.chat.model.AttachmentFile;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentRealmProxy  extends Attachment
    implements RealmObjectProxy, AttachmentRealmProxyInterface {

    /**
     * Looks up the column positions of file and fallbackFile once, by name, so accessors can use
     * fixed indices instead of searching by name on each read or write.
     */
    static final class AttachmentColumnInfo extends ColumnInfo {

        public final long fileIndex;
        public final long fallbackFileIndex;

        AttachmentColumnInfo(String path, Table table) {
            // Sized for exactly the two link columns recorded below.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(2);
            this.fileIndex = getValidColumnIndex(path, table, "Attachment", "file");
            indicesMap.put("file", this.fileIndex);

            this.fallbackFileIndex = getValidColumnIndex(path, table, "Attachment", "fallbackFile");
            indicesMap.put("fallbackFile", this.fallbackFileIndex);

            setIndicesMap(indicesMap);
        }
    }

    /**
     * Supplies the column indices for every link read and write on this proxy.
     */
    private final AttachmentColumnInfo columnInfo;
    /**
     * Gives each accessor the owning Realm and the backing row.
     */
    private final ProxyState proxyState;
    /**
     * Lists the field names in column order, and is wrapped unmodifiable so callers of
     * getFieldNames cannot change the shared list.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("file");
        fieldNames.add("fallbackFile");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    AttachmentRealmProxy(ColumnInfo columnInfo) {
        // The cast throws ClassCastException if a ColumnInfo built for another class is passed in.
        this.columnInfo = (AttachmentColumnInfo) columnInfo;
        this.proxyState = new ProxyState<Attachment>(Attachment.class, this);
    }

    @SuppressWarnings("cast")
    public AttachmentFile realmGet$file() {
        proxyState.getRealm$realm().checkIfValid();
        // An empty link yields null without touching the target table.
        if (proxyState.getRow$realm().isNullLink(columnInfo.fileIndex))
            return null;
        // getLink returns the target row index, and the Realm turns that row into an
        // AttachmentFile object.
        return (AttachmentFile) proxyState.getRealm$realm().get(AttachmentFile.class, proxyState.getRow$realm().getLink(columnInfo.fileIndex));
    }

    /**
     * Null clears the link. Any other value must pass RealmObject.isValid and belong to the very
     * same Realm instance, compared by reference, so another instance opened on the same file is
     * also rejected. The link stores the row index of that value.
     */
    public void realmSet$file(AttachmentFile value) {
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.fileIndex);
            return;
        }
        if (!RealmObject.isValid(value))
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        if (((RealmObjectProxy)value).realmGet$proxyState().getRealm$realm() != proxyState.getRealm$realm())
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        proxyState.getRow$realm().setLink(columnInfo.fileIndex, ((RealmObjectProxy)value).realmGet$proxyState().getRow$realm().getIndex());
    }

    @SuppressWarnings("cast")
    public AttachmentFile realmGet$fallbackFile() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.fallbackFileIndex))
            return null;
        return (AttachmentFile) proxyState.getRealm$realm().get(AttachmentFile.class, proxyState.getRow$realm().getLink(columnInfo.fallbackFileIndex));
    }

    /**
     * Follows the same rules as realmSet$file, applied to the fallbackFile column.
     */
    public void realmSet$fallbackFile(AttachmentFile value) {
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.fallbackFileIndex);
            return;
        }
        if (!RealmObject.isValid(value))
            throw new IllegalArgumentException("'value' is not a valid managed object.");
        if (((RealmObjectProxy)value).realmGet$proxyState().getRealm$realm() != proxyState.getRealm$realm())
            throw new IllegalArgumentException("'value' belongs to a different Realm.");
        proxyState.getRow$realm().setLink(columnInfo.fallbackFileIndex, ((RealmObjectProxy)value).realmGet$proxyState().getRow$realm().getIndex());
    }

    /**
     * Creates class_Attachment with its two link columns only when the table is absent. An
     * existing table is returned as it is, without checking its columns; validateTable does that
     * checking.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        Table table;
        if (!transaction.hasTable("class_Attachment")) {
            table = transaction.getTable("class_Attachment");
            // A link column needs its target table, so the AttachmentFile table is set up before
            // each link is added.
            if (!transaction.hasTable("class_AttachmentFile")) {
                AttachmentFileRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "file", transaction.getTable("class_AttachmentFile"));
            if (!transaction.hasTable("class_AttachmentFile")) {
                AttachmentFileRealmProxy.initTable(transaction);
            }
            table.addColumnLink(RealmFieldType.OBJECT, "fallbackFile", transaction.getTable("class_AttachmentFile"));
            table.setPrimaryKey("");
        } else {
            table = transaction.getTable("class_Attachment");
        }
        return table;
    }

    /**
     * Throws RealmMigrationNeededException at the first mismatch: the table is missing, the column
     * count is not 2, a field is missing, a field is not an OBJECT link, class_AttachmentFile is
     * missing, or a link target has a different schema. On success it returns the column indices
     * that proxies are built with.
     */
    public static AttachmentColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_Attachment")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The Attachment class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_Attachment");
        if (table.getColumnCount() != 2) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 2 but was " + table.getColumnCount());
        }
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        // Reading only columns 0 and 1 covers the whole table because the count was checked just
        // above.
        for (long i = 0; i < 2; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        final AttachmentColumnInfo columnInfo = new AttachmentColumnInfo(transaction.getPath(), table);

        if (!columnTypes.containsKey("file")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'file' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("file") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'AttachmentFile' for field 'file'");
        }
        if (!transaction.hasTable("class_AttachmentFile")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_AttachmentFile' for field 'file'");
        }
        Table table_1 = transaction.getTable("class_AttachmentFile");
        // The link's actual target table must match the AttachmentFile table by schema, not only
        // by name.
        if (!table.getLinkTarget(columnInfo.fileIndex).hasSameSchema(table_1)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'file': '" + table.getLinkTarget(columnInfo.fileIndex).getName() + "' expected - was '" + table_1.getName() + "'");
        }
        if (!columnTypes.containsKey("fallbackFile")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'fallbackFile' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("fallbackFile") != RealmFieldType.OBJECT) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'AttachmentFile' for field 'fallbackFile'");
        }
        if (!transaction.hasTable("class_AttachmentFile")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing class 'class_AttachmentFile' for field 'fallbackFile'");
        }
        Table table_2 = transaction.getTable("class_AttachmentFile");
        if (!table.getLinkTarget(columnInfo.fallbackFileIndex).hasSameSchema(table_2)) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid RealmObject for field 'fallbackFile': '" + table.getLinkTarget(columnInfo.fallbackFileIndex).getName() + "' expected - was '" + table_2.getName() + "'");
        }
        return columnInfo;
    }

    public static String getTableName() {
        return "class_Attachment";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * Always adds a new Attachment row, which in Realm requires an open write transaction. The
     * update flag only reaches nested AttachmentFile creation. An absent key leaves that link as
     * it was created, while an explicit null clears it. For example, {"file": null} clears file
     * and does not change fallbackFile.
     */
    @SuppressWarnings("cast")
    public static Attachment createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        Attachment obj = realm.createObject(Attachment.class);
        if (json.has("file")) {
            if (json.isNull("file")) {
                ((AttachmentRealmProxyInterface) obj).realmSet$file(null);
            } else {
                AttachmentFile fileObj = AttachmentFileRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("file"), update);
                ((AttachmentRealmProxyInterface) obj).realmSet$file(fileObj);
            }
        }
        if (json.has("fallbackFile")) {
            if (json.isNull("fallbackFile")) {
                ((AttachmentRealmProxyInterface) obj).realmSet$fallbackFile(null);
            } else {
                AttachmentFile fallbackFileObj = AttachmentFileRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("fallbackFile"), update);
                ((AttachmentRealmProxyInterface) obj).realmSet$fallbackFile(fallbackFileObj);
            }
        }
        return obj;
    }

    /**
     * Reads one JSON object from the stream into a new row. Keys it does not recognise are skipped
     * with skipValue, so the reader stays in step. A JSON null is consumed before the link is
     * cleared. A nested object is read by AttachmentFileRealmProxy, which must consume the whole
     * value so the next nextName call lands on a key.
     */
    @SuppressWarnings("cast")
    public static Attachment createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        Attachment obj = realm.createObject(Attachment.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("file")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((AttachmentRealmProxyInterface) obj).realmSet$file(null);
                } else {
                    AttachmentFile fileObj = AttachmentFileRealmProxy.createUsingJsonStream(realm, reader);
                    ((AttachmentRealmProxyInterface) obj).realmSet$file(fileObj);
                }
            } else if (name.equals("fallbackFile")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((AttachmentRealmProxyInterface) obj).realmSet$fallbackFile(null);
                } else {
                    AttachmentFile fallbackFileObj = AttachmentFileRealmProxy.createUsingJsonStream(realm, reader);
                    ((AttachmentRealmProxyInterface) obj).realmSet$fallbackFile(fallbackFileObj);
                }
            } else {
                reader.skipValue();
            }
        }
        // The reader must now be at the end of this object, or endObject throws.
        reader.endObject();
        return obj;
    }

    /**
     * Rejects an object managed by a Realm on another thread. It returns an object unchanged when
     * its Realm has the same path as the target. Everything else, including plain objects and
     * proxies with no Realm, is copied into a new row.
     */
    public static Attachment copyOrUpdate(Realm realm, Attachment object, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().threadId != realm.threadId) {
            throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
        }
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy)object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return object;
        }
        return copy(realm, object, update, cache);
    }

    /**
     * Registers the new row in the cache before linking, so later lookups of newObject resolve to
     * this row. Each link reuses a cached copy when one exists and otherwise calls copyOrUpdate.
     * For example, if file and fallbackFile hold the same plain AttachmentFile, the second lookup
     * reuses the first copy only if AttachmentFileRealmProxy records its copies in the cache as
     * this method does.
     */
    public static Attachment copy(Realm realm, Attachment newObject, boolean update, Map<RealmModel, RealmObjectProxy> cache) {
        Attachment realmObject = realm.createObject(Attachment.class);
        cache.put(newObject, (RealmObjectProxy) realmObject);
        AttachmentFile fileObj = ((AttachmentRealmProxyInterface) newObject).realmGet$file();
        if (fileObj != null) {
            AttachmentFile cachefile = (AttachmentFile) cache.get(fileObj);
            if (cachefile != null) {
                ((AttachmentRealmProxyInterface) realmObject).realmSet$file(cachefile);
            } else {
                ((AttachmentRealmProxyInterface) realmObject).realmSet$file(AttachmentFileRealmProxy.copyOrUpdate(realm, fileObj, update, cache));
            }
        } else {
            ((AttachmentRealmProxyInterface) realmObject).realmSet$file(null);
        }
        AttachmentFile fallbackFileObj = ((AttachmentRealmProxyInterface) newObject).realmGet$fallbackFile();
        if (fallbackFileObj != null) {
            AttachmentFile cachefallbackFile = (AttachmentFile) cache.get(fallbackFileObj);
            if (cachefallbackFile != null) {
                ((AttachmentRealmProxyInterface) realmObject).realmSet$fallbackFile(cachefallbackFile);
            } else {
                ((AttachmentRealmProxyInterface) realmObject).realmSet$fallbackFile(AttachmentFileRealmProxy.copyOrUpdate(realm, fallbackFileObj, update, cache));
            }
        } else {
            ((AttachmentRealmProxyInterface) realmObject).realmSet$fallbackFile(null);
        }
        return realmObject;
    }

    /**
     * Builds a plain Attachment whose links are copied down to maxDepth. For example, with
     * maxDepth 0 the Attachment at depth 0 is copied, but each child call runs at depth 1, which
     * exceeds the limit and returns null, so both links end up null. A cached object first reached
     * deeper is refilled when it is met at a shallower depth, so its links can reach further.
     */
    public static Attachment createDetachedCopy(Attachment realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        Attachment unmanagedObject;
        // Both a null input and any depth beyond maxDepth produce null, which becomes the parent's
        // link value.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        RealmObjectProxy.CacheData<RealmModel> cachedObject = cache.get(realmObject);
        if (cachedObject != null) {
            // Reuse cached object or recreate it because it was encountered at a lower depth.
            if (currentDepth >= cachedObject.minDepth) {
                return (Attachment)cachedObject.object;
            }
            unmanagedObject = (Attachment)cachedObject.object;
            cachedObject.minDepth = currentDepth;
        } else {
            unmanagedObject = new Attachment();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        }
        ((AttachmentRealmProxyInterface) unmanagedObject).realmSet$file(AttachmentFileRealmProxy.createDetachedCopy(((AttachmentRealmProxyInterface) realmObject).realmGet$file(), currentDepth + 1, maxDepth, cache));
        ((AttachmentRealmProxyInterface) unmanagedObject).realmSet$fallbackFile(AttachmentFileRealmProxy.createDetachedCopy(((AttachmentRealmProxyInterface) realmObject).realmGet$fallbackFile(), currentDepth + 1, maxDepth, cache));
        return unmanagedObject;
    }

    @Override
    public String toString() {
        // Links are shown only as their type name or null, for example "Attachment =
        // [{file:AttachmentFile},{fallbackFile:null}]".
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Attachment = [");
        stringBuilder.append("{file:");
        stringBuilder.append(realmGet$file() != null ? "AttachmentFile" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{fallbackFile:");
        stringBuilder.append(realmGet$fallbackFile() != null ? "AttachmentFile" : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public ProxyState realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Hashes the same three values that equals compares: the Realm path, the table name and the
     * row index. Two proxies for one row therefore hash alike.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit row index into an int by XORing its high and low halves.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Two proxies are equal only if they have the same class, Realm path, table name and row
     * index. Field values are never compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AttachmentRealmProxy aAttachment = (AttachmentRealmProxy)o;

        String path = proxyState.getRealm$realm().getPath();
        String otherPath = aAttachment.proxyState.getRealm$realm().getPath();
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aAttachment.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (proxyState.getRow$realm().getIndex() != aAttachment.proxyState.getRow$realm().getIndex()) return false;

        return true;
    }

}

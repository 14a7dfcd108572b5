// Stand-in for the native library naturalbase_cloud_jni (with ShadowNatives): what each handle stands for, and each zone in SQLite.
package com.huawei.agconnect.cloud.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.huawei.agconnect.cloud.database.exceptions.AGConnectCloudDBException;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The native side's state: a table of handles, one Instance per route policy, and the zones with
 * their SQLite databases. The cloud is the same database: a write made while the zone's network is
 * enabled counts as synced at once, one made while it is disabled stays pending until it is enabled.
 */
final class NativeStore {
    static final int ERROR_GENERAL = 1001001;
    static final int ERROR_NOT_FOUND = 1001002;
    static final int ERROR_NETWORK = 1001003;
    static final int ERROR_KEY = 1001004;

    static final int SYNCED = 0;
    static final int PENDING = 1;

    private static final Map<Long, Object> HANDLES = new HashMap<>();
    private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
    static final Map<String, Instance> INSTANCES = new HashMap<>();

    private NativeStore() {
    }

    static long put(Object value) {
        long handle = NEXT_HANDLE.getAndIncrement();
        synchronized (HANDLES) {
            HANDLES.put(handle, value);
        }
        return handle;
    }

    @SuppressWarnings("unchecked")
    static <T> T get(long handle) {
        synchronized (HANDLES) {
            if (!HANDLES.containsKey(handle)) {
                throw new IllegalStateException("Invalid native handle " + handle + ".");
            }
            return (T) HANDLES.get(handle);
        }
    }

    static void free(long handle) {
        synchronized (HANDLES) {
            HANDLES.remove(handle);
        }
    }

    /**
     * The stand-in's clock: the wall clock, which Robolectric's shadow of System leaves alone here.
     */
    static long now() {
        return Instant.now().toEpochMilli();
    }

    static void setField(Object target, String name, Object value) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object getField(Object target, String name) {
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static final class FieldRec {
        String name;
        int type;
        boolean primaryKey;
        boolean notNull;
        boolean encrypted;
        Object defaultValue;
    }

    static final class SchemaRec {
        final String name;
        final List<FieldRec> fields = new ArrayList<>();

        SchemaRec(String name) {
            this.name = name;
        }

        List<String> primaryKeys() {
            List<String> keys = new ArrayList<>();
            for (FieldRec field : fields) {
                if (field.primaryKey) {
                    keys.add(field.name);
                }
            }
            return keys;
        }
    }

    static final class ConfigRec {
        String name;
        int syncProperty;
        boolean persistenceEnabled;
    }

    /**
     * The values of one object, by mapped field name.
     */
    static final class ObjRec {
        final String typeName;
        final Map<String, Object> values = new LinkedHashMap<>();

        ObjRec(String typeName) {
            this.typeName = typeName;
        }
    }

    static final class FetchRec {
        String typeName;
        String className;
        String condition;
        Object[] args;
        String order;
        int limit;
        int offset;
        String paginateType;
        ObjRec anchor;
        JSONObject queryCondition;
    }

    static final class ListRec {
        final FetchRec fetch;
        final List<Object> objects = new ArrayList<>();

        ListRec(FetchRec fetch) {
            this.fetch = fetch;
        }
    }

    static final class Subscription {
        final FetchRec fetch;
        final OnSnapshotListener listener;
        String signature;

        Subscription(FetchRec fetch, OnSnapshotListener listener) {
            this.fetch = fetch;
            this.listener = listener;
        }
    }

    /**
     * One AGConnectCloudDB: its object types, the zones it made, the zones whose network is off,
     * its listeners and keys.
     */
    static final class Instance {
        final String region;
        CertificateService certificateService;
        final Map<String, SchemaRec> schemas = new HashMap<>();
        final Map<String, Zone> zones = new LinkedHashMap<>();
        final Set<String> networkDisabled = new HashSet<>();
        final List<AGConnectCloudDB.EventListener> eventListeners = new CopyOnWriteArrayList<>();
        final List<AGConnectCloudDB.OnDataEncryptionKeyChangeListener> keyListeners = new CopyOnWriteArrayList<>();
        String userKey;

        Instance(String region) {
            this.region = region;
        }

        SchemaRec schema(String typeName) throws AGConnectCloudDBException {
            SchemaRec schema = schemas.get(typeName);
            if (schema == null) {
                throw new AGConnectCloudDBException("The object type " + typeName + " does not exist.", ERROR_NOT_FOUND);
            }
            return schema;
        }

        String userId() {
            UserInfo userInfo = certificateService.getUserInfo();
            return userInfo.isLoginUser() ? userInfo.getUserId() : "";
        }
    }

    /**
     * An opened zone; db is null once it is closed.
     */
    static final class Zone {
        final Instance instance;
        final ConfigRec config;
        SQLiteDatabase db;
        final Set<String> tables = new HashSet<>();
        final Map<String, Subscription> subscriptions = new LinkedHashMap<>();

        Zone(Instance instance, ConfigRec config) {
            this.instance = instance;
            this.config = config;
        }

        boolean isCloudCache() {
            return config.syncProperty == CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE.ordinal();
        }

        boolean isPending() {
            return isCloudCache() && instance.networkDisabled.contains(config.name);
        }

        SQLiteDatabase db() throws AGConnectCloudDBException {
            if (db == null) {
                throw new AGConnectCloudDBException("The CloudDBZone " + config.name + " is closed.", ERROR_GENERAL);
            }
            return db;
        }

        void open(String path) {
            File file = new File(path);
            file.getParentFile().mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            db.execSQL("PRAGMA case_sensitive_like = ON");
            if (!isPending()) {
                sync();
            }
        }

        SchemaRec table(String typeName) throws AGConnectCloudDBException {
            SchemaRec schema = instance.schema(typeName);
            if (tables.add(typeName)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(SqlUtil.quoteName(typeName)).append(" (");
                for (FieldRec field : schema.fields) {
                    sql.append(SqlUtil.quoteName(field.name)).append(' ').append(columnType(field.type));
                    if (field.notNull) {
                        sql.append(" NOT NULL");
                    }
                    if (field.defaultValue != null) {
                        sql.append(" DEFAULT ").append(literal(field.defaultValue));
                    }
                    sql.append(", ");
                }
                sql.append("PRIMARY KEY (");
                for (String key : schema.primaryKeys()) {
                    sql.append(SqlUtil.quoteName(key)).append(',');
                }
                sql.setCharAt(sql.length() - 1, ')');
                db().execSQL(sql.append(')').toString());
            }
            return schema;
        }

        /**
         * Applies the operations (upserts and deletes, by Transaction.OperationType value) together;
         * returns how many objects were written.
         */
        int write(List<AbstractMap.SimpleEntry<Integer, long[]>> operations) throws AGConnectCloudDBException {
            String userId = instance.userId();
            int count = 0;
            SQLiteDatabase database = db();
            database.beginTransaction();
            try {
                for (AbstractMap.SimpleEntry<Integer, long[]> operation : operations) {
                    boolean delete = operation.getKey() == Transaction.OperationType.DELETE.getValue();
                    for (long handle : operation.getValue()) {
                        ObjRec object = get(handle);
                        SchemaRec schema = table(object.typeName);
                        count += delete ? delete(schema, object) : upsert(schema, object, userId);
                    }
                }
                database.setTransactionSuccessful();
            } catch (RuntimeException e) {
                throw new AGConnectCloudDBException("Write failed: " + e.getMessage(), ERROR_GENERAL);
            } finally {
                database.endTransaction();
            }
            notifySubscriptions();
            return count;
        }

        /**
         * True when each object still has a row with the same values.
         */
        boolean unchanged(long[] handles) throws AGConnectCloudDBException {
            for (long handle : handles) {
                ObjRec object = get(handle);
                SchemaRec schema = table(object.typeName);
                try (Cursor cursor = db().query(SqlUtil.quoteName(schema.name), null,
                        keyWhere(schema) + " AND naturalbase_deleted = 0", keyArgs(schema, object), null, null, null)) {
                    if (!cursor.moveToFirst() || !sameValues(readRow(cursor), object)) {
                        return false;
                    }
                }
            }
            return true;
        }

        private int upsert(SchemaRec schema, ObjRec object, String userId) throws AGConnectCloudDBException {
            ContentValues values = new ContentValues();
            for (FieldRec field : schema.fields) {
                if (!object.values.containsKey(field.name)) {
                    continue;
                }
                Object value = object.values.get(field.name);
                if (value == null && field.notNull && !field.primaryKey) {
                    continue;
                }
                putValue(values, field.name, value);
            }
            values.put("naturalbase_lastmodifier", userId);
            values.put("naturalbase_operationtime", now());
            values.put("naturalbase_syncstatus", isPending() ? PENDING : SYNCED);
            values.put("naturalbase_deleted", 0);
            values.put("naturalbase_operationtype", 0);
            String[] args = keyArgs(schema, object);
            Long version = version(schema, args);
            if (version != null) {
                values.put("naturalbase_version", version + 1);
                db().update(SqlUtil.quoteName(schema.name), values, keyWhere(schema), args);
            } else {
                values.put("naturalbase_version", 1);
                values.put("naturalbase_creator", userId);
                db().insertOrThrow(SqlUtil.quoteName(schema.name), null, values);
            }
            return 1;
        }

        private int delete(SchemaRec schema, ObjRec object) throws AGConnectCloudDBException {
            String[] args = keyArgs(schema, object);
            if (!isPending()) {
                return db().delete(SqlUtil.quoteName(schema.name), keyWhere(schema), args);
            }
            ContentValues values = new ContentValues();
            values.put("naturalbase_deleted", 1);
            values.put("naturalbase_syncstatus", PENDING);
            values.put("naturalbase_operationtype", 1);
            return db().update(SqlUtil.quoteName(schema.name), values, keyWhere(schema) + " AND naturalbase_deleted = 0", args);
        }

        private Long version(SchemaRec schema, String[] args) throws AGConnectCloudDBException {
            try (Cursor cursor = db().query(SqlUtil.quoteName(schema.name), new String[] {"naturalbase_version"},
                    keyWhere(schema), args, null, null, null)) {
                return cursor.moveToFirst() ? cursor.getLong(0) : null;
            }
        }

        /**
         * The rows of a request that are not deleted, in its order and then by primary key; only the
         * pending ones when unsynced.
         */
        List<Map<String, Object>> rows(FetchRec fetch, boolean unsynced) throws AGConnectCloudDBException {
            SchemaRec schema = table(fetch.typeName);
            StringBuilder sql = new StringBuilder("SELECT * FROM ").append(SqlUtil.quoteName(schema.name))
                    .append(where(fetch));
            if (unsynced) {
                sql.append(" AND naturalbase_syncstatus = ").append(PENDING);
            }
            sql.append(fetch.order.trim().isEmpty() ? " order by " : fetch.order + ",");
            for (String key : schema.primaryKeys()) {
                sql.append(SqlUtil.quoteName(key)).append(',');
            }
            sql.setLength(sql.length() - 1);
            List<Map<String, Object>> rows = new ArrayList<>();
            try (Cursor cursor = db().rawQuery(sql.toString(), sqlArgs(fetch.args))) {
                while (cursor.moveToNext()) {
                    rows.add(readRow(cursor));
                }
            } catch (RuntimeException e) {
                throw new AGConnectCloudDBException("Query failed: " + e.getMessage(), ERROR_GENERAL);
            }
            return page(schema, fetch, rows);
        }

        /**
         * Keeps the rows on the anchor's side of a paginated request, then applies offset and limit.
         */
        private List<Map<String, Object>> page(SchemaRec schema, FetchRec fetch, List<Map<String, Object>> rows) {
            List<Map<String, Object>> result = new ArrayList<>();
            List<String> orderFields = new ArrayList<>();
            List<Boolean> descending = new ArrayList<>();
            JSONArray conditions = fetch.queryCondition.optJSONArray("queryConditions");
            for (int i = 0; conditions != null && i < conditions.length(); i++) {
                JSONObject condition = conditions.optJSONObject(i);
                if (PredicateQueryType.ORDER_BY.getLabel().equals(condition.optString("conditionType"))) {
                    orderFields.add(condition.optString("fieldName").replace("#ope", ""));
                    descending.add(PredicateQueryType.DESC.getLabel().equals(condition.optString("value")));
                }
            }
            for (String key : schema.primaryKeys()) {
                orderFields.add(key);
                descending.add(false);
            }
            for (Map<String, Object> row : rows) {
                if (fetch.anchor != null) {
                    int cmp = 0;
                    for (int i = 0; i < orderFields.size() && cmp == 0; i++) {
                        cmp = compare(row.get(orderFields.get(i)), fetch.anchor.values.get(orderFields.get(i)));
                        cmp = descending.get(i) ? -cmp : cmp;
                    }
                    boolean keep;
                    switch (fetch.paginateType) {
                        case "startAt":
                            keep = cmp >= 0;
                            break;
                        case "startAfter":
                            keep = cmp > 0;
                            break;
                        case "endAt":
                            keep = cmp <= 0;
                            break;
                        default:
                            keep = cmp < 0;
                            break;
                    }
                    if (!keep) {
                        continue;
                    }
                }
                result.add(row);
            }
            int from = Math.min(fetch.offset, result.size());
            int to = fetch.limit < 0 ? result.size() : Math.min(result.size(), from + fetch.limit);
            return new ArrayList<>(result.subList(from, to));
        }

        /**
         * Runs the aggregate function on the column over the request's rows.
         */
        Number aggregate(FetchRec fetch, String column, String function) throws AGConnectCloudDBException {
            table(fetch.typeName);
            String sql = "SELECT " + function + "(" + SqlUtil.quoteName(column) + ") FROM " + SqlUtil.quoteName(fetch.typeName)
                    + where(fetch);
            try (Cursor cursor = db().rawQuery(sql, sqlArgs(fetch.args))) {
                cursor.moveToFirst();
                Object value = readValue(cursor, 0);
                return (Number) value;
            } catch (RuntimeException e) {
                throw new AGConnectCloudDBException("Aggregate query failed: " + e.getMessage(), ERROR_GENERAL);
            }
        }

        /**
         * Marks every pending write synced: deleted rows go, the rest count as in the cloud.
         */
        void sync() {
            for (SchemaRec schema : instance.schemas.values()) {
                try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                        new String[] {schema.name})) {
                    if (!cursor.moveToFirst()) {
                        continue;
                    }
                }
                String table = SqlUtil.quoteName(schema.name);
                db.execSQL("DELETE FROM " + table + " WHERE naturalbase_deleted = 1");
                db.execSQL("UPDATE " + table + " SET naturalbase_syncstatus = " + SYNCED);
            }
        }

        /**
         * Gives each subscription a new snapshot when the rows it finds have changed.
         */
        void notifySubscriptions() throws AGConnectCloudDBException {
            // Snapshots follow only this device's own writes through this zone; the Cloud DB
            // service also pushes snapshots when another device changes data that a subscribed
            // query finds.
            for (Subscription subscription : new ArrayList<>(subscriptions.values())) {
                List<Map<String, Object>> rows = rows(subscription.fetch, false);
                String signature = signature(schema(subscription.fetch), rows);
                if (!signature.equals(subscription.signature)) {
                    subscription.signature = signature;
                    deliver(subscription, rows);
                }
            }
        }

        private SchemaRec schema(FetchRec fetch) throws AGConnectCloudDBException {
            return instance.schema(fetch.typeName);
        }

        @SuppressWarnings("unchecked")
        private void deliver(Subscription subscription, List<Map<String, Object>> rows) throws AGConnectCloudDBException {
            long fetchHandle = put(subscription.fetch);
            CloudDBZoneObjectList list = new CloudDBZoneObjectList(instance.region, fetchHandle);
            free(fetchHandle);
            ((ListRec) get(list.getObjectListHandle())).objects.addAll(toObjects(subscription.fetch, rows));
            CloudDBZoneSnapshot snapshot = new CloudDBZoneSnapshot();
            snapshot.setSnapshotObjects(list);
            snapshot.setIsFromCloud(!isPending());
            snapshot.setHasPendingWrites(isPending() && !rows(subscription.fetch, true).isEmpty());
            subscription.listener.onSnapshot(snapshot, null);
        }

        /**
         * The primary keys and versions of the rows, in order.
         */
        private static String signature(SchemaRec schema, List<Map<String, Object>> rows) {
            StringBuilder signature = new StringBuilder();
            for (Map<String, Object> row : rows) {
                for (String key : schema.primaryKeys()) {
                    signature.append(row.get(key)).append('|');
                }
                signature.append(row.get("naturalbase_version")).append(row.get("naturalbase_syncstatus")).append(';');
            }
            return signature.toString();
        }

        /**
         * The objects of the request's class made from the rows.
         */
        List<Object> toObjects(FetchRec fetch, List<Map<String, Object>> rows) throws AGConnectCloudDBException {
            List<Object> objects = new ArrayList<>();
            try {
                Class<?> clazz = Class.forName(fetch.className, true, NativeStore.class.getClassLoader());
                for (Map<String, Object> row : rows) {
                    Object object = clazz.getDeclaredConstructor().newInstance();
                    for (Field field : clazz.getDeclaredFields()) {
                        if (Modifier.isStatic(field.getModifiers())) {
                            continue;
                        }
                        field.setAccessible(true);
                        field.set(object, convert(row.get(DatabaseAnnotations.getFieldName(field)), field.getType()));
                    }
                    objects.add(object);
                }
            } catch (ReflectiveOperationException e) {
                throw new AGConnectCloudDBException("Can not make objects of " + fetch.className + ".", ERROR_GENERAL);
            }
            return objects;
        }
    }

    static String keyWhere(SchemaRec schema) {
        StringBuilder where = new StringBuilder();
        for (String key : schema.primaryKeys()) {
            where.append(where.length() == 0 ? "" : " AND ").append(SqlUtil.quoteName(key)).append(" = ?");
        }
        return where.toString();
    }

    static String[] keyArgs(SchemaRec schema, ObjRec object) {
        List<Object> values = new ArrayList<>();
        for (String key : schema.primaryKeys()) {
            values.add(object.values.get(key));
        }
        return sqlArgs(values.toArray());
    }

    /**
     * The values as SQLite binds them: booleans as 1 and 0, the rest as their text.
     */
    static String[] sqlArgs(Object[] values) {
        String[] args = new String[values.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = values[i] instanceof Boolean ? ((Boolean) values[i] ? "1" : "0") : String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * The rows that are not deleted and meet the request's condition text, which runs as given.
     */
    static String where(FetchRec fetch) {
        return " WHERE naturalbase_deleted = 0" + (fetch.condition.trim().isEmpty() ? "" : " AND (" + fetch.condition + ")");
    }

    static Map<String, Object> readRow(Cursor cursor) {
        Map<String, Object> row = new HashMap<>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            row.put(cursor.getColumnName(i), readValue(cursor, i));
        }
        return row;
    }

    private static Object readValue(Cursor cursor, int index) {
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_STRING:
                return cursor.getString(index);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            default:
                return null;
        }
    }

    static void putValue(ContentValues values, String name, Object value) {
        if (value == null) {
            values.putNull(name);
        } else if (value instanceof Boolean) {
            values.put(name, (Boolean) value ? 1 : 0);
        } else if (value instanceof Float || value instanceof Double) {
            values.put(name, number(value));
        } else if (value instanceof Number) {
            values.put(name, ((Number) value).longValue());
        } else if (value instanceof byte[]) {
            values.put(name, (byte[]) value);
        } else {
            values.put(name, value.toString());
        }
    }

    /**
     * Orders two column values: null first, numbers by value, booleans as 0 and 1, else as text.
     */
    static int compare(Object a, Object b) {
        a = a instanceof Boolean ? ((Boolean) a ? 1L : 0L) : a;
        b = b instanceof Boolean ? ((Boolean) b ? 1L : 0L) : b;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(number(a), number(b));
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b) ? 0 : 1;
        }
        return a.toString().compareTo(b.toString());
    }

    /**
     * A Float as the double of its text, the number that SQLite reads from a bound "0.1", so that
     * stored and bound floats agree.
     */
    static double number(Object value) {
        return value instanceof Float ? Double.parseDouble(value.toString()) : ((Number) value).doubleValue();
    }

    static boolean sameValues(Map<String, Object> row, ObjRec object) {
        for (Map.Entry<String, Object> entry : object.values.entrySet()) {
            if (compare(row.get(entry.getKey()), entry.getValue()) != 0) {
                return false;
            }
        }
        return true;
    }

    static String columnType(int fieldType) {
        if (fieldType == FieldType.OBJECT_FIELD_TYPE_STRING.getValue() || fieldType == FieldType.OBJECT_FIELD_TYPE_TEXT.getValue()) {
            return "TEXT";
        }
        if (fieldType == FieldType.OBJECT_FIELD_TYPE_FLOAT.getValue() || fieldType == FieldType.OBJECT_FIELD_TYPE_DOUBLE.getValue()) {
            return "REAL";
        }
        return fieldType == FieldType.OBJECT_FIELD_TYPE_BYTE_ARRAY.getValue() ? "BLOB" : "INTEGER";
    }

    private static String literal(Object value) {
        if (value instanceof byte[]) {
            return "X'" + bytesToHex((byte[]) value) + "'";
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value instanceof Number ? value.toString() : DatabaseUtils.sqlEscapeString(value.toString());
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Object convert(Object value, Class<?> type) {
        if (value == null) {
            return null;
        }
        if (type == Boolean.class) {
            return ((Number) value).longValue() != 0;
        }
        if (type == Byte.class) {
            return ((Number) value).byteValue();
        }
        if (type == Short.class) {
            return ((Number) value).shortValue();
        }
        if (type == Integer.class) {
            return ((Number) value).intValue();
        }
        if (type == Long.class) {
            return ((Number) value).longValue();
        }
        if (type == Float.class) {
            return ((Number) value).floatValue();
        }
        if (type == Double.class) {
            return ((Number) value).doubleValue();
        }
        if (type == Date.class) {
            return new Date(((Number) value).longValue());
        }
        if (type == Text.class) {
            return new Text(value.toString());
        }
        return value;
    }
}

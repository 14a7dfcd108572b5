/*
 * Turns a CloudDBZoneObject subclass into a native table schema after checking its names, field
 * types and key rules. build is the entry point. It checks the type name and declared fields, then
 * the primary keys, then creates the native schema. It then adds FieldInfo entries in a fixed
 * order: rowid, each declared field, then nine reserved system fields. FieldInfo and DataValue are
 * Java fronts for native objects reached through long handles, and addFieldInfo passes a FieldInfo
 * handle to the native schema held in mSchemaPtr. Any broken rule ends build with
 * IllegalArgumentException, so the caller never receives a schema that failed a check.
 */
package com.huawei.agconnect.cloud.database;

import android.util.Log;

import com.huawei.agconnect.cloud.database.annotations.NotNull;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Database schema
 *
 */
class CloudDBZoneObjectSchema {
    /**
     * The default initial capacity of a collection.
     */
    private static final int DEFAULT_COLLECTION_LENGTH = 16;

    /**
     * Maximum length of a field name
     */
    private static final int FIELD_NAME_MAX_LENGTH = 30;

    /**
     * Minimum length of a field name
     */
    private static final int FIELD_NAME_MIN_LENGTH = 1;

    /**
     * Maximum of index fields in cloudDB table.
     */
    private static final int MAX_COMPOSITE_INDEX_SIZE = 5;

    /**
     * Maximum of index counts in cloudDB table.
     */
    private static final int MAX_COMPOSITE_INDEX_COUNT = 48;

    /**
     * Maximum of primary key in cloudDB table.
     */
    private static final int MAX_PRIMARYKEY_FIELDS_COUNT = 5;

    /**
     * Maximum of counts of string type field in cloudDB table.
     */
    private static final int MAX_STRING_TYPE_FIELDS_COUNT = 100;

    /**
     * Maximum length of a Table name
     */
    private static final int TABLE_NAME_MAX_LENGTH = 30;


    /**
     * Minimum length of a Table name
     */
    private static final int TABLE_NAME_MIN_LENGTH = 1;

    /**
     * Composite index name checker
     */
    private static final Pattern INDEX_NAME_CHECKER = Pattern.compile("^[a-zA-Z][A-Za-z0-9_]{0,29}$");


    private static final String TAG = "CloudDBZoneObjectSchema";

    /**
     * Handle of the native schema object. Only setSchemaPtr writes it, and only the constructor
     * calls setSchemaPtr, so it stays fixed for the life of this object and is passed to every
     * native call made for this schema.
     */
    private long mSchemaPtr;

    /**
     * checks whether the name is correct
     */
    private static final Pattern NAME_CHECKER = Pattern.compile("(^[a-zA-Z][A-Za-z0-9_]{0,28}[A-Za-z0-9]$)|(^[a-zA-Z]$)");

    /**
     * Private, and build is the only caller in this class, so a native schema is created only
     * after validCheck and validPrimaryKeys have passed.
     */
    private CloudDBZoneObjectSchema(String schemaName, String schemaQualifiedName) {
        setSchemaPtr(schemaName, schemaQualifiedName);
    }

    private static void addAccessTimeField(CloudDBZoneObjectSchema schema) {
        FieldInfo accessTime = new FieldInfo();
        accessTime.setFieldName("naturalbase_accesstime");
        accessTime.setFieldType(FieldType.OBJECT_FIELD_TYPE_LONG.getValue());
        accessTime.setPrimaryKey(false);
        accessTime.setNotNull(false);
        accessTime.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_LONG, 0L));
        schema.addFieldInfo(accessTime);
    }

    /**
     * new byte[0] is a byte[] argument, so overload resolution picks the DataValue constructor
     * that checks for OBJECT_FIELD_TYPE_BYTE_ARRAY; the default is an empty array rather than
     * null.
     */
    private static void addChangedField(CloudDBZoneObjectSchema schema) {
        FieldInfo changedFieldsBitmap = new FieldInfo();
        changedFieldsBitmap.setFieldName("naturalbase_changedfieldsbitmap");
        changedFieldsBitmap.setFieldType(FieldType.OBJECT_FIELD_TYPE_BYTE_ARRAY.getValue());
        changedFieldsBitmap.setPrimaryKey(false);
        changedFieldsBitmap.setNotNull(false);
        changedFieldsBitmap.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_BYTE_ARRAY, new byte[0]));
        schema.addFieldInfo(changedFieldsBitmap);
    }

    /**
     * The creator default is the one-character string "0", while addLastModifierField uses an
     * empty string for its default.
     */
    private static void addCreatorField(CloudDBZoneObjectSchema schema) {
        FieldInfo creator = new FieldInfo();
        creator.setFieldName("naturalbase_creator");
        creator.setFieldType(FieldType.OBJECT_FIELD_TYPE_STRING.getValue());
        creator.setPrimaryKey(false);
        creator.setNotNull(false);
        creator.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_STRING, "0"));
        schema.addFieldInfo(creator);
    }

    /**
     * Adds the nine reserved columns one after another, so the native schema receives them in
     * exactly this sequence, after rowid and all user fields. Each name here also appears in
     * SystemFieldNames, which is why isFieldNameValid refuses them as user field names.
     */
    private static void addDefaultField(CloudDBZoneObjectSchema schema) {
        addVersionField(schema);
        addChangedField(schema);
        addSyncStatusField(schema);
        addDeleteStatusField(schema);
        addSyncOperationTypeField(schema);
        addAccessTimeField(schema);
        addOperationTimeField(schema);
        addCreatorField(schema);
        addLastModifierField(schema);
    }

    private static void addDeleteStatusField(CloudDBZoneObjectSchema schema) {
        FieldInfo deleteStatus = new FieldInfo();
        deleteStatus.setFieldName("naturalbase_deleted");
        deleteStatus.setFieldType(FieldType.OBJECT_FIELD_TYPE_BOOLEAN.getValue());
        deleteStatus.setPrimaryKey(false);
        deleteStatus.setNotNull(false);
        deleteStatus.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_BOOLEAN, false));
        schema.addFieldInfo(deleteStatus);
    }

    private static void addLastModifierField(CloudDBZoneObjectSchema schema) {
        FieldInfo lastModifier = new FieldInfo();
        lastModifier.setFieldName("naturalbase_lastmodifier");
        lastModifier.setFieldType(FieldType.OBJECT_FIELD_TYPE_STRING.getValue());
        lastModifier.setPrimaryKey(false);
        lastModifier.setNotNull(false);
        lastModifier.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_STRING, ""));
        schema.addFieldInfo(lastModifier);
    }

    private static void addOperationTimeField(CloudDBZoneObjectSchema schema) {
        FieldInfo operationTime = new FieldInfo();
        operationTime.setFieldName("naturalbase_operationtime");
        operationTime.setFieldType(FieldType.OBJECT_FIELD_TYPE_LONG.getValue());
        operationTime.setPrimaryKey(false);
        operationTime.setNotNull(false);
        operationTime.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_LONG, 0L));
        schema.addFieldInfo(operationTime);
    }

    /**
     * rowid is added by build before any user field, so it is the first entry the native schema
     * receives.
     */
    private static void addRowIdField(CloudDBZoneObjectSchema schema) {
        FieldInfo rowId = new FieldInfo();
        rowId.setFieldName("rowid");
        rowId.setFieldType(FieldType.OBJECT_FIELD_TYPE_LONG.getValue());
        rowId.setPrimaryKey(false);
        rowId.setNotNull(false);
        rowId.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_LONG, 0L));
        schema.addFieldInfo(rowId);
    }

    private static void addSyncOperationTypeField(CloudDBZoneObjectSchema schema) {
        FieldInfo operationType = new FieldInfo();
        operationType.setFieldName("naturalbase_operationtype");
        operationType.setFieldType(FieldType.OBJECT_FIELD_TYPE_BYTE.getValue());
        operationType.setPrimaryKey(false);
        operationType.setNotNull(false);
        operationType.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_BYTE, (byte) 0));
        schema.addFieldInfo(operationType);
    }

    /**
     * This is the only reserved column whose default is nonzero: a byte of 1, where the other
     * numeric defaults are 0 or false.
     */
    private static void addSyncStatusField(CloudDBZoneObjectSchema schema) {
        FieldInfo syncStatus = new FieldInfo();
        syncStatus.setFieldName("naturalbase_syncstatus");
        syncStatus.setFieldType(FieldType.OBJECT_FIELD_TYPE_BYTE.getValue());
        syncStatus.setPrimaryKey(false);
        syncStatus.setNotNull(false);
        syncStatus.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_BYTE, (byte) 1));
        schema.addFieldInfo(syncStatus);
    }

    private static void addVersionField(CloudDBZoneObjectSchema schema) {
        FieldInfo version = new FieldInfo();
        version.setFieldName("naturalbase_version");
        version.setFieldType(FieldType.OBJECT_FIELD_TYPE_LONG.getValue());
        version.setPrimaryKey(false);
        version.setNotNull(false);
        version.setDefaultValue(new DataValue(FieldType.OBJECT_FIELD_TYPE_LONG, 0L));
        schema.addFieldInfo(version);
    }

    /**
     * Build a schema according to the CloudDBZoneObject class.
     *
     * @param objectTypeClass The object type class.
     * @return The instance of CloudDBZoneObjectSchema.
     */
    public static CloudDBZoneObjectSchema build(Class<? extends CloudDBZoneObject> objectTypeClass) {
        // The table name comes from DatabaseAnnotations, not from the Java class name, and that
        // name is what validCheck tests.
        String schemaName = DatabaseAnnotations.getObjectTypeName(objectTypeClass);
        Log.d(TAG, "build: start build schema of " + schemaName);
        // getDeclaredFields returns only fields declared on this class, not inherited ones, and
        // Java gives no order guarantee; the order it returns is the order user columns reach the
        // native schema.
        Field[] fields = objectTypeClass.getDeclaredFields();
        // Both checks run before the native schema exists, so a class with a bad name, no fields,
        // or bad primary keys fails without creating a native object.
        validCheck(schemaName, fields);
        validPrimaryKeys(objectTypeClass);

        CloudDBZoneObjectSchema schema =
                new CloudDBZoneObjectSchema(schemaName, objectTypeClass.getCanonicalName());

        // add system field
        addRowIdField(schema);

        // Counts string columns across the loop. For example, with 101 String fields the counter
        // reaches 101 on the last one and build throws.
        int stringTypeFieldCount = 0;
        // Holds lower-cased mapped names, so duplicates are detected regardless of case.
        Set uniqueFieldNames = HashSetFactory.createHashSet(fields.length);
        for (Field field : fields) {
            String fieldName = DatabaseAnnotations.getFieldName(field);
            // Validation uses the mapped database name, which may differ from the Java field name
            // that verifyField reports in its errors.
            if (!isFieldNameValid(fieldName)) {
                throw new IllegalArgumentException("Field name " + fieldName + " is invalid.");
            }
            verifyField(objectTypeClass, field);
            // For a plain class type getGenericType().toString() gives text such as "class
            // java.lang.String", and for a primitive it gives "int"; this text is what
            // parseFieldType turns into a FieldType.
            String fieldType = field.getGenericType().toString();
            FieldType fieldTypeEnum = ArgumentChecker.parseFieldType(fieldType);

            if (fieldTypeEnum == FieldType.OBJECT_FIELD_TYPE_STRING) {
                stringTypeFieldCount++;
                if (stringTypeFieldCount > MAX_STRING_TYPE_FIELDS_COUNT) {
                    throw new IllegalArgumentException("The count of string type field exceeds the limit.");
                }
            }
            // Set.add returns false for a name already present, so fields mapped to "Name" and
            // "name" collide here even though both passed the earlier checks.
            if (!uniqueFieldNames.add(fieldName.toLowerCase(Locale.ENGLISH))) {
                throw new IllegalArgumentException("There are the same field name in object type class.");
            }

            FieldInfo property = new FieldInfo();
            property.setFieldName(fieldName);
            property.setFieldType(fieldTypeEnum.getValue());
            property.setPrimaryKey(DatabaseAnnotations.isPrimaryKey(objectTypeClass, field));
            // notNull comes from isRequired here, while verifyField reads the NotNull annotation
            // directly.
            property.setNotNull(DatabaseAnnotations.isRequired(objectTypeClass, field));
            // If getDefaultValue returns null, setDefaultValue returns early and the native field
            // keeps no default.
            property.setDefaultValue(DatabaseAnnotations.getDefaultValue(field));

            property.setEncrypted(DatabaseAnnotations.isEntireEncrypted(field));
            schema.addFieldInfo(property);
        }

        // add default fields
        addDefaultField(schema);
        return schema;
    }

    /**
     * The returned prefix doubles as a flag. It is non-empty only for Date and ByteArray, and
     * verifyField applies the extra restrictions only when the prefix is non-empty.
     */
    private static String generateErrorMsgPrefix(FieldType fieldType) {
        String errorMsgPrefix = "";
        switch (fieldType) {
            case OBJECT_FIELD_TYPE_DATE:
                errorMsgPrefix = "Date type ";
                break;
            case OBJECT_FIELD_TYPE_BYTE_ARRAY:
                errorMsgPrefix = "ByteArray type ";
                break;
            default:
                break;
        }
        return errorMsgPrefix;
    }

    /**
     * Get field by name.
     *
     * @param name The field name.
     * @param objectTypeClass The object type class.
     * @return Field, throws IllegalArgumentException if the field doesn't exist.
     */
    public static Field getFieldByName(
            String name,
            Class<? extends CloudDBZoneObject> objectTypeClass) {
        // A null name fails here first; an unknown name passes this check and is then rejected
        // when findFieldByName returns null.
        ArgumentChecker.checkNotNull(name, "Field name must not be null.");
        Field field = DatabaseAnnotations.findFieldByName(objectTypeClass, name);
        if (field == null) {
            throw new IllegalArgumentException("The field name is null or does not exist.");
        }
        return field;
    }

    /**
     * Get the mapping name of a field of the class by its field name.
     *
     * @param name The declared field name.
     * @param objectTypeClass The object type class.
     * @return The mapping field name in database table, throws IllegalArgumentException if the field
     * doesn't exist.
     */
    public static String getMappingNameByName(
            String name,
            Class<? extends CloudDBZoneObject> objectTypeClass) {
        Field field;
        try {
            // getDeclaredField looks up the Java field name on this class only, not on
            // superclasses, and the mapped database name is then read from that field.
            field = objectTypeClass.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("The field name is null or does not exist.");
        }
        return DatabaseAnnotations.getFieldName(field);
    }

    /**
     * Returns true if the input field name is valid
     */
    private static boolean isFieldNameValid(String fieldName) {
        // Checks run from cheapest to most specific. For example, a 31-character name fails on
        // length before the pattern is tried, and "naturalbase_version" fails on the reserved-name
        // check.
        if (ArgumentChecker.isNullOrEmpty(fieldName)) {
            Log.w(TAG, "isFieldNameValid: field name " + fieldName + " is invalid.");
            return false;
        }
        int length = fieldName.length();
        if ((length > FIELD_NAME_MAX_LENGTH) || (length < FIELD_NAME_MIN_LENGTH)) {
            Log.w(TAG, "isFieldNameValid: the length of field name must be between 1 and 30.");
            return false;
        }
        if (isSystemField(fieldName)) {
            Log.w(TAG, "isFieldNameValid: prohibit using system predefined field: " + fieldName);
            return false;
        }
        // The pattern needs a leading letter, allows letters, digits and underscores, forbids a
        // trailing underscore, and caps length at 30. "a" and "ab_1" match, while "_a" and "ab_"
        // do not.
        return NAME_CHECKER.matcher(fieldName).matches();
    }

    /**
     * Returns true if the index name is valid.
     */
    private static boolean isIndexNameValid(final String indexName) {
        // A null index name is accepted, so only names that are actually given are checked against
        // INDEX_NAME_CHECKER, which, unlike NAME_CHECKER, allows a trailing underscore.
        if (indexName == null) {
            return true;
        }
        return INDEX_NAME_CHECKER.matcher(indexName).matches();
    }

    /**
     * Returns true if the object type name is valid
     */
    private static boolean isObjectTypeNameValid(String objectTypeName) {
        // Applies the same length and pattern rules as field names but has no reserved-name check,
        // so a table may use a name that a field may not.
        if (ArgumentChecker.isNullOrEmpty(objectTypeName)) {
            Log.w(
                    TAG,
                    "isObjectTypeNameValid: object type name:" + objectTypeName + " is invalid.");
            return false;
        }
        int length = objectTypeName.length();
        if ((length > TABLE_NAME_MAX_LENGTH) || (length < TABLE_NAME_MIN_LENGTH)) {
            Log.w(
                    TAG, "isObjectTypeNameValid: the length of object type name must be between 1 and 30.");
            return false;
        }
        return NAME_CHECKER.matcher(objectTypeName).matches();
    }

    /**
     * Check the field name is system predefined field for each object table.
     */
    private static boolean isSystemField(String fieldName) {
        // Exact, case-sensitive lookup: "Naturalbase_version" is not in the set and passes this
        // check.
        return SystemFieldNames.systemFieldNameSet.contains(fieldName);
    }

    private void setSchemaPtr(
            String schemaName,
            String schemaQualifiedName) {
        // Runs once from the constructor; the returned handle is the only link between this object
        // and its native schema.
        mSchemaPtr = nativeCreateSchema(schemaName, schemaQualifiedName);
    }

    private static void validCheck(String schemaName, Field[] fields) {
        if (!isObjectTypeNameValid(schemaName)) {
            throw new IllegalArgumentException("The object name is invalid.");
        }
        // A class with zero declared fields is rejected before the primary key check and before
        // any native schema is created.
        if (fields.length == 0) {
            throw new IllegalArgumentException("The object type does not define any field.");
        }
    }

    /**
     * checks primary keys
     *
     * @param objectTypeClass The object type class.
     */
    public static void validPrimaryKeys(Class<? extends CloudDBZoneObject> objectTypeClass) {
        // Rules, in order: at least one key, at most MAX_PRIMARYKEY_FIELDS_COUNT keys, and each
        // key a non-empty name that resolves to a field. For example, six keys fail on the count
        // before any name is checked.
        List<String> primaryKeys = DatabaseAnnotations.getPrimaryKeys(objectTypeClass);

        if (primaryKeys.isEmpty()) {
            throw new IllegalArgumentException(
                    "The class "
                            + objectTypeClass.getSimpleName()
                            + " does not have primary key.");
        }
        if (primaryKeys.size() > MAX_PRIMARYKEY_FIELDS_COUNT) {
            throw new IllegalArgumentException("The count of primary key exceeds the limit.");
        }
        for (String primaryKey : primaryKeys) {
            if (primaryKey.isEmpty()) {
                throw new IllegalArgumentException("The primary key is empty string.");
            }
            // Keys are resolved through findFieldByName, the same lookup that getFieldByName uses.
            if (DatabaseAnnotations.findFieldByName(objectTypeClass, primaryKey) == null) {
                throw new IllegalArgumentException(
                        "The primary key '"
                                + primaryKey
                                + "' does not exist in the class '"
                                + objectTypeClass.getSimpleName()
                                + "'.");
            }
        }
    }

    /**
     * Enforces per-field type rules and throws on the first rule broken. The order is: supported,
     * non-auto-increment type first; then the Date and ByteArray limits; then the primary key
     * limits; then the rule that a non-key NotNull field needs a default.
     */
    private static void verifyField(Class<? extends CloudDBZoneObject> objectTypeClass, Field field) {
        String fieldName = field.getName();
        String fieldType = field.getGenericType().toString();
        FieldType fieldTypeEnum = ArgumentChecker.parseFieldType(fieldType);
        boolean isNotNull = field.getAnnotation(NotNull.class) != null;
        boolean hasDefaultValue = DatabaseAnnotations.hasDefaultValue(field);
        boolean isPrimaryKey = DatabaseAnnotations.isPrimaryKey(objectTypeClass, field);
        boolean isAutoIncrement = DatabaseAnnotations.isAutoIncrement(field);

        // Auto-increment fields are refused outright, with the same message as an unsupported
        // type.
        if (fieldTypeEnum == FieldType.OBJECT_FIELD_TYPE_INVALID
                || isAutoIncrement
               ) {
            throw new IllegalArgumentException(
                    "The type of " + fieldName + " field is not supported.");
        }

        String errorMsgPrefix = generateErrorMsgPrefix(fieldTypeEnum);
        // For Date and ByteArray fields, any of NotNull, a default value or a primary key flag is
        // an error, so these fields end up nullable, without a default and not part of a key.
        if (errorMsgPrefix.length() > 0) {
            if (isNotNull) {
                throw new IllegalArgumentException(
                        errorMsgPrefix + "can not be set as not null value.");
            }
            if (hasDefaultValue) {
                throw new IllegalArgumentException(
                        errorMsgPrefix + "can not be set as default value.");
            }
            if (isPrimaryKey) {
                throw new IllegalArgumentException(
                        errorMsgPrefix + "can not be set as primary key.");
            }
        }

        // primary key check
        if (isPrimaryKey) {
            // A key field never needs a default even when NotNull is present, because the else
            // branch below applies only to non-key fields.
            if (fieldTypeEnum == FieldType.OBJECT_FIELD_TYPE_TEXT) {
                throw new IllegalArgumentException("Text type can not be set as primary key.");
            }
            if (hasDefaultValue) {
                throw new IllegalArgumentException(
                        "The primary key is forbidden to set default value.");
            }
        } else if (isNotNull && !hasDefaultValue) {
            // Example: a non-key int field with NotNull and no default throws here, while the same
            // field with a default passes.
            throw new IllegalArgumentException(
                    "The field should be set default value while it is set not null.");
        }
    }

    /**
     * Passes the FieldInfo's native handle to the native schema; the FieldInfo must already hold
     * its name, type and flags, as every builder in this class sets them before calling this.
     */
    public void addFieldInfo(CloudDBZoneObjectSchema.FieldInfo fieldInfo) {
        nativeAddFieldInfo(mSchemaPtr, fieldInfo.nativeHandle);
    }

    /**
     * The name is read back from the native schema rather than cached in Java.
     */
    public String getSchemaName() {
        return nativeGetSchemaName(mSchemaPtr);
    }

    public long getSchemaPtr() {
        return mSchemaPtr;
    }

    private static native void nativeAddFieldInfo(long schemaPtr, long fieldInfoHandle);

    private static native long nativeCreateSchema(String schemaName, String schemaQualifiedName);

    private static native String nativeGetSchemaName(long schemaPtr);


    /**
     * schema field info
     *
     */
    public static class FieldInfo {
        /**
         * Handle of the native field object; every getter and setter reads or writes through it,
         * so the Java object holds no field data of its own.
         */
        private long nativeHandle;

        public FieldInfo() {
            nativeHandle = this.nativeCreateFieldInfo();
        }

        /**
         * A handle of 0 is treated as absent and a fresh native object is created; any other value
         * is adopted as given.
         */
        public FieldInfo(long handle) {
            if (handle == 0L) {
                nativeHandle = this.nativeCreateFieldInfo();
            } else {
                nativeHandle = handle;
            }
        }

        public String getFieldName() {
            return nativeGetFieldName(nativeHandle);
        }

        public int getFieldType() {
            return nativeGetFieldType(nativeHandle);
        }

        public boolean isEncrypted() {
            return nativeGetEncrypted(nativeHandle);
        }

        public boolean isNotNull() {
            return nativeIsNotNull(nativeHandle);
        }

        public boolean isPrimaryKey() {
            return nativeIsPrimeKey(nativeHandle);
        }

        public void setDefaultValue(DataValue defaultValue) {
            // A null default is ignored rather than cleared, so whatever default is already set on
            // the native field stays in place.
            if (null == defaultValue) {
                return;
            }
            nativeSetDefaultValue(nativeHandle, defaultValue.getHandle());
        }

        public void setEncrypted(boolean isEncrypted) {
            nativeSetEncrypted(nativeHandle, isEncrypted);
        }

        public void setFieldName(String fieldName) {
            nativeSetFieldName(nativeHandle, fieldName);
        }

        public void setFieldType(int fieldType) {
            nativeSetFieldType(nativeHandle, fieldType);
        }

        public void setNotNull(boolean isNotNull) {
            nativeSetNotNull(nativeHandle, isNotNull);
        }

        public void setPrimaryKey(boolean isPrimary) {
            nativeSetPrimeKey(nativeHandle, isPrimary);
        }

        private native long nativeCreateFieldInfo();

        private native String nativeGetFieldName(long handle);

        private native int nativeGetFieldType(long handle);

        private native boolean nativeIsNotNull(long handle);

        private native boolean nativeIsPrimeKey(long handle);

        private native void nativeSetDefaultValue(long handle, long valueHandle);

        private native void nativeSetEncrypted(long handle, boolean isEncrypted);

        private native boolean nativeGetEncrypted(long handle);

        private native void nativeSetFieldName(long handle, String fieldName);

        private native void nativeSetFieldType(long handle, int fieldType);

        private native void nativeSetNotNull(long handle, boolean isNotNull);

        private native void nativeSetPrimeKey(long handle, boolean isPrimary);
    }

    /**
     * define the system predefined field for each object table.
     */
    public abstract static class SystemFieldNames {
        /**
         * set of system predefined field.
         */
        public static final Set systemFieldNameSet;

        /**
         * Eleven reserved names. The first nine are the ones addDefaultField adds, and all eleven
         * are refused as user field names by isFieldNameValid.
         */
        public static final String[] systemFieldNameArray =
                new String[] {
                        "naturalbase_version",
                        "naturalbase_changedfieldsbitmap",
                        "naturalbase_syncstatus",
                        "naturalbase_deleted",
                        "naturalbase_operationtype",
                        "naturalbase_accesstime",
                        "naturalbase_operationtime",
                        "naturalbase_creator",
                        "naturalbase_lastmodifier",
                        "naturalbase_ttl",
                        "natural_version_index"
                };

        static {
            // Wrapping the set makes it read-only, so callers of the public field cannot add or
            // remove reserved names at run time.
            systemFieldNameSet =
                    Collections.unmodifiableSet(new HashSet(Arrays.asList(systemFieldNameArray)));
        }
    }
}

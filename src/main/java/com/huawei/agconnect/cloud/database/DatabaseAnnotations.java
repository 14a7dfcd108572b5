/*
 * Static helpers that read persistence annotations from model classes and fields by reflection,
 * falling back to the Java class or field name when a mapping annotation is absent. Primary-key
 * and required checks compare mapped field names, not Java names, against the class-level key
 * list. Default values are converted into DataValue objects tagged with the field's resolved type.
 */
package com.huawei.agconnect.cloud.database;

import com.huawei.agconnect.cloud.database.annotations.AutoIncrement;
import com.huawei.agconnect.cloud.database.annotations.DefaultValue;
import com.huawei.agconnect.cloud.database.annotations.EntireEncrypted;
import com.huawei.agconnect.cloud.database.annotations.FieldMapping;
import com.huawei.agconnect.cloud.database.annotations.NotNull;
import com.huawei.agconnect.cloud.database.annotations.ObjectTypeMapping;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public abstract class DatabaseAnnotations {
    /**
     * Scans only fields declared on the class itself, not inherited ones, and matches on the
     * mapped name; returns null when none matches.
     */
    public static Field findFieldByName(Class clazz, String fieldName) {
        for (Field f : clazz.getDeclaredFields()) {
            if (getFieldName(f).equals(fieldName)) {
                return f;
            }
        }

        return null;
    }

    public static List getPrimaryKeys(Class clazz) {
        PrimaryKeys primaryKeys = (PrimaryKeys) clazz.getAnnotation(PrimaryKeys.class);
        if (primaryKeys == null) {
            // A class without the key annotation is rejected rather than treated as having no
            // keys, so isPrimaryKey and isRequired also throw for it.
            throw new IllegalArgumentException("The class does not have primary key annotations.");
        }

        return Arrays.asList(primaryKeys.value());
    }

    public static boolean isPrimaryKey(Class clazz, Field field) {
        // Compares the field's mapped name: a field mapped to "id" is a key when the annotation
        // lists "id", whatever its Java name.
        return getPrimaryKeys(clazz).contains(getFieldName(field));
    }

    public static boolean isEntireEncrypted(Field field) {
        EntireEncrypted entireEncrypted = field.getAnnotation(EntireEncrypted.class);
        return entireEncrypted != null && entireEncrypted.isEncrypted();
    }

    public static String getObjectTypeName(Class clazz) {
        ObjectTypeMapping objectType = (ObjectTypeMapping) clazz.getAnnotation(ObjectTypeMapping.class);
        if (objectType == null) {
            return clazz.getSimpleName();
        }
        return objectType.value();
    }

    public static boolean isRequired(Class clazz, Field field) {
        // Primary-key fields count as required even without a NotNull annotation.
        if (isPrimaryKey(clazz, field)) {
            return true;
        }

        return field.getAnnotation(NotNull.class) != null;
    }

    public static String getFieldName(Field field) {
        FieldMapping fieldMapping = field.getAnnotation(FieldMapping.class);
        if (fieldMapping == null) {
            return field.getName();
        } else {
            return fieldMapping.value();
        }
    }

    public static boolean isAutoIncrement(Field field) {
        AutoIncrement autoIncrement = field.getAnnotation(AutoIncrement.class);
        return autoIncrement != null && autoIncrement.isIncreased();
    }

    public static boolean hasDefaultValue(Field field) {
        return field.getAnnotation(DefaultValue.class) != null;
    }

    public static DataValue getDefaultValue(Field field) {
        DefaultValue value = field.getAnnotation(DefaultValue.class);
        if (value == null) {
            return null;
        }

        // The generic type string, such as "class java.lang.String" for a String field, is what
        // ArgumentChecker.parseFieldType maps to a FieldType.
        String fieldType = field.getGenericType().toString();
        FieldType resolvedType = ArgumentChecker.parseFieldType(fieldType);
        switch (resolvedType) {
            case OBJECT_FIELD_TYPE_STRING:
                // String and text defaults share the ArgumentChecker.MAX_STRING_LENGTH limit and
                // throw IllegalArgumentException when they are longer.
                if (value.stringValue().length() > ArgumentChecker.MAX_STRING_LENGTH) {
                    throw new IllegalArgumentException("String default value length cannot be greater than 200.");
                }
                return new DataValue(FieldType.OBJECT_FIELD_TYPE_STRING, value.stringValue());
            case OBJECT_FIELD_TYPE_TEXT:
                if (value.textValue().length() > ArgumentChecker.MAX_STRING_LENGTH) {
                    throw new IllegalArgumentException("String default value length cannot be greater than 200.");
                }
                return new DataValue(FieldType.OBJECT_FIELD_TYPE_STRING, value.textValue());
            // Each remaining case reads the annotation member that matches the resolved type, so
            // only the member for the field's own type matters.
            case OBJECT_FIELD_TYPE_BOOLEAN:
                return new DataValue(resolvedType, value.booleanValue());
            case OBJECT_FIELD_TYPE_SHORT:
                return new DataValue(resolvedType, value.shortValue());
            case OBJECT_FIELD_TYPE_INT:
                return new DataValue(resolvedType, value.intValue());
            case OBJECT_FIELD_TYPE_LONG:
                return new DataValue(resolvedType, value.longValue());
            case OBJECT_FIELD_TYPE_DOUBLE:
                return new DataValue(resolvedType, value.doubleValue());
            case OBJECT_FIELD_TYPE_FLOAT:
                return new DataValue(resolvedType, value.floatValue());
            case OBJECT_FIELD_TYPE_BYTE:
                return new DataValue(resolvedType, value.byteValue());
            default:
                // Any other resolved type, for example a date, yields no default value even when
                // the annotation is present.
                return null;
        }
    }
}

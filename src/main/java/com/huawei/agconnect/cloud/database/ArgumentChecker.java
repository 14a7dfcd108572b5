package com.huawei.agconnect.cloud.database;

/**
 * Argument checks shared by the cloud database classes; a failed check throws
 * IllegalArgumentException.
 */
abstract class ArgumentChecker {
    /**
     * The longest value a String field holds, in characters.
     */
    static final int MAX_STRING_LENGTH = 200;

    public static void checkNotNull(Object value, String message) {
        if (value == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The field type of a generic type string such as "class java.lang.String"; the invalid type
     * when no field type declares it.
     */
    public static FieldType parseFieldType(String typeName) {
        for (FieldType type : FieldType.values()) {
            if (typeName.equals(type.getTypeName())) {
                return type;
            }
        }
        return FieldType.OBJECT_FIELD_TYPE_INVALID;
    }

    public static void checkStringLength(String value) {
        if (value != null && value.length() > MAX_STRING_LENGTH) {
            throw new IllegalArgumentException("The length of string value cannot be greater than 200.");
        }
    }

    /**
     * A string value may not hold the NUL character.
     */
    public static void checkStringValid(String value) {
        if (value != null && value.indexOf('\0') >= 0) {
            throw new IllegalArgumentException("The string value contains invalid character.");
        }
    }
}

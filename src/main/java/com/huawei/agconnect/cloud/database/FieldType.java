package com.huawei.agconnect.cloud.database;

/**
 * The field types of an object type: the label names the type, the value is its code for the
 * native layer and typeName is the Java type that a field of this type declares.
 */
enum FieldType {
    OBJECT_FIELD_TYPE_INVALID("Invalid", -1, null),
    OBJECT_FIELD_TYPE_BYTE_ARRAY("ByteArray", 0, "class [B"),
    OBJECT_FIELD_TYPE_BOOLEAN("Boolean", 1, "class java.lang.Boolean"),
    OBJECT_FIELD_TYPE_BYTE("Byte", 2, "class java.lang.Byte"),
    OBJECT_FIELD_TYPE_SHORT("Short", 3, "class java.lang.Short"),
    OBJECT_FIELD_TYPE_INT("Integer", 4, "class java.lang.Integer"),
    OBJECT_FIELD_TYPE_LONG("Long", 5, "class java.lang.Long"),
    OBJECT_FIELD_TYPE_FLOAT("Float", 6, "class java.lang.Float"),
    OBJECT_FIELD_TYPE_DOUBLE("Double", 7, "class java.lang.Double"),
    OBJECT_FIELD_TYPE_STRING("String", 8, "class java.lang.String"),
    OBJECT_FIELD_TYPE_DATE("Date", 9, "class java.util.Date"),
    OBJECT_FIELD_TYPE_TEXT("Text", 10, "class " + Text.class.getName());

    private final String label;

    private final int value;

    private final String typeName;

    FieldType(String label, int value, String typeName) {
        this.label = label;
        this.value = value;
        this.typeName = typeName;
    }

    public String getLabel() {
        return label;
    }

    public int getValue() {
        return value;
    }

    String getTypeName() {
        return typeName;
    }

    /**
     * True for the Java class names of the numeric field types, e.g. "java.lang.Integer".
     */
    public static boolean isNumeric(String className) {
        for (FieldType type : new FieldType[] {OBJECT_FIELD_TYPE_BYTE, OBJECT_FIELD_TYPE_SHORT, OBJECT_FIELD_TYPE_INT,
                OBJECT_FIELD_TYPE_LONG, OBJECT_FIELD_TYPE_FLOAT, OBJECT_FIELD_TYPE_DOUBLE}) {
            if (type.typeName.equals("class " + className)) {
                return true;
            }
        }
        return false;
    }
}

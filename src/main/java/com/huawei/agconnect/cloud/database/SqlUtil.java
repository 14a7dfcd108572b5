/*
 * Helpers for building query SQL: they quote field names and pick the condition class that matches
 * a value's Java type.
 */
package com.huawei.agconnect.cloud.database;

import java.util.Date;

abstract class SqlUtil {
    /**
     * Wraps the name in double quotes as it stands, e.g. age becomes "age".
     */
    public static String quoteName(String name) {
        return "\"" + name + "\"";
    }

    /**
     * The condition class that serves the value's type.
     */
    public static PredicateCondition createPredicateCondition(
            CloudDBZoneQuery query, String fieldName, Object value, PredicateQueryType queryType) {
        // Null is refused first, so every branch below sees a real value.
        ArgumentChecker.checkNotNull(value, "Value(s) must not be null.");
        if (value instanceof String) {
            return new StringCondition(query, fieldName, (String) value, queryType);
        }
        if (value instanceof Text) {
            return new TextCondition(query, fieldName, (Text) value, queryType);
        }
        if (value instanceof Boolean) {
            return new BooleanCondition(query, fieldName, (Boolean) value, queryType);
        }
        if (value instanceof Date) {
            return new DateCondition(query, fieldName, (Date) value, queryType);
        }
        // Catches every Number subclass. getClass().toString() gives a string such as "class
        // java.lang.Integer", the same form as FieldType's typeName.
        if (value instanceof Number) {
            return new NumberCondition(query, fieldName, (Number) value, queryType,
                    ArgumentChecker.parseFieldType(value.getClass().toString()));
        }
        // Reached by values such as byte arrays or lists, which have no matching condition class
        // here.
        throw new IllegalArgumentException("The value type is not supported.");
    }
}

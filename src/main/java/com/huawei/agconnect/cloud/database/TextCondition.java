/*
 * Text predicate that unwraps the Text value to a string and reports the text field type, which
 * skips StringCondition's length check.
 */
package com.huawei.agconnect.cloud.database;

public class TextCondition extends StringCondition {
    public TextCondition(CloudDBZoneQuery query, String fieldName, Text value, PredicateQueryType queryType) {
        super(query, fieldName, value.get(), queryType);
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.OBJECT_FIELD_TYPE_TEXT;
    }
}

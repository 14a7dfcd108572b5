/*
 * String predicate: besides comparisons and IN, it allows begins-with, contains and ends-with,
 * which addArgs turns into wildcard patterns. Validation adds string length and validity checks on
 * top of ValueCondition's.
 */
package com.huawei.agconnect.cloud.database;

import java.util.HashSet;
import java.util.Set;

public class StringCondition extends ValueCondition {
    public final HashSet supportedTypes = new HashSet() {
        {
            add(PredicateQueryType.BEGINS_WITH);
            add(PredicateQueryType.CONTAINS);
            add(PredicateQueryType.ENDS_WITH);
            add(PredicateQueryType.EQUAL_TO);
            add(PredicateQueryType.GREATER_THAN);
            add(PredicateQueryType.GREATER_THAN_OR_EQUAL_TO);
            add(PredicateQueryType.LESS_THAN);
            add(PredicateQueryType.LESS_THAN_OR_EQUAL_TO);
            add(PredicateQueryType.NOT_EQUAL_TO);
            add(PredicateQueryType.IN);
        }
    };

    public StringCondition(CloudDBZoneQuery query, String fieldName, String value, PredicateQueryType queryType) {
        super(query, fieldName, value, queryType);
    }

    @Override
    public void addArgs(FetchRequest request) {
        // For the value "ab": BEGINS_WITH binds "ab%", ENDS_WITH binds "%ab" and CONTAINS binds
        // "%ab%"; other operators bind the value unchanged.
        if (getQueryType() == PredicateQueryType.BEGINS_WITH) {
            request.addSelectionArgs((String) getRawValue() + "%");
        } else if (getQueryType() == PredicateQueryType.ENDS_WITH) {
            request.addSelectionArgs("%" + (String) getRawValue());
        } else if (getQueryType() == PredicateQueryType.CONTAINS) {
            request.addSelectionArgs("%" + (String) getRawValue() + "%");
        } else {
            request.addSelectionArgs(getRawValue());
        }
    }

    @Override
    public Set getSupportedTypes() {
        return supportedTypes;
    }

    @Override
    public FieldType getFieldType() {
        // Overridden by TextCondition; this type also drives checkTypeMatch and the JSON
        // fieldType.
        return FieldType.OBJECT_FIELD_TYPE_STRING;
    }

    /**
     * Check if value is valid, This function should be called before make sql statement.
     */
    @Override
    public void validate() {
        super.validate();
        // Only the string field type is length-checked; TextCondition reports the text type, so
        // text values skip this check but still pass through checkStringValid.
        if (getFieldType() == FieldType.OBJECT_FIELD_TYPE_STRING) {
            ArgumentChecker.checkStringLength((String) getRawValue());
        }
        ArgumentChecker.checkStringValid((String) getRawValue());
    }
}

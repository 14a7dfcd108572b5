/*
 * Boolean equality predicate: ValueCondition validates and builds it, and this class supplies only
 * the allowed operators and the boolean field type that the declared field must match.
 */
package com.huawei.agconnect.cloud.database;

import java.util.HashSet;
import java.util.Set;

public class BooleanCondition extends ValueCondition {
    /**
     * Only equality and inequality are allowed; any other query type fails checkSupportedType.
     */
    public final HashSet supportedTypes = new HashSet() {
        {
            add(PredicateQueryType.EQUAL_TO);
            add(PredicateQueryType.NOT_EQUAL_TO);
        }
    };

    public BooleanCondition(CloudDBZoneQuery query, String fieldName, boolean value, PredicateQueryType queryType) {
        super(query, fieldName, value, queryType);
    }

    @Override
    public Set getSupportedTypes() {
        return supportedTypes;
    }

    @Override
    public FieldType getFieldType() {
        return FieldType.OBJECT_FIELD_TYPE_BOOLEAN;
    }
}

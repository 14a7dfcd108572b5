/*
 * Numeric comparison predicate whose field type is chosen by the caller, which lets subclasses
 * such as DateCondition reuse it for columns stored as numbers.
 */
package com.huawei.agconnect.cloud.database;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NumberCondition extends ValueCondition {
    /**
     * Unmodifiable set of the six comparison operators plus IN; anything else fails
     * ValueCondition.checkSupportedType.
     */
    public final Set supportedTypes = Collections.unmodifiableSet(new HashSet() {
        {
            add(PredicateQueryType.EQUAL_TO);
            add(PredicateQueryType.NOT_EQUAL_TO);
            add(PredicateQueryType.GREATER_THAN);
            add(PredicateQueryType.GREATER_THAN_OR_EQUAL_TO);
            add(PredicateQueryType.LESS_THAN);
            add(PredicateQueryType.LESS_THAN_OR_EQUAL_TO);
            add(PredicateQueryType.IN);
        }
    });
    /**
     * Must equal the type parsed from the declared field, or checkTypeMatch throws.
     */
    public final FieldType fieldType;

    public NumberCondition(CloudDBZoneQuery query, String fieldName, Number value, PredicateQueryType queryType,
        FieldType fieldType) {
        super(query, fieldName, value, queryType);
        this.fieldType = fieldType;
    }

    @Override
    public Set getSupportedTypes() {
        return supportedTypes;
    }

    @Override
    public FieldType getFieldType() {
        return fieldType;
    }
}

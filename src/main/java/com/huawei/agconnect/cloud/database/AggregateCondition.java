/*
 * Validates an aggregate over one field and registers it through QueryCondition.addCondition,
 * which files it among the query's aggregate conditions without appending any SQL text.
 */
package com.huawei.agconnect.cloud.database;

import java.lang.reflect.Field;

public class AggregateCondition extends QueryCondition {
    public AggregateCondition(CloudDBZoneQuery query, String fieldName, AggregateQueryType queryType) {
        super(query, fieldName, queryType);
    }

    @Override
    public void validate() {
        Field theField = resolveField();
        setField(theField);
        // COUNT accepts a field of any type, so the numeric and encryption checks run only for the
        // other aggregates.
        if (getQueryType() == AggregateQueryType.COUNT) {
            return;
        }

        checkNumericType(theField);
        checkEncryption(DatabaseAnnotations.isEntireEncrypted(theField));
    }

    @Override
    public void buildRequest(FetchRequest request) {
        addCondition();
    }
}

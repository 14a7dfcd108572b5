/*
 * Date predicate stored as its epoch-millisecond value, so it is validated and bound like a number
 * tagged with the date field type.
 */
package com.huawei.agconnect.cloud.database;

import java.util.Date;

public class DateCondition extends NumberCondition {
    public DateCondition(CloudDBZoneQuery query, String fieldName, Date date, PredicateQueryType queryType) {
        super(query, fieldName, date.getTime(), queryType, FieldType.OBJECT_FIELD_TYPE_DATE);
    }
}

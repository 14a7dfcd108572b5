/*
 * IN predicate over a list. The constructor wraps each list element in its own PredicateCondition,
 * and validation, the JSON value and the selection arguments are all delegated to those
 * sub-conditions in list order. The SQL fragment writes one placeholder per element, so the
 * arguments from addArgs line up with the placeholders.
 */
package com.huawei.agconnect.cloud.database;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class InCondition extends ValueCondition {
    public final FieldType fieldType;
    public final List subQueries;
    public final HashSet supportedTypes = new HashSet() {
        {
            add(PredicateQueryType.IN);
        }
    };

    public InCondition(CloudDBZoneQuery query, String fieldName, List values, PredicateQueryType queryType,
        FieldType fieldType) {
        super(query, fieldName, values, queryType);
        this.fieldType = fieldType;

        // Each sub-condition carries the same field and the IN query type, and later validates on
        // its own.
        subQueries = new ArrayList(((List) getRawValue()).size());
        for (Object value : (List) getRawValue()) {
            PredicateCondition pc = SqlUtil.createPredicateCondition(query, fieldName, value, queryType);
            subQueries.add(pc);
        }
    }

    @Override
    public void addArgs(FetchRequest request) {
        for (PredicateCondition pc : (List<PredicateCondition>) subQueries) {
            pc.addArgs(request);
        }
    }

    @Override
    public Set getSupportedTypes() {
        return supportedTypes;
    }

    @Override
    public FieldType getFieldType() {
        return fieldType;
    }

    @Override
    public Object getValue() {
        return toJsonArray();
    }

    @Override
    public void appendCondition(StringBuilder sb) {
        sb.append(SqlUtil.quoteName(getMappedFieldName()));
        sb.append(" IN ");
        sb.append(" ( ");

        int size = subQueries.size();
        // An empty list yields " IN  (  )", but validate already rejects it because getValue
        // returns an empty JSONArray, which checkInValue refuses.
        if (size == 0) {
            sb.append(" )");
            return;
        }

        // Three values produce "? ,? ,? )": each placeholder except the last is followed by a
        // comma.
        for (int i = 0; i < size; ++i) {
            if (i < size - 1) {
                sb.append("? ,");
            } else {
                sb.append("? )");
            }
        }
    }

    public JSONArray toJsonArray() {
        List jsonValues = new ArrayList(((List) getRawValue()).size());
        for (PredicateCondition pc : (List<PredicateCondition>) subQueries) {
            jsonValues.add(pc.getValue());
        }

        return new JSONArray(jsonValues);
    }

    @Override
    public void validate() {
        super.validate();
        for (final FetchCondition sq : (List<FetchCondition>) subQueries) {
            sq.validate();
        }
    }
}

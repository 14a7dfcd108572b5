/*
 * Base for predicates that compare a field with a bound value. buildRequest runs buildCondition,
 * which validates and records a JSON entry plus a snapshot condition. It then appends the AND
 * connector, the SQL fragment and the selection arguments, in that order, so the arguments follow
 * their placeholders. Subclasses provide the allowed operators and the field type the value must
 * match.
 */
package com.huawei.agconnect.cloud.database;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ValueCondition extends FieldCondition implements PredicateCondition {
    public final Object value;

    public ValueCondition(CloudDBZoneQuery query, String fieldName, Object value, PredicateQueryType queryType) {
        super(query, fieldName, queryType);
        this.value = value;
    }

    /**
     * Check if value is valid, This function should be called before make sql statement.
     */
    @Override
    public void validate() {
        super.validate();
        // Checks run after field resolution: operator support, then the declared type against
        // getFieldType, then a non-null value, then IN emptiness.
        checkSupportedType();
        checkTypeMatch(getFieldType());
        ArgumentChecker.checkNotNull(value, "Value(s) must not be null.");
        checkInValue();
    }

    public abstract Set getSupportedTypes();

    public abstract FieldType getFieldType();

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void buildRequest(final FetchRequest request) {
        buildCondition(request);
        StringBuilder sqlSB = request.getSqlRequest();
        getQuery().appendRelationType(sqlSB, RelationType.AND);

        appendCondition(sqlSB);
        addArgs(request);
    }

    public final void checkTypeMatch(FieldType fieldType) {
        // Compares the label of the type parsed from the declared field with the expected type's
        // label; any field whose parsed type differs from getFieldType throws.
        String type = resolveField().getGenericType().toString();
        FieldType resolvedType = ArgumentChecker.parseFieldType(type);

        if (resolvedType.getLabel() != fieldType.getLabel()) {
            throw new IllegalArgumentException("The field type mismatches the value type.");
        }
    }

    public void buildCondition(FetchRequest request) {
        validate();
        try {
            getQuery().checkAllQueryTypeCount();
            final JSONObject fieldCondition = new JSONObject();
            fieldCondition.put("conditionType", getQueryType().getLabel());
            fieldCondition.put("fieldName", getMappedFieldName());
            // The JSON entry uses getValue, which InCondition turns into a JSONArray, while the
            // SQL arguments use the raw value.
            fieldCondition.put("fieldType", getFieldType().getValue());
            fieldCondition.put("value", getValue());

            FetchRequest.SnapshotCondition snapshotCondition =
                new FetchRequest.SnapshotCondition(
                    this.getMappedFieldName(),
                    getFieldType(),
                    this.getQueryType().getLabel(),
                    new DataValue(getFieldType(), getValue()));
            request.addSubscriptionCondition(snapshotCondition);

            getQuery().putQueryConditions(fieldCondition);
            getQuery().setLastQueryType(getQueryType());
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }
    }

    public final void checkInValue() {
        // Only IN values already converted to a JSONArray are checked; a plain value passes.
        if ((getQueryType() != PredicateQueryType.IN) || !(getValue() instanceof JSONArray)) {
            return;
        }

        JSONArray value = (JSONArray) getValue();
        if (value.length() <= 0) {
            throw new IllegalArgumentException("Query value condition is empty.");
        }
    }

    @Override
    public void addArgs(FetchRequest request) {
        // Binds one argument; subclasses with several placeholders or wildcard patterns override
        // this.
        request.addSelectionArgs(getRawValue());
    }

    public Object getRawValue() {
        // Returns the constructor value unchanged, whereas getValue may be converted by
        // subclasses.
        return value;
    }

    public void checkSupportedType() {
        if (!getSupportedTypes().contains(getQueryType())) {
            throw new IllegalArgumentException("The predicate query type is not support the field type");
        }
    }
}

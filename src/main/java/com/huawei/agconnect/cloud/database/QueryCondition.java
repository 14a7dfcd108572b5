/*
 * Condition on a field with no bound value: addCondition validates and stores a JSON entry, and
 * buildRequest then adds a connector and the field-and-operator SQL text.
 */
package com.huawei.agconnect.cloud.database;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryCondition extends FieldCondition {
    public QueryCondition(CloudDBZoneQuery query, String fieldName, QueryType queryType) {
        super(query, fieldName, queryType);
    }

    @Override
    public void buildRequest(final FetchRequest request) {
        addCondition();
        StringBuilder sqlSB = request.getSqlRequest();
        getQuery().appendRelationType(sqlSB, RelationType.AND);

        appendCondition(sqlSB);
    }

    public void addCondition() {
        validate();
        try {
            getQuery().checkAllQueryTypeCount();
            final JSONObject fieldCondition = new JSONObject();
            fieldCondition.put("fieldName", getMappedFieldName());
            fieldCondition.put("conditionType", this.getQueryType().getLabel());
            // Aggregates go to a separate list and return early, so they never become the query's
            // last query type.
            if (getQueryType() instanceof AggregateQueryType) {
                getQuery().putAggregateQueryConditions(fieldCondition);
                return;
            }
            getQuery().putQueryConditions(fieldCondition);
            getQuery().setLastQueryType(getQueryType());
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }
    }
}

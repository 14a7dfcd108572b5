/*
 * Sort condition. addCondition records the field in the query's order-by state and its JSON
 * condition list, and buildRequest then writes the field into the request's separate order builder
 * instead of the main SQL text. The query's sorted flag, shared across all order-by conditions,
 * decides whether the clause opener or a comma is written.
 */
package com.huawei.agconnect.cloud.database;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderByCondition extends QueryCondition {
    public OrderByCondition(CloudDBZoneQuery query, String fieldName, QueryType queryType) {
        super(query, fieldName, queryType);
    }

    @Override
    public void validate() {
        super.validate();
        getQuery().verifyQueryConditionTypeShouldNotAppearInGroup(getQueryType().getLabel());
        getQuery().verifyQueryConditionTypeShouldNotNearByOrAnd(getQueryType().getLabel());

        // If pagination is already set, this OrderBy came after it, which is rejected; order-by
        // conditions must precede pagination.
        if (getQuery().isPaginate()) {
            throw new IllegalArgumentException("The query condition of pagination must follow OrderBy.");
        }
    }

    @Override
    public void buildRequest(final FetchRequest request) {
        addCondition();
        appendCondition(request.getOrder());
    }

    @Override
    public void appendCondition(StringBuilder sb) {
        // Two sort fields give " order by "a" X ,"b" Y ", where X and Y are the direction labels.
        if (getQuery().isSorted()) {
            sb.append(',');
        } else {
            sb.append(" order by ");
            getQuery().setSorted(true);
        }

        sb.append(SqlUtil.quoteName(getMappedFieldName()));
        sb.append(' ');
        sb.append(getQueryType().getLabel());
        sb.append(' ');
    }

    @Override
    public void addCondition() {
        validate();
        getQuery().addAllOrderBys(getMappedFieldName());
        getQuery().setLastQueryType(getQueryType());
        getQuery().setPaginateOrderByType(getQueryType().getLabel());
        getQuery().checkAllQueryTypeCount();
        try {
            boolean encrypted = DatabaseAnnotations.isEntireEncrypted(resolveField());
            final JSONObject fieldCondition = new JSONObject();
            // Encrypted fields get "#ope" appended to the JSON field name only; the SQL order
            // clause still uses the plain mapped name.
            if (encrypted) {
                fieldCondition.put("fieldName", getMappedFieldName() + "#ope");
            } else {
                fieldCondition.put("fieldName", getMappedFieldName());
            }
            fieldCondition.put("conditionType", PredicateQueryType.ORDER_BY.getLabel());
            fieldCondition.put("value", getQueryType().getLabel());
            getQuery().putQueryConditions(fieldCondition);
        } catch (JSONException e) {
            Log.w("CloudDBZoneQuery", "addOrderByCondition: add direction condition failed.");
            throw new IllegalArgumentException();
        }
    }
}

/*
 * Connector and grouping condition. OR and the two group markers each add a JSON entry and a
 * snapshot condition and extend the SQL text, while AND adds nothing because field conditions
 * insert their own AND connector. buildRequest updates the query's last query type only after
 * appending, so checks made during appending still see the condition that came before.
 */
package com.huawei.agconnect.cloud.database;

import org.json.JSONException;
import org.json.JSONObject;

public class RelationCondition implements FetchCondition {
    public final RelationType relationType;
    public final CloudDBZoneQuery query;

    public RelationCondition(CloudDBZoneQuery query, RelationType type) {
        this.query = query;
        this.relationType = type;
    }

    /**
     * Check if value is valid, This function should be called before make sql statement
     */
    @Override
    public void validate() {
        query.checkAllQueryTypeCount();
        // Group markers are exempt from checkBaseQueryTypeBefore, which only OR and AND must pass.
        if (RelationType.BEGIN_GROUP != relationType && RelationType.END_GROUP != relationType) {
            query.checkBaseQueryTypeBefore(relationType);
        }
    }

    @Override
    public void buildRequest(final FetchRequest request) {
        validate();
        switch (relationType) {
            case OR:
                appendOr(request);
                break;
            case AND:
                // Nothing to write: ValueCondition and QueryCondition already pass AND to
                // appendRelationType before their own SQL.
                break;
            case BEGIN_GROUP:
                appendBeginGroup(request);
                break;
            case END_GROUP:
                appendEndGroup(request);
                break;
            default:
                throw new IllegalArgumentException(
                    "The relation type '" + relationType.getLabel() + "' is not support.");
        }

        query.setLastQueryType(relationType);
    }

    private void appendBeginGroup(FetchRequest request) {
        appendConditionJson();
        StringBuilder sqlSB = request.getSqlRequest();
        // Passes AND to appendRelationType before the group token, as field conditions do before
        // their own text.
        query.appendRelationType(sqlSB, RelationType.AND);

        sqlSB.append(RelationType.BEGIN_GROUP.getName());
        query.appendAllGroupStr(RelationType.BEGIN_GROUP);
        appendCondition(RelationType.BEGIN_GROUP, request);
        // Passes false to isNeedAppendAnd after the opener, as appendOr does after OR.
        query.isNeedAppendAnd(false);
    }

    public final void appendCondition(QueryType type, FetchRequest request) {
        // Snapshot conditions for connectors and groups carry only the type label, unlike the
        // snapshots of field conditions.
        FetchRequest.SnapshotCondition snapshotCondition = new FetchRequest.SnapshotCondition(type.getLabel());
        request.addSubscriptionCondition(snapshotCondition);
    }

    public final void appendConditionJson() {
        try {
            final JSONObject fieldCondition = new JSONObject();
            fieldCondition.put("conditionType", relationType.getLabel());
            query.putQueryConditions(fieldCondition);
        } catch (JSONException e) {
            throw new IllegalArgumentException();
        }
    }

    public final void appendEndGroup(FetchRequest request) {
        appendConditionJson();
        // The last query type still holds the previous condition here, so an END_GROUP directly
        // after BEGIN_GROUP, which is an empty group, is a syntax error.
        if (query.getLastQueryType() == RelationType.BEGIN_GROUP) {
            throw new IllegalArgumentException("near \"" + RelationType.END_GROUP.getLabel() + "\": syntax error.");
        }
        query.verifyQueryConditionTypeShouldNotNearByOrAnd(RelationType.END_GROUP.getLabel());
        request.getSqlRequest().append(RelationType.END_GROUP.getName());
        query.appendAllGroupStr(RelationType.END_GROUP);
        appendCondition(RelationType.END_GROUP, request);
    }

    private void appendOr(final FetchRequest request) {
        appendConditionJson();
        StringBuilder sqlSB = request.getSqlRequest();
        query.appendRelationType(sqlSB, RelationType.OR);
        request.setSqlRequest(sqlSB);
        appendCondition(relationType, request);
        query.isNeedAppendAnd(false);
    }
}

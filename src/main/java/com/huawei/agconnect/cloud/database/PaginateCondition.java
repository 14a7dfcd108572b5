/*
 * Pagination marker around one object: buildRequest validates, then stores the object and
 * pagination type on the query and sets its paginate flag, writing no SQL itself.
 */
package com.huawei.agconnect.cloud.database;

public class PaginateCondition implements FetchCondition {
    public final PaginateQueryType paginateType;
    public final CloudDBZoneQuery query;
    public final CloudDBZoneObject object;

    public PaginateCondition(CloudDBZoneQuery query, PaginateQueryType paginateType, CloudDBZoneObject object) {
        this.query = query;
        this.paginateType = paginateType;
        this.object = object;
    }

    /**
     * Check if value is valid, This function should be called before make sql statement.
     */
    @Override
    public void validate() {
        if (object == null) {
            throw new IllegalArgumentException("The object to be queried in pagination mode cannot be empty.");
        }

        object.checkStringFieldValid(object);
        // The paginate object is stored only after validation, so a second pagination condition on
        // the same query fails here.
        if (query.getPaginateObject() != null) {
            throw new IllegalArgumentException("Only one pagination query is supported.");
        }
        // Order matters: once a limit has been set on the query, pagination can no longer be
        // added.
        if (query.isHasLimit()) {
            throw new IllegalArgumentException("The query condition of pagination must be before Limit.");
        }
        query.verifyQueryConditionTypeShouldNotAppearInGroup(paginateType.getLabel());
        query.verifyQueryConditionTypeShouldNotNearByOrAnd(paginateType.getLabel());
        query.checkAllQueryTypeCount();
    }

    @Override
    public void buildRequest(final FetchRequest request) {
        validate();
        query.setLastQueryType(paginateType);
        query.setPaginateObject(object);
        query.setPaginateType(paginateType);
        query.setPaginate(true);
    }
}

package com.huawei.agconnect.cloud.database;

/**
 * Where a page starts or ends relative to its anchor object.
 */
enum PaginateQueryType implements QueryType {
    START_AT("startAt"),
    START_AFTER("startAfter"),
    END_AT("endAt"),
    END_BEFORE("endBefore");

    private final String label;

    PaginateQueryType(String label) {
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getName() {
        return label;
    }
}

/*
 * Connectors and brackets that join query conditions. The label is the short token and the name is
 * the space-padded SQL text.
 */
package com.huawei.agconnect.cloud.database;

/**
 * The connectors and group brackets between conditions.
 */
enum RelationType implements QueryType {
    /**
     * The spaces around each name keep the words apart when SQL pieces are joined end to end.
     */
    AND("and", " AND "),
    OR("or", " OR "),
    BEGIN_GROUP("(", " ( "),
    END_GROUP(")", " ) ");

    private final String label;

    private final String name;

    RelationType(String label, String name) {
        this.label = label;
        this.name = name;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public String getName() {
        return name;
    }
}

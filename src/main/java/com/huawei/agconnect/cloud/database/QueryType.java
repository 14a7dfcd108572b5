package com.huawei.agconnect.cloud.database;

/**
 * A kind of query condition: its label names it in the query conditions, its name is its SQL text.
 */
interface QueryType {
    String getLabel();

    String getName();
}

/*
 * One query condition: validate checks it, and buildRequest writes it into a FetchRequest.
 */
package com.huawei.agconnect.cloud.database;

public interface FetchCondition {
    void validate();

    void buildRequest(FetchRequest request);
}

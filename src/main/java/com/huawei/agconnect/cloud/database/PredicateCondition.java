package com.huawei.agconnect.cloud.database;

/**
 * A condition that compares a field with a value and adds that value to the selection args.
 */
public interface PredicateCondition extends FetchCondition {
    Object getValue();

    void addArgs(FetchRequest request);
}

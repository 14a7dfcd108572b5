/*
 * Gathers what a query's conditions put into it (SQL text with selection args, order text, limit
 * and offset, paging anchor, query JSON and subscription conditions) and turns all of it into one
 * native request on the first getFetchHandle. The handle is kept and reused, so changes made after
 * that call reach the native request only once destroy resets the handle and getFetchHandle makes
 * a new one. generateSnapshotCondition works on that same handle.
 */
package com.huawei.agconnect.cloud.database;

import java.util.ArrayList;
import java.util.List;

/**
 * What a query asks for: the SQL condition text with its selection args, the order, the limit, the
 * page anchor and the query conditions. Its native copy is made on the first getFetchHandle and
 * lives until destroy.
 */
public class FetchRequest {
    private final Class<? extends CloudDBZoneObject> clazz;
    /**
     * Not final, unlike order: the setter swaps in a new builder, and getFetchHandle reads
     * whichever builder is set when it runs.
     */
    private StringBuilder sqlRequest = new StringBuilder();
    private final StringBuilder order = new StringBuilder();
    private final List<Object> selectionArgs = new ArrayList<>();
    private final List<SnapshotCondition> subscriptionConditions = new ArrayList<>();
    /**
     * An empty JSON object until the query sets its conditions.
     */
    private String queryCondition = "{}";
    /**
     * -1 until setLimit is called, meaning no limit.
     */
    private int limit = -1;
    private int offset;
    private PaginateQueryType paginateType;
    private CloudDBZoneObject paginateObject;
    private long fetchHandle;

    FetchRequest(Class<? extends CloudDBZoneObject> clazz) {
        this.clazz = clazz;
    }

    public StringBuilder getSqlRequest() {
        return sqlRequest;
    }

    public void setSqlRequest(StringBuilder sqlRequest) {
        this.sqlRequest = sqlRequest;
    }

    public StringBuilder getOrder() {
        return order;
    }

    public void addSelectionArgs(Object arg) {
        selectionArgs.add(arg);
    }

    public void addSubscriptionCondition(SnapshotCondition condition) {
        subscriptionConditions.add(condition);
    }

    public String getQueryCondition() {
        return queryCondition;
    }

    void setQueryCondition(String queryCondition) {
        this.queryCondition = queryCondition;
    }

    /**
     * A negative limit means none.
     */
    void setLimit(int limit, int offset) {
        this.limit = limit;
        this.offset = offset;
    }

    void setPaginate(PaginateQueryType paginateType, CloudDBZoneObject paginateObject) {
        this.paginateType = paginateType;
        this.paginateObject = paginateObject;
    }

    public long getFetchHandle() {
        if (fetchHandle == 0) {
            // The anchor object's values first go into a native object of their own; 0 stands for
            // no anchor.
            long anchor = paginateObject == null ? 0 : paginateObject.generateDataMap(paginateObject);
            // The paging type goes as its label, or as null when there is none.
            fetchHandle = nativeCreate(DatabaseAnnotations.getObjectTypeName(clazz), clazz.getName(),
                    sqlRequest.toString(), selectionArgs.toArray(), order.toString(), limit, offset,
                    paginateType == null ? null : paginateType.getLabel(), anchor, queryCondition);
        }
        return fetchHandle;
    }

    /**
     * Hands the subscription conditions to the native request, which watches the objects they
     * match.
     */
    public void generateSnapshotCondition() {
        long handle = getFetchHandle();
        // Each call adds every subscription condition again to the same handle.
        for (SnapshotCondition condition : subscriptionConditions) {
            nativeAddSnapshotCondition(handle, condition.label, condition.fieldName,
                    condition.value == null ? 0 : condition.value.getHandle());
        }
    }

    public void destroy() {
        if (fetchHandle != 0) {
            nativeDestroy(fetchHandle);
            // Reset so that a second destroy does nothing and the next getFetchHandle makes a new
            // native request.
            fetchHandle = 0;
        }
    }

    private static native long nativeCreate(String objectTypeName, String className, String condition,
            Object[] selectionArgs, String order, int limit, int offset, String paginateType, long paginateObject,
            String queryCondition);

    private static native void nativeAddSnapshotCondition(long handle, String label, String fieldName, long value);

    private static native void nativeDestroy(long handle);

    /**
     * One condition of a subscription: a field compared with a value, or a relation label alone.
     */
    public static class SnapshotCondition {
        private final String fieldName;
        private final String label;
        private final DataValue value;

        public SnapshotCondition(String fieldName, FieldType fieldType, String label, DataValue value) {
            this.fieldName = fieldName;
            this.label = label;
            this.value = value;
        }

        public SnapshotCondition(String label) {
            this(null, null, label, null);
        }
    }
}

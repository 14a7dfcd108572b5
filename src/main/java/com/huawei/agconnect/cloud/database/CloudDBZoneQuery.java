/*
 * Keeps a query's conditions in a list and, on each add, rebuilds the whole request from that
 * list, so each condition's checks run against the state left by the conditions before it. A
 * condition that throws during that rebuild is removed and the list is rebuilt once more, which
 * restores the earlier state before the exception reaches the caller. The build state is reset at
 * each build and read and set by the conditions through the package methods. It covers the last
 * condition type, the open group count, the joining flag, the paging anchor, the order fields and
 * the limit flag. getFetchRequest and getAggregateFetchRequest each build a new request, and
 * checkQueryConditionValidity rejects a query that ends with an open group or with and/or.
 */
package com.huawei.agconnect.cloud.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A query on one object type. Each call adds one condition, checked at once against those before
 * it; a condition that breaks a rule throws IllegalArgumentException and is not added. Every
 * execution builds a new FetchRequest from the conditions, in the order they were added.
 */
public class CloudDBZoneQuery<T extends CloudDBZoneObject> {
    /**
     * The most query conditions that one query holds.
     */
    private static final int MAX_QUERY_CONDITION_COUNT = 100;

    private final Class<T> clazz;

    /**
     * The only state kept between builds; every field below is derived from it by build.
     */
    private final List<FetchCondition> conditions = new ArrayList<>();

    // The state below belongs to the latest build and is reset by the next.
    private JSONArray queryConditions;
    /**
     * Entries from aggregate conditions, serialized next to queryConditions under the
     * aggregateConditions key.
     */
    private JSONArray aggregateQueryConditions;
    /**
     * Type of the last condition built, null before the first; the and/or checks, the limit checks
     * and the end check compare against it.
     */
    private QueryType lastQueryType;
    /**
     * False until the first appendRelationType call, so the first joined piece gets no joining
     * word before it.
     */
    private boolean needAppendAnd;
    /**
     * Groups opened and not yet closed; it never goes below zero, since appendAllGroupStr rejects
     * a close at zero.
     */
    private int groupDepth;
    private boolean sorted;
    private boolean paginate;
    /**
     * Set by conditions during a build and handed to the request only after all conditions are
     * built.
     */
    private CloudDBZoneObject paginateObject;
    private PaginateQueryType paginateType;
    private String paginateOrderByType;
    private List<String> orderBys;
    /**
     * Set by a built limit condition, so a second limit later in the list sees it and throws.
     */
    private boolean hasLimit;

    public enum CloudDBZoneQueryPolicy {
        /**
         * getIndex returns the explicit index, not the declaration order, so reordering the
         * constants keeps each index.
         */
        POLICY_QUERY_FROM_CLOUD_PRIOR(0),
        POLICY_QUERY_FROM_LOCAL_ONLY(1),
        POLICY_QUERY_FROM_CLOUD_ONLY(2),
        POLICY_QUERY_DEFAULT(3);

        private final int index;

        CloudDBZoneQueryPolicy(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    /**
     * The value of an aggregate query, filled by the native layer; null when there is none.
     */
    public static class AggregateQueryResult<N extends Number> {
        private Number numberResult;

        public Number getNumberResult() {
            return numberResult;
        }
    }

    private CloudDBZoneQuery(Class<T> clazz) {
        this.clazz = clazz;
        // Building the empty list makes the JSON arrays and the order list non-null before the
        // first condition, and leaves every flag at its reset value.
        build();
    }

    public static <T extends CloudDBZoneObject> CloudDBZoneQuery<T> where(Class<T> clazz) {
        ArgumentChecker.checkNotNull(clazz, "Class must not be null.");
        return new CloudDBZoneQuery<>(clazz);
    }

    public Class<T> getClazz() {
        return clazz;
    }

    /**
     * Each comparison overload only narrows the value types a caller may pass; all of them go
     * through addValue with their predicate type.
     */
    public CloudDBZoneQuery<T> equalTo(String fieldName, String value) {
        return addValue(fieldName, value, PredicateQueryType.EQUAL_TO);
    }

    public CloudDBZoneQuery<T> equalTo(String fieldName, Number value) {
        return addValue(fieldName, value, PredicateQueryType.EQUAL_TO);
    }

    public CloudDBZoneQuery<T> equalTo(String fieldName, Boolean value) {
        return addValue(fieldName, value, PredicateQueryType.EQUAL_TO);
    }

    public CloudDBZoneQuery<T> equalTo(String fieldName, Date value) {
        return addValue(fieldName, value, PredicateQueryType.EQUAL_TO);
    }

    public CloudDBZoneQuery<T> equalTo(String fieldName, Text value) {
        return addValue(fieldName, value, PredicateQueryType.EQUAL_TO);
    }

    public CloudDBZoneQuery<T> notEqualTo(String fieldName, String value) {
        return addValue(fieldName, value, PredicateQueryType.NOT_EQUAL_TO);
    }

    public CloudDBZoneQuery<T> notEqualTo(String fieldName, Number value) {
        return addValue(fieldName, value, PredicateQueryType.NOT_EQUAL_TO);
    }

    public CloudDBZoneQuery<T> notEqualTo(String fieldName, Boolean value) {
        return addValue(fieldName, value, PredicateQueryType.NOT_EQUAL_TO);
    }

    public CloudDBZoneQuery<T> notEqualTo(String fieldName, Date value) {
        return addValue(fieldName, value, PredicateQueryType.NOT_EQUAL_TO);
    }

    public CloudDBZoneQuery<T> notEqualTo(String fieldName, Text value) {
        return addValue(fieldName, value, PredicateQueryType.NOT_EQUAL_TO);
    }

    public CloudDBZoneQuery<T> greaterThan(String fieldName, String value) {
        return addValue(fieldName, value, PredicateQueryType.GREATER_THAN);
    }

    public CloudDBZoneQuery<T> greaterThan(String fieldName, Number value) {
        return addValue(fieldName, value, PredicateQueryType.GREATER_THAN);
    }

    public CloudDBZoneQuery<T> greaterThan(String fieldName, Boolean value) {
        return addValue(fieldName, value, PredicateQueryType.GREATER_THAN);
    }

    public CloudDBZoneQuery<T> greaterThan(String fieldName, Date value) {
        return addValue(fieldName, value, PredicateQueryType.GREATER_THAN);
    }

    public CloudDBZoneQuery<T> greaterThan(String fieldName, Text value) {
        return addValue(fieldName, value, PredicateQueryType.GREATER_THAN);
    }

    public CloudDBZoneQuery<T> greaterThanOrEqualTo(String fieldName, String value) {
        return addValue(fieldName, value, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO);
    }

    public CloudDBZoneQuery<T> greaterThanOrEqualTo(String fieldName, Number value) {
        return addValue(fieldName, value, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO);
    }

    public CloudDBZoneQuery<T> greaterThanOrEqualTo(String fieldName, Boolean value) {
        return addValue(fieldName, value, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO);
    }

    public CloudDBZoneQuery<T> greaterThanOrEqualTo(String fieldName, Date value) {
        return addValue(fieldName, value, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO);
    }

    public CloudDBZoneQuery<T> greaterThanOrEqualTo(String fieldName, Text value) {
        return addValue(fieldName, value, PredicateQueryType.GREATER_THAN_OR_EQUAL_TO);
    }

    public CloudDBZoneQuery<T> lessThan(String fieldName, String value) {
        return addValue(fieldName, value, PredicateQueryType.LESS_THAN);
    }

    public CloudDBZoneQuery<T> lessThan(String fieldName, Number value) {
        return addValue(fieldName, value, PredicateQueryType.LESS_THAN);
    }

    public CloudDBZoneQuery<T> lessThan(String fieldName, Boolean value) {
        return addValue(fieldName, value, PredicateQueryType.LESS_THAN);
    }

    public CloudDBZoneQuery<T> lessThan(String fieldName, Date value) {
        return addValue(fieldName, value, PredicateQueryType.LESS_THAN);
    }

    public CloudDBZoneQuery<T> lessThan(String fieldName, Text value) {
        return addValue(fieldName, value, PredicateQueryType.LESS_THAN);
    }

    public CloudDBZoneQuery<T> lessThanOrEqualTo(String fieldName, String value) {
        return addValue(fieldName, value, PredicateQueryType.LESS_THAN_OR_EQUAL_TO);
    }

    public CloudDBZoneQuery<T> lessThanOrEqualTo(String fieldName, Number value) {
        return addValue(fieldName, value, PredicateQueryType.LESS_THAN_OR_EQUAL_TO);
    }

    public CloudDBZoneQuery<T> lessThanOrEqualTo(String fieldName, Boolean value) {
        return addValue(fieldName, value, PredicateQueryType.LESS_THAN_OR_EQUAL_TO);
    }

    public CloudDBZoneQuery<T> lessThanOrEqualTo(String fieldName, Date value) {
        return addValue(fieldName, value, PredicateQueryType.LESS_THAN_OR_EQUAL_TO);
    }

    public CloudDBZoneQuery<T> lessThanOrEqualTo(String fieldName, Text value) {
        return addValue(fieldName, value, PredicateQueryType.LESS_THAN_OR_EQUAL_TO);
    }

    public CloudDBZoneQuery<T> beginsWith(String fieldName, String value) {
        return addValue(fieldName, value, PredicateQueryType.BEGINS_WITH);
    }

    public CloudDBZoneQuery<T> beginsWith(String fieldName, Text value) {
        return addValue(fieldName, value, PredicateQueryType.BEGINS_WITH);
    }

    public CloudDBZoneQuery<T> endsWith(String fieldName, String value) {
        return addValue(fieldName, value, PredicateQueryType.ENDS_WITH);
    }

    public CloudDBZoneQuery<T> endsWith(String fieldName, Text value) {
        return addValue(fieldName, value, PredicateQueryType.ENDS_WITH);
    }

    public CloudDBZoneQuery<T> contains(String fieldName, String value) {
        return addValue(fieldName, value, PredicateQueryType.CONTAINS);
    }

    public CloudDBZoneQuery<T> contains(String fieldName, Text value) {
        return addValue(fieldName, value, PredicateQueryType.CONTAINS);
    }

    /**
     * The array's element type picks the field type, so a Number[] holding Integers is typed by
     * Number, not by Integer.
     */
    public CloudDBZoneQuery<T> in(String fieldName, String[] values) {
        return addIn(fieldName, values);
    }

    public CloudDBZoneQuery<T> in(String fieldName, Number[] values) {
        return addIn(fieldName, values);
    }

    public CloudDBZoneQuery<T> in(String fieldName, Date[] values) {
        return addIn(fieldName, values);
    }

    public CloudDBZoneQuery<T> isNull(String fieldName) {
        return add(new QueryCondition(this, fieldName, PredicateQueryType.IS_NULL));
    }

    public CloudDBZoneQuery<T> isNotNull(String fieldName) {
        return add(new QueryCondition(this, fieldName, PredicateQueryType.IS_NOT_NULL));
    }

    public CloudDBZoneQuery<T> and() {
        return add(new RelationCondition(this, RelationType.AND));
    }

    public CloudDBZoneQuery<T> or() {
        return add(new RelationCondition(this, RelationType.OR));
    }

    /**
     * beginGroup raises the open group count and endGroup lowers it as conditions are built; a
     * query left with a group open fails the end check.
     */
    public CloudDBZoneQuery<T> beginGroup() {
        return add(new RelationCondition(this, RelationType.BEGIN_GROUP));
    }

    public CloudDBZoneQuery<T> endGroup() {
        return add(new RelationCondition(this, RelationType.END_GROUP));
    }

    public CloudDBZoneQuery<T> orderByAsc(String fieldName) {
        return add(new OrderByCondition(this, fieldName, PredicateQueryType.ASC));
    }

    public CloudDBZoneQuery<T> orderByDesc(String fieldName) {
        return add(new OrderByCondition(this, fieldName, PredicateQueryType.DESC));
    }

    public CloudDBZoneQuery<T> limit(int count) {
        return limit(count, 0);
    }

    /**
     * At most count objects, after skipping offset of them.
     */
    public CloudDBZoneQuery<T> limit(final int count, final int offset) {
        return add(new FetchCondition() {
            @Override
            public void validate() {
                // validate runs in every build, so this sees hasLimit as set by an earlier limit
                // condition in the list, never by this one.
                if (hasLimit) {
                    throw new IllegalArgumentException("Only one limit is supported.");
                }
                // For example limit(10, 20) passes and means at most ten objects after skipping
                // twenty, while limit(0) or limit(5, -1) throws.
                if (count <= 0 || offset < 0) {
                    throw new IllegalArgumentException("The count of limit must be greater than 0 and the offset not negative.");
                }
                // A limit inside an open group, or right after and/or, is rejected.
                verifyQueryConditionTypeShouldNotAppearInGroup(PredicateQueryType.LIMIT.getLabel());
                verifyQueryConditionTypeShouldNotNearByOrAnd(PredicateQueryType.LIMIT.getLabel());
            }

            @Override
            public void buildRequest(FetchRequest request) {
                // Checks again at every rebuild, against the state left by the conditions built
                // before this one.
                validate();
                // Set only after the checks pass, so a limit that fails does not mark the query as
                // limited.
                hasLimit = true;
                // The limit goes on the request, not into the query condition arrays.
                request.setLimit(count, offset);
                // Recorded so that later conditions and the end check see that a limit came last.
                setLastQueryType(PredicateQueryType.LIMIT);
            }
        });
    }

    public CloudDBZoneQuery<T> startAt(T object) {
        return add(new PaginateCondition(this, PaginateQueryType.START_AT, object));
    }

    public CloudDBZoneQuery<T> startAfter(T object) {
        return add(new PaginateCondition(this, PaginateQueryType.START_AFTER, object));
    }

    public CloudDBZoneQuery<T> endAt(T object) {
        return add(new PaginateCondition(this, PaginateQueryType.END_AT, object));
    }

    public CloudDBZoneQuery<T> endBefore(T object) {
        return add(new PaginateCondition(this, PaginateQueryType.END_BEFORE, object));
    }

    private CloudDBZoneQuery<T> addValue(String fieldName, Object value, PredicateQueryType queryType) {
        return add(SqlUtil.createPredicateCondition(this, fieldName, value, queryType));
    }

    /**
     * The field type of the values is their array's element type.
     */
    private CloudDBZoneQuery<T> addIn(String fieldName, Object[] values) {
        // A null array throws before any condition is made; an empty array is not rejected here.
        ArgumentChecker.checkNotNull(values, "Value(s) must not be null.");
        // For a String[] this passes the element class's toString text, "class java.lang.String",
        // to parseFieldType.
        FieldType fieldType = ArgumentChecker.parseFieldType(values.getClass().getComponentType().toString());
        return add(new InCondition(this, fieldName, Arrays.asList(values), PredicateQueryType.IN, fieldType));
    }

    private CloudDBZoneQuery<T> add(FetchCondition condition) {
        // Added before building, so build runs this condition after all earlier ones, against the
        // state they leave.
        conditions.add(condition);
        try {
            build();
        } catch (RuntimeException e) {
            // The failing condition is the last entry, so removing the last entry takes out
            // exactly that one.
            conditions.remove(conditions.size() - 1);
            // Rebuilding brings the derived fields back in line with the remaining list; without
            // it they would keep the partial state of the failed build.
            build();
            throw e;
        }
        return this;
    }

    /**
     * Resets the build state and builds every condition into a new request.
     */
    private FetchRequest build() {
        // Every derived field is reset first, because build runs on each add and each execution
        // and must not carry state from an earlier run.
        queryConditions = new JSONArray();
        aggregateQueryConditions = new JSONArray();
        lastQueryType = null;
        needAppendAnd = false;
        groupDepth = 0;
        sorted = false;
        paginate = false;
        paginateObject = null;
        paginateType = null;
        paginateOrderByType = null;
        orderBys = new ArrayList<>();
        hasLimit = false;
        FetchRequest request = new FetchRequest(clazz);
        for (FetchCondition condition : conditions) {
            condition.buildRequest(request);
        }
        // Set after the loop, so the request gets the paging type and anchor as left by the last
        // condition that set them.
        request.setPaginate(paginateType, paginateObject);
        request.setQueryCondition(getQueryConditionJson());
        return request;
    }

    private String getQueryConditionJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("queryConditions", queryConditions);
            json.put("aggregateConditions", aggregateQueryConditions);
        } catch (org.json.JSONException e) {
            // Becomes a RuntimeException, so when it happens inside add the condition that caused
            // it is rolled back.
            throw new IllegalArgumentException();
        }
        return json.toString();
    }

    /**
     * The conditions were built as they were added; this checks that the query ends complete.
     */
    void generateQueryCondition(String regionName, long nsHandle, boolean isNeedEncrypt) {
        checkQueryConditionValidity();
    }

    FetchRequest getFetchRequest() {
        // Each call rebuilds from the condition list and returns a new request, so a native handle
        // made from an earlier request is not shared with it.
        return build();
    }

    FetchRequest getAggregateFetchRequest(String fieldName, AggregateQueryType aggregateQueryType, String regionName,
            long nsHandle, boolean isNeedEncrypt) {
        // Built first, so the end check reads the state left by the last condition.
        FetchRequest request = build();
        checkQueryConditionValidity();
        // Built onto this request only and never put in the condition list, so the next build
        // leaves the aggregate condition out.
        new AggregateCondition(this, fieldName, aggregateQueryType).buildRequest(request);
        // Serialized again, so the request's JSON reflects any entries the aggregate condition
        // added to the arrays.
        request.setQueryCondition(getQueryConditionJson());
        return request;
    }

    /**
     * A query ends complete: its groups closed and no and/or or open bracket last.
     */
    void checkQueryConditionValidity() {
        // For example, a beginGroup with no endGroup leaves the count at 1 and fails here.
        if (groupDepth != 0) {
            throw new IllegalArgumentException("The group of query condition is not closed.");
        }
        // For example, a query whose last condition is or() fails here.
        if (lastQueryType == RelationType.AND || lastQueryType == RelationType.OR) {
            throw new IllegalArgumentException("The query condition can not end with " + lastQueryType.getLabel() + ".");
        }
    }

    boolean getPaginateFlag() {
        return paginate;
    }

    /**
     * The fields a paginated query orders by, which its index must hold.
     */
    String getIndexByQueryCondition() {
        // For example, ordering by age and then by name gives "age,name".
        return String.join(",", orderBys);
    }

    /**
     * The first call writes nothing and sets the flag; each later call writes the relation's name,
     * so three joined pieces get two joining words.
     */
    void appendRelationType(StringBuilder sb, RelationType relationType) {
        if (needAppendAnd) {
            sb.append(relationType.getName());
        }
        needAppendAnd = true;
    }

    /**
     * With false, the next appendRelationType writes no joining word.
     */
    void isNeedAppendAnd(boolean needAppendAnd) {
        this.needAppendAnd = needAppendAnd;
    }

    /**
     * BEGIN_GROUP opens a group and any other type closes one; a second close after a single open
     * fails, because the count is already zero.
     */
    void appendAllGroupStr(RelationType relationType) {
        if (relationType == RelationType.BEGIN_GROUP) {
            groupDepth++;
        } else {
            if (groupDepth == 0) {
                throw new IllegalArgumentException("near \"" + RelationType.END_GROUP.getLabel() + "\": syntax error.");
            }
            groupDepth--;
        }
    }

    void checkAllQueryTypeCount() {
        // Throws once the two arrays together already hold 100 entries, for example 70 in
        // queryConditions and 30 in aggregateQueryConditions.
        if (queryConditions.length() + aggregateQueryConditions.length() >= MAX_QUERY_CONDITION_COUNT) {
            throw new IllegalArgumentException("The count of query conditions exceeds the limit.");
        }
    }

    /**
     * and/or must follow a predicate or a closed group.
     */
    void checkBaseQueryTypeBefore(RelationType relationType) {
        // For example, an and() as the first condition fails because lastQueryType is still null,
        // and so does an and() right after an or().
        boolean isBase = lastQueryType instanceof PredicateQueryType && ((PredicateQueryType) lastQueryType).isBaseType();
        if (!isBase && lastQueryType != RelationType.END_GROUP) {
            throw new IllegalArgumentException("The " + relationType.getLabel() + " must follow a query condition.");
        }
    }

    /**
     * Rejects any such condition placed between a beginGroup and its endGroup.
     */
    void verifyQueryConditionTypeShouldNotAppearInGroup(String label) {
        if (groupDepth > 0) {
            throw new IllegalArgumentException("The " + label + " can not appear in a group.");
        }
    }

    /**
     * Looks only at the condition just before, so a condition two steps after or() passes this
     * check.
     */
    void verifyQueryConditionTypeShouldNotNearByOrAnd(String label) {
        if (lastQueryType == RelationType.AND || lastQueryType == RelationType.OR) {
            throw new IllegalArgumentException("The " + label + " can not be next to and/or.");
        }
    }

    /**
     * Entries keep the order in which conditions are built, which is the order in which they were
     * added.
     */
    void putQueryConditions(JSONObject condition) {
        queryConditions.put(condition);
    }

    void putAggregateQueryConditions(JSONObject condition) {
        aggregateQueryConditions.put(condition);
    }

    QueryType getLastQueryType() {
        return lastQueryType;
    }

    void setLastQueryType(QueryType lastQueryType) {
        this.lastQueryType = lastQueryType;
    }

    /**
     * Each call appends, so a field ordered by twice appears twice in the joined index.
     */
    void addAllOrderBys(String mappedFieldName) {
        orderBys.add(mappedFieldName);
    }

    void setPaginateOrderByType(String paginateOrderByType) {
        this.paginateOrderByType = paginateOrderByType;
    }

    boolean isSorted() {
        return sorted;
    }

    void setSorted(boolean sorted) {
        this.sorted = sorted;
    }

    boolean isPaginate() {
        return paginate;
    }

    void setPaginate(boolean paginate) {
        this.paginate = paginate;
    }

    CloudDBZoneObject getPaginateObject() {
        return paginateObject;
    }

    void setPaginateObject(CloudDBZoneObject paginateObject) {
        this.paginateObject = paginateObject;
    }

    void setPaginateType(PaginateQueryType paginateType) {
        this.paginateType = paginateType;
    }

    boolean isHasLimit() {
        return hasLimit;
    }
}

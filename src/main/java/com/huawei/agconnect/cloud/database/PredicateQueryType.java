package com.huawei.agconnect.cloud.database;

/**
 * Predicates on one field, then the order and limit types. The name is the SQL text that follows the
 * field's name; "?" stands for the condition's value.
 */
enum PredicateQueryType implements QueryType {
    EQUAL_TO("EqualTo", " = ? "),
    NOT_EQUAL_TO("NotEqualTo", " != ? "),
    GREATER_THAN("GreaterThan", " > ? "),
    GREATER_THAN_OR_EQUAL_TO("GreaterThanOrEqualTo", " >= ? "),
    LESS_THAN("LessThan", " < ? "),
    LESS_THAN_OR_EQUAL_TO("LessThanOrEqualTo", " <= ? "),
    IN("In", " IN "),
    BEGINS_WITH("BeginsWith", " LIKE ? "),
    ENDS_WITH("EndsWith", " LIKE ? "),
    CONTAINS("Contains", " LIKE ? "),
    IS_NULL("IsNull", " IS NULL "),
    IS_NOT_NULL("IsNotNull", " IS NOT NULL "),
    ORDER_BY("OrderBy", " order by "),
    ASC("ASC", " ASC "),
    DESC("DESC", " DESC "),
    LIMIT("Limit", " LIMIT ");

    private final String label;

    private final String name;

    PredicateQueryType(String label, String name) {
        this.label = label;
        this.name = name;
    }

    /**
     * True for the predicates that and/or may join.
     */
    public boolean isBaseType() {
        return ordinal() <= IS_NOT_NULL.ordinal();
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

package com.huawei.agconnect.cloud.database;

/** this class is used for distinguish AggregateQueryType, and specifies query type of each member. */
enum AggregateQueryType implements QueryType {
    /** AVG. */
    AVG("AVG", 0),

    /** SUM. */
    SUM("SUM", 1),

    /** MAX. */
    MAX("MAX", 2),

    /** MIN. */
    MIN("MIN", 3),

    /** COUNT. */
    COUNT("COUNT", 4);

    /**
     * Uppercase text that isValidName and getName match against.
     */
    public final String label;

    /**
     * A fixed number per constant, from 0 (AVG) to 4 (COUNT).
     */
    public final int code;

    AggregateQueryType(String label, int code) {
        this.label = label;
        this.code = code;
    }

    /**
     * check if the {@code name} can match any of the values
     * of {@link com.huawei.agconnect.cloud.database.AggregateQueryType}.
     * Note that the string representation of all queryType are uppercase. For example, in "AVG".
     *
     * @param name The query type name.
     * @return true if the {@code name} can match any value, otherwise false.
     */
    public static boolean isValidName(String name) {
        // The match is exact and case-sensitive, so "avg" gives false. A null name throws
        // NullPointerException.
        for (AggregateQueryType value : AggregateQueryType.values()) {
            if (name.equals(value.getLabel())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getName() {
        return label;
    }
}

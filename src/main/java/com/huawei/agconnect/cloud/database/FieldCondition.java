/*
 * Shared base for conditions on one model field. It resolves the Java field by reflection from the
 * query's class, caches it, and checks encryption and numeric-type rules against it. Subclasses
 * write the field's quoted, mapped column name and its operator into SQL through appendCondition.
 */
package com.huawei.agconnect.cloud.database;

import java.lang.reflect.Field;

public abstract class FieldCondition implements FetchCondition {
    public final String fieldName;
    public final CloudDBZoneQuery query;
    public final QueryType queryType;
    /**
     * Set by validate or setField; getMappedFieldName resolves it lazily if it is still null.
     */
    public Field field;

    public FieldCondition(CloudDBZoneQuery query, String fieldName, QueryType queryType) {
        this.fieldName = fieldName;
        this.query = query;
        this.queryType = queryType;
    }

    /**
     * Encrypted fields only accept the query types matched by one of the listed operator groups.
     */
    public void checkEncryption(boolean encrypted) {
        String queryKey = getQueryType().getLabel();
        // The throw happens only when the field is encrypted and the label matches none of the
        // three groups.
        if (!(EncryptionUnsupportedOperators.EQUALITY.matches(queryKey)
                || EncryptionUnsupportedOperators.COMPARISON.matches(queryKey)
                || EncryptionUnsupportedOperators.ORDERING.matches(queryKey)) && encrypted) {
            throw new IllegalArgumentException("Encrypted field does not support " + queryKey + ".");
        }
    }

    public void checkNumericType(Field theField) {
        // Passes the field's declared class name, such as "int" or "java.lang.Long", to
        // FieldType.isNumeric.
        String typeName = theField.getType().getName();
        if (!FieldType.isNumeric(typeName)) {
            throw new IllegalArgumentException("The field type is not numeric.");
        }
    }

    public String getMappedFieldName() {
        if (field == null) {
            field = resolveField();
        }

        return DatabaseAnnotations.getFieldName(field);
    }

    public void setField(Field field) {
        this.field = field;
    }

    public QueryType getQueryType() {
        return queryType;
    }

    public CloudDBZoneQuery getQuery() {
        return query;
    }

    /**
     * Check if value is valid, This function should be called before make sql statement.
     */
    @Override
    public void validate() {
        field = resolveField();
        // Null checks skip the encryption rule, so IS_NULL and IS_NOT_NULL work on encrypted
        // fields.
        if ((getQueryType() != PredicateQueryType.IS_NULL) && (getQueryType() != PredicateQueryType.IS_NOT_NULL)) {
            checkEncryption(DatabaseAnnotations.isEntireEncrypted(field));
        }
    }

    public Field resolveField() {
        ArgumentChecker.checkNotNull(fieldName, "Field name must not be null.");

        try {
            // Looks up by Java field name among declared fields only, unlike
            // DatabaseAnnotations.findFieldByName, which matches mapped names.
            return query.getClazz().getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException("The field name is null or does not exist.");
        }
    }

    public void appendCondition(StringBuilder sb) {
        sb.append(SqlUtil.quoteName(getMappedFieldName()));
        // Writes the quoted mapped column followed directly by the query type's getName text.
        sb.append(getQueryType().getName());
    }
}

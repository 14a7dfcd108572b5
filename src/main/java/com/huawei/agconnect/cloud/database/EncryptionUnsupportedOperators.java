package com.huawei.agconnect.cloud.database;

import java.util.regex.Pattern;

/**
 * Groups of condition labels: the ones an encrypted field still serves (equality, comparison,
 * ordering), and the ones a subscription ignores.
 */
enum EncryptionUnsupportedOperators {
    EQUALITY("EqualTo|NotEqualTo|In"),
    COMPARISON("(GreaterThan|LessThan)(OrEqualTo)?"),
    ORDERING("ASC|DESC|OrderBy"),
    IGNORED_CONDITIONS("OrderBy");

    private final Pattern pattern;

    EncryptionUnsupportedOperators(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    public boolean matches(String label) {
        return pattern.matcher(label).matches();
    }
}

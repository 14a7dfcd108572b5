/*
 * Sizes a HashSet so that maxCapacity elements fit without resizing at the default 0.75 load
 * factor.
 */
package com.huawei.agconnect.cloud.database;

import java.util.HashSet;

public abstract class HashSetFactory {
    public static HashSet createHashSet(int maxCapacity) {
        return new HashSet(calculateCapacity(maxCapacity));
    }

    public static int calculateCapacity(int maxCapacity) {
        if (maxCapacity <= 0) {
            return 16;
        } else if (maxCapacity < 4) {
            return maxCapacity + 1;
        } else {
            // For 12 elements, 12/0.75+1 gives 17; inputs of 2^30 and above fall back to
            // Integer.MAX_VALUE.
            return maxCapacity < 1073741824 ? (int) (maxCapacity / 0.75F) + 1 : Integer.MAX_VALUE;
        }
    }
}

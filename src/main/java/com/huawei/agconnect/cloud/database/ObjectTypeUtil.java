/*
 * Checks whether every object in a list shares the first object's package name and object type
 * name.
 */
package com.huawei.agconnect.cloud.database;

import android.util.Log;

import java.util.List;

public abstract class ObjectTypeUtil {
    public static boolean isSameObjectType(List objects) {
        ArgumentChecker.checkNotNull(objects, "The object list must not be null.");
        // An empty list counts as uniform, after a warning is logged; a null list fails
        // checkNotNull.
        if (objects.isEmpty()) {
            Log.w("CloudDBZoneObjectUtil", "isSameObjectType:the object list is empty");
            return true;
        }
        String typePackageName = ((CloudDBZoneObject) objects.get(0)).getPackageName();
        String typeObjectName = ((CloudDBZoneObject) objects.get(0)).getObjectTypeName();
        // Each element must be a CloudDBZoneObject; otherwise the cast throws ClassCastException.
        for (CloudDBZoneObject cloudDbZoneObject : (List<CloudDBZoneObject>) objects) {
            if (!typePackageName.equals(cloudDbZoneObject.getPackageName())) {
                return false;
            } else if (!typeObjectName.equals(cloudDbZoneObject.getObjectTypeName())) {
                return false;
            }
        }
        return true;
    }
}

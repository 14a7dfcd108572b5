/*
 * Provides the helpers every cloud database test uses. start initializes the app and the cloud
 * database and registers Book, and open gives each zone a new name. await turns a task into its
 * result or its exception, and failure and ids build on it to expect a failure and to compare
 * results as comma-joined ids.
 */
package com.huawei.agconnect.cloud.database;

import core.AppInstance;

import java.util.Collections;

import org.robolectric.RuntimeEnvironment;

import tasks.Task;

/**
 * What the cloud database tests share: a started instance with the test object type, fresh zone
 * names, and waiting for a task.
 */
final class CloudTests {
    /**
     * The counter is static and changes only under the class lock, so zone names stay distinct
     * across every test in the run.
     */
    private static int zoneCount;

    private CloudTests() {
    }

    static AGConnectCloudDB start() throws Exception {
        AppInstance.initialize(RuntimeEnvironment.getApplication());
        AGConnectCloudDB.initialize(RuntimeEnvironment.getApplication());
        return createTypes(AGConnectCloudDB.getInstance());
    }

    static AGConnectCloudDB createTypes(AGConnectCloudDB cloudDB) throws Exception {
        ObjectTypeInfo info = new ObjectTypeInfo();
        info.setFormatVersion(2);
        info.setObjectTypeVersion(1);
        info.setObjectTypes(Collections.<Class<?>>singletonList(Book.class));
        cloudDB.createObjectType(info);
        return cloudDB;
    }

    static synchronized String zoneName() {
        return "zone" + (++zoneCount);
    }

    static CloudDBZone open(AGConnectCloudDB cloudDB, CloudDBZoneConfig.CloudDBZoneSyncProperty sync) throws Exception {
        return cloudDB.openCloudDBZone(new CloudDBZoneConfig(zoneName(), sync,
                CloudDBZoneConfig.CloudDBZoneAccessProperty.CLOUDDBZONE_PUBLIC), true);
    }

    /**
     * The task's result; its exception when it fails.
     */
    @SuppressWarnings("unchecked")
    static <T> T await(Task<?> task) throws Exception {
        // Polls every 5 ms for up to 10 seconds; a task still running after that fails the test.
        long end = System.currentTimeMillis() + 10_000;
        while (!task.isComplete() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        if (!task.isComplete()) {
            throw new AssertionError("The task did not complete.");
        }
        if (!task.isSuccessful()) {
            // Rethrows the task's own exception, so callers can compare its message.
            throw task.getException();
        }
        return (T) task.getResult();
    }

    static Exception failure(Task<?> task) throws Exception {
        try {
            await(task);
        } catch (Exception e) {
            return e;
        }
        // This point is reached only when await returned normally, meaning the task succeeded.
        throw new AssertionError("The task did not fail.");
    }

    static String ids(CloudDBZoneSnapshot<Book> snapshot) {
        StringBuilder ids = new StringBuilder();
        CloudDBZoneObjectList<Book> books = snapshot.getSnapshotObjects();
        for (int i = 0; i < books.size(); i++) {
            // Joins ids with commas in snapshot order; an empty snapshot gives an empty string.
            ids.append(i == 0 ? "" : ",").append(books.get(i).id);
        }
        return ids.toString();
    }
}

/*
 * Collects the writes and the verified reads of one transaction for the commit. Each executeUpsert
 * or executeDelete call turns its objects into native handles and appends one entry to
 * transactionList. executeQuery blocks on a cloud-only query and records the objects it returns in
 * needVerifyObjects. Both paths add object sizes to running totals that the committer can read.
 * release frees every write handle and resets all state, so the same instance can serve another
 * attempt.
 */
package com.huawei.agconnect.cloud.database;

import com.huawei.agconnect.cloud.database.exceptions.AGConnectCloudDBException;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tasks.Task;
import tasks.TaskExecutors;

/**
 * The writes of one transaction and the objects it read. runTransaction applies the writes together,
 * and only while the objects read are still as they were.
 */
public class Transaction {
    /**
     * The number of seconds executeQuery waits. A task still unfinished after that reads as not
     * successful and takes the failure path.
     */
    private static final long QUERY_TIMEOUT = 10L;

    /**
     * Entries in transactionList carry these int values, not the ordinals.
     */
    public enum OperationType {
        UPSERT(0),
        DELETE(1);

        private final int value;

        OperationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The work of a transaction; returning false ends it with nothing applied.
     */
    public interface Function {
        boolean apply(Transaction transaction) throws AGConnectCloudDBException;
    }

    /**
     * Each entry holds an operation type and the native handles of its objects, in call order.
     */
    final List<AbstractMap.SimpleEntry<Integer, long[]>> transactionList = new ArrayList<>();

    private final CloudDBZone zone;

    /**
     * Holds objects in read order until sortNeedVerifyObjects groups them by type name.
     */
    private final List<CloudDBZoneObject> needVerifyObjects = new ArrayList<>();

    /**
     * Sum of getObjectSize over every object passed to the write methods. An object passed twice
     * is counted twice.
     */
    private long transactionObjectsSize;

    /**
     * The same kind of sum, taken over the objects that executeQuery returned.
     */
    private long needVerifyObjectsSize;

    Transaction(CloudDBZone zone) {
        this.zone = zone;
    }

    public void executeUpsert(CloudDBZoneObject object) {
        ArgumentChecker.checkNotNull(object, "CloudDBZoneObject must not be null.");
        // singletonList wraps the single object so that single and batch writes share
        // addOperation.
        addOperation(OperationType.UPSERT, Collections.singletonList(object));
    }

    /**
     * A null list is refused inside addOperation.
     */
    public void executeUpsert(List<? extends CloudDBZoneObject> objects) {
        addOperation(OperationType.UPSERT, objects);
    }

    public void executeDelete(CloudDBZoneObject object) {
        ArgumentChecker.checkNotNull(object, "CloudDBZoneObject must not be null.");
        addOperation(OperationType.DELETE, Collections.singletonList(object));
    }

    public void executeDelete(List<? extends CloudDBZoneObject> objects) {
        addOperation(OperationType.DELETE, objects);
    }

    /**
     * Queries the cloud; the objects found must be unchanged when the transaction commits.
     */
    public <T extends CloudDBZoneObject> List<T> executeQuery(CloudDBZoneQuery<T> query) throws AGConnectCloudDBException {
        Task<CloudDBZoneSnapshot<T>> task =
                zone.executeQuery(query, CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_CLOUD_ONLY);
        CertificateService.TaskWaiter waiter = new CertificateService.TaskWaiter();
        // One waiter listens for both success and failure on the default executor.
        task.addOnSuccessListener(TaskExecutors.defaultExecutor(), waiter)
                .addOnFailureListener(TaskExecutors.defaultExecutor(), waiter);
        try {
            waiter.await(QUERY_TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag. The task is then checked as it stands, so an unfinished
            // task falls through to the failure path below.
            Thread.currentThread().interrupt();
        }
        if (!task.isSuccessful()) {
            Exception e = task.getException();
            if (e instanceof AGConnectCloudDBException) {
                throw (AGConnectCloudDBException) e;
            }
            // Other failures are wrapped with code 1. The code treats a missing exception as a
            // timeout.
            throw new AGConnectCloudDBException("Query in transaction failed: " + (e == null ? "timeout" : e.getMessage()), 1);
        }
        CloudDBZoneObjectList<T> objects = task.getResult().getSnapshotObjects();
        List<T> result = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            T object = objects.get(i);
            // Builds the object's native data map and frees it straight away. Reads keep no
            // handle, unlike writes.
            CloudDBZoneObject.releaseNativeObject(object.generateDataMap(object));
            needVerifyObjectsSize += object.getObjectSize();
            needVerifyObjects.add(object);
            result.add(object);
        }
        return result;
    }

    private void addOperation(OperationType type, List<? extends CloudDBZoneObject> objects) {
        ArgumentChecker.checkNotNull(objects, "The object list must not be null.");
        // The type check runs before any handle is made, so a rejected list leaves nothing to
        // free.
        if (!ObjectTypeUtil.isSameObjectType(objects)) {
            throw new IllegalArgumentException("Only one object type is supported for batch operations.");
        }
        long[] handles = new long[objects.size()];
        for (int i = 0; i < handles.length; i++) {
            CloudDBZoneObject object = objects.get(i);
            // The transaction owns each handle until release frees it.
            handles[i] = object.generateDataMap(object);
            transactionObjectsSize += object.getObjectSize();
        }
        // Adds one entry per call, keyed by the operation value. For example, deleting three
        // objects adds (1, [h1, h2, h3]).
        transactionList.add(new AbstractMap.SimpleEntry<>(type.getValue(), handles));
    }

    /**
     * Frees the handles of the writes and forgets what was read, ready for another attempt.
     */
    void release() {
        // Only write handles need freeing, since executeQuery already freed the handles it made.
        for (AbstractMap.SimpleEntry<Integer, long[]> entry : transactionList) {
            for (long handle : entry.getValue()) {
                CloudDBZoneObject.releaseNativeObject(handle);
            }
        }
        transactionList.clear();
        needVerifyObjects.clear();
        transactionObjectsSize = 0;
        needVerifyObjectsSize = 0;
    }

    void sortNeedVerifyObjects() {
        // List.sort is stable, so objects keep their read order within each type.
        needVerifyObjects.sort(Comparator.comparing(CloudDBZoneObject::getObjectTypeName));
    }

    List<CloudDBZoneObject> getNeedVerifyObjects() {
        // Returns the live list, not a copy, so sorting or clearing it shows through.
        return needVerifyObjects;
    }

    long getNeedVerifyObjectsSize() {
        return needVerifyObjectsSize;
    }

    long getTransactionObjectsSize() {
        return transactionObjectsSize;
    }

    boolean isTransactionEmpty() {
        // True when no write was added, even if reads were recorded.
        return transactionList.isEmpty();
    }
}

/*
 * Wraps a native database zone handle with Java entry points for querying, aggregating, upserting,
 * deleting, running transactions and subscribing to snapshots. Most public methods check their
 * arguments on the calling thread and then hand the work to Tasks.callInBackground. There, the
 * callable first confirms that the native zone handle is nonzero and then calls a native method
 * with that handle. Queries build a FetchRequest from the CloudDBZoneQuery and destroy it on each
 * exit path; writes turn objects into native data-map handles, which are released when a later
 * Java step fails. Size, count and mode limits are enforced in Java before any native call, and
 * snapshot subscriptions are tracked in a list that each handler leaves through a removal
 * callback.
 */
package com.huawei.agconnect.cloud.database;

import android.util.Log;

import com.huawei.agconnect.cloud.database.exceptions.AGConnectCloudDBException;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import tasks.Task;
import tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudDBZone {
    /**
     * Number of attempts getCloudDBZoneResult makes while the transaction keeps returning false.
     */
    private static final int MAX_FAILED_COUNT = 5;
    /**
     * Byte limit on summed object sizes, used for batch writes in a non-persistent cloud-cache
     * zone and for the objects a transaction writes.
     */
    private static final int MAX_OBJECT_LIST_CAPACITY = 2097152;
    /**
     * Largest object count for one batch write, for the UPSERT and DELETE entries of a transaction
     * combined, and for a transaction's verify list.
     */
    private static final int MAX_OBJECT_LIST_SIZE = 1000;
    /**
     * Byte limit on the summed size of the objects a transaction must verify.
     */
    private static final int MAX_QUERY_OBJECT_LIST_CAPACITY = 5242880;
    /**
     * Upper bound applies only to EqualTo conditions in a snapshot query; the lower bound below is
     * tested against the total condition count, ignored ones included.
     */
    private static final int MAX_SUBSCRIBE_FIELD_COUNT = 5;
    private static final int MIN_SUBSCRIBE_FIELD_COUNT = 1;
    private static final String TAG = "CloudDBZone";
    /**
     * Handed to every ListenerHandler this zone creates, so a handler being removed takes itself
     * out of listenerHandlers.
     */
    private ListenerHandler.ListenerRemovalCallback callBack;
    private CloudDBZoneConfig mCloudDBZoneConfig;
    private String mCloudDBZoneID;
    /**
     * Native zone handle; 0 means the zone is not created or opened, and checkCloudDBZoneHandle
     * rejects work in that state. releaseNSResources sets it back to 0.
     */
    private long mNativeNSHandle;
    private String mRegionName;
    /**
     * Handlers of live snapshot subscriptions; hasSnapshot reports whether it is non-empty, and it
     * shrinks through remove or the removal callback.
     */
    private final List<ListenerHandler> listenerHandlers;

    /**
     * The zone starts with a zero native handle, so every handle-checked operation fails until the
     * handle becomes nonzero.
     */
    public CloudDBZone(String regionName, CloudDBZoneConfig cloudDBZoneConfig) {
        this.mNativeNSHandle = 0;
        this.mCloudDBZoneConfig = null;
        this.listenerHandlers = new ArrayList<>();
        this.callBack = new ListenerHandler.ListenerRemovalCallback() {
            @Override // com.huawei.agconnect.cloud.database.ListenerHandler.ListenerRemovalCallback
            public void onListenerRemoved(ListenerHandler listenerHandler) {
                CloudDBZone.this.listenerHandlers.remove(listenerHandler);
            }
        };
        this.mRegionName = regionName;
        this.mCloudDBZoneConfig = cloudDBZoneConfig;
    }

    /**
     * Called inside the background callables, so a closed zone surfaces as a failed Task instead
     * of an exception thrown to the caller; subscribeSnapshot calls it directly and throws on the
     * caller's thread.
     */
    private void checkCloudDBZoneHandle() {
        if (this.mNativeNSHandle == 0) {
            throw new IllegalArgumentException("The CloudDBZone has not been created or opened.");
        }
    }

    /**
     * Parses the generated condition JSON and enforces the snapshot rules: at least one condition
     * overall, and each condition the ignored matcher rejects must be EqualTo on a non-Text field,
     * with at most five of them. For example, six EqualTo conditions pass five checks and throw on
     * the sixth, while a single ignored condition passes with an EqualTo count of zero.
     */
    private void checkSubscribeQuery(String queryCondition) throws JSONException {
        JSONArray conditions = new JSONObject(queryCondition).getJSONArray("queryConditions");
        int length = conditions.length();
        checkSubscribeQueryCondition(length < MIN_SUBSCRIBE_FIELD_COUNT);
        int equalToCount = 0;
        for (int i = 0; i < length; i++) {
            JSONObject condition = conditions.getJSONObject(i);
            // Conditions accepted by the ignored matcher are skipped entirely and do not count
            // toward the limit of five.
            if (!EncryptionUnsupportedOperators.IGNORED_CONDITIONS.matches(condition.getString("conditionType"))) {
                if (!"EqualTo".equals(condition.getString("conditionType"))) {
                    throw new IllegalArgumentException("Invalid query object. Only support EqualTo condition.");
                }
                // A missing or JSON-null fieldType skips the Text check instead of failing in
                // getInt.
                if (!condition.isNull("fieldType")
                        && FieldType.OBJECT_FIELD_TYPE_TEXT.getValue() == condition.getInt("fieldType")) {
                    throw new IllegalArgumentException("Invalid query object. Not support EqualTo condition on Text field.");
                }
                equalToCount++;
                checkSubscribeQueryCondition(equalToCount > MAX_SUBSCRIBE_FIELD_COUNT);
            }
        }
    }

    private void checkSubscribeQueryCondition(boolean invalid) {
        if (invalid) {
            throw new IllegalArgumentException("Invalid query object. Only support 1 to 5 conditions.");
        }
    }

    /**
     * The mode check throws on the caller's thread; the handle check and native query run in the
     * background, with the native call filling the ServerStatus built for it.
     */
    public Task executeServerStatusQuery() {
        if (this.mCloudDBZoneConfig.getSyncProperty() == CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_LOCAL_ONLY) {
            throw new IllegalArgumentException("Cannot query the server status in CLOUDDBZONE_LOCAL_ONLY mode.");
        }
        return Tasks.callInBackground(new Callable<ServerStatus>() {
            @Override // java.util.concurrent.Callable
            public ServerStatus call() throws AGConnectCloudDBException {
                CloudDBZone.this.checkCloudDBZoneHandle();
                ServerStatus serverStatus = ServerStatus.build();
                CloudDBZone.this.nativeServerStatusQuery(CloudDBZone.this.mNativeNSHandle, serverStatus);
                return serverStatus;
            }
        });
    }

    /**
     * Reads objects from the local store through nativeQueryUnsynced. A paginated query is
     * rejected inside the try, so that exception passes through the catch like any other failure.
     */
    public <T extends CloudDBZoneObject> Task executeQueryUnsynced(final CloudDBZoneQuery<T> cloudDBZoneQuery) {
        ArgumentChecker.checkNotNull(cloudDBZoneQuery, "CloudDBZoneQuery must not be null.");
        return Tasks.callInBackground(new Callable<CloudDBZoneSnapshot<?>>() {
            @Override // java.util.concurrent.Callable
            public CloudDBZoneSnapshot<?> call() throws AGConnectCloudDBException {
                CloudDBZone.this.checkCloudDBZoneHandle();
                FetchRequest fetchRequest = null;
                try {
                    if (!cloudDBZoneQuery.getPaginateFlag()) {
                        cloudDBZoneQuery.checkQueryConditionValidity();
                        fetchRequest = cloudDBZoneQuery.getFetchRequest();
                        long fetchHandle = fetchRequest.getFetchHandle();
                        // The object list is bound to the fetch handle, and its own handle is what
                        // the native call fills.
                        CloudDBZoneObjectList cloudDBZoneObjectList = new CloudDBZoneObjectList<>(CloudDBZone.this.mRegionName, fetchHandle);
                        CloudDBZone.this.nativeQueryUnsynced(CloudDBZone.this.mNativeNSHandle, fetchHandle, cloudDBZoneObjectList.getObjectListHandle());
                        CloudDBZoneSnapshot<?> cloudDBZoneSnapshot = new CloudDBZoneSnapshot<>();
                        cloudDBZoneSnapshot.setSnapshotObjects(cloudDBZoneObjectList);
                        cloudDBZoneSnapshot.setIsFromCloud(false);
                        // Every returned object counts as a pending write, so hasPendingWrites is
                        // true exactly when the list is non-empty.
                        cloudDBZoneSnapshot.setHasPendingWrites(cloudDBZoneObjectList.size() != 0);
                        // Destroyed here on success and by the catch on failure; if anything
                        // before getFetchRequest throws, fetchRequest is still null and nothing is
                        // destroyed.
                        fetchRequest.destroy();
                        return cloudDBZoneSnapshot;
                    }
                    throw new IllegalArgumentException("The query condition of pagination does not support query of unsynchronized objects.");
                } catch (Throwable th) {
                    if (fetchRequest != null) {
                        fetchRequest.destroy();
                    }
                    throw th;
                }
            }
        });
    }

    // Retries the transaction up to five times until it succeeds.
    private Boolean getCloudDBZoneResult(Transaction.Function function) throws AGConnectCloudDBException {
        // One Transaction is reused across attempts and released after each one, including an
        // attempt where the function declines.
        Transaction transaction = new Transaction(this);
        boolean success = false;
        int attempts = 0;
        do {
            try {
                // A false return from the caller's function ends the run at once with false and no
                // retry. A true return sends the transaction to getTransactionResult. For example,
                // native results false, false, true end after three attempts with true; five false
                // results end with false.
                if (function.apply(transaction)) {
                    success = getTransactionResult(transaction);
                    attempts++;
                    // continue jumps to the loop condition, so the attempt counter has already
                    // been incremented when the limit is tested.
                    continue;
                } else {
                    Log.w(TAG, "getCloudDBZoneResult: apply caller function failed, terminate transaction.");
                    return Boolean.FALSE;
                }
            } finally {
                // An exception from the function or the native run is not retried; the transaction
                // is released and the exception leaves the method.
                transaction.release();
            }
        } while (!success && attempts < MAX_FAILED_COUNT);
        return success;
    }

    /**
     * Checks the limits and turns each verify object into a native handle. For an empty
     * transaction it then reports success without a native call; otherwise it passes the handles
     * and the operation list to nativeRunTransaction.
     */
    private boolean getTransactionResult(Transaction transaction) throws AGConnectCloudDBException {
        // Sorting comes before the handle array is filled, so handles[i] lines up with the sorted
        // verify list that the native call receives.
        transaction.sortNeedVerifyObjects();
        // Limit violations throw here, before any native handle exists, so nothing needs
        // releasing.
        verifyTransaction(transaction);
        boolean success = false;
        List<CloudDBZoneObject> needVerifyObjects = transaction.getNeedVerifyObjects();
        int size = needVerifyObjects.size();
        long[] handles = new long[size];
        try {
            for (int i = 0; i < size; i++) {
                CloudDBZoneObject cloudDBZoneObject = needVerifyObjects.get(i);
                handles[i] = cloudDBZoneObject.generateDataMap(cloudDBZoneObject);
            }
            if (transaction.isTransactionEmpty()) {
                Log.i(TAG, "getTransactionResult: nothing need to execute in the transaction, transaction succeed.");
                success = true;
            } else {
                success = nativeRunTransaction(this.mNativeNSHandle, handles, transaction.transactionList);
                // Clearing the array keeps the finally from releasing handles already passed to
                // the native run; on the empty path and on any exception, the handles built so far
                // are released.
                handles = null;
            }
            return success;
        } finally {
            releaseObjects(handles);
        }
    }

    /**
     * Fills handles in list order and sums each object's size; the array must be at least
     * list.size() long. Slots not yet filled stay 0, and releaseObjects skips them.
     */
    private void generateNativeHandles(List<? extends CloudDBZoneObject> list, long[] handles) throws AGConnectCloudDBException {
        int size = list.size();
        long totalSize = 0;
        for (int i = 0; i < size; i++) {
            try {
                CloudDBZoneObject cloudDBZoneObject = list.get(i);
                handles[i] = cloudDBZoneObject.generateDataMap(cloudDBZoneObject);
                totalSize += cloudDBZoneObject.getObjectSize();
            } catch (IllegalArgumentException e) {
                releaseObjects(handles);
                throw e;
            }
        }
        // The total-size limit applies only to a cloud-cache zone without persistence. It is
        // 2097152 bytes (2 × 1024 × 1024). Handles already built are released before the exception.
        if (!this.mCloudDBZoneConfig.getPersistenceEnabled() && this.mCloudDBZoneConfig.getSyncProperty() == CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE && totalSize > MAX_OBJECT_LIST_CAPACITY) {
            releaseObjects(handles);
            throw new IllegalArgumentException("The capacity of objects exceeds the limit.");
        }
    }

    /**
     * Maps the field name to its schema mapping name for the query's class. The native call then
     * fills a fresh result holder with the aggregate for the policy index and aggregate code.
     */
    private <T extends Number> CloudDBZoneQuery.AggregateQueryResult<T> aggregateQuery(String fieldName, CloudDBZoneQuery<? extends CloudDBZoneObject> cloudDBZoneQuery, FetchRequest fetchRequest, CloudDBZoneQuery.CloudDBZoneQueryPolicy cloudDBZoneQueryPolicy, AggregateQueryType aggregateQueryType) throws AGConnectCloudDBException {
        CloudDBZoneQuery.AggregateQueryResult<T> aggregateQueryResult = new CloudDBZoneQuery.AggregateQueryResult<>();
        nativeAggregateQuery(this.mNativeNSHandle, fetchRequest.getFetchHandle(), CloudDBZoneObjectSchema.getMappingNameByName(fieldName, cloudDBZoneQuery.getClazz()), cloudDBZoneQueryPolicy.getIndex(), aggregateQueryType.getCode(), aggregateQueryResult);
        return aggregateQueryResult;
    }

    /**
     * Shared path for maximum, minimum and sum. Arguments are checked on the caller's thread, and
     * the Task yields the Number the native call produced, with no conversion.
     */
    private Task executeAggregateQuery(final CloudDBZoneQuery<? extends CloudDBZoneObject> cloudDBZoneQuery, final String fieldName, final CloudDBZoneQuery.CloudDBZoneQueryPolicy cloudDBZoneQueryPolicy, final AggregateQueryType aggregateQueryType) {
        verifyAggregateQueryParameter(cloudDBZoneQuery, fieldName, cloudDBZoneQueryPolicy);
        return Tasks.callInBackground(new Callable<Number>() {
            @Override // java.util.concurrent.Callable
            public Number call() throws AGConnectCloudDBException {
                CloudDBZone.this.checkCloudDBZoneHandle();
                FetchRequest fetchRequest = null;
                try {
                    // isNeedEncrypt decides, from the zone config and policy, the flag the
                    // aggregate fetch request is built with.
                    fetchRequest = cloudDBZoneQuery.getAggregateFetchRequest(fieldName, aggregateQueryType, CloudDBZone.this.mRegionName, CloudDBZone.this.mNativeNSHandle, CloudDBZone.this.isNeedEncrypt(CloudDBZone.this.mCloudDBZoneConfig, cloudDBZoneQueryPolicy));
                    return CloudDBZone.this.aggregateQuery(fieldName, cloudDBZoneQuery, fetchRequest, cloudDBZoneQueryPolicy, aggregateQueryType).getNumberResult();
                } catch (AGConnectCloudDBException e) {
                    // An INDEX_NOT_FOUND failure is rewritten with an index-specific message;
                    // other codes pass through unchanged.
                    throw CloudDBZone.this.modifyQueryExceptionMessage(cloudDBZoneQuery, aggregateQueryType.getLabel(), e);
                } finally {
                    if (fetchRequest != null) {
                        fetchRequest.destroy();
                    }
                }
            }
        });
    }

    /**
     * Accepts null and skips zero entries, so it works on partly filled arrays.
     */
    private void releaseObjects(long[] handles) {
        if (handles != null) {
            for (long handle : handles) {
                if (handle != 0) {
                    CloudDBZoneObject.releaseNativeObject(handle);
                }
            }
        }
    }

    /**
     * Null checks only; each one fails on the caller's thread before any Task is created.
     */
    private void verifyAggregateQueryParameter(CloudDBZoneQuery<? extends CloudDBZoneObject> cloudDBZoneQuery, String fieldName, CloudDBZoneQuery.CloudDBZoneQueryPolicy cloudDBZoneQueryPolicy) {
        ArgumentChecker.checkNotNull(cloudDBZoneQuery, "CloudDBZoneQuery must not be null.");
        ArgumentChecker.checkNotNull(cloudDBZoneQueryPolicy, "Query policy must not be null.");
        ArgumentChecker.checkNotNull(fieldName, "Field name must not be null.");
    }

    /**
     * Runs on the caller's thread. An empty list passes and is later answered with 0 by the
     * background callable. The single-type rule is what lets batch writes take the type name from
     * the first element.
     */
    private void verifyObjectList(List<? extends CloudDBZoneObject> list) {
        ArgumentChecker.checkNotNull(list, "The object list must not be null.");
        if (list.size() > MAX_OBJECT_LIST_SIZE) {
            throw new IllegalArgumentException("The size of object list exceeds the limit.");
        }
        if (!ObjectTypeUtil.isSameObjectType(list)) {
            throw new IllegalArgumentException("Only one object type is supported for batch operations.");
        }
    }

    private void verifyTransaction(Transaction transaction) {
        int objectCount = 0;
        // Only UPSERT and DELETE entries count, and their array lengths add up across entries. So
        // 600 upserts plus 500 deletes give 1100 and throw, even though each entry alone is under
        // 1000.
        for (AbstractMap.SimpleEntry<Integer, long[]> simpleEntry : transaction.transactionList) {
            if (simpleEntry.getKey().intValue() == Transaction.OperationType.UPSERT.getValue() || simpleEntry.getKey().intValue() == Transaction.OperationType.DELETE.getValue()) {
                objectCount += simpleEntry.getValue().length;
                if (objectCount > MAX_OBJECT_LIST_SIZE) {
                    throw new IllegalArgumentException("The size of object list exceeds the limit.");
                }
            }
        }
        // The byte limits are 2097152 (2 MiB) for written objects and 5242880 (5 MiB) for objects
        // to verify.
        if (transaction.getTransactionObjectsSize() > MAX_OBJECT_LIST_CAPACITY) {
            throw new IllegalArgumentException("The capacity of objects exceeds the limit.");
        }
        if (transaction.getNeedVerifyObjects().size() > MAX_OBJECT_LIST_SIZE) {
            throw new IllegalArgumentException("The size of object list to be verified exceeds the limit.");
        }
        if (transaction.getNeedVerifyObjectsSize() > MAX_QUERY_OBJECT_LIST_CAPACITY) {
            throw new IllegalArgumentException("The capacity of objects to be verified exceeds the limit.");
        }
    }

    /**
     * True while at least one subscription handler is still registered with this zone.
     */
    public boolean hasSnapshot() {
        return !this.listenerHandlers.isEmpty();
    }

    /**
     * Native bridge for subscriptions; the listener id comes back in listenerId[0].
     */
    private native void nativeAddSnapshotListener(long nsHandle, long fetchHandle, int policy, OnSnapshotListener<? extends CloudDBZoneObject> onSnapshotListener, String[] listenerId) throws AGConnectCloudDBException;

    private native void nativeAggregateQuery(long nsHandle, long fetchHandle, String fieldName, int policy, int aggregateType, CloudDBZoneQuery.AggregateQueryResult<? extends Number> aggregateQueryResult) throws AGConnectCloudDBException;

    /**
     * Native batch delete keyed by zone handle and object type name; its int result becomes the
     * Task value of executeDelete.
     */
    private native int nativeDelete(long nsHandle, String objectTypeName, long[] handles) throws AGConnectCloudDBException;

    private native void nativeQueryObjectList(long nsHandle, long fetchHandle, int policy, long objectListHandle, CloudDBZoneSnapshot<?> cloudDBZoneSnapshot) throws AGConnectCloudDBException;

    private native void nativeQueryUnsynced(long nsHandle, long fetchHandle, long objectListHandle) throws AGConnectCloudDBException;

    /**
     * Receives the verify handles in the sorted order getTransactionResult built, plus the
     * operation list; its boolean is the success of one attempt.
     */
    private native boolean nativeRunTransaction(long nsHandle, long[] verifyHandles, List<AbstractMap.SimpleEntry<Integer, long[]>> transactionList) throws AGConnectCloudDBException;

    private native void nativeServerStatusQuery(long nsHandle, ServerStatus serverStatus) throws AGConnectCloudDBException;

    /**
     * Native batch upsert; its int result becomes the Task value of executeUpsert.
     */
    private native int nativeUpsert(long nsHandle, String objectTypeName, long[] handles) throws AGConnectCloudDBException;

    /**
     * Same flow as executeAggregateQuery with AVG, but the result is converted to Double, and a
     * null native result becomes 0.0 instead of null.
     */
    public Task executeAverageQuery(final CloudDBZoneQuery<? extends CloudDBZoneObject> cloudDBZoneQuery, final String fieldName, final CloudDBZoneQuery.CloudDBZoneQueryPolicy cloudDBZoneQueryPolicy) {
        verifyAggregateQueryParameter(cloudDBZoneQuery, fieldName, cloudDBZoneQueryPolicy);
        return Tasks.callInBackground(new Callable<Double>() {
            @Override // java.util.concurrent.Callable
            public Double call() throws AGConnectCloudDBException {
                CloudDBZone.this.checkCloudDBZoneHandle();
                FetchRequest fetchRequest = null;
                try {
                    fetchRequest = cloudDBZoneQuery.getAggregateFetchRequest(fieldName, AggregateQueryType.AVG, CloudDBZone.this.mRegionName, CloudDBZone.this.mNativeNSHandle, CloudDBZone.this.isNeedEncrypt(CloudDBZone.this.mCloudDBZoneConfig, cloudDBZoneQueryPolicy));
                    Number numberResult = CloudDBZone.this.aggregateQuery(fieldName, cloudDBZoneQuery, fetchRequest, cloudDBZoneQueryPolicy, AggregateQueryType.AVG).getNumberResult();
                    if (numberResult != null) {
                        return numberResult.doubleValue();
                    }
                    return 0.0d;
                } catch (AGConnectCloudDBException e) {
                    // Same rewrite as modifyQueryExceptionMessage, done inline with the AVG label.
                    int code = e.getCode();
                    if (code == ErrorCode.INDEX_NOT_FOUND.getCode()) {
                        throw new AGConnectCloudDBException(CloudDBZone.this.buildErrorMsgForPaginateQuery(AggregateQueryType.AVG.getLabel(), cloudDBZoneQuery.getIndexByQueryCondition()), code);
                    }
                    throw e;
                } finally {
                    if (fetchRequest != null) {
                        fetchRequest.destroy();
                    }
                }
            }
        });
    }

    /**
     * Validation runs now on the caller's thread; building handles and the native delete run in
     * the background, and the Task yields the native count.
     */
    public Task executeDelete(final List<? extends CloudDBZoneObject> list) {
        verifyObjectList(list);
        return Tasks.callInBackground(new Callable<Integer>() {
            @Override // java.util.concurrent.Callable
            public Integer call() throws AGConnectCloudDBException {
                CloudDBZone.this.checkCloudDBZoneHandle();
                if (list.isEmpty()) {
                    Log.w(CloudDBZone.TAG, "executeDelete: the object list is empty.");
                    return 0;
                }
                long[] handles = new long[list.size()];
                // The first element's type stands for the whole list, which verifyObjectList has
                // required to share one type.
                String objectTypeName = list.get(0).getObjectTypeName();
                // On a failure inside, the handles already built are released there, so no cleanup
                // is needed here.
                CloudDBZone.this.generateNativeHandles(list, handles);
                Log.i(CloudDBZone.TAG, "executeDelete: before nativeDelete!");
                int deletedCount = CloudDBZone.this.nativeDelete(CloudDBZone.this.mNativeNSHandle, objectTypeName, handles);
                Log.i(CloudDBZone.TAG, "executeDelete: after nativeDelete!");
                return deletedCount;
            }
        });
    }

    public CloudDBZoneConfig getCloudDBZoneConfig() {
        return this.mCloudDBZoneConfig;
    }

    /**
     * Null after releaseNSResources.
     */
    public String getID() {
        return this.mCloudDBZoneID;
    }

    public Task executeMaximumQuery(CloudDBZoneQuery<? extends CloudDBZoneObject> cloudDBZoneQuery, String fieldName, CloudDBZoneQuery.CloudDBZoneQueryPolicy cloudDBZoneQueryPolicy) {
        return executeAggregateQuery(cloudDBZoneQuery, fieldName, cloudDBZoneQueryPolicy, AggregateQueryType.MAX);
    }

    public Task executeMinimalQuery(CloudDBZoneQuery<? extends CloudDBZoneObject> cloudDBZoneQuery, String fieldName, CloudDBZoneQuery.CloudDBZoneQueryPolicy cloudDBZoneQueryPolicy) {
        return executeAggregateQuery(cloudDBZoneQuery, fieldName, cloudDBZoneQueryPolicy, AggregateQueryType.MIN);
    }

    /**
     * The cloud-cache check throws on the caller's thread; the retry loop runs in the background,
     * and the Task yields its Boolean.
     */
    public Task runTransaction(final Transaction.Function function) {
        ArgumentChecker.checkNotNull(function, "Function must not be null.");
        if (this.mCloudDBZoneConfig.getSyncProperty() != CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE) {
            throw new IllegalArgumentException("Transaction is supported only in cloud cache mode.");
        }
        return Tasks.callInBackground(new Callable<Boolean>() {
            @Override // java.util.concurrent.Callable
            public Boolean call() throws AGConnectCloudDBException {
                CloudDBZone.this.checkCloudDBZoneHandle();
                return CloudDBZone.this.getCloudDBZoneResult(function);
            }
        });
    }

    public Task executeSumQuery(CloudDBZoneQuery<? extends CloudDBZoneObject> cloudDBZoneQuery, String fieldName, CloudDBZoneQuery.CloudDBZoneQueryPolicy cloudDBZoneQueryPolicy) {
        return executeAggregateQuery(cloudDBZoneQuery, fieldName, cloudDBZoneQueryPolicy, AggregateQueryType.SUM);
    }

    /**
     * Same flow as executeDelete, ending in nativeUpsert and its count.
     */
    public Task executeUpsert(final List<? extends CloudDBZoneObject> list) {
        verifyObjectList(list);
        return Tasks.callInBackground(new Callable<Integer>() {
            @Override // java.util.concurrent.Callable
            public Integer call() throws AGConnectCloudDBException {
                CloudDBZone.this.checkCloudDBZoneHandle();
                if (list.isEmpty()) {
                    Log.w(CloudDBZone.TAG, "executeUpsert: objectList is empty when executeUpsert!");
                    return 0;
                }
                long[] handles = new long[list.size()];
                String objectTypeName = list.get(0).getObjectTypeName();
                CloudDBZone.this.generateNativeHandles(list, handles);
                Log.i(CloudDBZone.TAG, "executeUpsert: before nativeUpsert!");
                int upsertedCount = CloudDBZone.this.nativeUpsert(CloudDBZone.this.mNativeNSHandle, objectTypeName, handles);
                Log.i(CloudDBZone.TAG, "executeUpsert: after nativeUpsert!");
                return upsertedCount;
            }
        });
    }

    /**
     * Clears only these two Java fields; afterwards every handle-checked operation fails with
     * IllegalArgumentException.
     */
    public void releaseNSResources() {
        this.mNativeNSHandle = 0;
        this.mCloudDBZoneID = null;
    }

    /**
     * Wraps the object in a one-element list so it takes the same list checks and background path.
     */
    public Task executeDelete(CloudDBZoneObject cloudDBZoneObject) {
        ArgumentChecker.checkNotNull(cloudDBZoneObject, "CloudDBZoneObject must not be null.");
        ArrayList objects = new ArrayList(1);
        objects.add(cloudDBZoneObject);
        return executeDelete(objects);
    }

    /**
     * Like executeAggregateQuery with COUNT, but the result is converted to Long, and the Task
     * yields null when the native call sets no result.
     */
    public Task executeCountQuery(final CloudDBZoneQuery<? extends CloudDBZoneObject> cloudDBZoneQuery, final String fieldName, final CloudDBZoneQuery.CloudDBZoneQueryPolicy cloudDBZoneQueryPolicy) {
        verifyAggregateQueryParameter(cloudDBZoneQuery, fieldName, cloudDBZoneQueryPolicy);
        return Tasks.callInBackground(new Callable<Long>() {
            @Override // java.util.concurrent.Callable
            public Long call() throws AGConnectCloudDBException {
                CloudDBZone.this.checkCloudDBZoneHandle();
                FetchRequest fetchRequest = null;
                try {
                    fetchRequest = cloudDBZoneQuery.getAggregateFetchRequest(fieldName, AggregateQueryType.COUNT, CloudDBZone.this.mRegionName, CloudDBZone.this.mNativeNSHandle, CloudDBZone.this.isNeedEncrypt(CloudDBZone.this.mCloudDBZoneConfig, cloudDBZoneQueryPolicy));
                    Number numberResult = CloudDBZone.this.aggregateQuery(fieldName, cloudDBZoneQuery, fetchRequest, cloudDBZoneQueryPolicy, AggregateQueryType.COUNT).getNumberResult();
                    if (numberResult != null) {
                        return numberResult.longValue();
                    }
                    return null;
                } catch (AGConnectCloudDBException e) {
                    throw CloudDBZone.this.modifyQueryExceptionMessage(cloudDBZoneQuery, AggregateQueryType.COUNT.getLabel(), e);
                } finally {
                    if (fetchRequest != null) {
                        fetchRequest.destroy();
                    }
                }
            }
        });
    }

    /**
     * Builds the query condition in the background before creating the fetch request. The native
     * call then fills both the object list and the snapshot for the chosen policy.
     */
    public <T extends CloudDBZoneObject> Task executeQuery(final CloudDBZoneQuery<T> cloudDBZoneQuery, final CloudDBZoneQuery.CloudDBZoneQueryPolicy cloudDBZoneQueryPolicy) {
        ArgumentChecker.checkNotNull(cloudDBZoneQuery, "CloudDBZoneQuery must not be null.");
        ArgumentChecker.checkNotNull(cloudDBZoneQueryPolicy, "Query policy must not be null.");
        return Tasks.callInBackground(new Callable<CloudDBZoneSnapshot<T>>() {
            @Override // java.util.concurrent.Callable
            public CloudDBZoneSnapshot<T> call() throws AGConnectCloudDBException {
                CloudDBZone.this.checkCloudDBZoneHandle();
                CloudDBZoneSnapshot<T> cloudDBZoneSnapshot = new CloudDBZoneSnapshot<>();
                // Runs before the try, so a failure here leaves no fetch request to destroy and
                // skips the index-message rewrite.
                cloudDBZoneQuery.generateQueryCondition(CloudDBZone.this.mRegionName, CloudDBZone.this.mNativeNSHandle, CloudDBZone.this.isNeedEncrypt(CloudDBZone.this.mCloudDBZoneConfig, cloudDBZoneQueryPolicy));
                FetchRequest fetchRequest = null;
                try {
                    fetchRequest = cloudDBZoneQuery.getFetchRequest();
                    long fetchHandle = fetchRequest.getFetchHandle();
                    CloudDBZoneObjectList<T> cloudDBZoneObjectList = new CloudDBZoneObjectList<>(CloudDBZone.this.mRegionName, fetchHandle);
                    CloudDBZone.this.nativeQueryObjectList(CloudDBZone.this.mNativeNSHandle, fetchHandle, cloudDBZoneQueryPolicy.getIndex(), cloudDBZoneObjectList.getObjectListHandle(), cloudDBZoneSnapshot);
                    Log.i(CloudDBZone.TAG, "executeQuery: after native query.");
                    cloudDBZoneSnapshot.setSnapshotObjects(cloudDBZoneObjectList);
                    return cloudDBZoneSnapshot;
                } catch (AGConnectCloudDBException e) {
                    // An empty label makes the rewritten message start with "query with
                    // pagination".
                    throw CloudDBZone.this.modifyQueryExceptionMessage(cloudDBZoneQuery, "", e);
                } finally {
                    if (fetchRequest != null) {
                        fetchRequest.destroy();
                    }
                }
            }
        });
    }

    public Task executeUpsert(CloudDBZoneObject cloudDBZoneObject) {
        ArgumentChecker.checkNotNull(cloudDBZoneObject, "CloudDBZoneObject must not be null.");
        ArrayList objects = new ArrayList(1);
        objects.add(cloudDBZoneObject);
        return executeUpsert(objects);
    }

    /**
     * Performs the same removal as the callback, for callers holding a handler directly.
     */
    public void remove(ListenerHandler listenerHandler) {
        this.listenerHandlers.remove(listenerHandler);
    }

    /**
     * Runs entirely on the caller's thread, unlike the query methods. It returns a handler that is
     * already registered in listenerHandlers.
     */
    public <T extends CloudDBZoneObject> ListenerHandler subscribeSnapshot(CloudDBZoneQuery<T> cloudDBZoneQuery, CloudDBZoneQuery.CloudDBZoneQueryPolicy cloudDBZoneQueryPolicy, OnSnapshotListener<T> onSnapshotListener) throws AGConnectCloudDBException {
        ArgumentChecker.checkNotNull(cloudDBZoneQuery, "CloudDBZoneQuery must not be null.");
        ArgumentChecker.checkNotNull(onSnapshotListener, "Listener must not be null.");
        ArgumentChecker.checkNotNull(cloudDBZoneQueryPolicy, "Query policy must not be null.");
        if (this.mCloudDBZoneConfig.getSyncProperty() != CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE) {
            throw new IllegalArgumentException("Snapshot only support cloud cache mode.");
        }
        if (cloudDBZoneQueryPolicy == CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_LOCAL_ONLY) {
            throw new IllegalArgumentException("Invalid query policy because POLICY_QUERY_FROM_LOCAL_ONLY is not supported.");
        }
        checkCloudDBZoneHandle();
        cloudDBZoneQuery.generateQueryCondition(this.mRegionName, this.mNativeNSHandle, isNeedEncrypt(this.mCloudDBZoneConfig, cloudDBZoneQueryPolicy));
        FetchRequest fetchRequest = cloudDBZoneQuery.getFetchRequest();
        try {
            // Validates the JSON form of the generated condition before it becomes a snapshot
            // condition; malformed JSON turns into an IllegalArgumentException with no message.
            checkSubscribeQuery(fetchRequest.getQueryCondition());
            fetchRequest.generateSnapshotCondition();
            // One-slot array used as an out parameter, so the native call can return the listener
            // id.
            String[] listenerId = new String[1];
            nativeAddSnapshotListener(this.mNativeNSHandle, fetchRequest.getFetchHandle(), cloudDBZoneQueryPolicy.getIndex(), onSnapshotListener, listenerId);
            ListenerHandler listenerHandler = new ListenerHandler(this.mRegionName, this.mNativeNSHandle, listenerId[0], this.callBack);
            this.listenerHandlers.add(listenerHandler);
            return listenerHandler;
        } catch (JSONException unused) {
            throw new IllegalArgumentException();
        } finally {
            // Destroyed even after a successful subscription, once the native listener has been
            // added.
            fetchRequest.destroy();
        }
    }

    /**
     * Returns false in two cases: a non-persistent cloud-cache zone queried with
     * POLICY_QUERY_FROM_LOCAL_ONLY, or a local-only zone with persistence on. For example, a
     * persistent cloud-cache zone gives true with any policy, and a non-persistent local-only zone
     * also gives true.
     */
    private boolean isNeedEncrypt(CloudDBZoneConfig cloudDBZoneConfig, CloudDBZoneQuery.CloudDBZoneQueryPolicy cloudDBZoneQueryPolicy) {
        return (cloudDBZoneConfig.getPersistenceEnabled() || cloudDBZoneConfig.getSyncProperty() != CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE || cloudDBZoneQueryPolicy != CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_LOCAL_ONLY) && (cloudDBZoneConfig.getSyncProperty() != CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_LOCAL_ONLY || !cloudDBZoneConfig.getPersistenceEnabled());
    }

    /**
     * Returns the same exception object for any code other than INDEX_NOT_FOUND. For that code it
     * builds a new exception with the same code and a message naming the index the query condition
     * maps to.
     */
    private AGConnectCloudDBException modifyQueryExceptionMessage(CloudDBZoneQuery<? extends CloudDBZoneObject> cloudDBZoneQuery, String label, AGConnectCloudDBException exception) {
        int code = exception.getCode();
        if (code != ErrorCode.INDEX_NOT_FOUND.getCode()) {
            return exception;
        }
        return new AGConnectCloudDBException(buildErrorMsgForPaginateQuery(label, cloudDBZoneQuery.getIndexByQueryCondition()), code);
    }

    /**
     * With label L and index name idx, the result is "query L with pagination from the cloud
     * database failed: idx no such index for query."; an empty label drops L and its trailing
     * space.
     */
    private String buildErrorMsgForPaginateQuery(String label, String indexName) {
        StringBuilder sb = new StringBuilder();
        sb.append("query ");
        if (!label.isEmpty()) {
            sb.append(label);
            sb.append(' ');
        }
        sb.append("with pagination from the cloud database failed: ");
        sb.append(indexName);
        sb.append(" no such index for query.");
        return sb.toString();
    }
}

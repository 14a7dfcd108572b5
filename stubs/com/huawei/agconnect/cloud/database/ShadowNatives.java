// Stand-in for the native library naturalbase_cloud_jni: Robolectric shadows that serve every native of the cloud database over NativeStore.
package com.huawei.agconnect.cloud.database;

import com.huawei.agconnect.cloud.database.exceptions.AGConnectCloudDBException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import core.RoutePolicy;

/**
 * The shadows, one per class with natives; robolectric.properties names each of them.
 */
public final class ShadowNatives {
    private ShadowNatives() {
    }

    private static NativeStore.Instance instanceOf(AGConnectCloudDB cloudDB) {
        String region = ((RoutePolicy) NativeStore.getField(cloudDB, "routePolicy")).getName();
        synchronized (NativeStore.INSTANCES) {
            return NativeStore.INSTANCES.get(region);
        }
    }

    @Implements(value = AGConnectCloudDB.class, isInAndroidSdk = false)
    public static class ShadowCloudDB {
        @RealObject
        private AGConnectCloudDB real;

        @Implementation
        protected static void nativeGetInstance(CertificateService certificateService, String ver, String storagePath,
                String region, String defaultRegion) {
            synchronized (NativeStore.INSTANCES) {
                NativeStore.INSTANCES.computeIfAbsent(region, NativeStore.Instance::new).certificateService =
                        certificateService;
            }
        }

        @Implementation
        protected void nativeCreateObjectType(long[] schemasPtr, long version) {
            NativeStore.Instance instance = instanceOf(real);
            synchronized (instance) {
                for (long ptr : schemasPtr) {
                    NativeStore.SchemaRec schema = NativeStore.get(ptr);
                    instance.schemas.put(schema.name, schema);
                }
            }
        }

        /**
         * A zone that this instance never made opens only when creating is allowed. A cloud cache
         * zone needs the gateway and a certificate from CertificateService.
         */
        @Implementation
        protected void nativeOpenNaturalStore(boolean isAllowToCreate, long ptr, CloudDBZone zone, String path,
                boolean isAsync) throws AGConnectCloudDBException {
            NativeStore.Instance instance = instanceOf(real);
            NativeStore.ConfigRec config = NativeStore.get(ptr);
            synchronized (instance) {
                NativeStore.Zone store = instance.zones.get(config.name);
                if (store == null && !isAllowToCreate) {
                    throw new AGConnectCloudDBException("The CloudDBZone " + config.name + " does not exist.",
                            NativeStore.ERROR_NOT_FOUND);
                }
                if (config.syncProperty == CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE.ordinal()) {
                    AppInfo appInfo = instance.certificateService.getAppInfo();
                    String certPath = instance.certificateService.getCertPath();
                    String[] certs = certPath.isEmpty() ? null : new File(certPath).list((dir, name) -> name.endsWith(".pem"));
                    // This stub judges the cloud reachable when the domain URL is non-empty and
                    // the cert path holds at least one .pem file. It opens no connection to the
                    // gateway here.
                    if (appInfo.getDomainURL().isEmpty() || certs == null || certs.length == 0) {
                        throw new AGConnectCloudDBException("Can not reach the cloud: no gateway or certificate.",
                                NativeStore.ERROR_NETWORK);
                    }
                }
                if (store == null || store.db == null) {
                    store = new NativeStore.Zone(instance, config);
                    store.open(path);
                    instance.zones.put(config.name, store);
                }
                NativeStore.setField(zone, "mNativeNSHandle", NativeStore.put(store));
                NativeStore.setField(zone, "mCloudDBZoneID", config.name);
            }
        }

        @Implementation
        protected void nativeCloseNaturalStore(String nsName) throws AGConnectCloudDBException {
            NativeStore.Instance instance = instanceOf(real);
            synchronized (instance) {
                NativeStore.Zone zone = instance.zones.get(nsName);
                if (zone == null || zone.db == null) {
                    throw new AGConnectCloudDBException("The CloudDBZone " + nsName + " is not open.", NativeStore.ERROR_NOT_FOUND);
                }
                zone.db.close();
                zone.db = null;
            }
        }

        /**
         * Removes the zone and its data; an open zone must be closed first.
         */
        @Implementation
        protected void nativeDeleteNaturalStore(String nsName, String path) throws AGConnectCloudDBException {
            NativeStore.Instance instance = instanceOf(real);
            synchronized (instance) {
                NativeStore.Zone zone = instance.zones.get(nsName);
                if (zone != null && zone.db != null) {
                    throw new AGConnectCloudDBException("The CloudDBZone " + nsName + " is open, close it first.",
                            NativeStore.ERROR_GENERAL);
                }
                instance.zones.remove(nsName);
                android.database.sqlite.SQLiteDatabase.deleteDatabase(new File(path));
            }
        }

        @Implementation
        protected void nativeGetNaturalStoreConfigs(List<CloudDBZoneConfig> nsConfigs) {
            NativeStore.Instance instance = instanceOf(real);
            synchronized (instance) {
                for (NativeStore.Zone zone : instance.zones.values()) {
                    CloudDBZoneConfig config = new CloudDBZoneConfig(zone.config.name,
                            CloudDBZoneConfig.CloudDBZoneSyncProperty.values()[zone.config.syncProperty],
                            CloudDBZoneConfig.CloudDBZoneAccessProperty.CLOUDDBZONE_PUBLIC);
                    config.setPersistenceEnabled(zone.config.persistenceEnabled);
                    nsConfigs.add(config);
                }
            }
        }

        /**
         * Sets the user key; replacing a key needs the old one and tells the event listeners. The
         * strong check wants 8 or more characters with upper and lower case letters and digits.
         */
        @Implementation
        protected void nativeSetUserKey(String userKey, String oldKey, boolean isStrongCheckUserKey)
                throws AGConnectCloudDBException {
            NativeStore.Instance instance = instanceOf(real);
            if (isStrongCheckUserKey && !(userKey.length() >= 8 && userKey.matches(".*[a-z].*")
                    && userKey.matches(".*[A-Z].*") && userKey.matches(".*[0-9].*"))) {
                throw new AGConnectCloudDBException("The user key is too weak.", NativeStore.ERROR_KEY);
            }
            boolean changed;
            synchronized (instance) {
                if (instance.userKey != null && !instance.userKey.equals(userKey) && !instance.userKey.equals(oldKey)) {
                    throw new AGConnectCloudDBException("The old user key is wrong.", NativeStore.ERROR_KEY);
                }
                changed = instance.userKey != null && !instance.userKey.equals(userKey);
                instance.userKey = userKey;
            }
            if (changed) {
                for (AGConnectCloudDB.EventListener listener : instance.eventListeners) {
                    listener.onEvent(AGConnectCloudDB.EventType.USER_KEY_CHANGED);
                }
            }
        }

        /**
         * A new data key needs a user key to protect it; each key listener is asked whether to fetch it.
         */
        @Implementation
        protected void nativeUpdateDataEncryptionKey() throws AGConnectCloudDBException {
            NativeStore.Instance instance = instanceOf(real);
            if (instance.userKey == null) {
                throw new AGConnectCloudDBException("No user key is set.", NativeStore.ERROR_KEY);
            }
            for (AGConnectCloudDB.OnDataEncryptionKeyChangeListener listener : instance.keyListeners) {
                listener.needFetchDataEncryptionKey();
            }
        }

        @Implementation
        protected void nativeEnableNetwork(String nsName) {
            NativeStore.Instance instance = instanceOf(real);
            synchronized (instance) {
                instance.networkDisabled.remove(nsName);
                NativeStore.Zone zone = instance.zones.get(nsName);
                if (zone != null && zone.db != null) {
                    zone.sync();
                    try {
                        zone.notifySubscriptions();
                    } catch (AGConnectCloudDBException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        @Implementation
        protected void nativeDisableNetwork(String nsName) {
            NativeStore.Instance instance = instanceOf(real);
            synchronized (instance) {
                instance.networkDisabled.add(nsName);
            }
        }

        @Implementation
        protected void nativeAddEventListener(AGConnectCloudDB.EventListener eventListener) {
            instanceOf(real).eventListeners.add(eventListener);
        }

        @Implementation
        protected void nativeAddDataEncryptionKeyListener(AGConnectCloudDB.OnDataEncryptionKeyChangeListener listener) {
            instanceOf(real).keyListeners.add(listener);
        }
    }

    @Implements(value = CloudDBZone.class, isInAndroidSdk = false)
    public static class ShadowZone {
        @Implementation
        protected int nativeUpsert(long nsHandle, String typeName, long[] handles) throws AGConnectCloudDBException {
            NativeStore.Zone zone = NativeStore.get(nsHandle);
            synchronized (zone.instance) {
                return zone.write(Collections.singletonList(
                        new AbstractMap.SimpleEntry<>(Transaction.OperationType.UPSERT.getValue(), handles)));
            }
        }

        @Implementation
        protected int nativeDelete(long nsHandle, String typeName, long[] handles) throws AGConnectCloudDBException {
            NativeStore.Zone zone = NativeStore.get(nsHandle);
            synchronized (zone.instance) {
                return zone.write(Collections.singletonList(
                        new AbstractMap.SimpleEntry<>(Transaction.OperationType.DELETE.getValue(), handles)));
            }
        }

        /**
         * A cloud-only query needs the zone's network; the objects come from the cloud unless the
         * policy is local-only or the network is off.
         */
        @Implementation
        protected void nativeQueryObjectList(long nsHandle, long fetchHandle, int policy, long listHandle,
                CloudDBZoneSnapshot<?> snapshot) throws AGConnectCloudDBException {
            NativeStore.Zone zone = NativeStore.get(nsHandle);
            NativeStore.ListRec list = NativeStore.get(listHandle);
            synchronized (zone.instance) {
                boolean local = policy == CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_LOCAL_ONLY.getIndex();
                boolean cloud = zone.isCloudCache() && !zone.isPending();
                if (policy == CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_CLOUD_ONLY.getIndex() && !cloud) {
                    throw new AGConnectCloudDBException("The cloud can not be reached from this CloudDBZone.",
                            NativeStore.ERROR_NETWORK);
                }
                // The rows come from zone.rows for every policy, so the policy only decides the
                // cloud-only check and the isFromCloud flag. This stub never sends the query to a
                // server, unlike the real library, which fetches results from the Cloud DB server
                // for cloud policies.
                List<Map<String, Object>> rows = zone.rows(list.fetch, false);
                list.objects.addAll(zone.toObjects(list.fetch, rows));
                snapshot.setIsFromCloud(cloud && !local);
                snapshot.setHasPendingWrites(zone.isPending() && !zone.rows(list.fetch, true).isEmpty());
            }
        }

        @Implementation
        protected void nativeQueryUnsynced(long nsHandle, long fetchHandle, long listHandle) throws AGConnectCloudDBException {
            NativeStore.Zone zone = NativeStore.get(nsHandle);
            NativeStore.ListRec list = NativeStore.get(listHandle);
            synchronized (zone.instance) {
                list.objects.addAll(zone.toObjects(list.fetch, zone.rows(list.fetch, true)));
            }
        }

        @Implementation
        protected void nativeAggregateQuery(long nsHandle, long fetchHandle, String fieldName, int policy, int type,
                CloudDBZoneQuery.AggregateQueryResult<? extends Number> result) throws AGConnectCloudDBException {
            NativeStore.Zone zone = NativeStore.get(nsHandle);
            synchronized (zone.instance) {
                Number value = zone.aggregate(NativeStore.get(fetchHandle), fieldName, AggregateQueryType.values()[type].getLabel());
                NativeStore.setField(result, "numberResult", value);
            }
        }

        /**
         * The server's time is the stand-in's clock; the server is out of reach while the zone's
         * network is off.
         */
        @Implementation
        protected void nativeServerStatusQuery(long nsHandle, ServerStatus serverStatus) throws AGConnectCloudDBException {
            NativeStore.Zone zone = NativeStore.get(nsHandle);
            if (zone.isPending()) {
                throw new AGConnectCloudDBException("The server can not be reached: the network is disabled.",
                        NativeStore.ERROR_NETWORK);
            }
            NativeStore.setField(serverStatus, "serverTimestamp", NativeStore.now());
        }

        /**
         * The listener gets its first snapshot at once.
         */
        @Implementation
        protected void nativeAddSnapshotListener(long nsHandle, long fetchHandle, int policy,
                OnSnapshotListener<? extends CloudDBZoneObject> listener, String[] listenerId)
                throws AGConnectCloudDBException {
            NativeStore.Zone zone = NativeStore.get(nsHandle);
            synchronized (zone.instance) {
                listenerId[0] = "listener" + NativeStore.put(listener);
                zone.subscriptions.put(listenerId[0], new NativeStore.Subscription(NativeStore.get(fetchHandle), listener));
                zone.notifySubscriptions();
            }
        }

        /**
         * Applies the operations only while every object read in the transaction is unchanged; takes
         * over the handles of those objects.
         */
        @Implementation
        protected boolean nativeRunTransaction(long nsHandle, long[] verifyHandles,
                List<AbstractMap.SimpleEntry<Integer, long[]>> operations) throws AGConnectCloudDBException {
            NativeStore.Zone zone = NativeStore.get(nsHandle);
            try {
                synchronized (zone.instance) {
                    if (!zone.unchanged(verifyHandles)) {
                        return false;
                    }
                    zone.write(operations);
                    return true;
                }
            } finally {
                for (long handle : verifyHandles) {
                    NativeStore.free(handle);
                }
            }
        }
    }

    @Implements(className = "com.huawei.agconnect.cloud.database.CloudDBZoneObjectSchema", isInAndroidSdk = false)
    public static class ShadowSchema {
        @Implementation
        protected static long nativeCreateSchema(String schemaName, String schemaQualifiedName) {
            return NativeStore.put(new NativeStore.SchemaRec(schemaName));
        }

        @Implementation
        protected static void nativeAddFieldInfo(long schemaPtr, long fieldInfoHandle) {
            ((NativeStore.SchemaRec) NativeStore.get(schemaPtr)).fields.add(NativeStore.get(fieldInfoHandle));
        }

        @Implementation
        protected static String nativeGetSchemaName(long schemaPtr) {
            return ((NativeStore.SchemaRec) NativeStore.get(schemaPtr)).name;
        }
    }

    @Implements(className = "com.huawei.agconnect.cloud.database.CloudDBZoneObjectSchema$FieldInfo", isInAndroidSdk = false)
    public static class ShadowFieldInfo {
        private static NativeStore.FieldRec field(long handle) {
            return NativeStore.get(handle);
        }

        @Implementation
        protected long nativeCreateFieldInfo() {
            return NativeStore.put(new NativeStore.FieldRec());
        }

        @Implementation
        protected String nativeGetFieldName(long handle) {
            return field(handle).name;
        }

        @Implementation
        protected int nativeGetFieldType(long handle) {
            return field(handle).type;
        }

        @Implementation
        protected boolean nativeIsNotNull(long handle) {
            return field(handle).notNull;
        }

        @Implementation
        protected boolean nativeIsPrimeKey(long handle) {
            return field(handle).primaryKey;
        }

        @Implementation
        protected boolean nativeGetEncrypted(long handle) {
            return field(handle).encrypted;
        }

        @Implementation
        protected void nativeSetDefaultValue(long handle, long valueHandle) {
            field(handle).defaultValue = ((Object[]) NativeStore.get(valueHandle))[1];
            NativeStore.free(valueHandle);
        }

        @Implementation
        protected void nativeSetEncrypted(long handle, boolean isEncrypted) {
            field(handle).encrypted = isEncrypted;
        }

        @Implementation
        protected void nativeSetFieldName(long handle, String fieldName) {
            field(handle).name = fieldName;
        }

        @Implementation
        protected void nativeSetFieldType(long handle, int fieldType) {
            field(handle).type = fieldType;
        }

        @Implementation
        protected void nativeSetNotNull(long handle, boolean isNotNull) {
            field(handle).notNull = isNotNull;
        }

        @Implementation
        protected void nativeSetPrimeKey(long handle, boolean isPrimary) {
            field(handle).primaryKey = isPrimary;
        }
    }

    @Implements(className = "com.huawei.agconnect.cloud.database.DataValue", isInAndroidSdk = false)
    public static class ShadowDataValue {
        @Implementation
        protected static long nativeCreate(int fieldType, Object value) {
            return NativeStore.put(new Object[] {fieldType, value});
        }

        /**
         * The value encrypted with AES-GCM under a key made from the cipher strings, as Base64.
         */
        @Implementation
        protected static String nativeEncryptedObject(String authCipher, long time, String cipherValue, String identify,
                int fieldType, Object value) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] key = digest.digest((authCipher + cipherValue).getBytes(StandardCharsets.UTF_8));
                byte[] iv = Arrays.copyOf(digest.digest((identify + time).getBytes(StandardCharsets.UTF_8)), 12);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
                return Base64.getEncoder().encodeToString(cipher.doFinal(String.valueOf(value).getBytes(StandardCharsets.UTF_8)));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Implements(value = CloudDBZoneConfig.class, isInAndroidSdk = false)
    public static class ShadowConfig {
        @Implementation
        protected static long nativeCreate(String name, int syncProperty, int accessProperty, boolean persistenceEnabled) {
            NativeStore.ConfigRec config = new NativeStore.ConfigRec();
            config.name = name;
            config.syncProperty = syncProperty;
            config.persistenceEnabled = persistenceEnabled;
            return NativeStore.put(config);
        }

        @Implementation
        protected static void nativeDestroy(long handle) {
            NativeStore.free(handle);
        }
    }

    @Implements(value = CloudDBZoneObject.class, isInAndroidSdk = false)
    public static class ShadowObject {
        @Implementation
        protected static long nativeCreateObject(String objectTypeName) {
            return NativeStore.put(new NativeStore.ObjRec(objectTypeName));
        }

        @Implementation
        protected static void nativePutValue(long handle, String fieldName, Object value) {
            ((NativeStore.ObjRec) NativeStore.get(handle)).values.put(fieldName, value);
        }

        @Implementation
        protected static void nativeRelease(long handle) {
            NativeStore.free(handle);
        }
    }

    @Implements(value = CloudDBZoneObjectList.class, isInAndroidSdk = false)
    public static class ShadowObjectList {
        @Implementation
        protected static long nativeCreate(long fetchHandle) {
            return NativeStore.put(new NativeStore.ListRec(NativeStore.get(fetchHandle)));
        }

        @Implementation
        protected static int nativeSize(long handle) {
            return ((NativeStore.ListRec) NativeStore.get(handle)).objects.size();
        }

        @Implementation
        protected static Object nativeGet(long handle, int index) {
            return ((NativeStore.ListRec) NativeStore.get(handle)).objects.get(index);
        }
    }

    @Implements(value = FetchRequest.class, isInAndroidSdk = false)
    public static class ShadowFetchRequest {
        @Implementation
        protected static long nativeCreate(String objectTypeName, String className, String condition,
                Object[] selectionArgs, String order, int limit, int offset, String paginateType, long paginateObject,
                String queryCondition) {
            NativeStore.FetchRec fetch = new NativeStore.FetchRec();
            fetch.typeName = objectTypeName;
            fetch.className = className;
            fetch.condition = condition;
            fetch.args = selectionArgs;
            fetch.order = order;
            fetch.limit = limit;
            fetch.offset = offset;
            fetch.paginateType = paginateType;
            if (paginateObject != 0) {
                fetch.anchor = NativeStore.get(paginateObject);
                NativeStore.free(paginateObject);
            }
            try {
                fetch.queryCondition = new JSONObject(queryCondition);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return NativeStore.put(fetch);
        }

        /**
         * The stand-in runs a subscription's SQL again after each write instead of matching these.
         */
        @Implementation
        protected static void nativeAddSnapshotCondition(long handle, String label, String fieldName, long value) {
            NativeStore.free(value);
        }

        @Implementation
        protected static void nativeDestroy(long handle) {
            NativeStore.free(handle);
        }
    }

    @Implements(value = ListenerHandler.class, isInAndroidSdk = false)
    public static class ShadowListenerHandler {
        @Implementation
        protected static void nativeRemoveSnapshotListener(long nsHandle, String listenerId) {
            NativeStore.Zone zone = NativeStore.get(nsHandle);
            synchronized (zone.instance) {
                zone.subscriptions.remove(listenerId);
                NativeStore.free(Long.parseLong(listenerId.substring("listener".length())));
            }
        }
    }
}

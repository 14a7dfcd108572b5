package com.huawei.agconnect.cloud.database;

import android.content.Context;
import android.util.Log;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.cloud.database.exceptions.AGConnectCloudDBException;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import core.AppInstance;
import core.RoutePolicy;

import tasks.Task;
import tasks.Tasks;

/**
 * The cloud database (AGConnectCloudDB) facilitates data operations on databases.
 * Purpose of this class is to provide entry to the database and initialize operations such as managing the object types,
 * create database zone.
 */
public class AGConnectCloudDB {
    private static final String TAG = "AGConnectCloudDB";

    private static final String LIBRARY_NATURALBASE_CLOUD = "naturalbase_cloud_jni";

    /**
     * createObjectType accepts only an ObjectTypeInfo whose format version is exactly 2. Any other
     * value is rejected before native code is called.
     */
    private static final int CURRENT_FORMAT_VERSION = 2;

    /**
     * Guards the check-then-create in getInstance. Without it, two threads could both miss the map
     * and both run nativeGetInstance for the same key.
     */
    private static final Object LOCK = new Object();

    /**
     * Holds one instance per route policy. Entries are added but never removed here, so an instance
     * lives as long as the process.
     */
    private static final Map<RoutePolicy, AGConnectCloudDB> CLOUDDB_MAP =
            new ConcurrentHashMap<RoutePolicy, AGConnectCloudDB>();

    /**
     * Set only by initialize, and getInstance refuses to run while it is null or empty. It holds
     * the parent directory of the platform database file, not the file itself.
     */
    private static String sDatabasePath;

    private final RoutePolicy routePolicy;

    /**
     * Becomes true only after nativeCreateObjectType returns without throwing, and nothing here
     * resets it. It is volatile so a zone opened on another thread, as with openCloudDBZone2, sees
     * the update.
     */
    private volatile boolean isCreateObjectTypeSuccess = false;

    /**
     * Every CloudDBZone opened through this instance is created with this value.
     */
    private volatile String mRegionName = "UNKNOWN";

    private AGConnectCloudDB(RoutePolicy policy, String defaultRegionName) {
        routePolicy = policy;
        mRegionName = defaultRegionName;
    }

    static {
        // A failed load is only logged, so the class still initialises. Any later native call then
        // throws UnsatisfiedLinkError instead.
        try {
            System.loadLibrary(LIBRARY_NATURALBASE_CLOUD);
        } catch (Throwable e) {
            Log.e(TAG, "Load jni library failed for: " + e.getMessage());
        }
    }

    /**
     * This interface is only used to set up an event listener.
     */
    public interface EventListener {
        /**
         * This interface is only used to make an async onEvent method call.
         *
         * @param eventType event type
         */
        void onEvent(EventType eventType);
    }

    public enum EventType {
        // used to designate the event of the user key changed.
        USER_KEY_CHANGED
    }

    /**
     * This interface is only used to set up an listener.
     */
    public interface OnDataEncryptionKeyChangeListener {
        /**
         * Tells whether the data encryption key needs to be fetched.
         *
         * @return true if the data encryption key needs to be fetched
         */
        boolean needFetchDataEncryptionKey();
    }

    /**
     * This guard means initialize(Context) must run before any getInstance call.
     */
    private static void checkDatabasePath() {
        if (sDatabasePath == null || sDatabasePath.isEmpty()) {
            throw new IllegalStateException("Should call initialize first.");
        }
    }

    /**
     * Canonical form resolves symbolic links. Only the parent directory is kept by initialize, so
     * the "privatedefault" name just locates the platform's database directory.
     */
    private static String getDatabasePath(Context context) {
        try {
            final File file = context.getDatabasePath("privatedefault");
            return file.getCanonicalPath();
        } catch (IOException e) {
            Log.e(TAG, "getDatabasePath: get database canonical path failed.");
            throw new IllegalStateException("Failed to get database path.");
        }
    }

    private static native void nativeGetInstance(
            CertificateService certificateService, String ver, String storagePath, String region, String defaultRegion);

    /**
     * Zones of the unknown route policy sit directly under the database directory. Any other key gets a
     * subdirectory from getName(), lower-cased with Locale.ENGLISH so the device locale cannot change
     * it. For example, a getName() of "XY" gives File.separator + "xy".
     */
    private static String getRegionPath(RoutePolicy region) {
        if (RoutePolicy.UNKNOWN.equals(region)) {
            return "";
        }
        return File.separator + region.getName().toLowerCase(Locale.ENGLISH);
    }

    /**
     * Get instance of {@link AGConnectCloudDB}
     *
     * @return instance of {@link AGConnectCloudDB}
     */
    @Deprecated
    public static AGConnectCloudDB getInstance() {
        // This deprecated overload uses the default instance and the default auth object.
        final AppInstance instance = AppInstance.getInstance();
        final AGConnectAuth auth = AGConnectAuth.getInstance();
        return getInstance(instance, auth);
    }

    /**
     * Get instance of {@link AGConnectCloudDB}
     *
     * @return instance of {@link AGConnectCloudDB}
     */
    public static AGConnectCloudDB getInstance(AppInstance instance, AGConnectAuth auth) {
        checkDatabasePath();

        if (instance == null) {
            throw new IllegalArgumentException("AGConnectInstance should not be null.");
        }
        // The default instance must resolve to a key other than RoutePolicy.UNKNOWN even when another
        // instance is passed in. Its getName() is sent to the native layer as the default region.
        final AppInstance defaultInstance = AppInstance.getInstance();
        if (defaultInstance == null
                || defaultInstance.getOptions() == null
                || defaultInstance.getOptions().getRoutePolicy() == RoutePolicy.UNKNOWN) {
            throw new IllegalStateException("Failed to get default region info.");
        }

        synchronized (LOCK) {
            // The cache is keyed by the requested instance's key. Two instances sharing a key get
            // the same object, and the CertificateService built from the first caller's instance
            // and auth.
            final RoutePolicy region = instance.getOptions().getRoutePolicy();
            AGConnectCloudDB cloudDB = CLOUDDB_MAP.get(region);
            if (cloudDB == null) {
                final String ver = "1.9.1.301";
                // Trailing separator added, then NFKC-normalised, so the native layer always
                // receives one Unicode form of the path.
                final String path = Normalizer.normalize(sDatabasePath + File.separator, Normalizer.Form.NFKC);
                // Native setup runs before the object is cached. If it throws, nothing is stored
                // and the next call tries again.
                nativeGetInstance(
                        new CertificateService(instance, auth),
                        ver,
                        path,
                        region.getName(),
                        defaultInstance.getOptions().getRoutePolicy().getName());
                cloudDB = new AGConnectCloudDB(region, region.getName());
                CLOUDDB_MAP.put(region, cloudDB);
            }
            return cloudDB;
        }
    }

    /**
     * Complete initialization of AGConnectCloudDB with storage path.
     *
     * @param context application context
     */
    public static void initialize(Context context) {
        ArgumentChecker.checkNotNull(context, "Context must not be null.");

        final String path = getDatabasePath(context);
        // Drops the last path segment. For example, ".../databases/privatedefault" becomes
        // ".../databases". A later call overwrites the stored path.
        sDatabasePath = path.substring(0, path.lastIndexOf(File.separator));
    }

    /**
     * Add an OnDataEncryptionKeyChangeListener to the AGConnectCloudDB instance.
     *
     * @param listener the instance of OnDataEncryptionKeyChangeListener.
     */
    public void addDataEncryptionKeyListener(final OnDataEncryptionKeyChangeListener listener) {
        ArgumentChecker.checkNotNull(listener, "DataEncryptionKeyListener must not be null.");
        nativeAddDataEncryptionKeyListener(listener);
    }

    /**
     * Add an OnEventListener to the AGConnectCloudDB instance.
     *
     * @param listener the instance of EventListener.
     */
    public void addEventListener(final EventListener listener) {
        ArgumentChecker.checkNotNull(listener, "EventListener must not be null.");
        nativeAddEventListener(listener);
    }

    /**
     * Close a CloudDBZone.
     *
     * @param zone: The CloudDBZone instance to be closed.
     * @throws AGConnectCloudDBException AGConnectCloudDBException
     */
    public void closeCloudDBZone(final CloudDBZone zone) throws AGConnectCloudDBException {
        if (zone == null) {
            Log.w(TAG, "closeCloudDBZone: the zone to be closed is null.");
            return;
        }

        // An empty id is treated as an already closed zone, so closing twice does nothing.
        final String zoneId = zone.getID();
        if (ArgumentChecker.isNullOrEmpty(zoneId)) {
            Log.w(TAG, "closeCloudDBZone: zone may have been closed.");
            return;
        }

        // Subscribers must be removed first; closing with one registered throws.
        if (zone.hasSnapshot()) {
            throw new IllegalStateException("There is registered subscriber, please remove it first.");
        }

        // Native close comes first. If it throws, releaseNSResources is not reached and the zone
        // keeps its id.
        nativeCloseNaturalStore(zoneId);
        zone.releaseNSResources();
    }

    /**
     * This interface is only used to create Object Type.
     *
     * @param createInfo ObjectTypeInfo
     * @throws AGConnectCloudDBException AGConnectCloudDBException
     */
    public void createObjectType(final ObjectTypeInfo createInfo) throws AGConnectCloudDBException {
        ArgumentChecker.checkNotNull(createInfo, "The object type info must not be null.");
        final List<Class<?>> classes = createInfo.getObjectTypes();
        if (classes == null) {
            throw new IllegalArgumentException("The object type list must not be null.");
        }

        final long version = createInfo.getObjectTypeVersion();
        // Versions start at 1; zero and negatives are rejected.
        if (version <= 0) {
            throw new IllegalArgumentException("The version of object type should be greater than 0.");
        }

        final int formatVersion = createInfo.getFormatVersion();
        if (formatVersion != CURRENT_FORMAT_VERSION) {
            final String info =
                    String.format(
                            Locale.ENGLISH,
                            "The format version of input object types is %d, but "
                                + "current supported version is %d.",
                            formatVersion,
                            CURRENT_FORMAT_VERSION);
            throw new IllegalArgumentException(info);
        }

        final int size = classes.size();
        // Schema handles are stored in list order, one per class.
        final long[] schemasPtr = new long[size];
        final Set<String> objectTypeSet = new HashSet<String>(HashSetFactory.createHashSet(size));
        for (int i = 0; i < size; i++) {
            final Class cls = classes.get(i);
            if (cls == null) {
                throw new IllegalArgumentException("The class of table to be created is null.");
            }
            // Names are compared lower-cased in Locale.ENGLISH, so "Book" and "book" count as
            // duplicates and abort the whole call.
            final String name = DatabaseAnnotations.getObjectTypeName(cls).toLowerCase(Locale.ENGLISH);
            if (!objectTypeSet.add(name)) {
                throw new IllegalArgumentException("There are the same object type name in list.");
            }
            // Every class is checked and built before the native call. One bad entry aborts the
            // call with nothing sent.
            final CloudDBZoneObjectSchema schema = CloudDBZoneObjectSchema.build(cls);
            schemasPtr[i] = schema.getSchemaPtr();
        }

        // The flag is set only if the native call returns; an exception leaves the previous value.
        nativeCreateObjectType(schemasPtr, version);
        isCreateObjectTypeSuccess = true;
    }

    private native void nativeCreateObjectType(long[] schemasPtr, long version) throws AGConnectCloudDBException;

    /**
     * Delete a CloudDBZone.
     *
     * @param zoneName zone name to be deleted
     * @throws AGConnectCloudDBException AGConnectCloudDBException
     */
    public void deleteCloudDBZone(final String zoneName) throws AGConnectCloudDBException {
        // A null or empty name is only logged here, while enableNetwork and disableNetwork throw
        // for the same input.
        if (ArgumentChecker.isNullOrEmpty(zoneName)) {
            Log.w(TAG, "deleteCloudDBZone: invalid zone name.");
            return;
        }
        // Must build the same path as innerOpenCloudDBZone for the same zone name, or the wrong
        // files would be targeted.
        final String path =
                Normalizer.normalize(
                        sDatabasePath + getRegionPath(routePolicy) + File.separator + zoneName, Normalizer.Form.NFKC);
        nativeDeleteNaturalStore(zoneName, path);
    }

    /**
     * Disable network for a CloudDBZone.
     *
     * @param zoneName The CloudDBZone name.
     */
    public void disableNetwork(final String zoneName) {
        if (ArgumentChecker.isNullOrEmpty(zoneName)) {
            Log.e(TAG, "disableNetwork: the CloudDBZone name is null or empty!");
            throw new IllegalArgumentException("Input CloudDBZone name is invalid.");
        }

        nativeDisableNetwork(zoneName);
        Log.i(TAG, "disableNetwork: disable network success!");
    }

    /**
     * Enable network for a CloudDBZone.
     *
     * @param zoneName The CloudDBZone name.
     */
    public void enableNetwork(final String zoneName) {
        if (ArgumentChecker.isNullOrEmpty(zoneName)) {

            Log.e(TAG, "enableNetwork: the CloudDBZone name is null or empty.");
            throw new IllegalArgumentException("Input CloudDBZone name is invalid.");
        }

        nativeEnableNetwork(zoneName);
        Log.i(TAG, "enableNetwork: enable network success!");
    }

    /**
     * This interface is only used to get configs of CloudDBZone.
     *
     * @return config list of all CloudDBZone.
     * @throws AGConnectCloudDBException Exception getting configs
     */
    public List<CloudDBZoneConfig> getCloudDBZoneConfigs() throws AGConnectCloudDBException {
        List<CloudDBZoneConfig> nsConfigs = new ArrayList<CloudDBZoneConfig>();
        // The native call fills the list passed to it; the list stays empty if nothing is added.
        nativeGetNaturalStoreConfigs(nsConfigs);
        return nsConfigs;
    }

    /**
     * This interface is only used to open a CloudDBZone.
     *
     * @param config           The CloudDBZone config.
     * @param isAllowToCreate: A boolean, indicate tp create CloudDBZone it is creating,.
     * @return the opened CloudDBZone.
     * @throws AGConnectCloudDBException SDK exceptions.
     */
    @Deprecated
    public CloudDBZone openCloudDBZone(final CloudDBZoneConfig config, final boolean isAllowToCreate)
            throws AGConnectCloudDBException {
        return innerOpenCloudDBZone(config, isAllowToCreate, false);
    }

    /**
     * Open a CloudDBZone.
     *
     * @param config The CloudDBZone configuration.
     * @param isAllowToCreate: A boolean, indicate tp create CloudDBZone it is creating.
     * @return task result.
     */
    public Task<CloudDBZone> openCloudDBZone2(final CloudDBZoneConfig config, final boolean isAllowToCreate) {
        // isAsync is passed as true. All argument and state checks run inside the callable, not
        // when this method is called.
        return Tasks.callInBackground(
                new Callable<CloudDBZone>() {
                    @Override
                    public CloudDBZone call() throws Exception {
                        return innerOpenCloudDBZone(config, isAllowToCreate, true);
                    }
                });
    }

    /**
     * This interface is only used to open a CloudDBZone.
     *
     * @param config           The CloudDBZone config.
     * @param isAllowToCreate: A boolean, indicate tp create CloudDBZone it is creating,.
     * @param isAsync:         A boolean, indicate open CloudDBZone asynchronism.
     * @return the opened CloudDBZone.
     * @throws AGConnectCloudDBException SDK exceptions.
     */
    private CloudDBZone innerOpenCloudDBZone(
            final CloudDBZoneConfig config, final boolean isAllowToCreate, boolean isAsync)
            throws AGConnectCloudDBException {
        ArgumentChecker.checkNotNull(config, "Config must not be null.");
        // A local-only zone without persistence is rejected; local-only requires persistence
        // enabled.
        if (!config.getPersistenceEnabled()
                && config.getSyncProperty() == CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_LOCAL_ONLY) {
            throw new IllegalArgumentException("Local only mode must be with persistence enabled.");
        }

        // createObjectType must have succeeded on this instance before any zone can be opened.
        if (!isCreateObjectTypeSuccess) {
            throw new IllegalStateException(
                    "Failed to open the CloudDBZone because the object type has not been created.");
        }

        // The zone object exists before the native open because the native call receives it as an
        // argument.
        final CloudDBZone zone = new CloudDBZone(mRegionName, config);
        Log.d(TAG, "innerOpenCloudDBZone: start open the CloudDBZone.");
        final String path =
                Normalizer.normalize(
                        sDatabasePath
                                + getRegionPath(routePolicy)
                                + File.separator
                                + config.getCloudDBZoneName(),
                        Normalizer.Form.NFKC);
        // config.destroy() runs whether the open succeeds or throws. After any open attempt the
        // config cannot be reused.
        try {
            nativeOpenNaturalStore(
                    isAllowToCreate, config.generateCloudDBZoneConfig(), zone, path, isAsync);
        } finally {
            config.destroy();
        }
        return zone;
    }

    /**
     * Set the user key.
     *
     * @param userKey viable user key
     * @param oldKey  user re-key, may be null
     * @return task result.
     */
    @Deprecated
    public Task<Boolean> setUserKey(String userKey, String oldKey) {
        // This deprecated overload always passes isStrongCheck as false.
        return setUserKey(userKey, oldKey, false);
    }

    /**
     * Set the user key.
     *
     * @param userKey viable user key
     * @param oldKey  user re-key, may be null
     * @return task result.
     */
    public Task<Boolean> setUserKey(String userKey, String oldKey, final boolean isStrongCheck) {
        // userKey is checked on the caller's thread, before the callable is created.
        ArgumentChecker.checkNotNull(userKey, "User key must not be null.");
        // The native layer never receives null for the old key; a missing one is sent as an empty
        // string.
        final String tempUserRekey = oldKey == null ? "" : oldKey;
        return Tasks.callInBackground(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        nativeSetUserKey(userKey, tempUserRekey, isStrongCheck);
                        return true;
                    }
                });
    }

    /**
     * Update data encryption key.
     *
     * @return task result.
     */
    public Task<Boolean> updateDataEncryptionKey() {
        return Tasks.callInBackground(
                new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        nativeUpdateDataEncryptionKey();
                        return true;
                    }
                });
    }

    private native void nativeOpenNaturalStore(
            boolean isAllowToCreate, long ptr, CloudDBZone zone, String path, boolean isAsync)
            throws AGConnectCloudDBException;

    private native void nativeCloseNaturalStore(String nsName) throws AGConnectCloudDBException;

    private native void nativeDeleteNaturalStore(String nsName, String path) throws AGConnectCloudDBException;

    private native void nativeGetNaturalStoreConfigs(List<CloudDBZoneConfig> nsConfigs) throws AGConnectCloudDBException;

    private native void nativeSetUserKey(String userKey, String oldKey, boolean isStrongCheckUserKey)
            throws AGConnectCloudDBException;

    private native void nativeUpdateDataEncryptionKey() throws AGConnectCloudDBException;

    private native void nativeEnableNetwork(String nsName);

    private native void nativeDisableNetwork(String nsName);

    private native void nativeAddEventListener(EventListener eventListener);

    private native void nativeAddDataEncryptionKeyListener(OnDataEncryptionKeyChangeListener listener);
}

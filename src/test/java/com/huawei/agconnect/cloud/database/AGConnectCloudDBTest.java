/*
 * Tests the cloud database facade under Robolectric. They check how instances are chosen per route
 * policy and which preconditions getInstance has. They check the validation rules createObjectType
 * enforces on annotated classes, and the zone lifecycle of opening, listing, subscribing, closing,
 * deleting and reopening. They also cover the app and user data the certificate service hands out,
 * and the network and user-key switches. Most tests start from CloudTests.start, and the nested
 * classes at the end are fixtures that each break one object-type rule.
 */
package com.huawei.agconnect.cloud.database;

import static com.huawei.agconnect.cloud.database.CloudTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.AGConnectUser;
import com.huawei.agconnect.auth.SignInResult;
import com.huawei.agconnect.auth.TokenResult;
import com.huawei.agconnect.cloud.database.annotations.AutoIncrement;
import com.huawei.agconnect.cloud.database.annotations.DefaultValue;
import com.huawei.agconnect.cloud.database.annotations.FieldMapping;
import com.huawei.agconnect.cloud.database.annotations.NotNull;
import com.huawei.agconnect.cloud.database.annotations.ObjectTypeMapping;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;
import com.huawei.agconnect.cloud.database.exceptions.AGConnectCloudDBException;

import core.AppInstance;
import core.RoutePolicy;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.internal.DoNotInstrument;

@RunWith(RobolectricTestRunner.class)
public class AGConnectCloudDBTest {
    /**
     * Zones in these tests use cloud-cache sync with public access.
     */
    private static final CloudDBZoneConfig.CloudDBZoneSyncProperty CLOUD =
            CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE;
    private static final CloudDBZoneConfig.CloudDBZoneAccessProperty PUBLIC =
            CloudDBZoneConfig.CloudDBZoneAccessProperty.CLOUDDBZONE_PUBLIC;

    @Test
    public void oneInstancePerRoutePolicy() throws Exception {
        AGConnectCloudDB cloudDB = CloudTests.start();
        // The instance returned by start is expected to be the default instance.
        assertSame(cloudDB, AGConnectCloudDB.getInstance());
        AppInstance other = new AppInstance(RuntimeEnvironment.getApplication(), RoutePolicy.forRegion("XX"));
        // A different route policy gets its own instance, and asking again with that policy
        // returns the same one.
        AGConnectCloudDB otherDB = AGConnectCloudDB.getInstance(other, AGConnectAuth.getInstance());
        assertNotSame(cloudDB, otherDB);
        assertSame(otherDB, AGConnectCloudDB.getInstance(other, AGConnectAuth.getInstance()));
    }

    @Test
    public void getInstanceNeedsInitializeAndADefaultRegion() throws Exception {
        CloudTests.start();
        // Clearing the private static database path makes getInstance behave as if initialize had
        // not run; finally restores the path so later tests still work.
        Field path = AGConnectCloudDB.class.getDeclaredField("sDatabasePath");
        path.setAccessible(true);
        Object saved = path.get(null);
        path.set(null, null);
        try {
            assertEquals("Should call initialize first.",
                    assertThrows(IllegalStateException.class, AGConnectCloudDB::getInstance).getMessage());
        } finally {
            path.set(null, saved);
        }
        Field instance = AppInstance.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        // The path check runs first, while the default instance is still normal, so each message
        // comes from its own precondition. Re-initializing afterwards restores a default instance
        // with a known region.
        instance.set(null, new AppInstance(RuntimeEnvironment.getApplication(), RoutePolicy.UNKNOWN));
        try {
            assertEquals("Failed to get default region info.",
                    assertThrows(IllegalStateException.class, AGConnectCloudDB::getInstance).getMessage());
        } finally {
            AppInstance.initialize(RuntimeEnvironment.getApplication());
        }
    }

    @Test
    public void createObjectTypeRejectsBadClasses() throws Exception {
        AGConnectCloudDB cloudDB = CloudTests.start();
        // The first three cases come from the ObjectTypeInfo itself: a format version above 2, an
        // object type version of 0, and the same class listed twice. The rest come from each
        // class's annotations and fields.
        assertRejected(cloudDB, 3, 1, "The format version of input object types is 3, but current supported version is 2.", Book.class);
        assertRejected(cloudDB, 2, 0, "The version of object type should be greater than 0.", Book.class);
        assertRejected(cloudDB, 2, 1, "There are the same object type name in list.", Book.class, Book.class);
        assertRejected(cloudDB, 2, 1, "The object name is invalid.", BadName.class);
        assertRejected(cloudDB, 2, 1, "The object type does not define any field.", NoField.class);
        assertRejected(cloudDB, 2, 1, "The class NoKey does not have primary key.", NoKey.class);
        assertRejected(cloudDB, 2, 1, "The count of primary key exceeds the limit.", SixKeys.class);
        assertRejected(cloudDB, 2, 1, "The primary key 'nope' does not exist in the class 'MissingKey'.", MissingKey.class);
        assertRejected(cloudDB, 2, 1, "Field name 9x is invalid.", BadFieldName.class);
        assertRejected(cloudDB, 2, 1, "Field name naturalbase_version is invalid.", SystemField.class);
        assertRejected(cloudDB, 2, 1, "There are the same field name in object type class.", SameField.class);
        assertRejected(cloudDB, 2, 1, "Text type can not be set as primary key.", TextKey.class);
        assertRejected(cloudDB, 2, 1, "The primary key is forbidden to set default value.", KeyDefault.class);
        assertRejected(cloudDB, 2, 1, "Date type can not be set as not null value.", DateNotNull.class);
        assertRejected(cloudDB, 2, 1, "ByteArray type can not be set as primary key.", BytesKey.class);
        assertRejected(cloudDB, 2, 1, "The field should be set default value while it is set not null.", NotNullNoDefault.class);
        assertRejected(cloudDB, 2, 1, "The type of id field is not supported.", AutoKey.class);
    }

    /**
     * createObjectType must reject a bad class synchronously with an IllegalArgumentException
     * whose message matches exactly.
     */
    private static void assertRejected(AGConnectCloudDB cloudDB, int format, long version, String message, Class<?>... classes) {
        ObjectTypeInfo info = new ObjectTypeInfo();
        info.setFormatVersion(format);
        info.setObjectTypeVersion(version);
        info.setObjectTypes(Arrays.asList(classes));
        assertEquals(message, assertThrows(IllegalArgumentException.class, () -> cloudDB.createObjectType(info)).getMessage());
    }

    @Test
    public void zonesOpenListCloseAndDelete() throws Exception {
        AGConnectCloudDB cloudDB = CloudTests.start();
        String name = CloudTests.zoneName();
        // Opening with false on a zone that does not exist yet fails, and true creates it.
        assertTrue(CloudTests.failure(cloudDB.openCloudDBZone2(new CloudDBZoneConfig(name, CLOUD, PUBLIC), false))
                instanceof AGConnectCloudDBException);
        CloudDBZone zone = await(cloudDB.openCloudDBZone2(new CloudDBZoneConfig(name, CLOUD, PUBLIC), true));
        await(zone.executeUpsert(new Book(1, "one", 1, true, 1)));
        boolean listed = false;
        for (CloudDBZoneConfig config : cloudDB.getCloudDBZoneConfigs()) {
            // Accumulates over every config, so the assertion passes if any one of them is this
            // zone with cloud-cache sync.
            listed |= config.getCloudDBZoneName().equals(name) && config.getSyncProperty() == CLOUD;
        }
        assertTrue(listed);

        ListenerHandler handler = zone.subscribeSnapshot(CloudDBZoneQuery.where(Book.class).equalTo("id", 1),
                CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_DEFAULT, (snapshot, e) -> { });
        // A zone with a live snapshot subscription cannot be closed; removing the handler allows
        // the close.
        assertThrows(IllegalStateException.class, () -> cloudDB.closeCloudDBZone(zone));
        handler.remove();
        cloudDB.closeCloudDBZone(zone);
        // Operations on a closed zone fail through their task and do not throw.
        assertEquals("The CloudDBZone has not been created or opened.",
                CloudTests.failure(zone.executeUpsert(new Book(2, "two", 2, true, 2))).getMessage());

        cloudDB.deleteCloudDBZone(name);
        CloudDBZone reopened = cloudDB.openCloudDBZone(new CloudDBZoneConfig(name, CLOUD, PUBLIC), true);
        CloudDBZoneSnapshot<Book> snapshot = await(reopened.executeQuery(CloudDBZoneQuery.where(Book.class),
                CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_DEFAULT));
        // Deleting and then reopening gives an empty zone, so the earlier upsert is gone.
        assertEquals(0, snapshot.getSnapshotObjects().size());

        CloudDBZoneConfig localOnly = new CloudDBZoneConfig(CloudTests.zoneName(),
                CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_LOCAL_ONLY, PUBLIC);
        localOnly.setPersistenceEnabled(false);
        // A local-only zone with persistence disabled is rejected when it is opened.
        assertThrows(IllegalArgumentException.class, () -> cloudDB.openCloudDBZone(localOnly, true));
        AGConnectCloudDB noTypes = AGConnectCloudDB.getInstance(
                new AppInstance(RuntimeEnvironment.getApplication(), RoutePolicy.forRegion("YY")), AGConnectAuth.getInstance());
        // A fresh instance for region YY has no object types created, so opening any zone on it
        // throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> noTypes.openCloudDBZone(new CloudDBZoneConfig(name, CLOUD, PUBLIC), true));
    }

    @Test
    public void certificateServiceHandsAppUserAndCertificate() throws Exception {
        CloudTests.start();
        AGConnectAuth auth = AGConnectAuth.getInstance();
        AGConnectUser user = ((SignInResult) await(auth.signInAnonymously())).getUser();
        CertificateService service = new CertificateService(AppInstance.getInstance(), auth);
        AppInfo app = service.getAppInfo();
        // The app fields are joined into one string so that a single assertion checks them all.
        assertEquals("100000001 900000000000001 700000000000001 localhost:8443 localhost:443",
                app.getAppId() + " " + app.getClientId() + " " + app.getProductId() + " " + app.getDomainURL() + ":"
                        + app.getHttpsPort() + " " + app.getBackDomainURL() + ":" + app.getBackHttpsPort());
        assertFalse(app.getClientToken().isEmpty());
        String[] fallback = new CertificateService(new AppInstance(RuntimeEnvironment.getApplication(),
                RoutePolicy.forRegion("SG")), auth).getAgcgwFromAGConnectOptions();
        // The gateway fallback list for an SG instance comes from the app options.
        assertEquals(Arrays.asList("https://localhost:7443", "localhost:7444"), Arrays.asList(fallback));
        UserInfo userInfo = service.getUserInfo();
        assertEquals(user.getUid(), userInfo.getUserId());
        assertTrue(userInfo.isLoginUser());
        assertEquals(((TokenResult) await(user.getToken(false))).getToken(), userInfo.getAccessToken());
        // The certificate directory holds a placeholder.pem file.
        assertTrue(new File(service.getCertPath(), "placeholder.pem").isFile());

        // The stand-in writes the signed-in user as creator; DE is this test's own route policy.
        AppInstance de = new AppInstance(RuntimeEnvironment.getApplication(), RoutePolicy.forRegion("DE"));
        AGConnectCloudDB cloudDB = CloudTests.createTypes(AGConnectCloudDB.getInstance(de, auth));
        String name = CloudTests.zoneName();
        CloudDBZone zone = cloudDB.openCloudDBZone(new CloudDBZoneConfig(name, CLOUD, PUBLIC), true);
        await(zone.executeUpsert(new Book(1, "one", 1, true, 1)));
        // getDatabasePath("x") only serves to find the databases directory; the zone file sits
        // under a lowercase region folder named after the zone.
        File file = new File(RuntimeEnvironment.getApplication().getDatabasePath("x").getCanonicalFile().getParent(), "de/" + name);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                Cursor cursor = db.rawQuery("SELECT naturalbase_creator, naturalbase_lastmodifier FROM Book", null)) {
            assertTrue(cursor.moveToFirst());
            // Both system columns of the upserted row record the signed-in user's uid.
            assertEquals(user.getUid(), cursor.getString(0));
            assertEquals(user.getUid(), cursor.getString(1));
        }
    }

    @Test
    public void networkSwitchesAndKeys() throws Exception {
        AGConnectCloudDB cloudDB = CloudTests.start();
        // An empty or null argument throws IllegalArgumentException instead of failing a task.
        assertThrows(IllegalArgumentException.class, () -> cloudDB.enableNetwork(""));
        assertThrows(IllegalArgumentException.class, () -> cloudDB.disableNetwork(null));
        List<AGConnectCloudDB.EventType> events = new CopyOnWriteArrayList<>();
        AtomicInteger asked = new AtomicInteger();
        cloudDB.addEventListener(events::add);
        // Returns true on every ask and counts the asks, so the count shows how often the key
        // listener was consulted.
        cloudDB.addDataEncryptionKeyListener(() -> asked.incrementAndGet() > 0);

        // The first key is set with a null old key, and setting that same key again also succeeds.
        // Neither call raises an event.
        assertTrue(await(cloudDB.setUserKey("Key0ne2345", null, true)));
        assertTrue(await(cloudDB.setUserKey("Key0ne2345", null)));
        assertTrue(events.isEmpty());
        // A wrong old key fails, and so does the short new key "weak" even with the correct old
        // key.
        assertTrue(CloudTests.failure(cloudDB.setUserKey("Key2two2345", "wrong", true)) instanceof AGConnectCloudDBException);
        assertTrue(CloudTests.failure(cloudDB.setUserKey("weak", "Key0ne2345", true)) instanceof AGConnectCloudDBException);
        assertTrue(await(cloudDB.setUserKey("Key2two2345", "Key0ne2345", true)));
        // Only an actual change with the correct old key raises USER_KEY_CHANGED, and it raises it
        // exactly once.
        assertEquals(Arrays.asList(AGConnectCloudDB.EventType.USER_KEY_CHANGED), events);
        assertTrue(await(cloudDB.updateDataEncryptionKey()));
        // updateDataEncryptionKey consulted the key listener once.
        assertEquals(1, asked.get());
    }

    /**
     * Every fixture passes Book.class to the super constructor, so the fixtures differ only in
     * their own annotations and fields.
     */
    abstract static class Base extends CloudDBZoneObject {
        Base() {
            super(Book.class);
        }
    }

    /**
     * A mapped type name that starts with a digit is refused.
     */
    @DoNotInstrument @ObjectTypeMapping("1bad") @PrimaryKeys("id") static class BadName extends Base { Integer id; }

    @DoNotInstrument @PrimaryKeys("id") static class NoField extends Base { }

    @DoNotInstrument @PrimaryKeys({}) static class NoKey extends Base { Integer id; }

    /**
     * Six primary keys exceed the limit.
     */
    @DoNotInstrument @PrimaryKeys({"a", "b", "c", "d", "e", "f"}) static class SixKeys extends Base { Integer a; }

    /**
     * The primary key names a field the class lacks.
     */
    @DoNotInstrument @PrimaryKeys("nope") static class MissingKey extends Base { Integer id; }

    @DoNotInstrument @PrimaryKeys("id") static class BadFieldName extends Base { Integer id; @FieldMapping("9x") Integer x; }

    /**
     * The system column name naturalbase_version is refused as a field name.
     */
    @DoNotInstrument @PrimaryKeys("id") static class SystemField extends Base { Integer id; Long naturalbase_version; }

    /**
     * The test expects "ID" to clash with id, so field names are compared without regard to case.
     */
    @DoNotInstrument @PrimaryKeys("id") static class SameField extends Base { Integer id; @FieldMapping("ID") Integer other; }

    /**
     * Text, byte[] and auto-increment fields are refused as keys; a key with a default value is
     * refused too.
     */
    @DoNotInstrument @PrimaryKeys("t") static class TextKey extends Base { Text t; }

    @DoNotInstrument @PrimaryKeys("id") static class KeyDefault extends Base { @DefaultValue(intValue = 3) Integer id; }

    /**
     * A Date field may not be marked not null, and a not-null String needs a default value.
     */
    @DoNotInstrument @PrimaryKeys("id") static class DateNotNull extends Base { Integer id; @NotNull Date d; }

    @DoNotInstrument @PrimaryKeys("b") static class BytesKey extends Base { byte[] b; }

    @DoNotInstrument @PrimaryKeys("id") static class NotNullNoDefault extends Base { Integer id; @NotNull String s; }

    @DoNotInstrument @PrimaryKeys("id") static class AutoKey extends Base { @AutoIncrement Integer id; }
}

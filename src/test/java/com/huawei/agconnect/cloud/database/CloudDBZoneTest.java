/*
 * Checks the zone's writes, transactions, snapshot subscriptions and server status against a fresh
 * zone in each test, reading results back through queries and CloudTests.ids. Rules broken at call
 * time surface as an IllegalArgumentException thrown at once. Others, such as a closed zone or an
 * oversized transaction, surface as failed tasks. Several features are refused on local-only
 * zones, and the tests check this alongside the cloud-cached zones.
 */
package com.huawei.agconnect.cloud.database;

import static com.huawei.agconnect.cloud.database.CloudTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.internal.DoNotInstrument;

@RunWith(RobolectricTestRunner.class)
public class CloudDBZoneTest {
    @Test
    public void upsertAndDeleteAreStored() throws Exception {
        AGConnectCloudDB cloudDB = CloudTests.start();
        CloudDBZone zone = CloudTests.open(cloudDB, CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE);
        // Upsert answers the number of objects written: one for a single book and two for the
        // list.
        assertEquals(Integer.valueOf(1), await(zone.executeUpsert(new Book(1, "one", 1.5, true, 10))));
        assertEquals(Integer.valueOf(2), await(zone.executeUpsert(Arrays.asList(new Book(2, "two", 2.5, false, 20),
                new Book(3, "three", 3.5, true, 30)))));
        CloudDBZoneQuery<Book> all = CloudDBZoneQuery.where(Book.class);
        CloudDBZoneSnapshot<Book> snapshot = await(zone.executeQuery(all, CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_DEFAULT));
        assertEquals("1,2,3", CloudTests.ids(snapshot));
        Book first = snapshot.getSnapshotObjects().get(0);
        assertEquals("one", first.name);
        assertEquals("summary of one", first.summary.get());
        // The 1 read back comes from the field's default value, since the constructor leaves
        // copies unset.
        assertEquals(Integer.valueOf(1), first.copies);
        assertEquals(Integer.valueOf(1), await(zone.executeDelete(first)));
        assertEquals("2,3", CloudTests.ids(await(zone.executeQuery(all, CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_DEFAULT))));
        // Deletion matches on the primary key: these books carry ids 2 and 3 and have their other
        // fields blank.
        assertEquals(Integer.valueOf(2), await(zone.executeDelete(Arrays.asList(new Book(2, "", 0, true, 0), new Book(3, "", 0, true, 0)))));
        assertEquals("", CloudTests.ids(await(zone.executeQuery(all, CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_DEFAULT))));
    }

    @Test
    public void writeRules() throws Exception {
        AGConnectCloudDB cloudDB = CloudTests.start();
        CloudDBZone zone = CloudTests.open(cloudDB, CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_LOCAL_ONLY);
        await(zone.executeUpsert(new Book(1, "one", 1, true, 1)));
        // A second upsert with the same id replaces the first, leaving a single object named uno.
        await(zone.executeUpsert(new Book(1, "uno", 1, true, 1)));
        CloudDBZoneSnapshot<Book> snapshot = await(zone.executeQuery(CloudDBZoneQuery.where(Book.class),
                CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_LOCAL_ONLY));
        assertEquals(1, snapshot.getSnapshotObjects().size());
        assertEquals("uno", snapshot.getSnapshotObjects().get(0).name);

        // Empty lists are accepted and count zero rather than failing.
        assertEquals(Integer.valueOf(0), await(zone.executeUpsert(new ArrayList<Book>())));
        assertEquals(Integer.valueOf(0), await(zone.executeDelete(new ArrayList<Book>())));
        List<Book> tooMany = new ArrayList<>();
        // The loop runs from 0 through 1000, building 1001 books. The size check throws before any
        // task starts.
        for (int i = 0; i <= 1000; i++) {
            tooMany.add(new Book(i, "b", 1, true, 1));
        }
        assertEquals("The size of object list exceeds the limit.",
                assertThrows(IllegalArgumentException.class, () -> zone.executeUpsert(tooMany)).getMessage());
        // A Book and a Shelf in one batch are refused for mixing types.
        List<CloudDBZoneObject> mixed = Arrays.asList(new Book(1, "b", 1, true, 1), new Shelf());
        assertEquals("Only one object type is supported for batch operations.",
                assertThrows(IllegalArgumentException.class, () -> zone.executeDelete(mixed)).getMessage());
    }

    @Test
    public void transactionsApplyTogetherOrNotAtAll() throws Exception {
        AGConnectCloudDB cloudDB = CloudTests.start();
        CloudDBZone zone = CloudTests.open(cloudDB, CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE);
        await(zone.executeUpsert(Arrays.asList(new Book(1, "one", 1, true, 10), new Book(2, "two", 2, true, 20))));
        AtomicInteger attempts = new AtomicInteger();
        // The function may be called more than once, and attempts counts the calls.
        assertTrue(await(zone.runTransaction(transaction -> {
            Book book = transaction.executeQuery(CloudDBZoneQuery.where(Book.class).equalTo("id", 1)).get(0);
            if (attempts.incrementAndGet() == 1) {
                // A write between the read and the commit makes this attempt fail and the next one read again.
                try {
                    await(zone.executeUpsert(new Book(1, "one", 1, true, 100)));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            // The writes derive from what this attempt read. The retry reads sales of 100 and
            // writes 105, which the asserts below confirm.
            transaction.executeUpsert(new Book(1, book.name, book.price, book.available, book.sales + 5));
            transaction.executeUpsert(new Book(3, "three", 3, true, 30));
            transaction.executeDelete(new Book(2, "", 0, true, 0));
            return true;
        })));
        // Two calls show that the first commit was rejected after the outside write and the
        // function was run again.
        assertEquals(2, attempts.get());
        CloudDBZoneQuery<Book> all = CloudDBZoneQuery.where(Book.class);
        CloudDBZoneSnapshot<Book> snapshot = await(zone.executeQuery(all, CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_DEFAULT));
        assertEquals("1,3", CloudTests.ids(snapshot));
        assertEquals(Long.valueOf(105), snapshot.getSnapshotObjects().get(0).sales);

        // Returning false discards the queued delete, so books 1 and 3 remain.
        assertFalse(await(zone.runTransaction(transaction -> {
            transaction.executeDelete(new Book(1, "", 0, true, 0));
            return false;
        })));
        assertEquals("1,3", CloudTests.ids(await(zone.executeQuery(all, CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_DEFAULT))));
        List<Book> tooMany = new ArrayList<>();
        for (int i = 0; i <= 1000; i++) {
            tooMany.add(new Book(i, "b", 1, true, 1));
        }
        // An oversized batch inside a transaction fails the returned task instead of throwing from
        // the call.
        assertEquals("The size of object list exceeds the limit.", CloudTests.failure(zone.runTransaction(transaction -> {
            transaction.executeUpsert(tooMany);
            return true;
        })).getMessage());
        CloudDBZone local = CloudTests.open(cloudDB, CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_LOCAL_ONLY);
        // A local-only zone refuses transactions at call time.
        assertThrows(IllegalArgumentException.class, () -> local.runTransaction(transaction -> true));
    }

    @Test
    public void snapshotListenerHearsChangesUntilRemoved() throws Exception {
        AGConnectCloudDB cloudDB = CloudTests.start();
        CloudDBZone zone = CloudTests.open(cloudDB, CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE);
        await(zone.executeUpsert(Arrays.asList(new Book(1, "one", 1, true, 10), new Book(2, "two", 2, false, 20))));
        List<String> heard = new CopyOnWriteArrayList<>();
        CloudDBZoneQuery.CloudDBZoneQueryPolicy policy = CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_DEFAULT;
        // Listens for available books. The first call delivers the current result, book 1, before
        // any change is made.
        ListenerHandler handler = zone.subscribeSnapshot(CloudDBZoneQuery.where(Book.class).equalTo("available", true),
                policy, (snapshot, e) -> heard.add(CloudTests.ids(snapshot)));
        await(zone.executeUpsert(new Book(3, "three", 3, true, 30)));
        // Book 2 stays unavailable, so the expected list holds no call for this write.
        await(zone.executeUpsert(new Book(2, "two", 2, false, 25)));
        await(zone.executeDelete(new Book(1, "", 0, true, 0)));
        // After removal, the upsert of book 4 reaches no listener.
        handler.remove();
        await(zone.executeUpsert(new Book(4, "four", 4, true, 40)));
        assertEquals(Arrays.asList("1", "1,3", "3"), heard);
        // The rule checks below run against a new zone.
        cloudDB.closeCloudDBZone(zone);

        CloudDBZone other = CloudTests.open(cloudDB, CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE);
        OnSnapshotListener<Book> listener = (snapshot, e) -> { };
        // Subscriptions accept one to five EqualTo conditions, none of them on a Text field; a
        // query with no conditions is refused too.
        assertSubscribeRule(other, CloudDBZoneQuery.where(Book.class), policy, listener,
                "Invalid query object. Only support 1 to 5 conditions.");
        assertSubscribeRule(other, CloudDBZoneQuery.where(Book.class).greaterThan("id", 1), policy, listener,
                "Invalid query object. Only support EqualTo condition.");
        assertSubscribeRule(other, CloudDBZoneQuery.where(Book.class).equalTo("summary", new Text("s")), policy, listener,
                "Invalid query object. Not support EqualTo condition on Text field.");
        CloudDBZoneQuery<Book> six = CloudDBZoneQuery.where(Book.class);
        // equalTo adds to the same query object, so six calls leave six conditions.
        for (int i = 0; i < 6; i++) {
            six.equalTo("id", i);
        }
        assertSubscribeRule(other, six, policy, listener, "Invalid query object. Only support 1 to 5 conditions.");
        assertSubscribeRule(other, CloudDBZoneQuery.where(Book.class).equalTo("id", 1),
                CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_LOCAL_ONLY, listener,
                "Invalid query policy because POLICY_QUERY_FROM_LOCAL_ONLY is not supported.");
        CloudDBZone local = CloudTests.open(cloudDB, CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_LOCAL_ONLY);
        assertSubscribeRule(local, CloudDBZoneQuery.where(Book.class).equalTo("id", 1), policy, listener,
                "Snapshot only support cloud cache mode.");
    }

    /**
     * Passes only when subscribing throws IllegalArgumentException with exactly this message.
     */
    private static void assertSubscribeRule(CloudDBZone zone, CloudDBZoneQuery<Book> query,
            CloudDBZoneQuery.CloudDBZoneQueryPolicy policy, OnSnapshotListener<Book> listener, String message) {
        assertEquals(message, assertThrows(IllegalArgumentException.class,
                () -> zone.subscribeSnapshot(query, policy, listener)).getMessage());
    }

    @Test
    public void serverStatusAnswersTheServersClock() throws Exception {
        AGConnectCloudDB cloudDB = CloudTests.start();
        CloudDBZone zone = CloudTests.open(cloudDB, CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE);
        long before = System.currentTimeMillis();
        ServerStatus status = await(zone.executeServerStatusQuery());
        // The server time must fall between the clock readings taken before and after the call.
        assertTrue(status.getServerTimestamp() >= before && status.getServerTimestamp() <= System.currentTimeMillis());
        CloudDBZone local = CloudTests.open(cloudDB, CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_LOCAL_ONLY);
        // A local-only zone refuses the call at once, while the closed zone below fails the task
        // instead.
        assertThrows(IllegalArgumentException.class, local::executeServerStatusQuery);
        cloudDB.closeCloudDBZone(zone);
        assertEquals("The CloudDBZone has not been created or opened.",
                CloudTests.failure(zone.executeServerStatusQuery()).getMessage());
    }

    /**
     * A second object type, used only to mix two types in one batch; createTypes registers only
     * Book.
     */
    @DoNotInstrument
    @PrimaryKeys("id")
    static class Shelf extends CloudDBZoneObject {
        Integer id;

        Shelf() {
            super(Shelf.class);
        }
    }
}

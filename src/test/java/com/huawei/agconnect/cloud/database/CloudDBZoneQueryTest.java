/*
 * Runs queries against five stored books and checks which ids come back and in what order, under
 * each query policy. Misuse of the builder is checked as an IllegalArgumentException thrown at
 * once. Errors found only at run time arrive as failed tasks through failure. Aggregates are
 * compared with hand-summed values, and the unsynced test turns the network off to watch pending
 * writes appear and then clear.
 */
package com.huawei.agconnect.cloud.database;

import static com.huawei.agconnect.cloud.database.CloudTests.await;
import static com.huawei.agconnect.cloud.database.CloudTests.failure;
import static com.huawei.agconnect.cloud.database.CloudTests.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.huawei.agconnect.cloud.database.CloudDBZoneQuery.CloudDBZoneQueryPolicy;

import java.util.Arrays;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudDBZoneQueryTest {
    /**
     * ONE and TWO serve as pagination anchors across the tests, and TWO's publication date bounds
     * one query below.
     */
    private static final Book ONE = new Book(1, "alpha", 1.5, true, 10);
    private static final Book TWO = new Book(2, "beta", 2.5, false, 20);

    /**
     * Opens a fresh cloud-cached zone and stores books 1 to 5. Book 5 has a null name and the
     * lowest price, 0.5, so ascending price order is 5,1,2,3,4.
     */
    private static CloudDBZone zoneWithBooks(AGConnectCloudDB cloudDB) throws Exception {
        CloudDBZone zone = CloudTests.open(cloudDB, CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE);
        await(zone.executeUpsert(Arrays.asList(ONE, TWO, new Book(3, "gamma", 3.5, true, 30),
                new Book(4, "delta", 4.5, false, 40), new Book(5, null, 0.5, true, 50))));
        return zone;
    }

    private static CloudDBZoneQuery<Book> where() {
        return CloudDBZoneQuery.where(Book.class);
    }

    @Test
    public void queriesFindTheMatchingObjectsInOrder() throws Exception {
        CloudDBZone zone = zoneWithBooks(CloudTests.start());
        // Every expectation in the loop is checked under each policy in turn.
        for (CloudDBZoneQueryPolicy policy : CloudDBZoneQueryPolicy.values()) {
            CloudDBZoneSnapshot<Book> snapshot = await(zone.executeQuery(where().equalTo("name", "beta"), policy));
            assertEquals("2", ids(snapshot));
            // Only the local-only policy yields a snapshot that is not marked as coming from the
            // cloud.
            assertEquals(policy != CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_LOCAL_ONLY, snapshot.isFromCloud());
            assertEquals("beta", snapshot.getSnapshotObjects().get(0).name);
            assertEquals("2,3,4,5", ids(await(zone.executeQuery(where().notEqualTo("id", 1), policy))));
            assertEquals("3,4", ids(await(zone.executeQuery(where().greaterThanOrEqualTo("price", 3.5), policy))));
            assertEquals("1,2", ids(await(zone.executeQuery(where().lessThanOrEqualTo("sales", 20L), policy))));
            assertEquals("1", ids(await(zone.executeQuery(where().equalTo("ratio", 0.1f), policy))));
            assertEquals("1,3,5", ids(await(zone.executeQuery(where().equalTo("available", true), policy))));
            // Later than book 2 leaves 3,4,5; the price bound keeps all three, and the id test
            // drops 3.
            assertEquals("4,5", ids(await(zone.executeQuery(where().greaterThan("published", TWO.published)
                    .and().lessThan("price", 4.6).and().notEqualTo("id", 3), policy))));
            assertEquals("3", ids(await(zone.executeQuery(where().equalTo("summary", new Text("summary of gamma")), policy))));
            assertEquals("1", ids(await(zone.executeQuery(where().contains("summary", new Text("lph")), policy))));
            assertEquals("1,4", ids(await(zone.executeQuery(where().in("name", new String[] {"alpha", "delta"}), policy))));
            assertEquals("2,5", ids(await(zone.executeQuery(where().in("id", new Integer[] {2, 5}), policy))));
            assertEquals("1", ids(await(zone.executeQuery(where().beginsWith("name", "al"), policy))));
            assertEquals("2,4", ids(await(zone.executeQuery(where().endsWith("name", "ta"), policy))));
            assertEquals("3", ids(await(zone.executeQuery(where().contains("name", "mm"), policy))));
            // Matching is case-sensitive: mm finds gamma, but MM finds nothing.
            assertEquals("", ids(await(zone.executeQuery(where().contains("name", "MM"), policy))));
            assertEquals("5", ids(await(zone.executeQuery(where().isNull("name"), policy))));
            assertEquals("1,2,3,4", ids(await(zone.executeQuery(where().isNotNull("name"), policy))));
            // Reads as id 1 or (unavailable and price over 3.0). Book 1 matches by id and book 4
            // as unavailable at 4.5, while book 2 fails the price test.
            assertEquals("1,4", ids(await(zone.executeQuery(where().equalTo("id", 1).or().beginGroup()
                    .equalTo("available", false).and().greaterThan("price", 3.0).endGroup(), policy))));
            // Descending price is 4.5, 3.5, 2.5, 1.5, 0.5, so the cheapest book, 5, comes last.
            assertEquals("4,3,2,1,5", ids(await(zone.executeQuery(where().orderByDesc("price"), policy))));
            // Unavailable books sort first, 4 then 2 by falling sales, followed by available books
            // 5, 3, 1 at sales 50, 30, 10.
            assertEquals("4,2,5,3,1", ids(await(zone.executeQuery(where().orderByAsc("available").orderByDesc("sales"), policy))));
            // In ascending price order 5,1,2,3,4, the second argument skips one row and the first
            // keeps two, leaving 1,2.
            assertEquals("1,2", ids(await(zone.executeQuery(where().orderByAsc("price").limit(2, 1), policy))));
            // Each anchor cuts the ordered list 5,1,2,3,4 at book 2. Start-at keeps book 2 and
            // start-after drops it; the end forms cut the other side in the same way.
            assertEquals("2,3,4", ids(await(zone.executeQuery(where().orderByAsc("price").startAt(TWO), policy))));
            assertEquals("3,4", ids(await(zone.executeQuery(where().orderByAsc("price").startAfter(TWO), policy))));
            assertEquals("5,1,2", ids(await(zone.executeQuery(where().orderByAsc("price").endAt(TWO), policy))));
            assertEquals("5,1", ids(await(zone.executeQuery(where().orderByAsc("price").endBefore(TWO), policy))));
            // Pagination and limit combine: after book 1 come 2,3,4, trimmed to two.
            assertEquals("2,3", ids(await(zone.executeQuery(where().orderByAsc("price").startAfter(ONE).limit(2), policy))));
        }
    }

    @Test
    public void conditionRules() throws Exception {
        CloudDBZone zone = zoneWithBooks(CloudTests.start());
        // Each builder call here throws at once, before any query runs. A ranged predicate is
        // refused on the Boolean field, and a string value is refused for the Integer id.
        assertRule("The predicate query type is not support the field type", () -> where().greaterThan("available", true));
        assertRule("The field type mismatches the value type.", () -> where().equalTo("id", "1"));
        assertRule("The field name is null or does not exist.", () -> where().equalTo("nope", 1));
        assertRule("Query value condition is empty.", () -> where().in("name", new String[0]));
        assertRule("Encrypted field does not support BeginsWith.", () -> where().beginsWith("secret", "s"));
        // Pagination needs an order before it and no limit before it, and a query may hold only
        // one anchor.
        assertRule("The query condition of pagination must follow OrderBy.", () -> where().startAt(ONE).orderByAsc("id"));
        assertRule("Only one pagination query is supported.", () -> where().startAt(ONE).endAt(TWO));
        assertRule("The query condition of pagination must be before Limit.", () -> where().limit(1).startAt(ONE));
        assertRule("The object to be queried in pagination mode cannot be empty.", () -> where().startAt(null));
        assertRule("near \")\": syntax error.", () -> where().beginGroup().endGroup());
        assertRule("The or must follow a query condition.", () -> where().or());
        assertRule("The ASC can not be next to and/or.", () -> where().equalTo("id", 1).or().orderByAsc("id"));
        assertRule("The ASC can not appear in a group.", () -> where().beginGroup().orderByAsc("id"));
        // An unclosed group passes the builder and fails only when executed, as a failed task
        // rather than a thrown exception.
        CloudDBZoneQuery<Book> unclosed = where().beginGroup().equalTo("id", 1);
        assertEquals("The group of query condition is not closed.",
                failure(zone.executeQuery(unclosed, CloudDBZoneQueryPolicy.POLICY_QUERY_DEFAULT)).getMessage());
    }

    /**
     * Passes only when the call throws IllegalArgumentException with exactly this message.
     */
    private static void assertRule(String message, ThrowingRunnable call) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, call).getMessage());
    }

    @Test
    public void aggregateQueries() throws Exception {
        CloudDBZone zone = zoneWithBooks(CloudTests.start());
        CloudDBZoneQueryPolicy policy = CloudDBZoneQueryPolicy.POLICY_QUERY_DEFAULT;
        // Prices sum to 12.5 over five books, an average of 2.5; sales of 10 to 50 sum to 150.
        assertEquals(2.5, (Double) await(zone.executeAverageQuery(where(), "price", policy)), 1e-9);
        assertEquals(150L, ((Number) await(zone.executeSumQuery(where(), "sales", policy))).longValue());
        assertEquals(4.5, ((Number) await(zone.executeMaximumQuery(where(), "price", policy))).doubleValue(), 1e-9);
        assertEquals(10L, ((Number) await(zone.executeMinimalQuery(where(), "sales", policy))).longValue());
        assertEquals(Long.valueOf(5), await(zone.executeCountQuery(where(), "id", policy)));
        CloudDBZoneQuery<Book> available = where().equalTo("available", true);
        // Available books 1, 3 and 5 cost 1.5, 3.5 and 0.5, which gives 5.5 over three.
        assertEquals(5.5 / 3, (Double) await(zone.executeAverageQuery(available, "price", policy)), 1e-9);
        assertEquals(Long.valueOf(3), await(zone.executeCountQuery(available, "id", policy)));
        CloudDBZoneQuery<Book> none = where().equalTo("id", 99);
        // With no match, the average comes back as 0.0 while the sum comes back as null.
        assertEquals(0.0, (Double) await(zone.executeAverageQuery(none, "price", policy)), 0);
        assertNull(await(zone.executeSumQuery(none, "sales", policy)));
        // A non-numeric field fails the task instead of throwing.
        assertEquals("The field type is not numeric.", failure(zone.executeSumQuery(where(), "name", policy)).getMessage());
    }

    @Test
    public void unsyncedQueryFindsPendingWritesUntilTheNetworkIsBack() throws Exception {
        AGConnectCloudDB cloudDB = CloudTests.start();
        CloudDBZone zone = zoneWithBooks(cloudDB);
        String name = zone.getCloudDBZoneConfig().getCloudDBZoneName();
        // With the network off, the writes below stay pending in the local cache.
        cloudDB.disableNetwork(name);
        await(zone.executeUpsert(Arrays.asList(new Book(6, "six", 6, true, 60), new Book(7, "seven", 7, true, 70))));
        await(zone.executeDelete(ONE));
        // The unsynced query returns only the pending upserts, 6 and 7; the pending delete of book
        // 1 adds no object.
        CloudDBZoneSnapshot<Book> unsynced = await(zone.executeQueryUnsynced(where()));
        assertEquals("6,7", ids(unsynced));
        assertTrue(unsynced.hasPendingWrites());
        assertFalse(unsynced.isFromCloud());
        // The default policy still answers from the cache, with the delete applied, while
        // cloud-only fails.
        assertEquals("2,3,4,5,6,7", ids(await(zone.executeQuery(where(), CloudDBZoneQueryPolicy.POLICY_QUERY_DEFAULT))));
        failure(zone.executeQuery(where(), CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_CLOUD_ONLY));

        cloudDB.enableNetwork(name);
        // Once the network is back, nothing is pending, and the cloud holds the writes made
        // offline.
        CloudDBZoneSnapshot<Book> synced = await(zone.executeQueryUnsynced(where()));
        assertEquals("", ids(synced));
        assertFalse(synced.hasPendingWrites());
        assertEquals("2,3,4,5,6,7", ids(await(zone.executeQuery(where(), CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_CLOUD_ONLY))));
        // Pagination anchors are refused for unsynced queries, and the refusal comes as a failed
        // task.
        assertEquals("The query condition of pagination does not support query of unsynchronized objects.",
                failure(zone.executeQueryUnsynced(where().orderByAsc("id").startAt(ONE))).getMessage());
    }
}

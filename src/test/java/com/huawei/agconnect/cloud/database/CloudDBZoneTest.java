package com.huawei.agconnect.cloud.database;

import static com.huawei.agconnect.cloud.database.CloudTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        assertEquals(Integer.valueOf(1), await(zone.executeUpsert(new Book(1, "one", 1.5, true, 10))));
        assertEquals(Integer.valueOf(2), await(zone.executeUpsert(Arrays.asList(new Book(2, "two", 2.5, false, 20),
                new Book(3, "three", 3.5, true, 30)))));
        CloudDBZoneQuery<Book> all = CloudDBZoneQuery.where(Book.class);
        CloudDBZoneSnapshot<Book> snapshot = await(zone.executeQuery(all, CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_DEFAULT));
        assertEquals("1,2,3", CloudTests.ids(snapshot));
        Book first = snapshot.getSnapshotObjects().get(0);
        assertEquals("one", first.name);
        assertEquals("summary of one", first.summary.get());
        assertEquals(Integer.valueOf(1), first.copies);
        assertEquals(Integer.valueOf(1), await(zone.executeDelete(first)));
        assertEquals("2,3", CloudTests.ids(await(zone.executeQuery(all, CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_DEFAULT))));
        assertEquals(Integer.valueOf(2), await(zone.executeDelete(Arrays.asList(new Book(2, "", 0, true, 0), new Book(3, "", 0, true, 0)))));
        assertEquals("", CloudTests.ids(await(zone.executeQuery(all, CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_DEFAULT))));
    }

    @Test
    public void writeRules() throws Exception {
        AGConnectCloudDB cloudDB = CloudTests.start();
        CloudDBZone zone = CloudTests.open(cloudDB, CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_LOCAL_ONLY);
        await(zone.executeUpsert(new Book(1, "one", 1, true, 1)));
        await(zone.executeUpsert(new Book(1, "uno", 1, true, 1)));
        CloudDBZoneSnapshot<Book> snapshot = await(zone.executeQuery(CloudDBZoneQuery.where(Book.class),
                CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_LOCAL_ONLY));
        assertEquals(1, snapshot.getSnapshotObjects().size());
        assertEquals("uno", snapshot.getSnapshotObjects().get(0).name);

        assertEquals(Integer.valueOf(0), await(zone.executeUpsert(new ArrayList<Book>())));
        assertEquals(Integer.valueOf(0), await(zone.executeDelete(new ArrayList<Book>())));
        List<Book> tooMany = new ArrayList<>();
        for (int i = 0; i <= 1000; i++) {
            tooMany.add(new Book(i, "b", 1, true, 1));
        }
        assertEquals("The size of object list exceeds the limit.",
                assertThrows(IllegalArgumentException.class, () -> zone.executeUpsert(tooMany)).getMessage());
        List<CloudDBZoneObject> mixed = Arrays.asList(new Book(1, "b", 1, true, 1), new Shelf());
        assertEquals("Only one object type is supported for batch operations.",
                assertThrows(IllegalArgumentException.class, () -> zone.executeDelete(mixed)).getMessage());
    }

    @DoNotInstrument
    @PrimaryKeys("id")
    static class Shelf extends CloudDBZoneObject {
        Integer id;

        Shelf() {
            super(Shelf.class);
        }
    }
}

/*
 * Defines the object type that the cloud database tests store, keyed by id. It has a renamed price
 * column, a required copies field with a default, and an encrypted field. The package-private
 * constructor fills most fields from a few arguments to make fixtures.
 */
package com.huawei.agconnect.cloud.database;

import com.huawei.agconnect.cloud.database.annotations.DefaultValue;
import com.huawei.agconnect.cloud.database.annotations.EntireEncrypted;
import com.huawei.agconnect.cloud.database.annotations.FieldMapping;
import com.huawei.agconnect.cloud.database.annotations.NotNull;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

import java.util.Date;

import org.robolectric.annotation.internal.DoNotInstrument;

/**
 * The object type of the tests: one field of each kind. Not instrumented, so that it holds only
 * its own fields.
 */
@DoNotInstrument
@PrimaryKeys({"id"})
public class Book extends CloudDBZoneObject {
    Integer id;
    String name;
    @FieldMapping("book_price")
    Double price;
    // The constructor below never sets copies, so the 1 that the tests read back comes from this
    // default.
    @NotNull
    @DefaultValue(intValue = 1)
    Integer copies;
    Boolean available;
    Date published;
    Text summary;
    Long sales;
    Float ratio;
    byte[] cover;
    @EntireEncrypted
    String secret;

    public Book() {
        super(Book.class);
    }

    Book(int id, String name, double price, boolean available, long sales) {
        this();
        this.id = id;
        this.name = name;
        this.price = price;
        this.available = available;
        this.sales = sales;
        // The ratio is id divided by ten, so book 1 holds 0.1f, the value the ratio query matches.
        this.ratio = id / 10f;
        // Each id adds one day to a fixed offset, so publication order follows id order.
        this.published = new Date(1_700_000_000_000L + id * 86_400_000L);
        this.summary = new Text("summary of " + name);
    }
}

package example;

import com.huawei.agconnect.cloud.database.CloudDBZoneObject;
import com.huawei.agconnect.cloud.database.annotations.PrimaryKeys;

/**
 * The example app's object type: a note with a title and a page count.
 */
@PrimaryKeys({"id"})
public class Note extends CloudDBZoneObject {
    Integer id;
    String title;
    Integer pages;

    public Note() {
        super(Note.class);
    }

    Note(int id, String title, int pages) {
        this();
        this.id = id;
        this.title = title;
        this.pages = pages;
    }

    @Override
    public String toString() {
        return id + " " + title + " (" + pages + " pages)";
    }
}

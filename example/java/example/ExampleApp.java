/*
 * A single JUnit test, run under Robolectric, walks the library through what an app does: it signs
 * up by email, stores and queries notes in a cloud database zone, signs out, and round-trips a
 * protobuf key record, printing each result. Order matters. AppInstance.initialize must run before
 * AGConnectAuth.getInstance, the cloud database must be initialized before getInstance, and the
 * Note type must be created before the zone opens. Every asynchronous call goes through await,
 * which drives the main looper so that task callbacks posted there get to run.
 */
package example;

import android.app.Application;
import android.os.Looper;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.EmailUser;
import com.huawei.agconnect.auth.SignInResult;
import com.huawei.agconnect.auth.VerifyCodeResult;
import com.huawei.agconnect.auth.VerifyCodeSettings;
import com.huawei.agconnect.auth.internal.server.AuthBackend;
import com.huawei.agconnect.cloud.database.AGConnectCloudDB;
import com.huawei.agconnect.cloud.database.CloudDBZone;
import com.huawei.agconnect.cloud.database.CloudDBZoneConfig;
import com.huawei.agconnect.cloud.database.CloudDBZoneObjectList;
import com.huawei.agconnect.cloud.database.CloudDBZoneQuery;
import com.huawei.agconnect.cloud.database.CloudDBZoneSnapshot;
import com.huawei.agconnect.cloud.database.ObjectTypeInfo;

import core.AppInstance;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import keyset.proto.KeyValueRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import tasks.Task;

/**
 * The example app: run under Robolectric by `mvn -q -Pexample test`, it uses the library as an app
 * does, with the stand-ins of stubs/ as its services, and prints what each step returns.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * Every query and the count below use this policy, so each one is answered from the cloud and
     * not from a cache.
     */
    private static final CloudDBZoneQuery.CloudDBZoneQueryPolicy POLICY =
            CloudDBZoneQuery.CloudDBZoneQueryPolicy.POLICY_QUERY_FROM_CLOUD_ONLY;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This must come first, because AGConnectAuth.getInstance() with no arguments looks up the
        // default AppInstance.
        AppInstance.initialize(app);
        AGConnectAuth auth = AGConnectAuth.getInstance();

        String email = "reader@example.com";
        // Requests a register-or-login code for the address, in English, with at most one request
        // every 60 seconds.
        VerifyCodeResult sent = await(auth.requestVerifyCode(email,
                new VerifyCodeSettings(VerifyCodeSettings.ACTION_REGISTER_LOGIN, "en", 60)));
        print("verification code requested: next one after " + sent.getShortestInterval()
                + " s, valid for " + sent.getValidityPeriod() + " s");
        List<String> mail = AuthBackend.outbox(email);
        // The newest entry is taken as the code; an empty list would throw
        // IndexOutOfBoundsException here.
        String code = mail.get(mail.size() - 1);
        print("code read from the outbox: " + code);
        SignInResult created = await(auth.createUser(new EmailUser(email, "example-password", code)));
        print("user created and signed in: uid " + created.getUser().getUid() + ", email " + created.getUser().getEmail());

        AGConnectCloudDB.initialize(app);
        AGConnectCloudDB cloudDB = AGConnectCloudDB.getInstance();
        ObjectTypeInfo info = new ObjectTypeInfo();
        info.setFormatVersion(2);
        info.setObjectTypeVersion(1);
        // Note must be registered here before openCloudDBZone, since the zone's operations work on
        // this type.
        info.setObjectTypes(Collections.<Class<?>>singletonList(Note.class));
        cloudDB.createObjectType(info);
        print("object type created: Note");
        CloudDBZone zone = cloudDB.openCloudDBZone(new CloudDBZoneConfig("notes",
                CloudDBZoneConfig.CloudDBZoneSyncProperty.CLOUDDBZONE_CLOUD_CACHE,
                CloudDBZoneConfig.CloudDBZoneAccessProperty.CLOUDDBZONE_PUBLIC), true);
        print("zone opened: notes");

        // Writes three notes with 1, 4 and 12 pages; the printed result is the value the upsert
        // task completes with.
        Integer upserted = await(zone.executeUpsert(Arrays.asList(
                new Note(1, "Shopping list", 1), new Note(2, "Travel plan", 4), new Note(3, "Recipes", 12))));
        print("upserted: " + upserted);
        // Worked example: pages > 1 drops note 1, and descending order gives "3 Recipes (12
        // pages); 2 Travel plan (4 pages)".
        CloudDBZoneQuery<Note> longNotes = CloudDBZoneQuery.where(Note.class).greaterThan("pages", 1).orderByDesc("pages");
        print("notes of more than one page, longest first: " + list(await(zone.executeQuery(longNotes, POLICY))));
        // Counts the "id" field over every Note, with no filter.
        Long count = await(zone.executeCountQuery(CloudDBZoneQuery.where(Note.class), "id", POLICY));
        print("count: " + count);
        // The Note passed carries primary key id 2, the "Travel plan" note, so the repeated query
        // below should list only note 3.
        Integer deleted = await(zone.executeDelete(new Note(2, "Travel plan", 4)));
        print("deleted: " + deleted);
        print("after the delete: " + list(await(zone.executeQuery(longNotes, POLICY))));
        cloudDB.closeCloudDBZone(zone);
        print("zone closed");
        // The zone is closed before sign-out, and getCurrentUser is printed afterwards to show the
        // result of signing out.
        auth.signOut();
        print("signed out, current user: " + auth.getCurrentUser());

        KeyValueRecord record = (KeyValueRecord) KeyValueRecord.newBuilder()
                .setVersion(1).setKeyValue(ByteString.copyFromUtf8("example key bytes")).build();
        ByteString bytes = record.toByteString();
        // Parses with an empty extension registry; the round trip should print version 1 and the
        // same key text.
        KeyValueRecord parsed = KeyValueRecord.parseFrom(bytes, ExtensionRegistryLite.getEmptyRegistry());
        print("key record: " + bytes.size() + " bytes, parsed version " + parsed.getVersion()
                + ", key " + parsed.getKeyValue().toStringUtf8());
    }

    /**
     * Joins the snapshot's objects with "; ", with no separator before the first; an empty
     * snapshot gives "".
     */
    private static String list(CloudDBZoneSnapshot<Note> snapshot) {
        CloudDBZoneObjectList<Note> notes = snapshot.getSnapshotObjects();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < notes.size(); i++) {
            text.append(i == 0 ? "" : "; ").append(notes.get(i));
        }
        return text.toString();
    }

    /**
     * Waits for a task as an app's UI thread would, running the callbacks posted to it.
     */
    @SuppressWarnings("unchecked")
    private static <T> T await(Task<?> task) throws Exception {
        // Waits at most 10 seconds. Each pass idles the main looper so posted callbacks run, then
        // sleeps 5 ms.
        long end = System.currentTimeMillis() + 10_000;
        while (!task.isComplete() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Runs when isSuccessful is false, which covers a failed task and one that did not finish
        // in time. It rethrows the task's exception, or an IllegalStateException when the task has
        // none.
        if (!task.isSuccessful()) {
            throw task.getException() != null ? task.getException() : new IllegalStateException("The task did not complete.");
        }
        // Unchecked: the caller's declared type must match the task's actual result, or a
        // ClassCastException occurs at the caller's assignment.
        return (T) task.getResult();
    }

    private static void print(String line) {
        // Every line gets the "example: " prefix.
        System.out.println("example: " + line);
    }
}

package example;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;

import keyset.proto.KeyValueRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example app: run under Robolectric by `mvn -q -Pexample test`, it uses the library as an app
 * does and prints what each step returns.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        KeyValueRecord record = (KeyValueRecord) KeyValueRecord.newBuilder()
                .setVersion(1).setKeyValue(ByteString.copyFromUtf8("example key bytes")).build();
        ByteString bytes = record.toByteString();
        KeyValueRecord parsed = KeyValueRecord.parseFrom(bytes, ExtensionRegistryLite.getEmptyRegistry());
        print("key record: " + bytes.size() + " bytes, parsed version " + parsed.getVersion()
                + ", key " + parsed.getKeyValue().toStringUtf8());
    }

    private static void print(String line) {
        System.out.println("example: " + line);
    }
}

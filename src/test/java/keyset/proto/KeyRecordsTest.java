/*
 * Checks that protobuf record messages keep their field values when serialized to a ByteString and
 * parsed back with an empty extension registry. It also checks that each record type rejects
 * malformed input with InvalidProtocolBufferException. The tests share only the constant registry
 * and key bytes.
 */
package keyset.proto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import org.junit.Test;

public class KeyRecordsTest {
    private static final ExtensionRegistryLite REGISTRY = ExtensionRegistryLite.getEmptyRegistry();
    private static final ByteString KEY = ByteString.copyFromUtf8("0123456789abcdef");

    @Test
    public void recordsSurviveTheRoundTrip() throws Exception {
        // Version 3 and the key are set, serialized, then parsed back; both getters must return
        // what was set.
        KeyValueRecord record = (KeyValueRecord) KeyValueRecord.newBuilder().setVersion(3).setKeyValue(KEY).build();
        KeyValueRecord read = KeyValueRecord.parseFrom(record.toByteString(), REGISTRY);
        assertEquals(3, read.getVersion());
        assertEquals(KEY, read.getKeyValue());

        // The copy type gets the same round trip, with its own version, 4.
        KeyValueRecordCopy copy = (KeyValueRecordCopy) KeyValueRecordCopy.newBuilder().setVersion(4).setKeyValue(KEY).build();
        KeyValueRecordCopy readCopy = KeyValueRecordCopy.parseFrom(copy.toByteString(), REGISTRY);
        assertEquals(4, readCopy.getVersion());
        assertEquals(KEY, readCopy.getKeyValue());

        // Setting the nested KeyParameters to its default instance still makes the field present,
        // so the nested message is serialized and parsed too.
        KeyedParamsRecord keyed = (KeyedParamsRecord) KeyedParamsRecord.newBuilder()
                .setVersion(5).setParams(KeyParameters.getDefaultInstance()).setKeyValue(KEY).build();
        ByteString bytes = keyed.toByteString();
        KeyedParamsRecord readKeyed = KeyedParamsRecord.parseFrom(bytes, REGISTRY);
        assertEquals(5, readKeyed.getVersion());
        assertEquals(KEY, readKeyed.getKeyValue());
        assertEquals(KeyParameters.getDefaultInstance(), readKeyed.getParams());
        // Serializing the parsed record must give exactly the original bytes, so the round trip
        // drops nothing.
        assertEquals(bytes, readKeyed.toByteString());

        // A message with nothing set serializes to zero bytes, and parsing zero bytes must give
        // back the default instance.
        assertEquals(0, EmptyRecord.getDefaultInstance().toByteString().size());
        assertEquals(EmptyRecord.getDefaultInstance(), EmptyRecord.parseFrom(ByteString.EMPTY, REGISTRY));
    }

    @Test
    public void malformedBytesFailToParse() {
        ByteString truncated = ByteString.copyFrom(new byte[] {0x12, 0x10, 0x01});
        assertThrows(InvalidProtocolBufferException.class, () -> KeyValueRecord.parseFrom(truncated, REGISTRY));
        assertThrows(InvalidProtocolBufferException.class, () -> KeyedParamsRecord.parseFrom(truncated, REGISTRY));
        // EmptyRecord is checked with its own one-byte input, not the three-byte one above.
        assertThrows(InvalidProtocolBufferException.class, () -> EmptyRecord.parseFrom(ByteString.copyFrom(new byte[] {0x0f}), REGISTRY));
    }
}

package keyset.proto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.MessageLiteOrBuilder;
import com.google.crypto.tink.shaded.protobuf.Parser;

public final class KeyValueRecord extends GeneratedMessageLite implements MessageLiteOrBuilder {
    public static final int KEY_VALUE_FIELD_NUMBER = 2;
    public static final int VERSION_FIELD_NUMBER = 1;
    private static final KeyValueRecord DEFAULT_INSTANCE = new KeyValueRecord();
    private static volatile Parser PARSER;
    private ByteString keyValue_ = ByteString.EMPTY;
    private int version_;

    static {
        GeneratedMessageLite.registerDefaultInstance(KeyValueRecord.class, DEFAULT_INSTANCE);
    }

    public static KeyValueRecord getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static void setVersionField(KeyValueRecord keyValueRecord, int i) {
        keyValueRecord.setVersion(i);
    }

    public static void setKeyValueField(KeyValueRecord keyValueRecord, ByteString value) {
        keyValueRecord.setKeyValue(value);
    }

    public static KeyValueRecord parseFrom(ByteString data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return (KeyValueRecord) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
    }

    private void setKeyValue(ByteString value) {
        value.getClass();
        this.keyValue_ = value;
    }

    private void setVersion(int i) {
        this.version_ = i;
    }

    public static KeyValueRecordBuilder newBuilder() {
        return (KeyValueRecordBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public ByteString getKeyValue() {
        return this.keyValue_;
    }

    public int getVersion() {
        return this.version_;
    }

    @Override
    public final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new KeyValueRecord();
            case NEW_BUILDER:
                return new KeyValueRecordBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = {"version_", "keyValue_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u000b\u0002\n", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (KeyValueRecord.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                return (byte) 1;
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                throw new UnsupportedOperationException();
        }
    }

    public static final class KeyValueRecordBuilder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
        public KeyValueRecordBuilder() {
            super(KeyValueRecord.getDefaultInstance());
        }

        public KeyValueRecordBuilder setVersion(int i) {
            copyOnWrite();
            KeyValueRecord.setVersionField((KeyValueRecord) this.instance, i);
            return this;
        }

        public KeyValueRecordBuilder setKeyValue(ByteString value) {
            copyOnWrite();
            KeyValueRecord.setKeyValueField((KeyValueRecord) this.instance, value);
            return this;
        }
    }
}

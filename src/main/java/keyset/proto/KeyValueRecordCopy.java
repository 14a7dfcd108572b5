package keyset.proto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.MessageLiteOrBuilder;
import com.google.crypto.tink.shaded.protobuf.Parser;

public final class KeyValueRecordCopy extends GeneratedMessageLite implements MessageLiteOrBuilder {
    public static final int KEY_VALUE_FIELD_NUMBER = 2;
    public static final int VERSION_FIELD_NUMBER = 1;
    private static final KeyValueRecordCopy DEFAULT_INSTANCE = new KeyValueRecordCopy();
    private static volatile Parser PARSER;
    private ByteString keyValue_ = ByteString.EMPTY;
    private int version_;

    static {
        GeneratedMessageLite.registerDefaultInstance(KeyValueRecordCopy.class, DEFAULT_INSTANCE);
    }

    public static KeyValueRecordCopy getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static void setVersionField(KeyValueRecordCopy keyValueRecordCopy, int i) {
        keyValueRecordCopy.setVersion(i);
    }

    public static void setKeyValueField(KeyValueRecordCopy keyValueRecordCopy, ByteString value) {
        keyValueRecordCopy.setKeyValue(value);
    }

    public static KeyValueRecordCopy parseFrom(ByteString data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return (KeyValueRecordCopy) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
    }

    private void setKeyValue(ByteString value) {
        value.getClass();
        this.keyValue_ = value;
    }

    private void setVersion(int i) {
        this.version_ = i;
    }

    public static KeyValueRecordCopyBuilder newBuilder() {
        return (KeyValueRecordCopyBuilder) DEFAULT_INSTANCE.createBuilder();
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
                return new KeyValueRecordCopy();
            case NEW_BUILDER:
                return new KeyValueRecordCopyBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = {"version_", "keyValue_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\u000b\u0002\n", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (KeyValueRecordCopy.class) {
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

    public static final class KeyValueRecordCopyBuilder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
        public KeyValueRecordCopyBuilder() {
            super(KeyValueRecordCopy.getDefaultInstance());
        }

        public KeyValueRecordCopyBuilder setVersion(int i) {
            copyOnWrite();
            KeyValueRecordCopy.setVersionField((KeyValueRecordCopy) this.instance, i);
            return this;
        }

        public KeyValueRecordCopyBuilder setKeyValue(ByteString value) {
            copyOnWrite();
            KeyValueRecordCopy.setKeyValueField((KeyValueRecordCopy) this.instance, value);
            return this;
        }
    }
}

package keyset.proto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.MessageLiteOrBuilder;
import com.google.crypto.tink.shaded.protobuf.Parser;

public final class KeyedParamsRecord extends GeneratedMessageLite implements MessageLiteOrBuilder {
    public static final int KEY_VALUE_FIELD_NUMBER = 3;
    public static final int PARAMS_FIELD_NUMBER = 2;
    public static final int VERSION_FIELD_NUMBER = 1;
    private static final KeyedParamsRecord DEFAULT_INSTANCE = new KeyedParamsRecord();
    private static volatile Parser PARSER;
    private ByteString keyValue_ = ByteString.EMPTY;
    private KeyParameters params_;
    private int version_;

    static {
        GeneratedMessageLite.registerDefaultInstance(KeyedParamsRecord.class, DEFAULT_INSTANCE);
    }

    public static KeyedParamsRecord getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static void setVersionField(KeyedParamsRecord keyedParamsRecord, int i) {
        keyedParamsRecord.setVersion(i);
    }

    public static void setParamsField(KeyedParamsRecord keyedParamsRecord, KeyParameters keyParameters) {
        keyedParamsRecord.setParams(keyParameters);
    }

    public static void setKeyValueField(KeyedParamsRecord keyedParamsRecord, ByteString value) {
        keyedParamsRecord.setKeyValue(value);
    }

    public static KeyedParamsRecord parseFrom(ByteString data, ExtensionRegistryLite registry) throws InvalidProtocolBufferException {
        return (KeyedParamsRecord) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, registry);
    }

    private void setKeyValue(ByteString value) {
        value.getClass();
        this.keyValue_ = value;
    }

    public final void setParams(KeyParameters keyParameters) {
        keyParameters.getClass();
        this.params_ = keyParameters;
    }

    private void setVersion(int i) {
        this.version_ = i;
    }

    public static KeyedParamsRecord getInstance() {
        return DEFAULT_INSTANCE;
    }

    public static KeyedParamsRecordBuilder newBuilder() {
        return (KeyedParamsRecordBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public ByteString getKeyValue() {
        return this.keyValue_;
    }

    public KeyParameters getParams() {
        KeyParameters keyParameters = this.params_;
        return keyParameters == null ? KeyParameters.getDefaultInstance() : keyParameters;
    }

    public int getVersion() {
        return this.version_;
    }

    @Override
    public final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new KeyedParamsRecord();
            case NEW_BUILDER:
                return new KeyedParamsRecordBuilder();
            case BUILD_MESSAGE_INFO:
                Object[] objects = {"version_", "params_", "keyValue_"};
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\u000b\u0002\t\u0003\n", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (KeyedParamsRecord.class) {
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

    public static final class KeyedParamsRecordBuilder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
        public KeyedParamsRecordBuilder() {
            super(KeyedParamsRecord.getDefaultInstance());
        }

        public KeyedParamsRecordBuilder setVersion(int i) {
            copyOnWrite();
            KeyedParamsRecord.setVersionField((KeyedParamsRecord) this.instance, i);
            return this;
        }

        public KeyedParamsRecordBuilder setParams(KeyParameters keyParameters) {
            copyOnWrite();
            KeyedParamsRecord.setParamsField((KeyedParamsRecord) this.instance, keyParameters);
            return this;
        }

        public KeyedParamsRecordBuilder setKeyValue(ByteString value) {
            copyOnWrite();
            KeyedParamsRecord.setKeyValueField((KeyedParamsRecord) this.instance, value);
            return this;
        }
    }
}

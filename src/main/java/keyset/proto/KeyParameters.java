package keyset.proto;

import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.MessageLiteOrBuilder;
import com.google.crypto.tink.shaded.protobuf.Parser;

public final class KeyParameters extends GeneratedMessageLite implements MessageLiteOrBuilder {
    private static final KeyParameters DEFAULT_INSTANCE = new KeyParameters();
    private static volatile Parser PARSER;

    static {
        GeneratedMessageLite.registerDefaultInstance(KeyParameters.class, DEFAULT_INSTANCE);
    }

    public static KeyParameters getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(MethodToInvoke methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            case NEW_MUTABLE_INSTANCE:
                return new KeyParameters();
            case NEW_BUILDER:
                return new KeyParametersBuilder();
            case BUILD_MESSAGE_INFO:
                return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0000", (Object[]) null);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                Parser parser = PARSER;
                if (parser == null) {
                    synchronized (KeyParameters.class) {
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

    public static final class KeyParametersBuilder extends GeneratedMessageLite.Builder implements MessageLiteOrBuilder {
        public KeyParametersBuilder() {
            super(KeyParameters.getDefaultInstance());
        }
    }
}

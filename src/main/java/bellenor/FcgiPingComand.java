/*
 * Holds a fixed set of ping command codes as a Java enum tied to a protocol buffer descriptor. The
 * static initializer parses the embedded serialized descriptor once, and its assigner callback
 * stores the result in the shared descriptor field. Every descriptor method on the enum reads
 * through that field. Numeric lookup goes through forNumber, which both internalValueMap and the
 * deprecated valueOf(int) call, while descriptor lookup maps positions back to constants through
 * the cached VALUES array.
 */
package bellenor;

import com.google.protobuf.ExtensionRegistry;

public final class FcgiPingComand {
    /**
     * Set once by the assigner in the static initializer; the enum's descriptor methods reach it
     * through getDescriptor.
     */
    private static com.google.protobuf.Descriptors.FileDescriptor descriptor;

    private FcgiPingComand() {
    }

    public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Declaration order matters: getValueDescriptor and valueOf(EnumValueDescriptor) use a
     * constant's position as the index into the descriptor's value list, so reordering constants
     * would pair them with the wrong descriptors.
     */
    public enum PingCommand implements com.google.protobuf.ProtocolMessageEnum {
        NO_USE(0),
        DO_NOTHING(200),
        LOGIN_FAILED(201),
        Skey_MulDevice_Err(203),
        Skey_AccountErr(205),
        PURE_PING(100),
        LBS_UPLOAD(101),
        CUSTOM_SCENE_UPLOAD(102),
        UNRECOGNIZED(-1);
        
        public static final int CUSTOM_SCENE_UPLOAD_VALUE = 102;
        public static final int DO_NOTHING_VALUE = 200;
        public static final int LBS_UPLOAD_VALUE = 101;
        public static final int LOGIN_FAILED_VALUE = 201;
        public static final int NO_USE_VALUE = 0;
        public static final int PURE_PING_VALUE = 100;
        public static final int Skey_AccountErr_VALUE = 205;
        public static final int Skey_MulDevice_Err_VALUE = 203;
        private static final com.google.protobuf.Internal.EnumLiteMap<PingCommand> internalValueMap = new com.google.protobuf.Internal.EnumLiteMap<PingCommand>() {
            public PingCommand findValueByNumber(int i) {
                return PingCommand.forNumber(i);
            }
        };
        /**
         * Cached because values() returns a fresh array on each call; indexed by descriptor
         * position.
         */
        private static final PingCommand[] VALUES = values();
        private final int value;

        @Override
        public final int getNumber() {
            // UNRECOGNIZED has no wire number, so this throws rather than returning its
            // constructor value -1.
            if (this != UNRECOGNIZED) {
                return this.value;
            }
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }

        @Deprecated
        public static PingCommand valueOf(int i) {
            return forNumber(i);
        }

        /**
         * Numbers with no constant, such as 202 or -1, yield null rather than UNRECOGNIZED, so
         * callers must handle null. Example: 0 returns NO_USE, 201 matches before the switch and
         * gives LOGIN_FAILED, and 101 falls through to the switch and gives LBS_UPLOAD.
         */
        public static PingCommand forNumber(int i) {
            if (i != 0) {
                if (i == 203) {
                    return Skey_MulDevice_Err;
                }
                if (i == 205) {
                    return Skey_AccountErr;
                }
                if (i == 200) {
                    return DO_NOTHING;
                }
                if (i == 201) {
                    return LOGIN_FAILED;
                }
                switch (i) {
                    case 100:
                        return PURE_PING;
                    case 101:
                        return LBS_UPLOAD;
                    case 102:
                        return CUSTOM_SCENE_UPLOAD;
                    default:
                        return null;
                }
            }
            return NO_USE;
        }

        public static com.google.protobuf.Internal.EnumLiteMap<PingCommand> internalGetValueMap() {
            return internalValueMap;
        }

        public final com.google.protobuf.Descriptors.EnumValueDescriptor getValueDescriptor() {
            return (com.google.protobuf.Descriptors.EnumValueDescriptor) getDescriptor().getValues().get(ordinal());
        }

        public final com.google.protobuf.Descriptors.EnumDescriptor getDescriptorForType() {
            return getDescriptor();
        }

        public static final com.google.protobuf.Descriptors.EnumDescriptor getDescriptor() {
            // Takes the first enum type in the file descriptor; calling it initializes the outer
            // class if needed, so the field is set.
            return (com.google.protobuf.Descriptors.EnumDescriptor) FcgiPingComand.getDescriptor().getEnumTypes().get(0);
        }

        public static PingCommand valueOf(com.google.protobuf.Descriptors.EnumValueDescriptor valueDescriptor) {
            // The type check compares by identity, so a descriptor from any other enum is
            // rejected; index -1 maps to UNRECOGNIZED.
            if (valueDescriptor.getType() == getDescriptor()) {
                return valueDescriptor.getIndex() == -1 ? UNRECOGNIZED : VALUES[valueDescriptor.getIndex()];
            } else {
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            }
        }

        private PingCommand(int i) {
            this.value = i;
        }
    }

    /**
     * Empty body, so both overloads leave the registry unchanged.
     */
    public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((com.google.protobuf.ExtensionRegistryLite) registry);
    }

    static {
        String[] descriptorData = {
        "\n\026fcgi_ping_comand.proto\022\010bellenor*\244\001\n\013P" +
        "ingCommand\022\n\n\006NO_USE\020\000\022\017\n\nDO_NOTHING\020\310\001\022" +
        "\021\n\014LOGIN_FAILED\020\311\001\022\027\n\022Skey_MulDevice_Err" +
        "\020\313\001\022\024\n\017Skey_AccountErr\020\315\001\022\r\n\tPURE_PING\020d" +
        "\022\016\n\nLBS_UPLOAD\020e\022\027\n\023CUSTOM_SCENE_UPLOAD\020" +
        "fB\034\n\010bellenorB\016FcgiPingComandP\000b\006proto3"
        };
        // Receives the parsed descriptor and stores it; returning null supplies no extension
        // registry.
        com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            @Override
            public ExtensionRegistry assignDescriptors(com.google.protobuf.Descriptors.FileDescriptor fileDescriptor) {
                FcgiPingComand.descriptor = fileDescriptor;
                return null;
            }
        };
        // Parses descriptorData with an empty dependency array and runs the assigner during class
        // initialization.
        com.google.protobuf.Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new com.google.protobuf.Descriptors.FileDescriptor[0], assigner);
    }
}

/*
 * Defines scene codes 0 to 5 as an enum backed by a protocol buffer descriptor, which the static
 * initializer parses once into the shared descriptor field. The enum's descriptor methods read
 * that field, while forNumber handles numeric lookup for internalValueMap and the deprecated
 * valueOf(int).
 */
package bellenor;

import com.google.protobuf.ExtensionRegistry;

public final class MvpImpeachEnum {
    private static com.google.protobuf.Descriptors.FileDescriptor descriptor;

    private MvpImpeachEnum() {
    }

    public static com.google.protobuf.Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    public enum EnumScene implements com.google.protobuf.ProtocolMessageEnum {
        USELESS(0),
        ROOM(1),
        HOMEPAGE(2),
        IMCHAT(3),
        POST(4),
        WISH(5),
        UNRECOGNIZED(-1);
        
        public static final int HOMEPAGE_VALUE = 2;
        public static final int IMCHAT_VALUE = 3;
        public static final int POST_VALUE = 4;
        public static final int ROOM_VALUE = 1;
        public static final int USELESS_VALUE = 0;
        public static final int WISH_VALUE = 5;
        private static final com.google.protobuf.Internal.EnumLiteMap<EnumScene> internalValueMap = new com.google.protobuf.Internal.EnumLiteMap<EnumScene>() {
            public EnumScene findValueByNumber(int i) {
                return EnumScene.forNumber(i);
            }
        };
        /**
         * Cached copy of values(), indexed by descriptor position in valueOf(EnumValueDescriptor).
         */
        private static final EnumScene[] VALUES = values();
        private final int value;

        @Override
        public final int getNumber() {
            // UNRECOGNIZED has no real number, so this throws rather than returning -1.
            if (this != UNRECOGNIZED) {
                return this.value;
            }
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }

        @Deprecated
        public static EnumScene valueOf(int i) {
            return forNumber(i);
        }

        /**
         * Tests 0 through 4 in turn and then treats any number other than 5 as unknown. For
         * example, forNumber(3) returns IMCHAT, forNumber(5) reaches the last return and gives
         * WISH, and forNumber(6) or forNumber(-1) return null, never UNRECOGNIZED.
         */
        public static EnumScene forNumber(int i) {
            if (i == 0) {
                return USELESS;
            }
            if (i == 1) {
                return ROOM;
            }
            if (i == 2) {
                return HOMEPAGE;
            }
            if (i == 3) {
                return IMCHAT;
            }
            if (i == 4) {
                return POST;
            }
            if (i != 5) {
                return null;
            }
            return WISH;
        }

        public static com.google.protobuf.Internal.EnumLiteMap<EnumScene> internalGetValueMap() {
            return internalValueMap;
        }

        public final com.google.protobuf.Descriptors.EnumValueDescriptor getValueDescriptor() {
            // The ordinal serves as the index into the descriptor's value list, so constant
            // declaration order must match that list.
            return (com.google.protobuf.Descriptors.EnumValueDescriptor) getDescriptor().getValues().get(ordinal());
        }

        public final com.google.protobuf.Descriptors.EnumDescriptor getDescriptorForType() {
            return getDescriptor();
        }

        public static final com.google.protobuf.Descriptors.EnumDescriptor getDescriptor() {
            // First enum type in the file descriptor; this call triggers MvpImpeachEnum
            // initialization, which sets the field.
            return (com.google.protobuf.Descriptors.EnumDescriptor) MvpImpeachEnum.getDescriptor().getEnumTypes().get(0);
        }

        public static EnumScene valueOf(com.google.protobuf.Descriptors.EnumValueDescriptor valueDescriptor) {
            // Rejects descriptors of other enum types by identity; index -1 maps to UNRECOGNIZED,
            // and any other index selects that position in VALUES.
            if (valueDescriptor.getType() == getDescriptor()) {
                return valueDescriptor.getIndex() == -1 ? UNRECOGNIZED : VALUES[valueDescriptor.getIndex()];
            } else {
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            }
        }

        private EnumScene(int i) {
            this.value = i;
        }
    }

    /**
     * Empty body, so registration adds nothing.
     */
    public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((com.google.protobuf.ExtensionRegistryLite) registry);
    }

    static {
        String[] descriptorData = {
        "\n\026mvp_impeach_enum.proto\022\010bellenor*P\n\tEn" +
        "umScene\022\013\n\007USELESS\020\000\022\010\n\004ROOM\020\001\022\014\n\010HOMEPA" +
        "GE\020\002\022\n\n\006IMCHAT\020\003\022\010\n\004POST\020\004\022\010\n\004WISH\020\005B\034\n\010" +
        "bellenorB\016MvpImpeachEnumP\000b\006proto3"
        };
        // Stores the parsed descriptor in the static field; returning null supplies no extension
        // registry.
        com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new com.google.protobuf.Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            @Override
            public ExtensionRegistry assignDescriptors(com.google.protobuf.Descriptors.FileDescriptor fileDescriptor) {
                MvpImpeachEnum.descriptor = fileDescriptor;
                return null;
            }
        };
        // Builds the descriptor from descriptorData with no dependencies, once, while the class
        // initializes.
        com.google.protobuf.Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new com.google.protobuf.Descriptors.FileDescriptor[0], assigner);
    }
}

package bellenor;

import com.c.c.z;

public final class MvpImpeachEnum {
    private static com.c.c.q.g descriptor;

    private MvpImpeachEnum() {
    }

    public static com.c.c.q.g getDescriptor() {
        return descriptor;
    }

    public enum EnumScene implements com.c.c.bk {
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
        private static final com.c.c.ap.b_2<EnumScene> internalValueMap = new com.c.c.ap.b_2<EnumScene>() {
            public EnumScene findValueByNumber(int i) {
                return EnumScene.forNumber(i);
            }
        };
        private static final EnumScene[] VALUES = values();
        private final int value;

        @Override
        public final int getNumber() {
            if (this != UNRECOGNIZED) {
                return this.value;
            }
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }

        @Deprecated
        public static EnumScene valueOf(int i) {
            return forNumber(i);
        }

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

        public static com.c.c.ap.b_2<EnumScene> internalGetValueMap() {
            return internalValueMap;
        }

        public final com.c.c.q.e_2 getValueDescriptor() {
            return (com.c.c.q.e_2) getDescriptor().e().get(ordinal());
        }

        public final com.c.c.q.d_2 getDescriptorForType() {
            return getDescriptor();
        }

        public static final com.c.c.q.d_2 getDescriptor() {
            return (com.c.c.q.d_2) MvpImpeachEnum.getDescriptor().h().get(0);
        }

        public static EnumScene valueOf(com.c.c.q.e_2 valueDescriptor) {
            if (valueDescriptor.f() == getDescriptor()) {
                return valueDescriptor.a() == -1 ? UNRECOGNIZED : VALUES[valueDescriptor.a()];
            } else {
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            }
        }

        private EnumScene(int i) {
            this.value = i;
        }
    }

    public static void registerAllExtensions(com.c.c.ab registry) {
    }

    public static void registerAllExtensions(z registry) {
        registerAllExtensions((com.c.c.ab) registry);
    }

    static {
        String[] descriptorData = {""};
        com.c.c.q.g.a_2 assigner = new com.c.c.q.g.a_2() {
            @Override
            public z assignDescriptors(com.c.c.q.g fileDescriptor) {
                MvpImpeachEnum.descriptor = fileDescriptor;
                return null;
            }
        };
        com.c.c.q.g.a(descriptorData, new com.c.c.q.g[0], assigner);
    }
}

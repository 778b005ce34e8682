package bellenor;

import com.c.c.z;

public final class FcgiPingComand {
    private static com.c.c.q.g descriptor;

    private FcgiPingComand() {
    }

    public static com.c.c.q.g getDescriptor() {
        return descriptor;
    }

    public enum PingCommand implements com.c.c.bk {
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
        private static final com.c.c.ap.b_2<PingCommand> internalValueMap = new com.c.c.ap.b_2<PingCommand>() {
            public PingCommand findValueByNumber(int i) {
                return PingCommand.forNumber(i);
            }
        };
        private static final PingCommand[] VALUES = values();
        private final int value;

        @Override
        public final int getNumber() {
            if (this != UNRECOGNIZED) {
                return this.value;
            }
            throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
        }

        @Deprecated
        public static PingCommand valueOf(int i) {
            return forNumber(i);
        }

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

        public static com.c.c.ap.b_2<PingCommand> internalGetValueMap() {
            return internalValueMap;
        }

        public final com.c.c.q.e_2 getValueDescriptor() {
            return (com.c.c.q.e_2) getDescriptor().e().get(ordinal());
        }

        public final com.c.c.q.d_2 getDescriptorForType() {
            return getDescriptor();
        }

        public static final com.c.c.q.d_2 getDescriptor() {
            return (com.c.c.q.d_2) FcgiPingComand.getDescriptor().h().get(0);
        }

        public static PingCommand valueOf(com.c.c.q.e_2 valueDescriptor) {
            if (valueDescriptor.f() == getDescriptor()) {
                return valueDescriptor.a() == -1 ? UNRECOGNIZED : VALUES[valueDescriptor.a()];
            } else {
                throw new IllegalArgumentException("EnumValueDescriptor is not for this type.");
            }
        }

        private PingCommand(int i) {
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
                FcgiPingComand.descriptor = fileDescriptor;
                return null;
            }
        };
        com.c.c.q.g.a(descriptorData, new com.c.c.q.g[0], assigner);
    }
}

package com.tencent.mtt.abtestsdk;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }
        public static final int app_name = 0x7f0f002f;
        public static final int connect_timeout_error = 0x7f0f0051;
        public static final int json_error = 0x7f0f0083;
        public static final int server_error = 0x7f0f00ac;
        public static final int socket_timeout_error = 0x7f0f00c1;
        public static final int unknown_error = 0x7f0f00e5;
    }
}

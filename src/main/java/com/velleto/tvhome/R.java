package com.velleto.tvhome;

public final class R {
    public static final class string {
        public static final int admin_desc = 0x7f020000;
        public static final int admin_name = 0x7f020001;
        public static final int app_name = 0x7f020002;
        public static final int lock_desc = 0x7f020003;
        public static final int lock_name = 0x7f020004;
    }
    public static final class xml {
        public static final int device_admin = 0x7f030000;
        public static final int lock_service = 0x7f030001;
    }
    public static final class drawable {
        public static final int banner = 0x7f040000;
        public static final int ic_launcher = 0x7f040001;
    }
}

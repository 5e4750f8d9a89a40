package dev.ixsavan.yenerys;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_yenerys = 0x7f070072;

        private drawable() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0f0000;
        public static int file_paths = 0x7f0f0001;

        private xml() {}
    }
}

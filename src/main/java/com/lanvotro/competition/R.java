package com.lanvotro.competition;

/** Android resource identifiers. */
public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0001;
        public static int camera_paths = 0x7f0c0000;

        private xml() {}
    }

    public static final class drawable {
        public static int competition_icon = 0x7f040000;
        public static int ic_launcher = 0x7f040007;
        public static int scoring_target = 0x7f040015;

        private drawable() {}
    }

    public static final class style {
        public static int CompetitionTheme = 0x7f0a0000;

        private style() {}
    }
}

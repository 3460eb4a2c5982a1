package com.talrevia.egas;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131296257;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131492864;
    }
}

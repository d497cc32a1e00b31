package zttg.nbklas.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int widget_bg = 0x7f070000;
        private drawable() {}
    }

    public static final class id {
        public static int widget_date   = 0x7f020000;
        public static int widget_lunar  = 0x7f020001;
        public static int widget_root   = 0x7f020002;
        public static int widget_shift  = 0x7f020003;
        public static int widget_week   = 0x7f020004;
        private id() {}
    }

    public static final class layout {
        public static int widget_shift = 0x7f030000;
        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name     = 0x7f050000;
        public static int widget_desc  = 0x7f050001;
        private string() {}
    }

    public static final class xml {
        public static int shift_widget_info = 0x7f060000;
        private xml() {}
    }
}

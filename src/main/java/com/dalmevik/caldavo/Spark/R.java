package com.dalmevik.caldavo.Spark;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int purple_200 = 2131034715;
        public static int purple_500 = 2131034716;
        public static int purple_700 = 2131034717;
        public static int teal_200 = 2131034730;
        public static int teal_700 = 2131034731;
        public static int white = 2131034734;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131165342;
        public static int ic_launcher_background = 2131165343;
        public static int ic_launcher_foreground = 2131165344;
        public static int splash = 2131165421;
    }

    public static final class id {
        private id() {}

        public static int WebView = 2131230734;
        public static int container = 2131230847;
        public static int errorMessage = 2131230902;
        public static int main = 2131230967;
        public static int progressDialog = 2131231064;
        public static int progressDialogBar = 2131231065;
        public static int progressDialogText = 2131231066;
        public static int progressTitle = 2131231067;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int fragment_main = 2131427373;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}

        public static int Theme_SPARKvue = 2131755592;
    }

    public static final class xml {
        private xml() {}

        public static int downloads_path = 2131886080;
        public static int sharing_paths = 2131886081;
        public static int usb_device_filter = 2131886082;
    }
}

package com.android.fps;

public final class R {
    public static final class attr {
    }

    public static final class color {
        public static final int colorAccent = 2130968578;
        public static final int colorPrimary = 2130968576;
        public static final int colorPrimaryDark = 2130968577;
    }

    public static final class drawable {
        public static final int about_button = 2130837504;
        public static final int global_button = 2130837505;
        public static final int ic_launcher = 2130837506;
    }

    public static final class id {
        public static final int AboutButton = 2131165186;
        public static final int closeFloatingWindowButton = 2131165185;
        public static final int fpsTextView = 2131165187;
        public static final int showFloatingWindowButton = 2131165184;
    }

    public static final class layout {
        public static final int activity_main = 2130903040;
        public static final int floating_window_layout = 2130903041;
    }

    public static final class string {
        public static final int app_name = 2131034112;
    }

    public static final class style {
        public static final int AppTheme = 2131099648;
    }
}

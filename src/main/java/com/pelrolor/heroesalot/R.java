package com.pelrolor.heroesalot;

public final class R {

    public static final class attr {
    }

    public static final class color {
        public static final int colorAccent = 2130968576;
        public static final int colorPrimary = 2130968577;
        public static final int colorPrimaryDark = 2130968578;
    }

    public static final class drawable {
        public static final int icon = 2130837504;
        public static final int icon1 = 2130837505;
        public static final int icon3 = 2130837506;
        public static final int icon4 = 2130837507;
        public static final int pg = 2130837508;
        public static final int updateframe = 2130837509;
    }

    public static final class id {
        public static final int btn_game = 2131099652;
        public static final int btn_load = 2131099650;
        public static final int imageView = 2131099648;
        public static final int progressBar = 2131099651;
        public static final int textView = 2131099649;
    }

    public static final class layout {
        public static final int activity_launch = 2130903040;
    }

    public static final class string {
        public static final int app_name = 2131034112;
        public static final int load_game = 2131034113;
        public static final int start_game = 2131034114;
    }
}

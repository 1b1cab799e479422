package com.android.htmlviewer;

public final class R {
    public static final class attr {
    }

    public static final class string {
        public static final int app_label = 2130837504;
        public static final int permdesc_accessDrm = 2130837506;
        public static final int permlab_accessDrm = 2130837505;
    }

}

package com.android.htmlviewer;

/**
 * Simple holder for the resource IDs used in this package.
 */
public final class R {
    public static final class attr {}
    
    public static final class string {
        /**
         * The application label.
         */
        public static final int app_label = 0x7f020000;
    }
}

/*
 * Supplies the application entry point; its delegate has an empty onCreate, so no extra setup runs
 * when the process starts.
 */
package com.android.htmlviewer;

import miui.external.Application;
import miui.external.ApplicationDelegate;

public class HtmlViewerApplication extends Application {
    @Override
    public ApplicationDelegate onCreateApplicationDelegate() {
        return new ApplicationDelegate() {
            @Override
            public void onCreate() {
                //nothing to do
            }
        };
    }
}

/*
 * Checks under Robolectric that the manifest makes the host create the application as an
 * HtmlViewerApplication and gives it the label "HTML Viewer", read through the application's own
 * package manager.
 */
package com.android.htmlviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HtmlViewerApplicationTest {

    @Test
    public void hostCreatesTheApplicationFromTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof HtmlViewerApplication);
        assertEquals("HTML Viewer",
                RuntimeEnvironment.getApplication().getApplicationInfo()
                        .loadLabel(RuntimeEnvironment.getApplication().getPackageManager()));
    }
}

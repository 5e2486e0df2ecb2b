/*
 * Checks that the home screen's Text to PDF button starts that tool, whose screen shows a Create
 * PDF control.
 */
package com.solnotro.pdfmaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void textToPdfButtonOpensTheTool() {
        Screens.withText(Screens.open(TextToPdfActivity.class, "Text to PDF"), "Create PDF");
    }
}

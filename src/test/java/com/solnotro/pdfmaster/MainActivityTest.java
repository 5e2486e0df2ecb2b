package com.solnotro.pdfmaster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void textToPdfButtonOpensTheTool() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.click(home, "Text to PDF");
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(TextToPdfActivity.class.getName(), next.getComponent().getClassName());
        TextToPdfActivity tool = Robolectric.buildActivity(TextToPdfActivity.class, next).setup().get();
        Screens.withText(tool, "Create PDF");
    }
}

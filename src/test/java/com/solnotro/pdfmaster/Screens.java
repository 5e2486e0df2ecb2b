package com.solnotro.pdfmaster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Finds the views of a screen built in code, as a user sees them, and taps through the app. */
class Screens {

    /**
     * Depth-first with the parent before its children, so views come back in screen order.
     */
    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    static TextView withText(Activity a, String text) {
        for (TextView tv : all(a.getWindow().getDecorView(), TextView.class))
            if (tv.getText().toString().contains(text)) return tv;
        throw new AssertionError("no view shows " + text);
    }

    static void click(Activity a, String text) { withText(a, text).performClick(); }

    /** Taps the home screen's button and starts the tool that it asks for. */
    static <T extends Activity> T open(Class<T> tool, String button) {
        // Uses a fresh home screen each time, and the tool starts from the very intent the button
        // sent.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(home, button);
        Intent next = shadowOf(home).getNextStartedActivity();
        // Fails when the button starts any other activity.
        assertEquals(tool.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(tool, next).setup().get();
    }

    /** Taps "Choose PDF" and answers the system's open-document picker with the file. */
    static void choosePdf(Activity a, File f) {
        click(a, "Choose PDF");
        Intent picker = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("application/pdf", picker.getType());
        // Answers with a file URI, which the activity opens through its content resolver like any
        // picked document.
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    /** Runs the main looper until the condition holds, while a screen's worker thread finishes. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Makes up to 400 tries 25 ms apart, about 10 seconds, before failing.
        for (int i = 0; i < 400; i++) {
            // Idling the main looper runs the runOnUiThread work and toasts that were posted to
            // it.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}

package com.solnotro.pdfmaster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Finds the views of a screen built in code, as a user sees them. */
class Screens {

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

    /** Runs the main looper until the condition holds, while a screen's worker thread finishes. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}

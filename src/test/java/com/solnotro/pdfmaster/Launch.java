/*
 * Launches the app the way the launcher would and writes its first screen to a PNG for inspection.
 * start asks the package manager for the launch intent from the manifest and builds that activity
 * through its full lifecycle. It then hands the activity to save, which draws the window's decor
 * view into a bitmap.
 */
package com.solnotro.pdfmaster;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** Starts the app as Android does, from the launcher entry of its manifest, and saves its screen as a PNG. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity home = Robolectric.buildActivity(
                Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup().get();
        // The path is resolved against the working directory, so the file lands in that
        // directory's target folder.
        File png = new File("target/screen.png").getAbsoluteFile();
        save(home, png);
        System.out.println("Screen saved: " + png);
    }

    static void save(Activity a, File png) throws Exception {
        View screen = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so setup must have run before save is
        // called.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(png)) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
}

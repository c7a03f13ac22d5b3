package com.zenlavex.kepler;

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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the stand-in, then the app from its launcher as a user starts it, with
 * Robolectric as the host, and saves a picture of the main screen as target/main-screen.png.
 * Left out of the normal test run; run it with -Dtest=StartRunner. The stand-in's devices can be
 * given with -Dstandin.args="--device UID:NAME:GAS:CO:POWER …".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartRunner {

    @Test
    public void start() throws Exception {
        String args = System.getProperty("standin.args",
                "--device 4000303332353133:Kitchen:3:40:80");
        // Trimming first keeps surrounding spaces in the property from producing an empty first
        // argument.
        try (StandIn standIn = StandIn.start(args.trim().split("\\s+"))) {
            Application app = RuntimeEnvironment.getApplication();
            StandIn.setUpHost(app);
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
            StandIn.runStartedServices(app);
            final Intent[] next = {null};
            // The one-element array lets the lambda keep the intent it found; the assertion fails
            // if the splash screen asks for nothing within 10 s.
            assertTrue(StandIn.waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity())
                    != null, 10000));
            Activity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
            // The condition is always false, so this pumps for the full five seconds.
            StandIn.waitFor(() -> false, 5000);
            View root = main.getWindow().getDecorView();
            // Under the NATIVE graphics mode the draw produces real pixels, and the decor view's
            // size follows the configured screen qualifiers.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Main screen saved as " + png.getAbsolutePath());
        }
    }
}

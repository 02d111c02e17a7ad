/*
 * Runs as a Robolectric test only to drive the app. start builds each activity through its full
 * setup, and the loop follows explicitly addressed activity intents from the current screen. The
 * last activity's decor view is then laid out and drawn into a bitmap, which is saved as a PNG.
 */
package com.mm.views;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): boots the app from its launcher intent
 * as a device would, follows the activities it starts, and writes a picture of the screen it
 * reaches to the file named by -Dscreen (target/screen.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.setUp();
        Activity activity = start(TestSupport.launcherIntent());
        // At most ten hops, so screens that keep forwarding to each other cannot loop forever.
        for (int hops = 0; hops < 10; hops++) {
            Intent next = TestSupport.nextStartedActivity(activity);
            if (next == null || next.getComponent() == null) {
                // Only the app's own screens are followed: the rest wait for the user.
                break;
            }
            activity = start(next);
        }
        System.out.println("StartApp: reached " + activity.getClass().getName());
        View root = activity.getWindow().getDecorView();
        // The view is measured and laid out by hand at a fixed 480x800 pixels, so the picture has
        // the same size however Robolectric's display is configured.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // Under the NATIVE graphics mode set on the class, this draw actually rasterises into the
        // bitmap.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(System.getProperty("screen", "target/screen.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name a component class; the loop above stops before any intent without
        // one reaches here.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume and makes it visible, as a
        // device would on launch.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
